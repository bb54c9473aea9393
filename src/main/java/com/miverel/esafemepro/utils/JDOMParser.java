package com.miverel.esafemepro.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public class JDOMParser {

    protected Document mDocument = null;

    public JDOMParser() {

    }

    public void read(FileInputStream inputStream) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // external entities resolve to nothing
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        mDocument = builder.build(inputStream);
    }

    public void write(FileOutputStream fos) throws IOException {
        XMLOutputter xmlOutputPrinter = new XMLOutputter(Format.getPrettyFormat());
        xmlOutputPrinter.output(mDocument, fos);
    }

    public Element getRootElement() {
        if (mDocument == null) {
            return null;
        }
        return mDocument.getRootElement();
    }

    public String getValueString(Element e, String defaultValue) {
        String value = defaultValue;
        if (e != null) {
            try {
                value = e.getText();
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    public boolean setValueString(Element e, String value) {
        boolean success = false;
        if (e != null) {
            e.setText(value);
            success = true;
        }
        return success;
    }

    public int getValueInt(Element e, int defaultValue) {
        int value = defaultValue;
        if (e != null) {
            try {
                value = Integer.parseInt(e.getText());
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    public boolean setValueInt(Element e, int value) {
        boolean success = false;
        if (e != null) {
            e.setText(String.format("%d", value));
            success = true;
        }
        return success;
    }

    public boolean getValueBoolean(Element e, boolean defaultValue) {
        boolean value = defaultValue;
        if (e != null) {
            try {
                if (e.getText().equals("1")) {
                    value = true;
                } else if (e.getText().equals("0")) {
                    value = false;
                }
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    public boolean setValueBoolean(Element e, boolean value) {
        boolean success = false;

        if (e != null) {
            if (value == true) {
                e.setText("1");
            } else {
                e.setText("0");
            }
            success = true;
        }
        return success;
    }

}
