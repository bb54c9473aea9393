/*
 * Holds the licence flags read from licenses.xml in the app's private file storage, using the
 * JDOMParser base for XML access. getInstance creates the only instance and loads the file once;
 * write saves the current tree back to the same file. Each feature getter and setter works on a
 * same-named child of the root element.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom2.JDOMException;

/**
 * Classe Licenses :
 *   lecture/écriture du fichier XML de la licence contenant le type de la licence (medallion, etc...)
 */
public class Licenses extends JDOMParser
{
    /**
     * Shared instance, created lazily under the class lock by getInstance.
     */
    private static Licenses licenses;

    private Licenses() {
        super();
    }

    /**
     * Récupère l'instance unique des licences
     * @return
     */
    public static synchronized Licenses getInstance(Context context)
    {
        // The instance is created and kept even if read fails. Later getters then return false
        // whenever no root element is set, and setters do nothing.
        if (licenses == null) {
            licenses = new Licenses();
            licenses.read(context);
        }
        return licenses;
    }

    /**
     * Lecture du fichier XML
     * @param context
     * @return
     */
    public boolean read(Context context)
    {
        try
        {
            // openFileInput reads from the app's private files directory. A missing file raises an
            // IOException (FileNotFoundException), which leads to the false return below.
            FileInputStream fis = context.openFileInput("licenses.xml");
            super.read(fis);
            fis.close();
            return true;
        }
        catch (IOException | JDOMException e)
        {
            e.printStackTrace();
        }
        // False means the file could not be opened or parsed. The error is only printed.
        return false;
    }


    /**
     * Sauvegarde de la licence dans un fichier de configuration XML.
     * @param context
     * @return
     */
    public boolean write(Context context)
    {
        try
        {
            // MODE_PRIVATE replaces any existing licenses.xml and keeps it readable only by this
            // app.
            FileOutputStream fos = context.openFileOutput("licenses.xml", Context.MODE_PRIVATE);
            super.write(fos);
            fos.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //////////////////////////// GETTERS / SETTERS /////////////////////////////

    public boolean getForms() {
        // False when there is no root element. Otherwise the child's value is read with false as
        // the default.
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Forms"), false);
    }

    public void setForms(boolean useForms) {
        // Writes only when a root element exists; otherwise the call has no effect. Nothing is
        // saved until write is called.
        if (getRootElement() != null) setValueBoolean(getRootElement().getChild("Forms"), useForms);
    }

    public boolean getGuard() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Guard"), false);
    }

    public void setGuard(boolean useGuard) {
        if (getRootElement() != null) setValueBoolean(getRootElement().getChild("Guard"), useGuard);
    }

    public boolean getIndoor() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Indoor"), false);
    }

    public void setIndoor(boolean useIndoor) {
        if (getRootElement() != null) setValueBoolean(getRootElement().getChild("Indoor"), useIndoor);
    }

    public boolean getLauncher() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Launcher"), false);
    }

    public void setLauncher(boolean useLauncher) {
        if (getRootElement() != null) setValueBoolean(getRootElement().getChild("Launcher"), useLauncher);
    }

    public boolean getLoneWorker() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("LoneWorker"), false);
    }

    public void setLoneWorker(boolean useLoneWorker) {
        if (getRootElement() != null) setValueBoolean(getRootElement().getChild("LoneWorker"), useLoneWorker);
    }

    public boolean getMedallion() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Medallion"), false);
    }

    public void setMedallion(boolean useMedallion) {
        if (getRootElement() != null) setValueBoolean(getRootElement().getChild("Medallion"), useMedallion);
    }

    public boolean getMessenger() {
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("Messenger"), false);
    }

    public void setMessenger(boolean useMessenger) {
        if (getRootElement() != null) setValueBoolean(getRootElement().getChild("Messenger"), useMessenger);
    }
}
