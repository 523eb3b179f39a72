package de.ixmedor.afp2web;

/**
 * This class defines the local exceptions to be thrown
 */
public class A2WException extends Exception {
    /**
     * Set at construction. The protected constructor limits creation to this package and
     * subclasses.
     */
    private int iErrorCode;

    protected A2WException(int iErrorCode, String sMessage)
    {
       super(sMessage);
       this.iErrorCode = iErrorCode;
     }

    private void setErrorCode(int iErrorCode)
    {
       this.iErrorCode = iErrorCode;
     }

    public int getErrorCode()
    {
      return this.iErrorCode;
    }
}
