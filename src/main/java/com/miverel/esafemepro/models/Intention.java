package com.miverel.esafemepro.models;

/**
 * Broadcast envoyé par un élément du menu : action et data
 */
public class Intention {
    private String action;
    private String data;

    public Intention(String action, String data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }
}
