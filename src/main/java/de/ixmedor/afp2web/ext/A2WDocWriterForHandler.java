package de.ixmedor.afp2web.ext;

import de.ixmedor.afp2web.A2WDocumentHandler;
import de.ixmedor.afp2web.A2WDocumentObject;
import de.ixmedor.afp2web.A2WDocumentWriter;

/**
 * Document writer that hands each document on to a document handler
 */
public class A2WDocWriterForHandler implements A2WDocumentWriter {
	private A2WDocumentHandler a2wDocumentHandler = null;

	public A2WDocWriterForHandler(A2WDocumentHandler handler) {
		this.a2wDocumentHandler = handler;
	}

  /**
   * Passes the document's output stream and index list to the handler and returns its result
   */
  public int write(A2WDocumentObject docObject) {
  	return(a2wDocumentHandler.handle(docObject.getOutputStream(), docObject.getIndexList()));
  }
}
