package de.ixmedor.afp2web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;

/**
 *  This class represents a unit of information for the SDK to process: the input data,
 *  the output data, indices, user data and properties of a document.
 */
public class A2WDocumentObject {
  private InputStream isDataIn;
  private ByteArrayOutputStream baosDataOut;
  private LinkedList lstIndex;
  private LinkedList lstUserData;
  /**
   * Cursor shared by getFirstIndex, getNextIndex and iterateIndex. Null means the next
   * iterateIndex call starts at the head.
   */
  ListIterator lstitrIndex;
  private Properties propObject;

  public A2WDocumentObject() {
		initInstance();
  }

  public void setInputStream(InputStream input) {
  	this.isDataIn = input;
  }

  /**
   * Output and user data can be set only from within this package.
   */
  void setOutputStream(ByteArrayOutputStream output) {
  	this.baosDataOut = output;
  }
  
  public void setIndexList(LinkedList indexList) {
  	this.lstIndex = indexList;
  }

  void setUserDataList(LinkedList userDataList) {
  	this.lstUserData = userDataList;
  }
  
  public void setProperties(Properties properties) {
  	this.propObject = properties;
  }
  
  public InputStream getInputStream() {
  	return(this.isDataIn);
  }

  public ByteArrayOutputStream getOutputStream() {
  	return(this.baosDataOut);
  }

  public LinkedList getIndexList() {
  	return(this.lstIndex);
  }

  public LinkedList getUserDataList() {
  	return(this.lstUserData);
  }

  public Properties getProperties() {
  	return(this.propObject);
  }

  private void initInstance()
  {
  	isDataIn = null;
  	baosDataOut = null;
  	lstIndex = null;
  	lstUserData = null;
  	lstitrIndex = null;
  	propObject = null;
  }

  /**
   * Reads the inputStream and converts to raw data bytes 
   */
  private byte[] getInputStreamData() {

  	byte[] baData = null;
		try {
			// If no inputStream has been set, nothing to process
			if (this.isDataIn == null) {
				return(null);
			}

			// Read in the raw bytes up to the end of the stream, which may hold more than
			// available() reports
			ByteArrayOutputStream baosData = new ByteArrayOutputStream();
			byte[] baBuffer = new byte[8192];
			for (int iRead; (iRead = this.isDataIn.read(baBuffer)) != -1; ) {
				baosData.write(baBuffer, 0, iRead);
			}

			// If it does not contain bytes to process, nothing to do either
			int iByteSize = baosData.size();
			if (iByteSize <= 0) {
				return(null);
			}
			baData = baosData.toByteArray();
		}
		catch (Exception e) {
			System.err.println("[A2WDocumentObject::getInputStreamData] Reading input stream failed" + e);
		}
		
		// Null when no stream is set, it holds nothing, or reading it fails.
		return(baData);
  }
  
  /**
   * Adds a new index to the index list for processing 
   */
  void addIndex(final String name, final String value) {
  	// Null names are ignored and null values are kept. The list is created on first use and keeps
  	// insertion order, duplicates included.
  	if (name == null) {
  		return;
  	}

  	A2WIndex index = new A2WIndex(name, value);
  	if (index != null) {
    // Enroll this entry into the list for future access
	  	if (lstIndex == null) {
	  		lstIndex = new LinkedList();
	  	}
	  	if (lstIndex != null) {
	  		lstIndex.add(index);
	  	}
		}
  }
  
  /**
   * Drops the index list
   */
  void cleanIndexList() {
		lstIndex = null;
  }
  
  /**
   * Adds a new user data to the user data list for processing 
   */
  void addUserData(final String id, final byte[] data) {
  	// Null ids are ignored. Data may be null, and the default writer skips such entries.
  	if (id == null) {
  		return;
  	}

  	A2WUserData userData = new A2WUserData(id, data);
  	if (userData != null) {
    // Enroll this entry into the list for future access
	  	if (lstUserData == null) {
	  		lstUserData = new LinkedList();
	  	}
	  	if (lstUserData != null) {
	  		lstUserData.add(userData);
	  	}
		}
  }
  
  /**
   * Drops the user data list
   */
  void cleanUserDataList() {
		lstUserData = null;
  }

  /**
   * Retrieves the first index in the list for processing
   */
  private A2WIndex getFirstIndex() {
  	// Restarts the shared cursor. Returns null when the list is absent or empty.
  	lstitrIndex = null;
  	// Check the availability of the list
  	if (lstIndex == null) {
  		return(null);
  	}

  	// Get the iterator handle to the list of indices
  	lstitrIndex = lstIndex.listIterator(0);
  	if (lstitrIndex == null) {
  		return(null);
  	}

  	// Fetch the first eligible index from the list
  	A2WIndex index = null;
  	if (lstitrIndex.hasNext() == true) {
  		index = (A2WIndex)(lstitrIndex.next());
  	}
  	return(index);
  }

  /**
   * Retrieves the next index in the list for processing
   */
  private A2WIndex getNextIndex() {
  	// Check the list iterator
  	if (lstitrIndex == null) {
  		return(null);
  	}

  	// Fetch the next index from the list
  	A2WIndex index = null;
  	// Null once the list is exhausted, or when no cursor has been started.
  	if (lstitrIndex.hasNext() == true) {
  		index = (A2WIndex)(lstitrIndex.next());
  	}
  	return(index);
  }
  
  /**
   * Resets the iterator back
   */
  private void resetIndexIterator() {
  	lstitrIndex = null;
  }
  
  /**
   * Iterates through the list elements 
   */
  private A2WIndex iterateIndex() {
  	// Check the availability of the list
  	if (lstIndex == null) {
  		return(null);
  	}

  	// Get the iterator handle to the list of indices
  	// if this handle has not been taken before
  	if (lstitrIndex == null) {
    	// Adding an index while this cursor is held makes its next next() throw
    	// ConcurrentModificationException.
    	lstitrIndex = lstIndex.listIterator(0);
    }
  	if (lstitrIndex == null) {
  		return(null);
  	}
  	
  	// Fetch the first or the next eligible index from the list
  	// if there is any
  	A2WIndex index = null;
  	if (lstitrIndex.hasNext() == true) {
  		index = (A2WIndex)(lstitrIndex.next());
  	}
  	return(index);
  }

  /**
   * Adds a new property to the property object for processing 
   */
  void addProperty(final String key, final String value) {
  	// Null keys are ignored. A null value makes setProperty throw NullPointerException.
  	if (key == null) {
  		return;
  	}

  	if (propObject == null) {
  		propObject = new Properties();
		}
  	propObject.setProperty(key, value);
  }
  
  /**
   * Drops the property object 
   */
  void cleanProperties() {
		propObject = null;
  }
}
