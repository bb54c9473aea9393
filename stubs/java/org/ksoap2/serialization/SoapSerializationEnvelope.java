// Stand-in for the ksoap2 library, which no registry here serves: only what SOAPHelper calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    // When true, the properties are written in the method's namespace, else unqualified
    public boolean dotNet;

    private SoapObject bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    // The first value of the response element, as a SoapPrimitive
    public Object getResponse() {
        return bodyIn;
    }

    @Override
    public void write(XmlSerializer writer) throws IOException {
        writer.startDocument("UTF-8", null);
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");

        if (headerOut != null) {
            writer.startTag(ENV, "Header");
            for (Element element : headerOut) {
                element.write(writer);
            }
            writer.endTag(ENV, "Header");
        }

        writer.startTag(ENV, "Body");
        writer.setPrefix("n0", bodyOut.namespace);
        writer.startTag(bodyOut.namespace, bodyOut.name);
        String propertyNamespace = dotNet ? bodyOut.namespace : "";
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            Object value = bodyOut.propertyValues.get(i);
            writer.startTag(propertyNamespace, bodyOut.propertyNames.get(i));
            writer.attribute(XSI, "type", "d:string");
            writer.text(String.valueOf(value));
            writer.endTag(propertyNamespace, bodyOut.propertyNames.get(i));
        }
        writer.endTag(bodyOut.namespace, bodyOut.name);
        writer.endTag(ENV, "Body");

        writer.endTag(ENV, "Envelope");
        writer.endDocument();
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        Document document = new Document();
        document.parse(parser);
        Element envelope = document.getRootElement();

        headerIn = null;
        bodyIn = null;

        Element header = childElement(envelope, "Header");
        if (header != null) {
            List<Element> elements = new ArrayList<>();
            for (int i = 0; i < header.getChildCount(); i++) {
                if (header.getType(i) == Node.ELEMENT) {
                    elements.add(header.getElement(i));
                }
            }
            headerIn = elements.toArray(new Element[0]);
        }

        Element body = childElement(envelope, "Body");
        if (body == null) {
            throw new XmlPullParserException("SOAP response without Body");
        }

        Element response = childElement(body, null);
        if (response == null) {
            return;
        }

        if ("Fault".equals(response.getName())) {
            Element faultString = childElement(response, "faultstring");
            throw new IOException("SOAP Fault: " + (faultString != null ? text(faultString) : ""));
        }

        Element value = childElement(response, null);
        if (value != null) {
            bodyIn = new SoapPrimitive(text(value));
        }
    }

    // The first child element with this local name (any name when null)
    private static Element childElement(Element parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT && (name == null || name.equals(parent.getElement(i).getName()))) {
                return parent.getElement(i);
            }
        }
        return null;
    }

    private static String text(Element element) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++) {
            if (element.isText(i)) {
                text.append(element.getText(i));
            }
        }
        return text.toString();
    }
}
