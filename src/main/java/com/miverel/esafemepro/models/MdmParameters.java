/*
 * Gives read access to device-control settings such as the internet-off flag, a socket delay,
 * allow lists, blocked packages and a password. The values come from the document held in the
 * inherited jdomParser field. One shared instance is created on first request, and nothing is
 * loaded here, so the values reflect whatever that field holds when a getter runs. Single values
 * go through the inherited typed helpers, with a fallback given as the last argument. Repeated
 * tags are joined into one comma-terminated string.
 */
package com.miverel.esafemepro.models;

import com.miverel.esafemepro.utils.SettingsManageable;

import java.util.List;

import org.jdom2.Element;

public class MdmParameters extends SettingsManageable {
    private static MdmParameters mdmParameters;

    private MdmParameters() {
    }

    public static synchronized MdmParameters getInstance() {
        if (mdmParameters == null) {
            mdmParameters = new MdmParameters();
        }
        return mdmParameters;
    }

    /**
     * Each single-value getter passes a one-element tag path and a fallback to an inherited
     * helper; for example, the socket delay falls back to 5000.
     */
    public boolean getInternetOff() {
        return getBooleanFromJdomParser(new String[] {"InternetInactif"}, false);
    }

    public int getTempoBeforeSocket() {
        return getIntFromJdomParser(new String[] {"TempoAvantSocket"}, 5000);
    }

    public boolean getWhiteListEnable() {
        return getBooleanFromJdomParser(new String[] {"WhiteListEnable"}, false);
    }

    /**
     * Joins the text of every WhiteList child with a trailing comma, so the entries "a" and "b"
     * give "a,b,"; no parser, no root or no entries give "".
     */
    public String getWhiteList() {
        StringBuilder result = new StringBuilder();
        if ((jdomParser != null) && (jdomParser.getRootElement() != null)) {
            List<Element> elements = jdomParser.getRootElement().getChildren("WhiteList");
            for (Element element : elements) {
                result.append(element.getText()).append(",");
            }
        }
        return result.toString();
    }

    /**
     * Same joining rule as getWhiteList, over IncomingWhiteList children.
     */
    public String getIncomingWhiteList() {
        StringBuilder result = new StringBuilder();
        if ((jdomParser != null) && (jdomParser.getRootElement() != null)) {
            List<Element> elements = jdomParser.getRootElement().getChildren("IncomingWhiteList");
            for (Element element : elements) {
                result.append(element.getText()).append(",");
            }
        }
        return result.toString();
    }

    public boolean getInCallWhiteListEnable() {
        return getBooleanFromJdomParser(new String[] {"IncomingWhiteListEnable"}, false);
    }

    /**
     * Same joining rule, over BlockedPackage children; an empty element adds just ",".
     */
    public String getBlockedPackages() {
        StringBuilder result = new StringBuilder();
        if ((jdomParser != null) && (jdomParser.getRootElement() != null)) {
            List<Element> elements = jdomParser.getRootElement().getChildren("BlockedPackage");
            for (Element element : elements) {
                result.append(element.getText()).append(",");
            }
        }
        return result.toString();
    }

    public String getPassword() {
        return getStringFromJdomParser(new String[] {"password"}, "");
    }
}
