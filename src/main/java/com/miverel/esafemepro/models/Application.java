package com.miverel.esafemepro.models;

/**
 * Application lancée par un élément du menu
 */
public class Application {
    private String label;
    private String packageName;
    private String activity;
    private String service;
    private String data;

    public Application(String label, String packageName, String activity, String service, String data) {
        this.label = label;
        this.packageName = packageName;
        this.activity = activity;
        this.service = service;
        this.data = data;
    }

    public String getPackage() {
        return packageName;
    }

    public String getData() {
        return data;
    }
}
