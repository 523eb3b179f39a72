package de.ixmedor.afp2web;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;

/**
 * Default handler that writes each converted document, plus an index file when an index list is
 * given, below the output directory taken from the SDK parameters.
 */
public class A2WDefaultDocumentHandler implements A2WDocumentHandler {
	Properties propSDKParams = null;
	/**
	 * These three fields belong to the current spool file: a new spool name gets a new random id
	 * and restarts the document count.
	 */
	private String	sPreviousSpoolname	= null; 
	private String	sUniqueId 					= null; 
	private long	lDocumentId					= 0;
	private String	sA2WIniPath			= null;

	public A2WDefaultDocumentHandler() {
	}

	/**
	 * IniFilePath wins over IniPath. The directory part of IniFilename overrides both when it
	 * contains a separator. The result always ends in a separator, e.g. "C:\a2w\a2w.ini" gives
	 * "C:\a2w/".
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
				// A backslash is searched first, and the slash only when there is none, so a mixed
				// path is cut at its last backslash.
				int iIndex = sTempPath.lastIndexOf('\\');
				if (iIndex == -1) {
					iIndex = sTempPath.lastIndexOf('/');
				}
				if (iIndex != -1) {
					sA2WIniPath = sTempPath.substring(0, iIndex);
				}
			}
			if (sA2WIniPath != null) {
				// The trailing separator lets the output path be appended directly.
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
   * Returns -1 when there is no data to write, otherwise 0. File errors are only printed and never
   * change the result.
   */
  public int handle(ByteArrayOutputStream outputStream, LinkedList indexList) {
  	int iRetValue = -1;

  	// if there is no data stream, there is nothing to do
  	if (outputStream == null || outputStream.size() <= 0) {
  		return(iRetValue);
  	}
  	// From here on the result is 0. The active spool name is compared with the previous one, so it
  	// must not be null.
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
			// An empty output path falls back to the relative directory "pdf", placed below the
			// base directory when one is set.
			sOutputFilePath = "pdf";
		}

		// extract the simple filename from the spool-file name and increase the document counter
  	String sSimpleFilename = extractSimpleFilename(sSpoolname);
		// The first document of each spool file gets number 1.
		lDocumentId++;
		
		// alter the output-file name according to the output mode
		String sTempName = sSimpleFilename;
		// if the mode demands enumerating the files
		if (sFileCreationMode != null && (sFileCreationMode.equalsIgnoreCase("doc_index") == true || sFileCreationMode.equalsIgnoreCase("doc_cold") == true)) {
			// Enumerating modes name files S_id.n, e.g. S_aB3xZ.2 for the second document. Other
			// modes reuse S, so each document replaces the previous file.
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
			        // getBytes() encodes with the platform default charset. Null entries are
			        // skipped.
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
		// write the document data to the output file
		try {
	    String sPath = null; 
	    if (sA2WIniPath != null) {
	    	// An unknown output format yields no extension at all.
	    	sPath = sA2WIniPath + sOutputFilePath + '/' + sTempName + fetchExtension(sOutputFormat); 
	    }
	    else {
	    	sPath = sOutputFilePath + '/' + sTempName + fetchExtension(sOutputFormat);
	    }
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
    // A backslash takes precedence over a slash, and the separator is kept, e.g.
    // "C:\spool\inv.afp" gives "\inv". A name without a separator is returned whole, extension
    // included.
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
    // Characters are drawn until five distinct ones are collected. Ids are not compared with
    // earlier ones.
    int iLength = 5;
    
    String uniqueCode = "";
    String buffer = "abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    int iBufferLength = buffer.length();
    
	  while (uniqueCode.length() < iLength) {
    	// Math.random() lies in [0,1), so the index stays within 0..length-1.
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
  	// Matching ignores case. "pdfa" maps to ".pdf" and "tiff" maps to ".tif".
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
