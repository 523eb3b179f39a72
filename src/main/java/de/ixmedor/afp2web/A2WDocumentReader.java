package de.ixmedor.afp2web;

/**
 * Interface reading the input data file
 * and preparing it for the SDK to convert it
 */
public interface A2WDocumentReader {

	/* This method can be used to read the input file and suitably
	 * sets the according values for its further processing in the
	 * A2WDocumentObject
	 */
	public A2WDocumentObject read(String inputFile);
	
}
