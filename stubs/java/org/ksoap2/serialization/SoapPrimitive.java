// Stand-in for the ksoap2 library, which no registry here serves: only what SOAPHelper calls.
package org.ksoap2.serialization;

// The text value returned by a SOAP call
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
