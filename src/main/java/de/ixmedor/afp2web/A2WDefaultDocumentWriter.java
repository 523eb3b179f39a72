package de.ixmedor.afp2web;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;

/**
 * Default writer. Besides the document and index files, it writes one .dat file per user data
 * entry and a .prop file of the document properties.
 */
public class A2WDefaultDocumentWriter implements A2WDocumentWriter {
	Properties propSDKParams = null;
	private String	sPreviousSpoolname	= null; 
	private String	sUniqueId 					= null; 
	private long	lDocumentId					= 0;
	private String	sA2WIniPath			= null;

	public A2WDefaultDocumentWriter() {
	}

	/**
	 * Same rules as the handler: IniFilename's directory beats IniFilePath, which beats IniPath.
	 * The result always ends in a separator.
	 */
	void setSDKParams(Properties propSDKParams) {
		this.propSDKParams = propSDKParams;
		if (this.propSDKParams != null) {
			sA2WIniPath = this.propSDKParams.getProperty("IniFilePath");
			if (sA2WIniPath == null) {
				sA2WIniPath = this.propSDKParams.getProperty("IniPath");
			}
			String sTempPath = this.propSDKParams.getProperty("IniFilename");
			if (sTempPath != null) {
				int iIndex = sTempPath.lastIndexOf('\\');
				if (iIndex == -1) {
					iIndex = sTempPath.lastIndexOf('/');
				}
				if (iIndex != -1) {
					sA2WIniPath = sTempPath.substring(0, iIndex);
				}
			}
			if (sA2WIniPath != null) {
				if ((!sA2WIniPath.endsWith("\\") && (!sA2WIniPath.endsWith("/")))) {
					sA2WIniPath = sA2WIniPath + "/";
				}
			}
		}
	}

	Properties getSDKParams() {
		return propSDKParams;
	}


  /**
   * Returns -1 for a null object or empty output, otherwise 0. Failures while writing files are
   * only printed.
   */
  public int write(A2WDocumentObject docObject) {
  	int iRetValue = -1;

  	// if there is no document object, there is nothing to do
  	if (docObject == null) {
  		return(iRetValue);
  	}

  	// get the output-stream containing the converted data
  	ByteArrayOutputStream outputStream = docObject.getOutputStream();
  	// get the index list, if any
  	LinkedList indexList = docObject.getIndexList();
  	// Side files for user data and properties are written only when the list or object is set.
  	LinkedList userDataList = docObject.getUserDataList();
  	Properties objProperties = docObject.getProperties();

  	// if there is no data stream, there is nothing to do
  	if (outputStream == null || outputStream.size() <= 0) {
  		return(iRetValue);
  	}
  	// initialize the return-code
  	iRetValue = 0;
  	
  	// fetch the input-spoolfile name
    String sSpoolname = A2WSDK.getSingleton().getActiveSpoolname();
    
    // if the spool-file changed, do some reinitializing at first
    if (!sSpoolname.equals(sPreviousSpoolname)) {
    	// get new name
    	sPreviousSpoolname = sSpoolname;
    	// get unique code
    	sUniqueId = generateUniqueId();
    	// reset document counter
    	lDocumentId = 0;
    }
    
		// if there are any output parameters, fetch them
    String sFileCreationMode = null;
    String sOutputFormat = null;
    String sOutputFilePath = null;
		if (propSDKParams != null) {
			sFileCreationMode = propSDKParams.getProperty("FileCreationMode");
			sOutputFormat = propSDKParams.getProperty("OutputFormat");
			sOutputFilePath = propSDKParams.getProperty("OutputFilePath");
		}
		// check, if a valid file creation mode is given
		// if the mode has an invalid value then set it to "all" mode
		if (sFileCreationMode == null || sFileCreationMode.length() <= 0) {
			sFileCreationMode = "all";
		}
		// check, if a valid output format is given
		// if the format has an invalid value then set it to "pdf" mode
		if (sOutputFormat == null || sOutputFormat.length() <= 0) {
			sOutputFormat = "pdf";
		}
		// check, if a valid output file path is given
		// if the path has an invalid value then set it to "pdf"
		if (sOutputFilePath == null || sOutputFilePath.length() <= 0) {
			// An empty output path falls back to the relative directory "pdf".
			sOutputFilePath = "pdf";
		}

		// extract the simple filename from the spool-file name and increase the document counter
  	String sSimpleFilename = extractSimpleFilename(sSpoolname);
		lDocumentId++;
		
		// alter the output-file name according to the output mode
		String sTempName = sSimpleFilename;
		// if the mode demands enumerating the files
		if (sFileCreationMode != null && (sFileCreationMode.equalsIgnoreCase("doc_index") == true || sFileCreationMode.equalsIgnoreCase("doc_cold") == true)) {
			// Enumerating modes give S_id.n, so all side files of one document share that stem.
			sTempName = sTempName + "_" + sUniqueId + "." + lDocumentId;
		}
    	
		FileOutputStream fosTemp = null;
		// if valid indices exist then create an index file for each document
		if (indexList != null) {
	    String sPath = null; 
	    if (sA2WIniPath != null) {
	    	sPath = sA2WIniPath + sOutputFilePath + '/' + sTempName + ".idx"; 
	    }
	    else {
	    	sPath = sOutputFilePath + '/' + sTempName + ".idx"; 
	    }
			try {
				fosTemp = new FileOutputStream(sPath);
				A2WIndex indexObject = null;
				
				ListIterator iterator = indexList.listIterator(0);
				String sData = null;
				if (iterator != null) {
					indexObject = null;
					sData = null;
					while (iterator.hasNext() == true) {
						indexObject = (A2WIndex)(iterator.next());
						if (indexObject != null) {
							sData = indexObject.getName() + "=" + indexObject.getValue() + "\n";
			        // Bytes use the platform default charset, one name=value line per non-null
			        // index.
			        fosTemp.write(sData.getBytes());
						}
					} 
				}
				fosTemp.close();
		    }
		    catch (Exception e) {
		    	System.out.println(e);
		    }
		}    
		if (userDataList != null) {
			A2WUserData objUserData = null;
			FileOutputStream fosTempObj = null;
			// if valid userdata objects exist then create data files for all data objects
			String sPath = null; 
		  if (sA2WIniPath != null) {
		  	sPath = sA2WIniPath + sOutputFilePath + '/' + sTempName; 
		  }
		  else {
		  	sPath = sOutputFilePath + '/' + sTempName; 
		  }
			try {
		    ListIterator iteratorObj = null;
				iteratorObj = userDataList.listIterator(0);
				if (iteratorObj != null) {
					while (iteratorObj.hasNext() == true) {
						objUserData = (A2WUserData)(iteratorObj.next());
						if (objUserData != null) {
							if (objUserData.getData() != null) {
								// Each entry with data gets a file named after its id, e.g. id
								// "logo" gives S_logo.dat. Entries with null data are skipped, and
								// equal ids overwrite each other.
								fosTempObj = new FileOutputStream(sPath + '_' + objUserData.getId() + ".dat");
								try {
									fosTempObj.write(objUserData.getData());
								}
								finally {
									fosTempObj.close();
								}
				        fosTempObj = null;
							}
						}
					} 
				}
		    }
		    catch (Exception e) {
		    	System.out.println(e);
		    }
		}    
		if (objProperties != null) {
	    String sPath = null; 
	    if (sA2WIniPath != null) {
	    	sPath = sA2WIniPath + sOutputFilePath + '/' + sTempName + ".prop"; 
	    }
	    else {
	    	sPath = sOutputFilePath + '/' + sTempName + ".prop"; 
	    }
			try {
				fosTemp = new FileOutputStream(sPath);

				String sKey = null;
				String sValue = null;
		    Enumeration enumList = null;
				String sData = null;
		    // enumerate all properties and write one key=value line each
		    enumList = objProperties.propertyNames();
				while (enumList.hasMoreElements()) {
		    	sKey = (String)enumList.nextElement();
				  // The casts rely on keys and values being Strings, as setProperty stores them.
				  sValue = (String)objProperties.get(sKey);
				  sData = sKey + "=" + sValue + "\n";
	        fosTemp.write(sData.getBytes());
		    }
				fosTemp.close();
		    }
		    catch (Exception e) {
		    	System.out.println(e);
		    }
		}    
		// write the document data to the output file
		try {
	    String sPath = null; 
	    if (sA2WIniPath != null) {
	    	sPath = sA2WIniPath + sOutputFilePath + '/' + sTempName + fetchExtension(sOutputFormat); 
	    }
	    else {
	    	sPath = sOutputFilePath + '/' + sTempName + fetchExtension(sOutputFormat);
	    }
			// The main file is written last, after all side files.
			FileOutputStream fosOutput = new FileOutputStream(sPath);
			try {
				outputStream.writeTo(fosOutput);
			}
			finally {
				fosOutput.close();
			}
    }
    catch (Exception e) {
    	System.out.println(e);
    }
    
		return(iRetValue);
  }

  /** 
   * cut the directory part and the extension off a spool-file name, if any path is given;
   * the last dir-char stays in front of the name
   * @param: spoolFilename full spool-file name
   * @return: simple filename or null, if the spool-file name is null or empty
   */
  private String extractSimpleFilename(String spoolFilename) {
    // The separator stays in front, e.g. "/spool/inv.afp" gives "/inv". A name without a separator
    // keeps its extension.
    String simpleFilename = null;
    if (spoolFilename != null) {
    	if (spoolFilename.length() > 0) {
		    //search for win32 dir-char
		    int indexOfWin32DirChar = spoolFilename.lastIndexOf('\\');
		    //search for *nix dir-char
		    int indexOfNixDirChar = spoolFilename.lastIndexOf('/');
		    //search for the extension's dot
		    int indexOfDot = spoolFilename.lastIndexOf('.');
		    
		    //cut at the win32 dir-char, if there is one
		    if (indexOfWin32DirChar != -1) {
		     simpleFilename = spoolFilename.substring(indexOfWin32DirChar, indexOfDot > indexOfWin32DirChar ? indexOfDot : spoolFilename.length());
		    }
		    //otherwise cut at the *nix dir-char (Solaris, AIX,...)
		    else if (indexOfNixDirChar != -1) {
		      simpleFilename = spoolFilename.substring(indexOfNixDirChar, indexOfDot > indexOfNixDirChar ? indexOfDot : spoolFilename.length());
		    }
		    else {
		      simpleFilename = spoolFilename;
		    }
    	}
    }
    return(simpleFilename);
  }

  /**
   * get unique code for spool-file
   * @return: code of 5 distinct random characters
   */
  private String generateUniqueId() {
    int iLength = 5;
    
    String uniqueCode = "";
    String buffer = "abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    int iBufferLength = buffer.length();
    
	  while (uniqueCode.length() < iLength) {
    	// Math.random() lies in [0,1), so the index stays within bounds. Repeated characters are
    	// redrawn.
    	char cTemp = buffer.charAt((int)(Math.random() * iBufferLength));
      if (uniqueCode.indexOf(cTemp) < 0) {
        uniqueCode = uniqueCode + cTemp;
      }
    }
	  return(uniqueCode);
  }
  
  /**
   * return the default extension according to the output format
   * @param: outputFormat
   * @return: extension according to the output format
   */
  private String fetchExtension(String outputFormat) {
  	// Case is ignored, and unknown formats give an empty extension.
  	String fileExtension = "";
    
    if (outputFormat == null) {
    	return(fileExtension);
    }
    
    if (outputFormat.equalsIgnoreCase("pdf") == true || outputFormat.equalsIgnoreCase("pdfa") == true) {
  		fileExtension = ".pdf";
  	}
  	else if (outputFormat.equalsIgnoreCase("tif") == true || outputFormat.equalsIgnoreCase("tiff") == true) {
  		fileExtension = ".tif";
  	}
  	else if (outputFormat.equalsIgnoreCase("ascii") == true) {
  		fileExtension = ".txt";
  	}
  	else if (outputFormat.equalsIgnoreCase("afp") == true) {
  		fileExtension = ".afp";
  	}
  	else if (outputFormat.equalsIgnoreCase("jpg") == true || outputFormat.equalsIgnoreCase("jpeg") == true) {
  		fileExtension = ".jpg";
  	}
    
    return(fileExtension);
  }
}
