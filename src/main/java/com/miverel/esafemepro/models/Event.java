/*
 * Models one reportable event: an integer type from the constant list, a raw data payload, a
 * system timestamp, GPS fix fields, a recipient and a priority. It can be copied through clone or
 * consume, passed between Android components as a Parcelable, and turned into a comma-separated
 * byte frame by getBytes. send and sendLastTagOnly hand the event to EventHandler with the
 * ComProtocolManager singleton's receiver, so both need the App context and that manager. The
 * database id stays apart from the content: it is not parcelled, cloned or consumed.
 */
package com.miverel.esafemepro.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.database.EventHandler;
import com.miverel.esafemepro.managers.ComProtocolManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Classe représentant un évènement.
 * Un évènement possède :
 *    - son type
 *    - ses data
 *    - la date système
 *    - le status du positionnement gps
 *    - la date gps
 *    - les coordonnées gps
 *    - l'altitude gps
 *    - la vitesse gps
 *    - l'angle gps
 *    - le destinataire
 *    - la priorité
 *    - l'id dans la base sql
 */
public class Event implements Parcelable
{
    /**
     * Event type codes, stored in type and written after "EVENT=" by getBytes. The values skip 12
     * and 21.
     */
    public final static int START     = 1;
    public final static int STOP      = 2;
    public final static int SOS       = 3;
    public final static int FALL      = 4;
    public final static int IMMOBILITY= 5;
    public final static int POSITION  = 6;
    public final static int BP1       = 7;
    public final static int TIMER_ACK = 8;
    public final static int TIMER_NACK= 9;
    public final static int TAG       = 10;
    public final static int SYNCHRO   = 11;
    public final static int BATT_LOW  = 13;
    public final static int BATT_FULL = 14;
    public final static int BATT_POWER_OK = 15;
    public final static int BATT_POWER_NOK= 16;
    public final static int LOCATION_ON = 17;
    public final static int LOCATION_OFF = 18;
    public final static int INIT = 19;
    public final static int MANUAL = 20;
    public final static int ZONE_IN   = 22;
    public final static int ZONE_OUT  = 23;
    public final static int BP2       = 24;
    public final static int UPDATE_APP= 25;
    public final static int TEST      = 26;
    public final static int PICTURE   = 27;
    public final static int TEXT      = 28;
    public final static int ADDRESS   = 29;
    public final static int GUARD     = 30;
    public final static int FORMS     = 31;
    public final static int BATT_LOW_MEDAL = 32;
    public final static int TEL_START = 33;
    public final static int TEL_STOP  = 34;
    public final static int APP_TIMER_START   = 35;
    public final static int PUSH_ACK  = 36;
    public final static int PUSH_NACK = 37;
    public final static int PREALARM_SOS  = 38;
    public final static int PREALARM_FALL = 39;
    public final static int PREALARM_IMMOBILITY = 40;
    public final static int INDOOR = 41;
    public final static int OUTDOOR = 42;
    public static final int BP3 = 43;
    public static final int BP4 = 44;
    public static final int BP5 = 45;
    public static final int NOTIF_OFF = 46;
    public static final int NO_BEACON = 47;
    public static final int ALARM_STOP= 48;
    public static final int EXIT  = 49;
    public static final int DATA  = 50;
    public static final int EMPTY = 51;


    private int type;                     // type de l'évènement
    private byte[] data;                  // data sous forme de tableau d'octets
    private long sysDate;                 // date système
    private int validGps;                 // status positionnement gps

    private long gpsDate;                 // date positionnement gps
    private float latitude;               // latitude
    private float longitude;              // longitude
    private double altitude;              // altitude
    private float speed;                  // vitesse
    private float bearing;                // orentation

    private String dest;                  // messagerie - destinataire
    private int priority = 0;             // priorité de l'évènement
    private int id = -1;                  // identifiant de l'évènement dans la base de donnée sql (-1 si non inséré)


    ////////////////////////// Constructeur //////////////////////////
    public Event() {
    }

    /**
     * The new event always starts with priority 0 and id -1, meaning it is not yet stored in the
     * database.
     */
    public Event(int type, byte[] data, long sysDate, int validGps, long gpsDate, float latitude, float longitude, double altitude, float speed, float bearing, String dest) {
        this.type = type;
        this.data = data;
        this.sysDate = sysDate;
        this.validGps = validGps;
        this.gpsDate = gpsDate;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.dest = dest;

        this.priority = 0;
        this.id = -1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts every later field. The id is not in the parcel, so an unparcelled event keeps
     * its initializer value of -1.
     */
    protected Event(Parcel in) {
        type = in.readInt();
        data = in.createByteArray();
        sysDate = in.readLong();
        validGps = in.readInt();
        gpsDate = in.readLong();
        latitude = in.readFloat();
        longitude = in.readFloat();
        altitude = in.readDouble();
        speed = in.readFloat();
        bearing = in.readFloat();
        dest = in.readString();
        priority = in.readInt();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getData() { return data; }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getSysDate() {
        return sysDate;
    }

    public void setSysDate(long sysDate) {
        this.sysDate = sysDate;
    }

    public int getValidGps() {
        return validGps;
    }

    public void setValidGps(int validGps) {
        this.validGps = validGps;
    }

    public long getGpsDate() {
        return gpsDate;
    }

    public void setGpsDate(long gpsDate) {
        this.gpsDate = gpsDate;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }


    /**
     * Retourne le nom du type de l'évènement
     * @return
     */
    public String getTypeName()
    {
        // Maps each known type code to a display label. A value with no constant, such as 12 or
        // 21, falls through to "UNKNOWN".
        String name;

        if (type == START) name = "START";
        else if (type == STOP) name = "STOP";
        else if (type == SOS) name = "SOS";
        else if (type == PREALARM_SOS) name = "PRE_ALARM SOS";
        else if (type == FALL) name = "CHUTE";
        else if (type == PREALARM_FALL) name = "PRE_ALARM FALL";
        else if (type == IMMOBILITY) name = "IMMOBILE";
        else if (type == PREALARM_IMMOBILITY) name = "PRE_ALARM IMMOBILITY";
        else if (type == INDOOR) name = "INDOOR";
        else if (type == OUTDOOR) name = "OUTDOOR";
        else if (type == POSITION) name = "POSITION";
        else if (type == BP1) name = "BOUTON 1";
        else if (type == BP2) name = "BOUTON 2";
        else if (type == BP3) name = "BOUTON 3";
        else if (type == BP4) name = "BOUTON 4";
        else if (type == BP5) name = "BOUTON 5";
        else if (type == TIMER_ACK) name = "TIMER ACK";
        else if (type == TIMER_NACK) name = "TIMER NACK";
        else if (type == TAG) name = "TAG";
        else if (type == SYNCHRO) name = "SYNCHRO";
        else if (type == BATT_LOW) name = "BATTERY LOW";
        else if (type == BATT_FULL) name = "BATTERY FULL";
        else if (type == BATT_LOW_MEDAL) name = "BATTERY LOW MEDAL";
        else if (type == BATT_POWER_OK) name = "POWER CONNECTED";
        else if (type == BATT_POWER_NOK) name = "POWER DISCONNECTED";
        else if (type == LOCATION_ON) name = "LOCATION ON";
        else if (type == LOCATION_OFF) name = "LOCATION OFF";
        else if (type == INIT) name = "INIT";
        else if (type == MANUAL) name = "MANUAL";
        else if (type == ZONE_IN) name = "ZONE IN";
        else if (type == ZONE_OUT) name = "ZONE OUT";
        else if (type == UPDATE_APP) name = "UPDATE APPLICATIONS";
        else if (type == TEST) name = "TEST";
        else if (type == PICTURE) name = "PICTURE";
        else if (type == TEXT) name = "TEXT";
        else if (type == ADDRESS) name = "ADDRESS";
        else if (type == GUARD) name = "GUARD";
        else if (type == FORMS) name = "FORMS";
        else if (type == TEL_START) name = "TEL START";
        else if (type == TEL_STOP) name = "TEL STOP";
        else if (type == APP_TIMER_START) name = "APP TIMER START";
        else if (type == PUSH_ACK) name = "PUSH ACK";
        else if (type == PUSH_NACK) name = "PUSH NACK";
        else if (type == NOTIF_OFF) name = "NOTIF OFF";
        else if (type == NO_BEACON) name = "NO BEACON";
        else if (type == ALARM_STOP) name = "ALARM STOP";
        else if (type == EXIT) name = "EXIT";
        else if (type == DATA) name = "DATA";
        else if (type == EMPTY) name = "EMPTY";
        else name = "UNKNOWN";

        return name;
    }

    /**
     * Clone l'évènement courant
     * @return
     */
    public synchronized Event clone()
    {
        // Copies every field except id, so the copy has id -1 and counts as not stored. The data
        // array reference is shared, so changing its bytes through either event affects both.
        Event newEvent = new Event();

        newEvent.setType(type);
        newEvent.setData(data);
        newEvent.setSysDate(sysDate);
        newEvent.setValidGps(validGps);
        newEvent.setGpsDate(gpsDate);
        newEvent.setLatitude(latitude);
        newEvent.setLongitude(longitude);
        newEvent.setAltitude(altitude);
        newEvent.setSpeed(speed);
        newEvent.setBearing(bearing);
        newEvent.setDest(dest);
        newEvent.setPriority(priority);

        return newEvent;
    }

    /**
     * Overwrites this event's content with another event's, under this event's lock only. The id
     * is left unchanged, so the stored row identity is kept while its content is replaced. As in
     * clone, the data array is shared rather than copied.
     */
    public synchronized void consume(Event event)
    {
        type = event.getType();
        data = event.getData();
        sysDate = event.getSysDate();
        validGps = event.getValidGps();
        gpsDate = event.getGpsDate();
        latitude = event.getLatitude();
        longitude = event.getLongitude();
        altitude = event.getAltitude();
        speed = event.getSpeed();
        bearing = event.getBearing();
        dest = event.getDest();
        priority = event.getPriority();

    }

    /**
     * Retourne les data de l'évènement courant sous forme d'un tableau d'octets
     * @return
     */
    public byte[] getBytes()
    {
        // Dates are formatted as yyyyMMddHHmmss in UTC with a US locale, so the frame does not
        // depend on the device time zone or language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // DATA events send only their raw payload. Every other type is wrapped with an
            // "EVENT=<type>," prefix and a timestamp and GPS suffix.
            if (getType() != Event.DATA) {
                bytes.write(("EVENT=" + String.format(Locale.US, "%d", getType()) + ",").getBytes());
            }

            // The payload bytes go between the prefix and the suffix unchanged, with no separator
            // added beyond the prefix's trailing comma.
            bytes.write(getData());

            if (getType() != Event.DATA) {
                // Suffix layout: system date, a fixed 1, GPS date, latitude and longitude to five
                // decimals, then altitude, speed and bearing cast to int, which truncates.
                // Example: latitude 45.123456 gives "45.12346", altitude 123.9 gives "123", and
                // speed -0.7 gives "0".
                String str = "," + sdf.format(getSysDate())
                        + ",1,"
                        + sdf.format(getGpsDate())
                        + "," + String.format(Locale.US, "%.5f", getLatitude())
                        + "," + String.format(Locale.US, "%.5f", getLongitude())
                        + "," + String.format(Locale.US, "%d", (int) getAltitude())
                        + "," + String.format(Locale.US, "%d", (int) getSpeed())
                        + "," + String.format(Locale.US, "%d", (int) getBearing());

                // String.getBytes uses the platform default charset. The suffix holds only digits,
                // commas, dots and minus signs, so its bytes are plain ASCII.
                bytes.write((str).getBytes());
            }

            return bytes.toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();

        }
        // Reached only when a write throws IOException. Callers then get null instead of a frame.
        return null;
    }

    /**
     * Android's Parcelable factory: it rebuilds events through the Parcel constructor and
     * allocates typed arrays.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor. id is not written, so it cannot
        // cross a parcel boundary.
        dest.writeInt(type);
        dest.writeByteArray(data);
        dest.writeLong(sysDate);
        dest.writeInt(validGps);
        dest.writeLong(gpsDate);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeString(this.dest);
        dest.writeInt(priority);
    }

    /**
     * Sauvegarde l'évènement courant et l'envoie à la file d'attente d'envoi du manager.
     */
    public void send()
    {
        // Passes this event, the application context and the protocol manager's receiver to
        // EventHandler for saving and queueing.
        EventHandler.saveEvent(App.getContext(), this, ComProtocolManager.getInstance().getEventHandlerReceiver());
    }

    /**
     * Ne garde que la dernière tag dans la base sql
     */
    public void sendLastTagOnly()
    {
        // Existing tag events are deleted before this event is saved, so this event is stored
        // after the old tags are cleared. Only the newest tag remains pending.
        EventHandler.deleteTagEvents(App.getContext(), ComProtocolManager.getInstance().getEventHandlerReceiver());
        EventHandler.saveEvent(App.getContext(), this, ComProtocolManager.getInstance().getEventHandlerReceiver());
    }
}
