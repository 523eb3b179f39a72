/*
 * Opens the named input file as a stream and wraps it in a new document object for the SDK to read
 * from.
 */
package de.ixmedor.afp2web;

import java.io.FileInputStream;

public class A2WDefaultDocumentReader implements A2WDocumentReader {

  public A2WDocumentObject read(String inputFile) {

  	// A null path returns null without touching the filesystem.
  	if (inputFile == null) {
  		return(null);
  	}
  	FileInputStream fis = null;
  	A2WDocumentObject docObject = null;

    try {
	    fis = new FileInputStream(inputFile);
	    if (fis == null) {
	    	return(null);
	    }
	    docObject = new A2WDocumentObject();
	    if (docObject != null) {
		    // set the input data stream
	    	docObject.setInputStream(fis);
	    }
	    else {
	    	docObject = null;
	    	fis = null;
	    }
    }
    catch(Exception e) {
    	// docObject is still null when opening fails, so the caller gets null.
    	System.err.println("Error! Unable to create document object: " + e);
    }
    
	  return(docObject);
  }
}
