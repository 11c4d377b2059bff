/*
 * Replacement for ksoap2, which no registry serves: a small SOAP 1.1 client with the members the app calls.
 * An envelope carries the request out (bodyOut) and the answer back (bodyIn: a SoapObject or a SoapFault).
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
