/*
 * Base for settings classes that each load one XML file from the app's files directory into a
 * JDOMParser. Subclasses read typed values from it by element path, getting the caller's default
 * whenever the parser, its root or any path step is missing. load replaces the parser and then
 * notifies every registered ISettingsListener with the concrete class, so the getters only return
 * file data after a load. Adding, removing and notifying listeners all lock the same list.
 */
package com.miverel.esafemepro.utils;

import com.miverel.esafemepro.app.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

public abstract class SettingsManageable {

    /**
     * Listeners are called while this list is locked and being iterated, so a listener must not
     * add or remove listeners from inside onSettingsLoaded.
     */
    private final List<ISettingsListener> listeners = new ArrayList<>();

    protected JDOMParser jdomParser;

    public interface ISettingsListener {
        void onSettingsLoaded(Class<?> settings);
    }

    public final void addListener(ISettingsListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeListener(ISettingsListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Builds the path from the subclass's simple name, lowercased, with every "parameters"
     * removed; a subclass named GpsParameters maps to gps.xml in the files directory.
     */
    private String settings() {
        return App.getApplication().getFilesDir().getAbsolutePath() + "/"
                + this.getClass().getSimpleName().toLowerCase().replace("parameters", "") + ".xml";
    }

    public boolean exists() {
        return new File(settings()).exists();
    }

    /**
     * Returns false without touching the parser or listeners when the file is absent. After a read
     * or parse exception it also returns false and notifies no one, but jdomParser has already
     * been set to the new parser.
     */
    public boolean load() {
        Log.i(getClass().getSimpleName(), "Load settings from file " + settings());
        if (new File(settings()).exists()) {
            try (FileInputStream fileInputStream = new FileInputStream(new File(settings()))) {
                jdomParser = new JDOMParser();
                jdomParser.read(fileInputStream);
                // Listeners receive the concrete subclass, so one listener registered on several
                // settings objects can tell which one loaded.
                synchronized(listeners) {
                    for (ISettingsListener listener : listeners)
                        listener.onSettingsLoaded(getClass());
                    return true;
                }
            }
            catch (IOException | JDOMException e) {
            }
        }
        return false;
    }

    public boolean update() {
        return true;
    }

    public boolean reset() {
        return true;
    }

    public boolean restore() {
        return true;
    }

    public boolean delete() {
        return true;
    }

    /**
     * Each path entry selects the first child with that name under the current element. An empty
     * path reads the root itself, and any missing step returns defValue before the parser is asked
     * for a value.
     */
    protected String getStringFromJdomParser(String[] locationPath, String defValue) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            Element rootElement = jdomParser.getRootElement();
            for (String location : locationPath) {
                if (rootElement.getChild(location) != null)
                    rootElement = rootElement.getChild(location);
                else
                    return defValue;
            }
            return jdomParser.getValueString(rootElement, defValue);
        }
        return defValue;
    }

    protected int getIntFromJdomParser(String[] locationPath, int defValue) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            Element rootElement = jdomParser.getRootElement();
            for (String location : locationPath) {
                if (rootElement.getChild(location) != null)
                    rootElement = rootElement.getChild(location);
                else
                    return defValue;
            }
            return jdomParser.getValueInt(rootElement, defValue);
        }
        return defValue;
    }

    protected boolean getBooleanFromJdomParser(String[] locationPath, boolean defValue) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            Element rootElement = jdomParser.getRootElement();
            for (String location : locationPath) {
                if (rootElement.getChild(location) != null)
                    rootElement = rootElement.getChild(location);
                else
                    return defValue;
            }
            return jdomParser.getValueBoolean(rootElement, defValue);
        }
        return defValue;
    }

    /**
     * After the walk, parses the index-th direct child (zero-based) of the reached element as an
     * int. For children "5" and "x", index 0 gives 5, index 1 gives defValue because "x" is not a
     * number, and index 2 gives defValue as out of range.
     */
    protected int getIntFromJdomParser(String[] locationPath, int index, int defValue) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            Element rootElement = jdomParser.getRootElement();
            for (String location : locationPath) {
                if (rootElement.getChild(location) != null)
                    rootElement = rootElement.getChild(location);
                else
                    return defValue;
            }
            List<Element> children = rootElement.getChildren();
            try {
                return Integer.parseInt(children.get(index).getValue());
            }
            catch (IndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
                return defValue;
            }
        }
        return defValue;
    }

    /**
     * True only when a parsed root exists and every step of rootPath is found; an empty rootPath
     * is true as soon as a root exists.
     */
    protected boolean isRootElementFromJdomParser(String[] rootPath) {
        if (jdomParser != null && jdomParser.getRootElement() != null) {
            Element rootElement = jdomParser.getRootElement();
            for (String location : rootPath) {
                if (rootElement.getChild(location) != null)
                    rootElement = rootElement.getChild(location);
                else
                    return false;
            }
        }
        else
            return false;

        return true;
    }
}
