/*
 * Describes one managed application entry: its label, package, apk, version code, action code, a
 * Wi-Fi-only flag and a server status flag. The label, package, action and Wi-Fi flag are fixed at
 * construction. Only the apk, version code and server status can change afterwards through their
 * setters.
 */
package com.miverel.esafemepro.models;

public class MamApp
{
    private final String label;
    private final String pkg;
    private String apk;
    private int versionCode;
    private final int action;
    private final boolean onlyWifi;
    private boolean statusServer;

    public MamApp(String label, String pkg, String apk, int versionCode, int action, boolean onlyWifi, boolean statusServer) {
        this.label = label;
        this.pkg = pkg;
        this.apk = apk;
        this.versionCode = versionCode;
        this.action = action;
        this.onlyWifi = onlyWifi;
        this.statusServer = statusServer;
    }

    public String getLabel() {
        return label;
    }

    public String getPkg() {
        return pkg;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getAction() {
        return action;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public boolean isStatusServer() {
        return statusServer;
    }

    public void setStatusServer(boolean serverStatus) {
        this.statusServer = serverStatus;
    }
}
