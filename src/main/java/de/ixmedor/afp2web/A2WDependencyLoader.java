/*
 * Loads the SDK's native library by its base name and never lets a failure escape: each error is
 * printed to stderr with the platform-specific file name and a full diagnostic string.
 */
package de.ixmedor.afp2web;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Loads the native library required by the SDK
 */
public class A2WDependencyLoader {

  /**
   * Loads the native library and reports any failure on stderr
   */
  public static void load() {

    String dependency = "a2wjdk43";
    try {
      // The platform's naming applies, e.g. a2wjdk43.dll on Windows or liba2wjdk43.so on Linux. On
      // failure load() still returns normally, so stderr is the only signal.
      System.loadLibrary(dependency);
    } catch (SecurityException se) {
      System.err.println("SecurityException occurred while loading " + System.mapLibraryName(dependency));
      System.err.println("Exception Message:" + getExceptionMsg(se));
    } catch (UnsatisfiedLinkError ule) {
      System.err.println("UnsatisfiedLinkError occurred while loading " + System.mapLibraryName(dependency));
      System.err.println("Exception Message:" + getExceptionMsg(ule));
    } catch (Exception e) {
      System.err.println("Error occurred while loading " + System.mapLibraryName(dependency));
      System.err.println("Exception Message:" + getExceptionMsg(e));
    }
  }

  /**
   * Joins the class name, the message and localized message (each only when non-null), then the
   * stack trace captured through a StringWriter.
   */
  private static String getExceptionMsg(Throwable e)
  {
    StringBuffer errorMsg = new StringBuffer(e.getClass().getName());
    if(e.getMessage() != null)
    {
      errorMsg.append(":Message :").append(e.getMessage());
    }
    if(e.getLocalizedMessage() != null)
    {
      errorMsg.append(":LocalizedMessage :").append(e.getLocalizedMessage());
    }
    StringWriter writer = new StringWriter();
    e.printStackTrace(new PrintWriter(writer));
    errorMsg.append(":StackTrace :").append(writer.toString());
    return(errorMsg.toString());
  }
}
