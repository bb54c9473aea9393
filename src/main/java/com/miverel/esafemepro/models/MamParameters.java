/*
 * Exposes the settings of an XML document kept as mam.xml in the app's private storage: a server
 * address, port, account name, password, protocol, a Wi‑Fi-only flag, and a list of application
 * entries. One shared instance parses the file on first use. Its getters read values out of the
 * parsed tree and fall back to fixed defaults when there is no root element. The two setters
 * change the tree in memory only, so write(context) must be called afterwards to save the change
 * to the file.
 */
package com.miverel.esafemepro.models;

import android.content.Context;

import com.miverel.esafemepro.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

public class MamParameters extends JDOMParser {
    /**
     * Lazily created shared instance; it is created and filled only inside the synchronized
     * getInstance.
     */
    private static MamParameters mamParameters;

    private MamParameters() {
    }

    /**
     * The file is read only on the first call. If that read fails, the instance is kept anyway and
     * the read is never retried. Later calls return the same object, and its getters use their
     * defaults while no root element exists.
     */
    public static synchronized MamParameters getInstance(Context context) {
        if (mamParameters == null) {
            mamParameters = new MamParameters();
            mamParameters.read(context);
        }
        return mamParameters;
    }

    /**
     * Returns false after printing the stack trace when the file is missing, cannot be read or
     * does not parse; try-with-resources closes the stream in every case.
     */
    public boolean read(Context context) {
        boolean result = true;
        try (FileInputStream inputStream = context.openFileInput("mam.xml")) {
            super.read(inputStream);
        }
        catch (IOException | JDOMException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * MODE_PRIVATE replaces any earlier file content with the current tree; returns false only on
     * an IOException, with the stream closed by try-with-resources.
     */
    public boolean write(Context context) {
        boolean result = true;
        try (FileOutputStream outputStream = context.openFileOutput("mam.xml", Context.MODE_PRIVATE)) {
            super.write(outputStream);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * This getter and the ones below use their hard-coded default when no root element exists;
     * otherwise they pass the named child, which may be absent, and that default to the inherited
     * getValue helper.
     */
    public String getServer() {
        String result = "files.example";
        if (getRootElement() != null) {
            result = getValueString(getRootElement().getChild("server"), result);
        }
        return result;
    }

    public int getPort() {
        int result = 21;
        if (getRootElement() != null) {
            result = getValueInt(getRootElement().getChild("port"), result);
        }
        return result;
    }

    public String getUserName() {
        String result = "ftpaccount";
        if (getRootElement() != null) {
            result = getValueString(getRootElement().getChild("userName"), result);
        }
        return result;
    }

    public String getPassword() {
        String result = "PASSWORD_PLACEHOLDER";
        if (getRootElement() != null) {
            result = getValueString(getRootElement().getChild("password"), result);
        }
        return result;
    }

    public String getProtocol() {
        String result = "";
        if (getRootElement() != null) {
            result = getValueString(getRootElement().getChild("protocol"), result);
        }
        return result;
    }

    public boolean getOnlyWifi() {
        boolean result = true;
        if (getRootElement() != null) {
            result = getValueBoolean(getRootElement().getChild("onlyWifi"), result);
        }
        return result;
    }

    /**
     * Returns null when no root element exists, and an empty list when the root has no application
     * children; entries come out in document order.
     */
    public List<MamApp> getApplications() {
        List<MamApp> result = null;
        if (getRootElement() != null) {
            result = new ArrayList<>();

            List<Element> elements = getRootElement().getChildren("application");
            for (Element element: elements) {
                String label = null;
                if (element.getChild("label") != null) {
                    label = element.getChild("label").getText();
                }
                String packageName = null;
                if (element.getChild("package") != null) {
                    packageName = element.getChild("package").getText();
                }
                String apk = null;
                if (element.getChild("apk") != null) {
                    apk = element.getChild("apk").getText();
                }
                String action = null;
                if (element.getChild("action") != null) {
                    action = element.getChild("action").getText();
                }
                String versionCode = null;
                if (element.getChild("versionCode") != null) {
                    versionCode = element.getChild("versionCode").getText();
                }
                String onlyWifi = null;
                if (element.getChild("onlyWifi") != null) {
                    onlyWifi = element.getChild("onlyWifi").getText();
                }
                String statusServer = null;
                if (element.getChild("statusServer") != null) {
                    statusServer = element.getChild("statusServer").getText();
                }
                // An entry is used only when all seven children are present; any missing child
                // drops that entry silently.
                if (label != null && packageName != null && apk != null && action != null && versionCode != null && onlyWifi != null && statusServer != null) {
                    try {
                        // Text such as "12" becomes 12; text such as "12a" throws
                        // NumberFormatException and skips only this entry, and the loop goes on
                        // with the next one.
                        int actionId = Integer.parseInt(action);
                        int versionCodeId = Integer.parseInt(versionCode);
                        // The version code is passed before the action, the reverse of the order
                        // they are read in; for the two flags, only the exact text "1" counts as
                        // true, so "true" or " 1" give false.
                        MamApp mamApp = new MamApp(label, packageName, apk, versionCodeId, actionId,
                                onlyWifi.equals("1"), statusServer.equals("1"));
                        result.add(mamApp);
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Updates the first application whose package text equals packageName and that has a
     * versionCode child. A match without that child does not stop the search. A null packageName
     * matches nothing.
     */
    public void setApplicationVersionCode(String packageName, int versionCode) {
        if (getRootElement() != null) {
            List<Element> elements = getRootElement().getChildren("application");
            for (Element element : elements) {
                if (element.getChild("package") != null) {
                    if (element.getChild("package").getText().equals(packageName)) {
                        if (element.getChild("versionCode") != null) {
                            setValueInt(element.getChild("versionCode"), versionCode);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same matching rule as setApplicationVersionCode, applied to the statusServer child; the
     * change stays in memory until write is called.
     */
    public void setApplicationStatusServer(String packageName, boolean statusServer) {
        if (getRootElement() != null) {
            List<Element> elements = getRootElement().getChildren("application");
            for (Element element : elements) {
                if (element.getChild("package") != null) {
                    if (element.getChild("package").getText().equals(packageName)) {
                        if (element.getChild("statusServer") != null) {
                            setValueBoolean(element.getChild("statusServer"), statusServer);
                            break;
                        }
                    }
                }
            }
        }
    }
}
