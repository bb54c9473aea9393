package com.miverel.esafemepro.models;

/**
 * Texte affiché avec sa couleur
 */
public class StringView {
    private String text;
    private int color;

    public StringView() {
    }

    public StringView(String text, int color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return text;
    }
}
