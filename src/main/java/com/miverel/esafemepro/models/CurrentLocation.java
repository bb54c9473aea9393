package com.miverel.esafemepro.models;

import android.location.Location;

import com.miverel.esafemepro.app.Preferences;

/**
 * Classe représentant la position courante de l'utilisateur.
 * La position de l'utilisateur est sauvegardée dans les préférences.
 */
public class CurrentLocation extends Location
{
    private static CurrentLocation currentLocation;

    private CurrentLocation()
    {
        super("gps");
    }

    /**
     * Récupère l'instance unique de position
     * @return
     */
    public static CurrentLocation getInstance()
    {
        if (currentLocation == null) {
            currentLocation = new CurrentLocation();
            currentLocation.setLatitude(Preferences.getLatitude());
            currentLocation.setLongitude(Preferences.getLongitude());
            currentLocation.setTime(Preferences.getTime());
        }
        return currentLocation;
    }

    @Override
    public void set(Location location)
    {
        super.set(location);

        // sauvegarde la position dans les préférences
        Preferences.setLatitude((float)location.getLatitude());
        Preferences.setLongitude((float)location.getLongitude());
        Preferences.setTime(location.getTime());
    }
}
