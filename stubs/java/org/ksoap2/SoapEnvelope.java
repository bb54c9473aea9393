// Stand-in for the ksoap2 library, which no registry here serves: only what SOAPHelper calls.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {

    // Both write a SOAP 1.1 envelope
    public static final int VER10 = 100;
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;

    // Header elements sent with the request, and those found in the response
    public Element[] headerOut;
    public Element[] headerIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    // Writes the whole envelope of the request
    public abstract void write(XmlSerializer writer) throws IOException;

    // Reads the whole envelope of the response; a SOAP Fault throws
    public abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
