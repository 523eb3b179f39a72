package de.ixmedor.afp2web;

/**
 * Interface writing an output file from the 
 * document object processed and converted by the SDK
 */
public interface A2WDocumentWriter {

	/* This method can be used to write the output stream to the
	 * filesystem or to process it further
	 */
	public int write(A2WDocumentObject docObject);
	
}
