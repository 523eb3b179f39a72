/*
 * Exposes one shared instance that drives a native conversion kernel through JNI. Most public
 * entry points copy the caller's Properties, strip the keys they handle in Java (charset, ini
 * location, ini file name, console and JNI logging flags, output format), call a native init, push
 * the remaining keys to the kernel, run the conversion and then call the matching native clean
 * step. The entry points differ in where input comes from and where output goes: byte arrays, file
 * names, input streams, a document writer fed once per document, or a document reader used to
 * build output. The conversion and credit methods lock the singleton, directly or through the
 * overload they delegate to, so calls run one at a time over shared fields. Errors travel through
 * a2weError, which createException fills and the entry points throw after a negative native
 * result, while per-document index, user data and property callbacks collect in a2wDocObject until
 * handleDocument passes it to the current writer.
 */
package de.ixmedor.afp2web;

import de.ixmedor.afp2web.ext.A2WDocWriterForHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class A2WSDK 
{
	/**
	 * The only instance; the constructor is private and is called solely from the static block
	 * below.
	 */
	private static A2WSDK a2wsdkThe;

	static 
	{
		// Runs before the singleton is constructed, so whatever it prepares is in place before any
		// caller can reach the instance and its native methods.
		A2WDependencyLoader.load();
		a2wsdkThe = new A2WSDK();
	}

	/**
	 * Callers share this one object, so settings pushed to the kernel and fields such as
	 * sCharsetName persist between calls.
	 */
	public static A2WSDK getSingleton()
	{
		return a2wsdkThe;
	}

	private A2WException getException()
	{
		return a2weError;
	}

	/**
	 * Non-null only while a conversion loop is working on an entry: the file path in the
	 * document-writer file variant, or the primary stream's hash code in the stream variant.
	 */
	public String getActiveSpoolname()
	{
		return sActiveSpoolname;
	}

	public native String getVersion();

	public native String getVersionAll();

	public native String getUniqueSystemId();

	/**
	 * Converts one in-memory input into one in-memory output. Returns 0 without touching the
	 * kernel when either stream is null; props must be non-null because Properties.putAll rejects
	 * null.
	 */
	public int afp2web( Properties props, ByteArrayInputStream bais, ByteArrayOutputStream baos ) throws A2WException
	{
		synchronized(this)
		{
			// Starts as PDF and is overridden first by the kernel's configured OutputFormat and
			// then by the caller's property, so the caller wins. For example, a configured "TIFF"
			// and a property "PNG" give PNG.
			long outputFormat = A2W_OUTPUT_PDF;

			if( bais == null || baos == null ) return 0;

			String outputFormatLoc = null;

			// Keys are removed from this copy once handled, so the caller's Properties stay
			// unchanged and the handled keys are not forwarded again by setSDKIniParameters.
			Properties partialProps = new Properties();
			partialProps.putAll(props);

			// Reassigned on every call, so a call without JDKCharsetName returns string conversion
			// to the platform default charset even if an earlier call set one.
			sCharsetName = partialProps.getProperty("JDKCharsetName");
			if( sCharsetName != null )
			{
				partialProps.remove( "JDKCharsetName" );
			}

			// These two flags are sent before the native init so that they are in effect for it;
			// they are left in partialProps and sent again with the rest later.
			String strNoConsoleMessage = partialProps.getProperty("NoConsoleMessage");
			if ( strNoConsoleMessage != null && strNoConsoleMessage.equalsIgnoreCase("on")) {
				setParameter("NoConsoleMessage","on");
			}

			String strJNILog = partialProps.getProperty("JNILog");
			if( strJNILog != null && strJNILog.equalsIgnoreCase("on") )
			{
				setParameter("JNILog","on");
				bJNILog = true;
				System.err.println("A2WJDK: int afp2web( Properties, ByteArrayInputStream, ByteArrayOutputStreaam )");
			}

			// Clears any error left from the previous call, since createException keeps only the
			// first error it sees.
			a2weError = null; 							/* initialize the Error	*/

			// IniFilePath takes precedence; IniPath is consulted only when IniFilePath is absent,
			// and only the key actually used is removed. With both set, IniPath stays in
			// partialProps and is forwarded as an ordinary parameter.
			String iniPath = partialProps.getProperty("IniFilePath");
			String whichProperty = "IniFilePath";
			if( iniPath == null )
			{
				whichProperty = "IniPath";
				iniPath = partialProps.getProperty("IniPath");
			}
			if (iniPath != null) 
			{
				// The ini location and file name are applied before initAFP2web, while the other
				// properties are applied only after it, so these two must go first.
				setIniPath(iniPath,sCharsetName);
				partialProps.remove(whichProperty);
			}

			String iniFileName = partialProps.getProperty("IniFilename");
			if ( iniFileName != null) 
			{
				setParameter("IniFilename",iniFileName);
				partialProps.remove("IniFilename");
			}

			int ret = initAFP2web();
			if(bJNILog) System.err.println( "A2WJDK: "+"\tinitAFP2web returned: "+ret);
			// A negative result without a recorded error does not throw; processing continues and
			// the output format is still resolved.
			if( ret < 0 && a2weError != null )
			{
				throw a2weError;
			}

			// Reads the format the kernel holds after init. This check accepts "PDF/A" as well as
			// "PDFA"; any unrecognised value leaves outputFormat unchanged.
			outputFormatLoc = getLocalizedParameter("OutputFormat");

			if ( outputFormatLoc != null)
			{
				if (outputFormatLoc.equalsIgnoreCase("ASCII"))
				{
					outputFormat = A2W_OUTPUT_ASCII;
				}
				else if (outputFormatLoc.equalsIgnoreCase("JPEG"))
				{
					outputFormat = A2W_OUTPUT_JPEG;
				}
				else if (outputFormatLoc.equalsIgnoreCase("PDFA") || outputFormatLoc.equalsIgnoreCase("PDF/A"))
				{
					outputFormat = A2W_OUTPUT_PDFA;
				}
				else if (outputFormatLoc.equalsIgnoreCase("PNG"))
				{
					outputFormat = A2W_OUTPUT_PNG;
				}
				else if (outputFormatLoc.equalsIgnoreCase("TIFF") || outputFormatLoc.equalsIgnoreCase("TIF"))
				{
					outputFormat = A2W_OUTPUT_TIFF;
				}
				else if (outputFormatLoc.equalsIgnoreCase("AFP"))
				{
					outputFormat = A2W_OUTPUT_AFP;
				}
				else if (outputFormatLoc.equalsIgnoreCase("GIF"))
				{
					outputFormat = A2W_OUTPUT_GIF;
				}
				else if (outputFormatLoc.equalsIgnoreCase("PCX"))
				{
					outputFormat = A2W_OUTPUT_PCX;
				}
				else if (outputFormatLoc.equalsIgnoreCase("HTML"))
				{
					outputFormat = A2W_OUTPUT_HTML;
				}
			}
			// The caller's OutputFormat takes precedence over the kernel value. Here only "PDFA"
			// selects PDF/A; a value of "PDF/A" matches nothing and keeps the earlier choice.
			outputFormatLoc = partialProps.getProperty("OutputFormat");

			if ( outputFormatLoc != null)
			{
				if (outputFormatLoc.equalsIgnoreCase("ASCII"))
				{
					outputFormat = A2W_OUTPUT_ASCII;
				}
				else if (outputFormatLoc.equalsIgnoreCase("JPEG"))
				{
					outputFormat = A2W_OUTPUT_JPEG;
				}
				else if (outputFormatLoc.equalsIgnoreCase("PDFA"))
				{
					outputFormat = A2W_OUTPUT_PDFA;
				}
				else if (outputFormatLoc.equalsIgnoreCase("PNG"))
				{
					outputFormat = A2W_OUTPUT_PNG;
				}
				else if (outputFormatLoc.equalsIgnoreCase("TIFF") || outputFormatLoc.equalsIgnoreCase("TIF"))
				{
					outputFormat = A2W_OUTPUT_TIFF;
				}
				else if (outputFormatLoc.equalsIgnoreCase("AFP"))
				{
					outputFormat = A2W_OUTPUT_AFP;
				}
				else if (outputFormatLoc.equalsIgnoreCase("GIF"))
				{
					outputFormat = A2W_OUTPUT_GIF;
				}
				else if (outputFormatLoc.equalsIgnoreCase("PCX"))
				{
					outputFormat = A2W_OUTPUT_PCX;
				}
				else if (outputFormatLoc.equalsIgnoreCase("HTML"))
				{
					outputFormat = A2W_OUTPUT_HTML;
				}					
				// Removed so that setSDKIniParameters does not forward the raw string; the format
				// reaches the kernel only as the numeric code.
				partialProps.remove("OutputFormat");				
			}

			// Runs after init and before the conversion, so the remaining caller properties apply
			// to this conversion.
			setSDKIniParameters(partialProps);
			if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on Kernel");

			ret = afp2web( outputFormat, bais, baos );
			if(bJNILog) System.err.println( "A2WJDK: "+"\tafp2web returned: "+ret);
			// The clean step runs before the error check, so the kernel is cleaned even when the
			// method then throws.
			cleanAFP2web();
			if(bJNILog) System.err.println("A2WJDK: "+"\tcleanAFP2web");
			if( ret < 0 && a2weError != null )
			{
				throw a2weError;
			}
			// Logging is switched off only on this normal return path; a thrown error leaves
			// bJNILog set.
			if(bJNILog) bJNILog=false;
			return ret;
		}
	}

	/**
	 * Converts a set of TIFF files into one in-memory output. Work happens only when InputFormat
	 * is TIFFIN and FileCreationMode is DOC_MERGE, both compared ignoring case; otherwise nothing
	 * is sent to the kernel beyond the early parameters and the result is -1.
	 */
	public int afp2web( Properties props, String[] strAFPInputFiles, ByteArrayOutputStream baos ) throws A2WException
	{
		synchronized(this)
		{
			int ret = -1;

			long outputFormat = A2W_OUTPUT_PDF;

			// A null or empty file list, or a null output stream, returns 0 before any kernel
			// interaction.
			if( strAFPInputFiles == null || strAFPInputFiles.length == 0 || baos == null ) return 0;

			String outputFormatLoc = null;

			Properties partialProps = new Properties();
			partialProps.putAll(props);

			sCharsetName = partialProps.getProperty("JDKCharsetName");
			if( sCharsetName != null )
			{
				partialProps.remove( "JDKCharsetName" );
			}

			String strNoConsoleMessage = partialProps.getProperty("NoConsoleMessage");
			if ( strNoConsoleMessage != null && strNoConsoleMessage.equalsIgnoreCase("on")) {
				setParameter("NoConsoleMessage","on");
			}

			String strJNILog = partialProps.getProperty("JNILog");
			if( strJNILog != null && strJNILog.equalsIgnoreCase("on") )
			{
				setParameter("JNILog","on");
				bJNILog = true;
				System.err.println("A2WJDK: "+"\tafp2web( Properties, String[], ByteArrayOutputStream )");
			}

			a2weError = null; 							/* initialize the Error	*/

			String iniPath = partialProps.getProperty("IniFilePath");
			String whichProperty = "IniFilePath";
			if( iniPath == null )
			{
				whichProperty = "IniPath";
				iniPath = partialProps.getProperty("IniPath");
			}
			if (iniPath != null) 
			{
				setIniPath(iniPath,sCharsetName);
				partialProps.remove(whichProperty);
			}

			String iniFileName = partialProps.getProperty("IniFilename");
			if ( iniFileName != null) 
			{
				setParameter("IniFilename",iniFileName);
				partialProps.remove("IniFilename");
			}

			String strInputFormat = partialProps.getProperty("InputFormat");
			String strFileCreationMode = partialProps.getProperty("FileCreationMode");

			// Both conditions must hold. For example, InputFormat "tiffin" with FileCreationMode
			// "doc_merge" enters the branch, while a missing FileCreationMode skips it and returns
			// -1.
			if ("TIFFIN".equalsIgnoreCase(strInputFormat) && "DOC_MERGE".equalsIgnoreCase(strFileCreationMode))
			{
				ret = initTIFF2PDF();
				if(bJNILog) System.err.println( "A2WJDK: "+"\tinitTIFF2PDF returned: "+ret);
				if( ret < 0 && a2weError != null )
				{
					throw a2weError;
				}

				// This branch recognises only ASCII, JPEG, PDF/A, PNG, TIFF and AFP; any other
				// value, GIF or HTML among them, keeps the previous format.
				outputFormatLoc = getLocalizedParameter("OutputFormat");

				if ( outputFormatLoc != null)
				{
					if (outputFormatLoc.equalsIgnoreCase("ASCII"))
					{
						outputFormat = A2W_OUTPUT_ASCII;
					}
					else if (outputFormatLoc.equalsIgnoreCase("JPEG"))
					{
						outputFormat = A2W_OUTPUT_JPEG;
					}
					else if (outputFormatLoc.equalsIgnoreCase("PDFA") || outputFormatLoc.equalsIgnoreCase("PDF/A"))
					{
						outputFormat = A2W_OUTPUT_PDFA;
					}
					else if (outputFormatLoc.equalsIgnoreCase("PNG"))
					{
						outputFormat = A2W_OUTPUT_PNG;
					}
					else if (outputFormatLoc.equalsIgnoreCase("TIFF") || outputFormatLoc.equalsIgnoreCase("TIF"))
					{
						outputFormat = A2W_OUTPUT_TIFF;
					}
					else if (outputFormatLoc.equalsIgnoreCase("AFP"))
					{
						outputFormat = A2W_OUTPUT_AFP;
					}
				}
				outputFormatLoc = partialProps.getProperty("OutputFormat");
				if ( outputFormatLoc != null)
				{
					if (outputFormatLoc.equalsIgnoreCase("ASCII"))
					{
						outputFormat = A2W_OUTPUT_ASCII;
					}
					else if (outputFormatLoc.equalsIgnoreCase("JPEG"))
					{
						outputFormat = A2W_OUTPUT_JPEG;
					}
					else if (outputFormatLoc.equalsIgnoreCase("PDFA"))
					{
						outputFormat = A2W_OUTPUT_PDFA;
					}
					else if (outputFormatLoc.equalsIgnoreCase("PNG"))
					{
						outputFormat = A2W_OUTPUT_PNG;
					}
					else if (outputFormatLoc.equalsIgnoreCase("TIFF") || outputFormatLoc.equalsIgnoreCase("TIF"))
					{
						outputFormat = A2W_OUTPUT_TIFF;
					}
					else if (outputFormatLoc.equalsIgnoreCase("AFP"))
					{
						outputFormat = A2W_OUTPUT_AFP;
					}
					partialProps.remove("OutputFormat");
				}

				// only PDF and PDF/A output is converted from TIFF input
				if (outputFormat == A2W_OUTPUT_PDF || outputFormat == A2W_OUTPUT_PDFA)
				{
					// For any non-PDF format the conversion is skipped, and the method returns
					// whatever initTIFF2PDF returned.
					setSDKIniParameters(partialProps);
					if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");
					ret = tiff2pdf(strAFPInputFiles, baos);
					if(bJNILog) System.err.println("A2WJDK: "+"\tTIFF2PDF returned: "+ret);
				}
				// Cleaned whether or not tiff2pdf ran, which keeps every initTIFF2PDF paired with
				// a clean.
				cleanTIFF2PDF();
				if(bJNILog) System.err.println("A2WJDK: "+"\tcleanTIFF2PDF");
				if( ret < 0 && a2weError != null )
				{
					throw a2weError;
				}
			}
			if(bJNILog) bJNILog=false;
			return ret;
		}
	}

	/**
	 * Converts the named files with output written by the kernel rather than returned in memory.
	 * Returns 0 for a null or empty list; unlike the stream variants, it does not resolve an
	 * output format in Java.
	 */
	public int afp2web( Properties props, String[] strAFPInputFiles ) throws A2WException
	{
		synchronized(this)
		{
			if( strAFPInputFiles == null || strAFPInputFiles.length == 0 ) return 0;

			Properties partialProps = new Properties();
			partialProps.putAll(props);

			sCharsetName = partialProps.getProperty("JDKCharsetName");
			if( sCharsetName != null )
			{
				partialProps.remove( "JDKCharsetName" );
			}

			String strNoConsoleMessage = partialProps.getProperty("NoConsoleMessage");
			if ( strNoConsoleMessage != null && strNoConsoleMessage.equalsIgnoreCase("on")) {
				setParameter("NoConsoleMessage","on");
			}

			String strJNILog = partialProps.getProperty("JNILog");
			if( strJNILog != null && strJNILog.equalsIgnoreCase("on") )
			{
				setParameter("JNILog","on");
				bJNILog = true;
				System.err.println("A2WJDK: "+"afp2web( Properties, String[] )");
			}

			int ret = 0;

			a2weError = null; 							/* initialize the Error	*/

			String iniPath = partialProps.getProperty("IniFilePath");
			String whichProperty = "IniFilePath";
			if( iniPath == null )
			{
				whichProperty = "IniPath";
				iniPath = partialProps.getProperty("IniPath");
			}
			if (iniPath != null) 
			{
				setIniPath(iniPath,sCharsetName);
				partialProps.remove(whichProperty);
			}

			String iniFileName = partialProps.getProperty("IniFilename");
			if ( iniFileName != null) 
			{
				setParameter("IniFilename",iniFileName);
				partialProps.remove("IniFilename");
			}

			// Forced off before init and removed from the copy, so a caller-supplied
			// MemoryOutputStream cannot reach the kernel through setSDKIniParameters.
			setParameter( "MemoryOutputStream", "off" );
			partialProps.remove( "MemoryOutputStream" );

			ret = initAFP2webFile();
			if(bJNILog) System.err.println( "A2WJDK: "+"\tinitAFP2webFile returned: "+ret);
			if( ret < 0 && a2weError != null )
			{
				throw a2weError;
			}

			setSDKIniParameters(partialProps);
			if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");
			ret = afp2web_f( strAFPInputFiles );

			if(bJNILog) System.err.println( "A2WJDK: "+"\tafp2web_f returned: "+ret);
			// Runs before the error check so that the file session is closed on the failure path
			// too.
			cleanAFP2webFile();

			if(bJNILog) System.err.println("A2WJDK: "+"\tcleanAFP2webFile");
			if( ret < 0 && a2weError != null )
			{
				throw a2weError;
			}

			if(bJNILog) bJNILog=false;
			return ret;
		}
	}

	/**
	 * Adapts a handler to the writer overload by wrapping it in A2WDocWriterForHandler. A null
	 * handler throws error code -9999. This method takes no lock itself; the overload it calls
	 * does.
	 */
	public int afp2web( Properties props, String[] strAFPInputFiles, A2WDocumentHandler doch )  throws A2WException
	{
		if( doch == null )
		{
			throw new A2WException( -9999, "A2WDocumentHandler is null." );
		}
		// A default handler receives the caller's full, unstripped properties before any
		// conversion starts.
		if( doch instanceof A2WDefaultDocumentHandler ) ((A2WDefaultDocumentHandler)doch).setSDKParams( props );
		return afp2web( props, strAFPInputFiles, new A2WDocWriterForHandler(doch) );
	}

	/**
	 * Converts each named file in its own init, parse and clean cycle, passing each finished
	 * document to docw through handleDocument. An empty list returns 0 before the null-writer
	 * check, so a null writer with no files does not throw.
	 */
	public int afp2web( Properties props, String[] strAFPInputFiles, A2WDocumentWriter docw )  throws A2WException
	{
		synchronized(this)
		{
			if( strAFPInputFiles == null || strAFPInputFiles.length == 0 ) return 0;

			if( docw == null )
			{
				throw new A2WException( -9999, "A2WDocumentWriter is null." );
			}
			if( docw instanceof A2WDefaultDocumentWriter ) ((A2WDefaultDocumentWriter)docw).setSDKParams( props );

			int ret = 0;

			Properties partialProps = new Properties();
			partialProps.putAll(props);

			sCharsetName = partialProps.getProperty("JDKCharsetName");
			if( sCharsetName != null )
			{
				partialProps.remove( "JDKCharsetName" );
			}

			String strNoConsoleMessage = partialProps.getProperty("NoConsoleMessage");
			if ( strNoConsoleMessage != null && strNoConsoleMessage.equalsIgnoreCase("on")) {
				setParameter("NoConsoleMessage","on");
			}

			String strJNILog = partialProps.getProperty("JNILog");
			if( strJNILog != null && strJNILog.equalsIgnoreCase("on") )
			{
				setParameter("JNILog","on");
				bJNILog = true;
				System.err.println("A2WJDK: "+"\tafp2web( Properties, String[], A2WDocumentWriter )");
			}

			String iniPath = partialProps.getProperty("IniFilePath");
			String whichProperty = "IniFilePath";
			if( iniPath == null )
			{
				whichProperty = "IniPath";
				iniPath = partialProps.getProperty("IniPath");
			}
			// The ini path and file name are only removed here; they are applied inside the loop
			// before each file's init.
			if (iniPath != null) 
			{
				partialProps.remove(whichProperty);
			}

			String iniFileName = partialProps.getProperty("IniFilename");
			if ( iniFileName != null) 
			{
				partialProps.remove("IniFilename");
			}

			// handleDocument reads this field, so documents produced during parse go to this
			// writer; it is cleared on every exit path below.
			this.a2wDocumentWriter = docw;
			int inx = 0;
			while( inx < strAFPInputFiles.length )
			{
				a2weError = null; 							/* initialize the Error	*/
				// Re-applied for every file because each file gets its own initCheckIn, and these
				// settings have to be in place before that init.
				if (iniPath != null) setIniPath(iniPath,sCharsetName);
				if ( iniFileName != null) setParameter("IniFilename",iniFileName);
				// Lets code running during parse learn which file is being processed through
				// getActiveSpoolname.
				setActiveSpoolname( strAFPInputFiles[inx] );
				ret = initCheckIn();
				if(bJNILog) System.err.println( "A2WJDK: "+"\tinitCheckIn returned: "+ret);
				// Before throwing, the writer and any half-collected document object are dropped
				// so a later call does not inherit them.
				if( ret < 0 && a2weError != null )
				{
					a2wDocumentWriter = null;
					a2wDocObject = null;
					throw a2weError;
				}
				setSDKIniParameters(partialProps);
				// Set after the caller's properties, so it overrides any MemoryOutputStream value
				// the caller supplied.
				setParameter( "MemoryOutputStream", "on" );				
				if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");
				ret = parse( strAFPInputFiles[inx] );

				if(bJNILog) System.err.println( "A2WJDK: "+"\tparse returned: "+ret);
				cleanCheckIn();
				if(bJNILog) System.err.println("A2WJDK: "+"\tcleanCheckIn");
				// Cleared after every file, so outside the parse step getActiveSpoolname returns
				// null.
				setActiveSpoolname( null );
				if( ret < 0 && a2weError != null )
				{
					a2wDocumentWriter = null;
					a2wDocObject = null;
					throw a2weError;
				}

				inx++;
			}
			// The return value is the parse result of the last file; earlier results are not
			// combined.
			a2wDocumentWriter = null;
			a2wDocObject = null;
			if(bJNILog) bJNILog=false;
			return ret;
		}
	}

	/**
	 * Stream conversion without a writer: output is produced by the kernel and MemoryOutputStream
	 * is switched off.
	 */
	public int afp2web( Properties props, InputStream[] is_prim, InputStream[] is_sec, InputStream[] is_tert, InputStream[] is_quart ) throws A2WException
	{
		synchronized(this)
		{
			return afp2webStream( props, is_prim, is_sec, is_tert, is_quart, null, false );
		}
	}

	/**
	 * Handler counterpart of the stream overload with a writer; a null handler throws -9999 before
	 * any work.
	 */
	public int afp2web( Properties props, InputStream[] is_prim, InputStream[] is_sec, InputStream[] is_tert, InputStream[] is_quart, A2WDocumentHandler doch )  throws A2WException
	{
		if( doch == null )
		{
			throw new A2WException( -9999, "A2WDocumentHandler is null." );
		}
		if( doch instanceof A2WDefaultDocumentHandler ) ((A2WDefaultDocumentHandler)doch).setSDKParams( props );
		return afp2web( props, is_prim, is_sec, is_tert, is_quart, new A2WDocWriterForHandler(doch) );
	}

	public int afp2web( Properties props, InputStream[] is_prim, InputStream[] is_sec, InputStream[] is_tert, InputStream[] is_quart, A2WDocumentWriter docw )  throws A2WException
	{
		synchronized(this)
		{
			return afp2webStream( props, is_prim, is_sec, is_tert, is_quart, docw, true );
		}
	}

	/**
	 * Shared worker for both stream overloads. bDocWriter selects between writer-fed in-memory
	 * output and kernel-written output; docw is checked for null only when bDocWriter is true.
	 */
	private int afp2webStream( Properties props, InputStream[] is_prim, InputStream[] is_sec, InputStream[] is_tert, InputStream[] is_quart, A2WDocumentWriter docw, boolean bDocWriter )  throws A2WException
	{
		synchronized(this)
		{
			InputStream isPrimary = null;
			InputStream isSecondary = null;
			InputStream isTertiary = null;
			InputStream isQuaternary = null;

			if( bDocWriter && docw == null )
			{
				throw new A2WException( -9999, "A2WDocumentWriter is null." );
			}
			// Runs before the empty-input check, so a default writer receives the properties even
			// when no stream is processed.
			if( docw instanceof A2WDefaultDocumentWriter ) ((A2WDefaultDocumentWriter)docw).setSDKParams( props );
			if( is_prim == null || is_prim.length <= 0 ) return 0;

			int ret = 0;

			Properties partialProps = new Properties();
			partialProps.putAll(props);

			sCharsetName = partialProps.getProperty("JDKCharsetName");
			if( sCharsetName != null )
			{
				partialProps.remove( "JDKCharsetName" );
			}

			String strNoConsoleMessage = partialProps.getProperty("NoConsoleMessage");
			if ( strNoConsoleMessage != null && strNoConsoleMessage.equalsIgnoreCase("on")) {
				setParameter("NoConsoleMessage","on");
			}

			String strJNILog = partialProps.getProperty("JNILog");
			if( strJNILog != null && strJNILog.equalsIgnoreCase("on") )
			{
				setParameter("JNILog","on");
				bJNILog = true;
				System.err.println("A2WJDK: "+"\tafp2web( Properties, InputStream[], InputStream[], InputStream[], InputStream[], A2WDocumentWriter, boolean )");
			}

			String iniPath = partialProps.getProperty("IniFilePath");
			String whichProperty = "IniFilePath";
			if( iniPath == null )
			{
				whichProperty = "IniPath";
				iniPath = partialProps.getProperty("IniPath");
			}
			if (iniPath != null) 
			{
				partialProps.remove(whichProperty);
			}

			String iniFileName = partialProps.getProperty("IniFilename");
			if ( iniFileName != null) 
			{
				partialProps.remove("IniFilename");
			}
			// Index k of the secondary, tertiary and quaternary arrays belongs with is_prim[k]; a
			// shorter or null companion array simply leaves that slot null.
			int inx = 0;
			while( inx < is_prim.length )
			{
				isPrimary = null;
				isSecondary = isTertiary = isQuaternary = null;
				a2weError = null; 							/* initialize the Error	*/
				// Reset for each entry, so the method returns the last entry's result. For
				// example, with {s1, null} the trailing null entry leaves the result at 0 whatever
				// s1 returned.
				ret = 0;
				if (iniPath != null) setIniPath(iniPath,sCharsetName);
				if ( iniFileName != null) setParameter("IniFilename",iniFileName);
				// A null primary entry is skipped completely: no init, no clean, and its companion
				// streams are ignored.
				if( is_prim[inx] == null )
				{
					setActiveSpoolname( null );
					inx++;
					continue;
				}

				// Streams that are already buffered are passed as they are; any other stream is
				// wrapped in a BufferedInputStream.
				if( is_prim[inx] instanceof BufferedInputStream )
				{
					isPrimary = is_prim[inx];
				}
				else
				{
					isPrimary = new BufferedInputStream( is_prim[inx] );
				}
				// The spool name is the decimal hash code of the stream actually passed on, which
				// is the wrapper when wrapping occurred.
				setActiveSpoolname( ""+isPrimary.hashCode() );
				if( is_sec != null && inx < is_sec.length && is_sec[inx] != null )
				{
					if( is_sec[inx] instanceof BufferedInputStream )
					{
						isSecondary = is_sec[inx];
					}
					else
					{
						isSecondary = new BufferedInputStream( is_sec[inx] );
					}
				}
				if( is_tert != null && inx < is_tert.length && is_tert[inx] != null )
				{
					if( is_tert[inx] instanceof BufferedInputStream )
					{
						isTertiary = is_tert[inx];
					}
					else
					{
						isTertiary = new BufferedInputStream( is_tert[inx] );
					}
				}
				if( is_quart != null && inx < is_quart.length && is_quart[inx] != null )
				{
					if( is_quart[inx] instanceof BufferedInputStream )
					{
						isQuaternary = is_quart[inx];
					}
					else
					{
						isQuaternary = new BufferedInputStream( is_quart[inx] );
					}
				}

				ret = initAFP2webStream( bDocWriter );
				if(bJNILog) System.err.println( "A2WJDK: "+"\tinitAFP2webStream returned: "+ret);
				// A failed init with no recorded error skips this entry without calling the clean
				// step; with a recorded error the method throws.
				if( ret < 0 )
				{
					setActiveSpoolname( null );
					if( a2weError != null )
					{
						a2wDocumentWriter = null;
						a2wDocObject = null;
						throw a2weError;
					}
					inx++;
					continue;
				}
				setSDKIniParameters(partialProps);
				// The writer is bound only after init and parameter setup, so handleDocument can
				// reach docw only during afp2web_s.
				if( bDocWriter )
				{
					setParameter( "MemoryOutputStream", "on" );
					this.a2wDocumentWriter = docw;
				}
				else
				{
					// Kernel-written output: no writer is bound, so any handleDocument callback
					// returns -1.
					setParameter( "MemoryOutputStream", "off" );
					this.a2wDocumentWriter = null;
					a2wDocObject = null;
				}
				ret = afp2web_s( isPrimary, isSecondary, isTertiary, isQuaternary );

				if(bJNILog) System.err.println( "A2WJDK: "+"\tafp2web_s returned: "+ret);
				cleanAFP2webStream();

				if(bJNILog) System.err.println("A2WJDK: "+"\tcleanAFP2webStream");
				// The spool name is cleared before a possible throw so that it never refers to a
				// finished stream.
				setActiveSpoolname( null );
				if( ret < 0 && a2weError != null )
				{
					a2wDocumentWriter = null;
					a2wDocObject = null;
					throw a2weError;
				}
				inx++;
			}
			a2wDocumentWriter = null;
			a2wDocObject = null;
			if(bJNILog) bJNILog=false;
			return ret;
		}
	}

	/**
	 * props may be null, in which case only the native call runs, with whatever parameters the
	 * kernel already holds. Unlike the conversion methods, any recorded error is thrown whatever
	 * the returned string is.
	 */
	public String getUniqueSystemId( Properties props ) throws A2WException
	{
		synchronized(this)
		{
			if( props != null )
			{
				Properties partialProps = new Properties();
				partialProps.putAll(props);

				sCharsetName = partialProps.getProperty("JDKCharsetName");
				if( sCharsetName != null )
				{
					partialProps.remove( "JDKCharsetName" );
				}

				String strNoConsoleMessage = partialProps.getProperty("NoConsoleMessage");
				if ( strNoConsoleMessage != null && strNoConsoleMessage.equalsIgnoreCase("on")) {
					setParameter("NoConsoleMessage","on");
				}

				String strJNILog = partialProps.getProperty("JNILog");
				if( strJNILog != null && strJNILog.equalsIgnoreCase("on") )
				{
					setParameter("JNILog","on");
					bJNILog = true;
				}

				// The Macid value is forwarded to the kernel before the id is computed; no other
				// property reaches the kernel from this method.
				String macid = partialProps.getProperty("Macid");
				if ( macid != null) 
				{
					setParameter("Macid",macid);
				}
			}
			a2weError = null; 							/* initialize the Error	*/

			String ret = getUniqueSystemId();

			if( a2weError != null )
			{
				throw a2weError;
			}
			return( ret );
		}
	}

	/**
	 * Builds output from the named entries through docr, with the output stream identified by
	 * streamName. Returns 0 when the list is empty or streamName is null, and throws -999 for a
	 * null reader.
	 */
	public int afp2web( Properties props, String[] strAFPOutputFiles, A2WDocumentReader docr, String streamName )  throws A2WException
	{
		synchronized(this)
		{
			int ret = -1;

			if( strAFPOutputFiles == null || strAFPOutputFiles.length == 0 || streamName == null ) return 0;

			if( docr == null )
			{
				throw new A2WException( -999, "Null A2WDocumentReader instance" );
			}

			Properties partialProps = new Properties();
			partialProps.putAll(props);

			sCharsetName = partialProps.getProperty("JDKCharsetName");
			if( sCharsetName != null )
			{
				partialProps.remove( "JDKCharsetName" );
			}

			String strNoConsoleMessage = partialProps.getProperty("NoConsoleMessage");
			if ( strNoConsoleMessage != null && strNoConsoleMessage.equalsIgnoreCase("on")) {
				setParameter("NoConsoleMessage","on");
			}

			String strJNILog = partialProps.getProperty("JNILog");
			if( strJNILog != null && strJNILog.equalsIgnoreCase("on") )
			{
				setParameter("JNILOG","on");
				bJNILog = true;
			}

			a2weError = null; 							/* initialize the Error	*/

			String iniPath = partialProps.getProperty("IniFilePath");
			String whichProperty = "IniFilePath";
			if( iniPath == null )
			{
				whichProperty = "IniPath";
				iniPath = partialProps.getProperty("IniPath");
			}
			if (iniPath != null) 
			{
				setIniPath(iniPath,sCharsetName);
				partialProps.remove(whichProperty);
			}

			String iniFileName = partialProps.getProperty("IniFilename");
			if ( iniFileName != null) 
			{
				setParameter("IniFilename",iniFileName);
				partialProps.remove("IniFilename");
			}

			// Stays set after the call; unlike the writer, the reader field is not cleared on
			// return.
			this.a2wDocumentReader = docr;

			ret = initCheckOut();
			if( ret < 0 && a2weError != null )
			{
				throw a2weError;
			}

			// Any FileCreationMode other than doc_cold (ignoring case) is replaced with doc_merge,
			// and an absent one stays absent. For example, "DOC_COLD" is kept while "doc_index"
			// becomes "doc_merge".
			String strFileCreationMode = partialProps.getProperty("FileCreationMode");
			if (strFileCreationMode != null && strFileCreationMode.equalsIgnoreCase("doc_cold") == false) 
			{	
				partialProps.setProperty("FileCreationMode","doc_merge");
			}
			setSDKIniParameters( partialProps );
			if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");

			ret = build( strAFPOutputFiles, streamName );

			if(bJNILog) System.err.println( "A2WJDK: "+"\tbuild returned: "+ret);
			cleanCheckOut();

			if(bJNILog) System.err.println("A2WJDK: "+"\tcleanCheckOut");
			if( ret < 0 && a2weError != null )
			{
				throw a2weError;
			}

			return ret;
		}
	}

	/**
	 * Same build flow as the streamName variant, but the output goes to baos and FileCreationMode
	 * is always forced to doc_merge, whatever the caller asked for.
	 */
	public int afp2web( Properties props, String[] strAFPOutputFiles, A2WDocumentReader docr, ByteArrayOutputStream baos  )  throws A2WException
	{
		synchronized(this)
		{
			if( strAFPOutputFiles == null || strAFPOutputFiles.length == 0 || baos == null ) return 0;

			if( docr == null )
			{
				throw new A2WException( -999, "A2WDocumentReader is null." );
			}

			Properties partialProps = new Properties();
			partialProps.putAll(props);

			sCharsetName = partialProps.getProperty("JDKCharsetName");
			if( sCharsetName != null )
			{
				partialProps.remove( "JDKCharsetName" );
			}

			String strNoConsoleMessage = partialProps.getProperty("NoConsoleMessage");
			if ( strNoConsoleMessage != null && strNoConsoleMessage.equalsIgnoreCase("on")) {
				setParameter("NoConsoleMessage","on");
			}

			String strJNILog = partialProps.getProperty("JNILog");
			if( strJNILog != null && strJNILog.equalsIgnoreCase("on") )
			{
				setParameter("JNILog","on");
				bJNILog = true;
				System.err.println("A2WJDK: "+"\tafp2web( Properties, String[], ByteArrayOutputStream )");
			}
			int ret = 0;

			a2weError = null; 							/* initialize the Error	*/

			String iniPath = partialProps.getProperty("IniFilePath");
			String whichProperty = "IniFilePath";
			if( iniPath == null )
			{
				whichProperty = "IniPath";
				iniPath = partialProps.getProperty("IniPath");
			}
			if (iniPath != null) 
			{
				setIniPath(iniPath,sCharsetName);
				partialProps.remove(whichProperty);
			}

			String iniFileName = partialProps.getProperty("IniFilename");
			if ( iniFileName != null) 
			{
				setParameter("IniFilename",iniFileName);
				partialProps.remove("IniFilename");
			}

			this.a2wDocumentReader = docr;

			ret = initCheckOut();
			if( ret < 0 && a2weError != null )
			{
				throw a2weError;
			}

			partialProps.setProperty("FileCreationMode","doc_merge");
			setSDKIniParameters(partialProps);
			if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");

			ret = build( strAFPOutputFiles, baos );

			if(bJNILog) System.err.println( "A2WJDK: "+"\tbuild returned: "+ret);
			cleanCheckOut();

			if(bJNILog) System.err.println("A2WJDK: "+"\tcleanCheckOut");
			if( ret < 0 && a2weError != null )
			{
				throw a2weError;
			}

			return ret;
		}
	}

    /**
     * Runs a credit operation with no init or clean call around it; the creditname is passed
     * straight to the native method, and a null name returns 0.
     */
    public int createCredit( Properties props, String creditname ) throws A2WException {
	synchronized(this)
	{
	    Properties partialProps = null;
	    // The native result is a long, and the (int) cast on return keeps only its low 32 bits.
	    long ret = -1;

	    if( creditname == null ) return 0;

	    partialProps = new Properties();
	    partialProps.putAll(props);
	
	    sCharsetName = partialProps.getProperty("JDKCharsetName");
	    if( sCharsetName != null )
	    {
		partialProps.remove( "JDKCharsetName" );
	    }

	    String temp = partialProps.getProperty("JNILog");
	    if ( temp != null && temp.equalsIgnoreCase("on")) 
	    {
		setParameter("JNILog","on");
		bJNILog = true;
		System.err.println("A2WJDK: t"+"afp2web_createCredit( Properties, String )");
	    }
   
	    String iniPath = partialProps.getProperty("IniFilePath");
	    String whichProperty = "IniFilePath";
	    if( iniPath == null )
	    {
		whichProperty = "IniPath";
		iniPath = partialProps.getProperty("IniPath");
	    }
	    if (iniPath != null) 
	    {
		setIniPath(iniPath,sCharsetName);
		partialProps.remove(whichProperty);
	    }

      
	    setSDKIniParameters(partialProps);
	    if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");
	    // The error is cleared after the parameters are pushed and just before the native call,
	    // and it is not thrown afterwards; callers see only the numeric result.
	    a2weError = null; 

	    ret = afp2web_createCredit( creditname );

	    if(bJNILog) System.err.println( "A2WJDK: "+"\tafp2web_createCredit returned: "+ret);
	    return (int)ret;
	}

    }

    /**
     * Same flow as createCredit, calling the import operation instead; this method does not clear
     * a2weError before the native call.
     */
    public int importCredit( Properties props, String creditname ) throws A2WException {
	synchronized(this)
	{
	    Properties partialProps = null;
	    long ret = -1;

	    if( creditname == null ) return 0;

	    partialProps = new Properties();
	    partialProps.putAll(props);
	
	    sCharsetName = partialProps.getProperty("JDKCharsetName");
	    if( sCharsetName != null )
	    {
		partialProps.remove( "JDKCharsetName" );
	    }

	    String temp = partialProps.getProperty("JNILog");
	    if ( temp != null && temp.equalsIgnoreCase("on")) 
	    {
		setParameter("JNILog","on");
		bJNILog = true;
		System.err.println("A2WJDK: "+"tafp2web_importCredit( Properties, String )");
	    }

	    String iniPath = partialProps.getProperty("IniFilePath");
	    String whichProperty = "IniFilePath";
	    if( iniPath == null )
	    {
		whichProperty = "IniPath";
		iniPath = partialProps.getProperty("IniPath");
	    }
	    if (iniPath != null) 
	    {
		setIniPath(iniPath,sCharsetName);
		partialProps.remove(whichProperty);
	    }      

	    setSDKIniParameters(partialProps);
	    if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");

	    ret = afp2web_importCredit( creditname );

	    if(bJNILog) System.err.println( "A2WJDK: "+"\tafp2web_importCredit returned: "+ret);
	    return (int)ret;
	}
    }

    /**
     * Same flow as createCredit, calling the export operation instead.
     */
    public int exportCredit( Properties props, String creditname ) throws A2WException {
	synchronized(this)
	{
	    Properties partialProps = null;
	    long ret = -1;

	    if( creditname == null ) return 0;

	    partialProps = new Properties();
	    partialProps.putAll(props);
	
	    sCharsetName = partialProps.getProperty("JDKCharsetName");
	    if( sCharsetName != null )
	    {
		partialProps.remove( "JDKCharsetName" );
	    }

	    String temp = partialProps.getProperty("JNILog");
	    if ( temp != null && temp.equalsIgnoreCase("on")) 
	    {
		setParameter("JNILog","on");
		bJNILog = true;
		System.err.println("A2WJDK: \tafp2web_exportCredit( Properties, String )");
	    }

	    String iniPath = partialProps.getProperty("IniFilePath");
	    String whichProperty = "IniFilePath";
	    if( iniPath == null )
	    {
		whichProperty = "IniPath";
		iniPath = partialProps.getProperty("IniPath");
	    }
	    if (iniPath != null) 
	    {
		setIniPath(iniPath,sCharsetName);
		partialProps.remove(whichProperty);
	    }      

   
	    setSDKIniParameters(partialProps);
	    if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");
	    a2weError = null; 

	    ret = afp2web_exportCredit( creditname );

	    if(bJNILog) System.err.println( "A2WJDK: "+"\tafp2web_exportCredit returned: "+ret);
	    return (int)ret;
	}
    }

    /**
     * Same flow as createCredit, but there is no null check, so a null creditname is passed on to
     * the native call.
     */
    public int displayCredit( Properties props, String creditname ) throws A2WException {
	synchronized(this)
	{
	    Properties partialProps = null;
	    long ret = -1;

	    partialProps = new Properties();
	    partialProps.putAll(props);
	
	    sCharsetName = partialProps.getProperty("JDKCharsetName");
	    if( sCharsetName != null )
	    {
		partialProps.remove( "JDKCharsetName" );
	    }

	    String temp = partialProps.getProperty("JNILog");
	    if ( temp != null && temp.equalsIgnoreCase("on")) 
	    {
		setParameter("JNILog","on");
		bJNILog = true;
		System.err.println("A2WJDK: "+"\tafp2web_displayCredit( Properties, String )");
	    }

	    String iniPath = partialProps.getProperty("IniFilePath");
	    String whichProperty = "IniFilePath";
	    if( iniPath == null )
	    {
		whichProperty = "IniPath";
		iniPath = partialProps.getProperty("IniPath");
	    }
	    if (iniPath != null) 
	    {
		setIniPath(iniPath,sCharsetName);
		partialProps.remove(whichProperty);
	    }      

	    setSDKIniParameters(partialProps);
	    if(bJNILog) System.err.println("A2WJDK: "+"\tINI parameters set on kernel");
	    a2weError = null; 

	    ret = afp2web_displayCredit( creditname );

	    if(bJNILog) System.err.println( "A2WJDK: "+"\tafp2web_displayCredit returned: "+ret);
	    return (int)ret;
	}
    }

    /**
     Private and helper methods
     */

	private A2WSDK() 
	{
		// The private constructor runs only once, from the static block, after
		// A2WDependencyLoader.load().
		initialize();
		a2weError = null; 							// initialize the Error	
		a2wDocumentWriter = null;
		a2wDocumentReader = null;
		sActiveSpoolname = null;
		sCharsetName = null;
		a2wDocObject = null;
		bJNILog = false;
	}

	/**
	 * Kept private so that only the conversion loops change the name that getActiveSpoolname
	 * returns.
	 */
	private void setActiveSpoolname( String str )
	{
		sActiveSpoolname = str;
	}

	private int initialize() 
	{
		a2wDocumentWriter = new A2WDefaultDocumentWriter();
		a2wDocumentReader = new A2WDefaultDocumentReader();
		return 0;
	}

	/**
	 * Takes the charset name alongside the path so the path can be interpreted with the same
	 * charset as the other parameters.
	 */
	private native void setIniPath(String strIniPath, String strCharsetName);

	/**
	 * Byte-array form of the setter; Java callers go through setParameter(String, String), which
	 * does the charset encoding first.
	 */
	private native int setParameter(String strOption,byte[] strValue);

	private native byte[] getParameter( String strOption );

	/**
	 * Each init wrapper below simply delegates to its native counterpart and returns its status
	 * unchanged; a negative status is what the callers test before throwing a2weError.
	 */
	private int initAFP2web() 
	{
		return( initAFP2webAndSetErrorHandler() );
	}

	private native int initAFP2webAndSetErrorHandler();

	/**
	 * Receives the numeric format code resolved in Java, one of the A2W_OUTPUT_ constants widened
	 * to long.
	 */
	private native int afp2web(long outputFormat, ByteArrayInputStream bais, ByteArrayOutputStream baos);

	private native int cleanAFP2web();

	private int initTIFF2PDF() 
	{
		return( initTIFF2PDFAndSetErrorHandler() );
	}

	private native int initTIFF2PDFAndSetErrorHandler();

	private int initAFP2webFile() 
	{
		return( initAFP2webFileAndSetErrorHandler() );
	}

	private native int initAFP2webFileAndSetErrorHandler();

	private native int afp2web_f(String[] strAFPInputFiles);

	private native int cleanAFP2webFile();

	private int initAFP2webStream( boolean bDocWriter ) 
	{
		return( initAFP2webStreamAndSetErrorHandler(bDocWriter) );
	}

	private native int initAFP2webStreamAndSetErrorHandler(boolean bDocWriter);

	/**
	 * Secondary, tertiary and quaternary streams may be null; the primary stream is always
	 * non-null when afp2webStream calls this.
	 */
	private native int afp2web_s( InputStream is_prim, InputStream is_sec, InputStream is_tert, InputStream is_quart );

	private native int cleanAFP2webStream();

	private native int tiff2pdf(String[] strTIFFInputFiles, ByteArrayOutputStream baos);
	
	private native int cleanTIFF2PDF();

	/* CheckIn 	*/

	private int initCheckIn( ) 
	{
		return( initCheckInAndSetErrorHandler() );
	}

	private native int initCheckInAndSetErrorHandler( );

	private native int parse( String strAFPInputFile );

	/**
	 * Delegates to whichever reader is currently in a2wDocumentReader and returns its result
	 * unchanged.
	 */
	private A2WDocumentObject readDocument(String strInputFile) 
	{
		return( a2wDocumentReader.read(strInputFile) );
	}

	/* CheckOut	*/

	private int initCheckOut( ) 
	{
		return( initCheckOutAndSetErrorHandler() );
	}

	private native int initCheckOutAndSetErrorHandler();

	/**
	 * Two build overloads: one targets a named stream and the other writes into an in-memory
	 * ByteArrayOutputStream.
	 */
	private native int build( String [] strAFPOutputFiles, String strStreamName );

	private native int build( String [] strAFPOutputFiles, ByteArrayOutputStream baos );

	private native int cleanCheckIn();
	private native int cleanCheckOut();

	/**
	 * Keeps only the first error of a call. If the kernel reports codes 10 and then 20, the thrown
	 * exception carries 10, because the second call finds a2weError already set.
	 */
	private void createException(int iErrorCode, String strText) 
	{
		if (a2weError == null)
		{
			a2weError = new A2WException(iErrorCode, strText);
			if(bJNILog) System.err.println("A2WJDK: "+"\tcreateException( "+iErrorCode+", "+strText+" )");
		}
	}
    
    // ====================== service functions ==================================
    // ====================== Credit Handler =====================================

    // these methods are only intended for Credit-Handling
    private native long afp2web_createCredit(String strStreamName);

    private native long afp2web_importCredit(String strStreamName);

    private native long afp2web_exportCredit(String strStreamName);

    private native long afp2web_displayCredit(String strStreamName);


	/**
	 * Encodes the value with sCharsetName when one is set; if encoding throws for any reason, the
	 * value is encoded again with the platform default charset, so the kernel still receives
	 * bytes.
	 */
	private int setParameter(String option, String val)
	{
		int result = -1;
		boolean localizedOK = false;

		if( sCharsetName != null )
		{
			try
			{		
				byte[] value = val.getBytes( sCharsetName );
				result = setParameter( option, value );
				localizedOK = true;
			}
			catch( Exception exc ) // (UnsupportedEncodingException,NullPointerException)
			{
				if(bJNILog) System.err.println("A2WJDK: "+"\tsetParameter( "+option+", "+val+" ): Unable to convert value using given character set "+sCharsetName+", converting value using system regional default charset");
				localizedOK = false;
			}
		}
		// Also covers the case where no charset is set, so both paths end in exactly one native
		// setParameter call.
		if( localizedOK == false )
		{
			result = setParameter( option, val.getBytes() );
		}
		return( result );
	}

	/**
	 * Decodes the kernel's bytes with sCharsetName, falling back to the platform default when that
	 * charset cannot be used.
	 */
	private String getLocalizedParameter( String option )
	{
		String result = null;
		byte[] parameter = getParameter( option );
		if( sCharsetName == null ) 
		{
			result = new String( parameter );
		}
		else
		{
			try
			{		
				result = new String( parameter, sCharsetName );
			}
			catch( Exception exc ) // (UnsupportedEncodingException,NullPointerException)
			{
				if(bJNILog) System.err.println("A2WJDK: "+"\tgetLocalizedParameter( "+option+" ): Unable to create value string using given character set "+sCharsetName+", creating system localized value string");
				result = new String( parameter );
			}
		}
		return( result );
	}

	/**
	 * Returns null when encoding fails, instead of falling back to the default charset as
	 * setParameter does.
	 */
	private byte[] getLocalizedData( String localizedStr )
	{
		byte[] result = null;

		try
		{
			if( sCharsetName == null )
			{
				result = localizedStr.getBytes();
			}
			else
			{
				result = localizedStr.getBytes( sCharsetName );
			}
		}
		catch( Exception exc )
		{
			if(bJNILog) System.err.println("A2WJDK: "+"\tgetLocalizedData( "+localizedStr+" ): Unable to convert data using given character set "+sCharsetName+", reason="+exc);
		}

		return( result );
	}

	/**
	 * Sends every remaining key to the kernel as a string. propertyNames() includes any defaults
	 * of props, and the order of the enumeration is not defined, so no key may rely on being set
	 * before another.
	 */
	private void setSDKIniParameters(Properties props) 
	{
		Enumeration prop = props.propertyNames();
		if ( prop != null )
		{
			String key, value;
			while(prop.hasMoreElements()) 
			{
				key = (String)prop.nextElement();
				value = props.getProperty(key);
				setParameter(key,value);
			}
		}
	}

// -------- JNI callback methods ----------------------------------

	private void cleanIndexList()
	{
		// These three clean methods only act when a document object exists; with none collected
		// they do nothing.
		if( a2wDocObject != null )
		{
			a2wDocObject.cleanIndexList();
		}
	}

	private void cleanUserDataList()
	{
		if( a2wDocObject != null )
		{
			a2wDocObject.cleanUserDataList();
		}
	}

	private void cleanDocumentProperties()
	{
		if( a2wDocObject != null )
		{
			a2wDocObject.cleanProperties();
		}
	}

	/**
	 * Creates the document object on the first callback for a document, so index, user data and
	 * property callbacks can arrive in any order.
	 */
	private void addDocumentIndex( byte[] identName, byte[] identVal )
	{
		// A null name is ignored; a null value is kept and stored as a null string.
		if( identName == null ) return;
		if( a2wDocObject == null )
		{
			a2wDocObject = new A2WDocumentObject();
		}
		String strName = null;
		if( sCharsetName != null )
		{
			try
			{
				strName = new String( identName, sCharsetName );
			}
			catch( Exception e )
			{
				if(bJNILog) System.err.println("A2WJDK: "+"\taddDocumentIndex( "+identName+", "+identVal+" ): Unable to create name string using given character set "+sCharsetName+", creating system localized name string");
				strName = new String( identName );
			}
		}
		else
		{
			strName = new String( identName );
		}
		String strVal = null;
		if( identVal != null )
		{
			if( sCharsetName != null )
			{
				try
				{
					strVal = new String( identVal, sCharsetName );
				}
				catch( Exception e )
				{
					if(bJNILog) System.err.println("A2WJDK: "+"\taddDocumentIndex( "+identName+", "+identVal+" ): Unable to create value string using given character set "+sCharsetName+", creating system localized value string");
					strVal = new String( identVal );
				}
			}
			else
			{
				strVal = new String( identVal );
			}
		}
		// Name and value have been decoded with the same charset rule as getLocalizedParameter,
		// falling back to the platform default.
		a2wDocObject.addIndex( strName, strVal );
	}

	/**
	 * Unlike the index and property callbacks, the name arrives already as a String and the data
	 * bytes are stored without decoding.
	 */
	private void addUserData( String identName, byte[] identData ) 
	{
		if( identName == null ) return;
		if( a2wDocObject == null )
		{
			a2wDocObject = new A2WDocumentObject();
		}
		a2wDocObject.addUserData( identName, identData );
	}

	/**
	 * Decodes name and value exactly as addDocumentIndex does, but stores the pair as a document
	 * property instead of an index.
	 */
	private void addDocumentProperty( byte[] identName, byte[] identVal )
	{
		if( identName == null ) return;
		if( a2wDocObject == null )
		{
			a2wDocObject = new A2WDocumentObject();
		}
		String strName = null;
		if( sCharsetName != null )
		{
			try
			{
				strName = new String( identName, sCharsetName );
			}
			catch( Exception e )
			{
				if(bJNILog) System.err.println("A2WJDK: "+"\taddDocumentProperty( "+identName+", "+identVal+" ): Unable to create name string using given character set "+sCharsetName+", creating system localized name string");
				strName = new String( identName );
			}
		}
		else
		{
			strName = new String( identName );
		}
		String strVal = null;
		if( identVal != null )
		{
			if( sCharsetName != null )
			{
				try
				{
					strVal = new String( identVal, sCharsetName );
				}
				catch( Exception e )
				{
					if(bJNILog) System.err.println("A2WJDK: "+"\taddDocumentProperty( "+identName+", "+identVal+" ): Unable to create value string using given character set "+sCharsetName+", creating system localized value string");
					strVal = new String( identVal );
				}
			}
			else
			{
				strVal = new String( identVal );
			}
		}
		a2wDocObject.addProperty( strName, strVal );
	}

	/**
	 * Hands one finished document to the current writer. Returns -1 when the buffer is null or
	 * empty or no writer is bound; otherwise it returns the writer's result.
	 */
	private int handleDocument( byte[] buffer )
	{
		if( buffer == null || buffer.length <= 0 || a2wDocumentWriter == null )
		{
			return( -1 );
		}
		// The bytes are copied into a fresh stream, so the writer gets its own copy of the
		// buffer's contents.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(buffer,0,buffer.length);
		int ret = 0;

		// A document with no preceding index or property callbacks still gets an object to carry
		// its bytes.
		if( a2wDocObject == null )
		{
			a2wDocObject = new A2WDocumentObject();
		}
		a2wDocObject.setOutputStream( baos );
		ret =  a2wDocumentWriter.write( a2wDocObject );

		// Dropped after every write, so the next document's index, user data and properties start
		// from an empty object.
		a2wDocObject = null;
		return( ret );
	}

	/*** local properties ********************************************************/

	private A2WException a2weError;
	/**
	 * Package-visible; non-null only while a writer-based conversion is running, and
	 * handleDocument returns -1 otherwise.
	 */
	A2WDocumentWriter a2wDocumentWriter;
	private A2WDocumentReader a2wDocumentReader;
	/**
	 * Set and cleared only through setActiveSpoolname inside the conversion loops.
	 */
	private String sActiveSpoolname;
	/**
	 * Decides how every string parameter and callback value is converted to and from bytes; null
	 * means the platform default charset.
	 */
	private String sCharsetName;

	/**
	 * Collects callbacks for the document currently being produced; cleared on every exit path of
	 * the writer-based conversions and after each handleDocument.
	 */
	A2WDocumentObject a2wDocObject;
	/****** final members *********************************************************/	
	private static final byte A2W_OUTPUT_TIFF		= 0;
	/**
	 * PDF is the default format whenever neither the kernel nor the caller names a recognised one.
	 */
	private static final byte A2W_OUTPUT_PDF		= 1;
	private static final byte A2W_OUTPUT_PDFA		= 2;
	private static final byte A2W_OUTPUT_ASCII	= 3;
	private static final byte A2W_OUTPUT_JPEG		= 4;
	private static final byte A2W_OUTPUT_PNG		= 5;
	private static final byte A2W_OUTPUT_AFP		= 6;
	private static final byte A2W_OUTPUT_GIF		= 7;
	private static final byte A2W_OUTPUT_PCX		= 8;
	private static final byte A2W_OUTPUT_HTML	= 9;

	/**
	 * Package-visible switch for the stderr trace lines; set by the JNILog property and cleared
	 * only when a call returns normally.
	 */
	boolean bJNILog;

};
