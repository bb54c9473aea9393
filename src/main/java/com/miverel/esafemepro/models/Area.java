package com.miverel.esafemepro.models;

/**
 * Zone de geofencing : type (0 inactive, 1 entrée, 2 sortie), centre et rayon en mètres
 */
public class Area {
    private int type = 0;
    private double latitude;
    private double longitude;
    private int radius = 0;

    public Area() {
    }

    public Area(int type, double latitude, double longitude, int radius) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getType() {
        return type;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }
}
