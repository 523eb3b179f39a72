package de.ixmedor.afp2web;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * The default implementation returns -1 when there is no data and 0 otherwise.
 */
public interface A2WDocumentHandler {

	/* This method can be used to write the output stream to the
	 * filesystem or to process it further
	 */
	public int handle(final ByteArrayOutputStream stream, final LinkedList indexList);
	
}
