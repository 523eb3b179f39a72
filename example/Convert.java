import de.ixmedor.afp2web.A2WDefaultDocumentWriter;
import de.ixmedor.afp2web.A2WException;
import de.ixmedor.afp2web.A2WSDK;

import java.util.Arrays;
import java.util.Properties;

/**
 * Converts the given spool files through the default document writer: each document becomes a
 * file below OUTDIR, with its .idx, .dat and .prop files. Run from the root after the build:
 * java -Djava.library.path=target -cp target/classes example/Convert.java OUTDIR FILE...
 */
public class Convert 
{
	/**
	 * Prints the kernel's version, converts the files and prints the result
	 */
	public static void main( String[] args )
	{
		if( args.length < 2 )
		{
			System.err.println( "usage: Convert OUTDIR FILE..." );
			System.exit( 2 );
		}
		A2WSDK sdk = A2WSDK.getSingleton();
		System.out.println( "Kernel: " + sdk.getVersion() );

		Properties props = new Properties();
		props.setProperty( "OutputFilePath", args[0] );
		props.setProperty( "FileCreationMode", "doc_index" );
		try
		{
			int iRetValue = sdk.afp2web( props, Arrays.copyOfRange( args, 1, args.length ), new A2WDefaultDocumentWriter() );
			System.out.println( "Result: " + iRetValue );
		}
		catch( A2WException e )
		{
			System.err.println( "Error " + e.getErrorCode() + ": " + e.getMessage() );
			System.exit( 1 );
		}
	}
}
