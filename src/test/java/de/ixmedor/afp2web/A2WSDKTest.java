/*
 * Exercises each afp2web entry point of the SDK singleton on small AFP byte sequences built in
 * memory, checking returned codes, written files and the codes and messages of thrown
 * A2WException. The helpers field, triplets and document assemble a document from structured
 * fields, and cat joins them, so a test can put several documents into one spool and predict every
 * output byte. Files go to a TemporaryFolder, and the results are read back with read. One test
 * starts a second JVM whose main loads the kernel from an empty library path, so that loader
 * failure can be observed without breaking this process.
 */
package de.ixmedor.afp2web;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SDK's jobs, through A2WSDK.getSingleton() as a caller uses it, on AFP bytes made here
 */
public class A2WSDKTest {
	/**
	 * JUnit gives each test a fresh temporary folder and deletes it afterwards, so output
	 * directories and ini files never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmpFolder = new TemporaryFolder();

	/**
	 * All tests share the one singleton instance, which is how callers obtain it too.
	 */
	private final A2WSDK sdk = A2WSDK.getSingleton();

	@Test
	public void testVersion() {
		assertFalse(sdk.getVersion().isEmpty());
		assertTrue(sdk.getVersionAll().contains(sdk.getVersion()));
	}

	@Test
	public void testUniqueSystemId() throws Exception {
		// Without properties the id is expected as eight lowercase hex digits; a Macid property is
		// returned exactly as given, uppercase included.
		assertTrue(sdk.getUniqueSystemId().matches("[0-9a-f]{8}"));
		assertEquals("00C0FFEE", sdk.getUniqueSystemId(props("Macid", "00C0FFEE")));
	}

	@Test
	public void testConvertInMemoryWithIniFile() throws Exception {
		File fileIni = tmpFolder.newFile("other.ini");
		write(fileIni, "; formats\n[output]\nOutputFormat = ASCII\n".getBytes());
		byte[] baInput = document("Account", "4711", "note", 1);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The ini is found through IniPath plus IniFilename instead of the a2w.ini default; the
		// expected output equals the input byte for byte.
		assertEquals(0, sdk.afp2web(props("IniPath", tmpFolder.getRoot().getPath(), "IniFilename", "other.ini"), new ByteArrayInputStream(baInput), baos));
		assertArrayEquals(baInput, baos.toByteArray());
	}

	@Test
	public void testMergeTiffInMemory() throws Exception {
		File fileFirst = write(tmpFolder.newFile("a.tif"), "II*\0first".getBytes());
		File fileSecond = write(tmpFolder.newFile("b.tif"), "MM\0*second".getBytes());
		String[] files = { fileFirst.getPath(), fileSecond.getPath() };
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// With DOC_MERGE the two files are expected concatenated in argument order; without it the
		// call returns -1 and leaves the stream empty.
		assertEquals(0, sdk.afp2web(props("InputFormat", "TIFFIN", "FileCreationMode", "DOC_MERGE"), files, baos));
		assertEquals("II*\0firstMM\0*second", baos.toString());

		baos.reset();
		assertEquals(-1, sdk.afp2web(props("InputFormat", "TIFFIN"), files, baos));
		assertEquals(0, baos.size());

		File fileNoTiff = write(tmpFolder.newFile("c.tif"), "%PDF".getBytes());
		// One non-TIFF file in a merge fails the whole call with -5, and the message names that
		// file's path.
		A2WException e = assertThrows(A2WException.class, () -> sdk.afp2web(props("InputFormat", "TIFFIN", "FileCreationMode", "DOC_MERGE"), new String[] { fileFirst.getPath(), fileNoTiff.getPath() }, new ByteArrayOutputStream()));
		assertEquals(-5, e.getErrorCode());
		assertEquals(fileNoTiff.getPath() + ": not a TIFF file", e.getMessage());
	}

	@Test
	public void testConvertFilesByKernel() throws Exception {
		File dirOut = tmpFolder.newFolder("out");
		write(tmpFolder.newFile("a2w.ini"), ("OutputFilePath=" + dirOut + "\nOutputFormat=TIFF\n").getBytes());
		byte[] baInput = document("Account", "4711", "note", 1);
		File fileInput = write(tmpFolder.newFile("spool.afp"), baInput);

		// Here the ini is found through IniFilePath, and the kernel names the output after the
		// input stem with a .tiff extension.
		assertEquals(0, sdk.afp2web(props("IniFilePath", tmpFolder.getRoot().getPath()), new String[] { fileInput.getPath() }));
		assertArrayEquals(baInput, read(dirOut, "spool.tiff"));
	}

	@Test
	public void testConvertFilesThroughDefaultWriter() throws Exception {
		write(tmpFolder.newFile("a2w.ini"), "; no settings\n".getBytes());
		File dirOut = tmpFolder.newFolder("out");
		byte[] baFirst = document("Account", "4711", "first note", 2);
		byte[] baSecond = document("Account", "4712", "second note", 1);
		File fileInput = write(tmpFolder.newFile("spool.afp"), cat(baFirst, baSecond));
		Properties props = props("IniPath", tmpFolder.getRoot().getPath(), "OutputFilePath", "out", "FileCreationMode", "doc_index");

		// The relative OutputFilePath "out" is expected to resolve to the out folder under the
		// temporary root.
		assertEquals(0, sdk.afp2web(props, new String[] { fileInput.getPath() }, new A2WDefaultDocumentWriter()));
		String[] names = dirOut.list();
		// File.list gives no order, so sorting is what lets names[0] supply the generated stem.
		Arrays.sort(names);
		assertEquals(8, names.length);
		String sStem = names[0].substring(0, names[0].indexOf('.'));
		assertTrue(sStem.matches("spool_\\w{5}"));
		// Two documents in one spool give eight files: per document number an .idx, .pdf, .prop
		// and a _nop1.dat holding the NOP data.
		assertEquals(Arrays.asList(sStem + ".1.idx", sStem + ".1.pdf", sStem + ".1.prop", sStem + ".1_nop1.dat",
			sStem + ".2.idx", sStem + ".2.pdf", sStem + ".2.prop", sStem + ".2_nop1.dat"), Arrays.asList(names));
		assertArrayEquals(baFirst, read(dirOut, sStem + ".1.pdf"));
		assertEquals("Account=4711\n", new String(read(dirOut, sStem + ".1.idx")));
		assertEquals("first note", new String(read(dirOut, sStem + ".1_nop1.dat")));
		assertEquals("Pages=2\n", new String(read(dirOut, sStem + ".1.prop")));
		assertEquals("Account=4712\n", new String(read(dirOut, sStem + ".2.idx")));
		assertEquals("Pages=1\n", new String(read(dirOut, sStem + ".2.prop")));
	}

	@Test
	public void testSpoolNameWithoutExtension() throws Exception {
		File dirOut = tmpFolder.newFolder("out");
		byte[] baInput = document("Account", "4711", "note", 1);
		// The input has no extension, but its directory name contains a dot; the expected names
		// show that the dot in the directory is not taken as the extension.
		File fileInput = write(new File(tmpFolder.newFolder("in.d"), "invoice"), baInput);

		assertEquals(0, sdk.afp2web(props("OutputFilePath", dirOut.getPath(), "OutputFormat", "AFP"), new String[] { fileInput.getPath() }, new A2WDefaultDocumentWriter()));
		assertArrayEquals(baInput, read(dirOut, "invoice.afp"));
		assertEquals(0, sdk.afp2web(props("OutputFilePath", dirOut.getPath(), "OutputFormat", "ASCII"), new String[] { fileInput.getPath() }, new A2WDefaultDocumentHandler()));
		assertArrayEquals(baInput, read(dirOut, "invoice.txt"));
	}

	@Test
	public void testConvertFilesThroughDefaultHandler() throws Exception {
		File dirOut = tmpFolder.newFolder("out");
		byte[] baInput = document("Account", "4711", "note", 1);
		File fileInput = write(tmpFolder.newFile("spool.afp"), baInput);

		assertEquals(0, sdk.afp2web(props("OutputFilePath", dirOut.getPath(), "OutputFormat", "ASCII"), new String[] { fileInput.getPath() }, new A2WDefaultDocumentHandler()));
		// The handler writes only the document and its index, with no .prop or .dat file.
		assertEquals(2, dirOut.list().length);
		assertArrayEquals(baInput, read(dirOut, "spool.txt"));
		assertEquals("Account=4711\n", new String(read(dirOut, "spool.idx")));
	}

	@Test
	public void testConvertStreamsByKernel() throws Exception {
		File dirOut = tmpFolder.newFolder("out");
		byte[] baInput = document("Account", "4711", "note", 1);

		// The three nulls leave the secondary inputs unset; with no file name to derive from, the
		// output is named by an optionally negative number.
		assertEquals(0, sdk.afp2web(props("OutputFilePath", dirOut.getPath()), streams(baInput), null, null, null));
		String[] names = dirOut.list();
		assertEquals(1, names.length);
		assertTrue(names[0].matches("-?\\d+\\.pdf"));
		assertArrayEquals(baInput, read(dirOut, names[0]));
	}

	@Test
	public void testConvertStreamsThroughDefaultWriterAndHandler() throws Exception {
		File dirWriter = tmpFolder.newFolder("writer");
		File dirHandler = tmpFolder.newFolder("handler");
		byte[] baInput = document("Account", "4711", "note", 3);

		assertEquals(0, sdk.afp2web(props("OutputFilePath", dirWriter.getPath()), streams(baInput), null, null, null, new A2WDefaultDocumentWriter()));
		assertEquals(0, sdk.afp2web(props("OutputFilePath", dirHandler.getPath()), streams(baInput), null, null, null, new A2WDefaultDocumentHandler()));
		String[] names = dirWriter.list();
		Arrays.sort(names);
		String sStem = names[0].substring(0, names[0].indexOf('.'));
		// From streams the writer's stem carries no document number, unlike the spool-file case
		// with its .1 and .2 parts.
		assertEquals(Arrays.asList(sStem + ".idx", sStem + ".pdf", sStem + ".prop", sStem + "_nop1.dat"), Arrays.asList(names));
		assertArrayEquals(baInput, read(dirWriter, sStem + ".pdf"));
		assertEquals("Pages=3\n", new String(read(dirWriter, sStem + ".prop")));
		names = dirHandler.list();
		Arrays.sort(names);
		sStem = names[0].substring(0, names[0].indexOf('.'));
		assertEquals(Arrays.asList(sStem + ".idx", sStem + ".pdf"), Arrays.asList(names));
		assertArrayEquals(baInput, read(dirHandler, sStem + ".pdf"));
	}

	@Test
	public void testBuildIntoNamedStream() throws Exception {
		byte[] baFirst = document("Account", "4711", "note", 1);
		byte[] baSecond = document("Account", "4712", "note", 2);
		File fileFirst = write(tmpFolder.newFile("first.afp"), baFirst);
		File fileSecond = write(tmpFolder.newFile("second.afp"), baSecond);
		File fileStream = tmpFolder.newFile("stream.afp");

		// The default reader is expected to copy the named files into the stream one after
		// another.
		assertEquals(0, sdk.afp2web(new Properties(), new String[] { fileFirst.getPath(), fileSecond.getPath() }, new A2WDefaultDocumentReader(), fileStream.getPath()));
		assertArrayEquals(cat(baFirst, baSecond), Files.readAllBytes(fileStream.toPath()));
	}

	@Test
	public void testBuildIntoMemoryAndCheckInAgain() throws Exception {
		final byte[] baDocument = document("Account", "4711", "note", 1);
		A2WDocumentReader reader = name -> {
			A2WDocumentObject docObject = new A2WDocumentObject();
			docObject.setInputStream(new ByteArrayInputStream(baDocument));
			// A raw LinkedList is used as the index list; the Empty entry shows that a null index
			// value survives the round trip.
			docObject.setIndexList(new LinkedList(Arrays.asList(new A2WIndex("Name", name), new A2WIndex("Empty", null))));
			return(docObject);
		};
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		assertEquals(0, sdk.afp2web(new Properties(), new String[] { "one", "two" }, reader, baos));
		File fileStream = write(tmpFolder.newFile("stream.afp"), baos.toByteArray());
		final List<String> lstIndex = new ArrayList<String>();
		// Reading the built stream back, each document is expected to show the reader's indexes
		// first, then the Account index from its own index field, and then its unchanged bytes.
		sdk.afp2web(new Properties(), new String[] { fileStream.getPath() }, (A2WDocumentWriter)docObject -> {
			for (Object index : docObject.getIndexList()) {
				lstIndex.add(((A2WIndex)index).getName() + "=" + ((A2WIndex)index).getValue());
			}
			lstIndex.add(Arrays.equals(baDocument, docObject.getOutputStream().toByteArray()) ? "same document" : "other document");
			return(0);
		});
		assertEquals(Arrays.asList("Name=one", "Empty=null", "Account=4711", "same document", "Name=two", "Empty=null", "Account=4711", "same document"), lstIndex);

		// A stream that holds more than available() reports at first
		A2WDocumentReader readerInParts = name -> {
			A2WDocumentObject docObject = new A2WDocumentObject();
			// Splitting at 9 cuts the input after the first empty field, so available() on the
			// sequence first reports only those 9 bytes, not the full document.
			docObject.setInputStream(new SequenceInputStream(new ByteArrayInputStream(baDocument, 0, 9), new ByteArrayInputStream(baDocument, 9, baDocument.length - 9)));
			return(docObject);
		};
		baos.reset();
		assertEquals(0, sdk.afp2web(new Properties(), new String[] { "one" }, readerInParts, baos));
		assertArrayEquals(baDocument, baos.toByteArray());
	}

	@Test
	public void testCreditsAreRefused() throws Exception {
		Properties props = new Properties();
		// Each credit call is only required to return a negative code, not to throw.
		assertTrue(sdk.createCredit(props, "credit") < 0);
		assertTrue(sdk.importCredit(props, "credit") < 0);
		assertTrue(sdk.exportCredit(props, "credit") < 0);
		assertTrue(sdk.displayCredit(props, "credit") < 0);
	}

	@Test
	public void testErrors() throws Exception {
		// The first field is 9 bytes; the index field holds 11 + 8 = 19 bytes of triplets, so it
		// spans offsets 9 to 37, and cutting at 30 breaks it, hence offset 9 in the message.
		File fileTruncated = write(tmpFolder.newFile("truncated.afp"), Arrays.copyOf(document("Account", "4711", "note", 1), 30));
		A2WException e = assertThrows(A2WException.class, () -> sdk.afp2web(new Properties(), new String[] { fileTruncated.getPath() }, new A2WDefaultDocumentWriter()));
		assertEquals(-3, e.getErrorCode());
		assertEquals("truncated structured field at offset 9", e.getMessage());

		String sMissing = new File(tmpFolder.getRoot(), "missing.afp").getPath();
		e = assertThrows(A2WException.class, () -> sdk.afp2web(new Properties(), new String[] { sMissing }));
		assertEquals(-2, e.getErrorCode());
		assertEquals(sMissing + ": cannot open", e.getMessage());

		// With IniPath but no IniFilename, the default name a2w.ini is looked for, and the error
		// names that full path.
		e = assertThrows(A2WException.class, () -> sdk.afp2web(props("IniPath", tmpFolder.getRoot().getPath()), new ByteArrayInputStream(new byte[1]), new ByteArrayOutputStream()));
		assertEquals(-2, e.getErrorCode());
		assertEquals(new File(tmpFolder.getRoot(), "a2w.ini").getPath() + ": cannot open", e.getMessage());

		// A reader returning null for a name fails with -6 and that name in the message.
		e = assertThrows(A2WException.class, () -> sdk.afp2web(new Properties(), new String[] { "one" }, name -> null, new File(tmpFolder.getRoot(), "out.afp").getPath()));
		assertEquals(-6, e.getErrorCode());
		assertEquals("one: no document", e.getMessage());

		String[] files = { sMissing };
		// A null writer or handler is rejected with -9999 before the missing input file is
		// reported; a null reader gives -999 instead.
		assertEquals(-9999, assertThrows(A2WException.class, () -> sdk.afp2web(new Properties(), files, (A2WDocumentWriter)null)).getErrorCode());
		assertEquals(-9999, assertThrows(A2WException.class, () -> sdk.afp2web(new Properties(), files, (A2WDocumentHandler)null)).getErrorCode());
		assertEquals(-9999, assertThrows(A2WException.class, () -> sdk.afp2web(new Properties(), streams(new byte[1]), null, null, null, (A2WDocumentWriter)null)).getErrorCode());
		assertEquals(-999, assertThrows(A2WException.class, () -> sdk.afp2web(new Properties(), files, null, new ByteArrayOutputStream())).getErrorCode());
	}

	@Test
	public void testLoadingReportsOnlyWhenItCannot() throws Exception {
		String sJava = new File(System.getProperty("java.home"), "bin/java").getPath();
		// java.library.path points at the empty temporary folder, so the child's kernel load must
		// fail.
		Process process = new ProcessBuilder(sJava, "-Djava.library.path=" + tmpFolder.getRoot(), "-cp", System.getProperty("java.class.path"), getClass().getName()).start();
		// The error stream is read to its end before waitFor, so the child cannot block on a full
		// pipe.
		String sReport = new String(readAll(process.getErrorStream()));
		assertEquals(0, process.waitFor());
		// The child still exits with 0: load is expected to report the failure on stderr rather
		// than throw or exit.
		assertTrue(sReport.startsWith("UnsatisfiedLinkError occurred while loading liba2wjdk43.so"));

		// In this JVM the normal library path applies, so loading again must leave a working
		// kernel.
		A2WDependencyLoader.load();
		assertFalse(sdk.getVersion().isEmpty());
	}

	/** Loads the kernel alone, for testLoadingReportsOnlyWhenItCannot. */
	public static void main(String[] args) {
		A2WDependencyLoader.load();
	}

	/** Properties of the given name/value pairs. */
	private static Properties props(String... pairs) {
		Properties props = new Properties();
		// Pairs must come in even numbers; an odd trailing name makes pairs[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return(props);
	}

	/** A structured field of the given type and data. */
	private static byte[] field(int iType, byte[] data) {
		// The length counts the 8 header bytes after the leading byte plus the data; for empty
		// data it is 8, giving a 9-byte field.
		int iLength = 8 + data.length;
		// Length and type are stored big-endian in 2 and 3 bytes; a length over 65535 would be cut
		// to its low 16 bits.
		byte[] head = { 0x5A, (byte)(iLength >> 8), (byte)iLength, (byte)(iType >> 16), (byte)(iType >> 8), (byte)iType, 0, 0, 0 };
		return(cat(head, data));
	}

	/** TLE triplets of a name and a value. */
	private static byte[] triplets(String sName, String sValue) {
		// Each triplet's first byte is its total length, 4 header bytes plus the text; for
		// Account/4711 that is 11 and 8.
		return(cat(new byte[] { (byte)(4 + sName.length()), 0x02, 0x0B, 0 }, sName.getBytes(), new byte[] { (byte)(4 + sValue.length()), 0x36, 0, 0 }, sValue.getBytes()));
	}

	/** One document: an index, a NOP and the given number of pages. */
	private static byte[] document(String sName, String sValue, String sNop, int iPages) {
		// For ("Account", "4711", "note", 1) this gives 9 + 28 + 13 bytes, then two 9-byte fields
		// per page and a closing 9-byte field, 77 bytes in all.
		byte[] data = cat(field(0xD3A8A8, new byte[0]), field(0xD3A090, triplets(sName, sValue)), field(0xD3EEEE, sNop.getBytes()));
		for (int i = 0; i < iPages; i++) {
			data = cat(data, field(0xD3A8AF, new byte[0]), field(0xD3A9AF, new byte[0]));
		}
		return(cat(data, field(0xD3A9A8, new byte[0])));
	}

	/** The arrays one after another. */
	private static byte[] cat(byte[]... arrays) {
		// No arrays give an empty result; a null array would throw on array.length.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (byte[] array : arrays) {
			baos.write(array, 0, array.length);
		}
		return(baos.toByteArray());
	}

	/** One primary stream of the bytes. */
	private static InputStream[] streams(byte[] data) {
		// A single-element array makes the data the only input stream handed to the streams entry
		// points.
		return(new InputStream[] { new ByteArrayInputStream(data) });
	}

	private static File write(File file, byte[] data) throws Exception {
		Files.write(file.toPath(), data);
		return(file);
	}

	private static byte[] read(File dir, String sName) throws Exception {
		return(Files.readAllBytes(new File(dir, sName).toPath()));
	}

	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Stops when read returns 0 or -1; the stream is closed here, so callers must not reuse
		// it.
		for (int n; (n = is.read(buffer)) > 0; ) {
			baos.write(buffer, 0, n);
		}
		is.close();
		return(baos.toByteArray());
	}
}
