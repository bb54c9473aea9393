/*
 * Keeps a small XML document with an xmlTIMER root and one duration child, and saves or loads it
 * through the app-private file timer.xml using the inherited JDOMParser read and write. The
 * constructor fills duration from the others/timer pro parameter (fallback 0), so a document
 * exists before any read.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * The Class TimerParameters.
 * <p>
 * This class allows to save and load timer parameters.
 */
public class TimerParameters extends JDOMParser {
    private Context context;
    /**
     * The root created by the constructor; it is also the root of mDocument.
     */
    private Element rootElement = null;

    public TimerParameters(Context context) {
        this.context = context;
        this.rootElement = new Element("xmlTIMER");
        mDocument = new Document(rootElement);
        Element elt = new Element("duration");
        elt.setText(String.valueOf(ProParameters.getInstance(context).getOthersTimer()));
        rootElement.addContent(elt);
    }

    public boolean read() {
        // Try-with-resources closes the stream whether parsing succeeds or throws.
        try (FileInputStream fis = context.openFileInput("timer.xml")) {
            super.read(fis);
            return true;
        } catch (IOException | JDOMException e) {
            // Failures are printed and reported only as false, so callers must check the return
            // value.
            e.printStackTrace();
            return false;
        }
    }

    public boolean write() {
        // MODE_PRIVATE replaces any earlier timer.xml.
        try (FileOutputStream fos = context.openFileOutput("timer.xml", Context.MODE_PRIVATE)) {
            super.write(fos);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
