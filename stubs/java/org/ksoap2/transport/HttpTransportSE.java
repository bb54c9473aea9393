// Stand-in for the ksoap2 library, which no registry here serves: only what SOAPHelper calls.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

// Posts a SOAP envelope over HTTP(S) and reads the answer into the same envelope
public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer writer = new KXmlSerializer();
        writer.setOutput(request, "UTF-8");
        envelope.write(writer);
        writer.flush();
        byte[] requestBytes = request.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(requestBytes.length);

            OutputStream out = connection.getOutputStream();
            out.write(requestBytes);
            out.close();

            int code = connection.getResponseCode();
            if (code >= 400) {
                // A SOAP Fault comes with an HTTP error: parsing it throws with its message
                InputStream error = connection.getErrorStream();
                if (error != null) {
                    parse(error, envelope);
                }
                throw new IOException("HTTP error " + code + " from " + url);
            }

            parse(connection.getInputStream(), envelope);
        } finally {
            connection.disconnect();
        }
    }

    private static void parse(InputStream in, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            envelope.parse(parser);
        } finally {
            in.close();
        }
    }
}
