/*
 * Encodes an Event as one SMS payload. Registration id, event type, system time, GPS validity, GPS
 * time, latitude, longitude and data are joined with '#', Base64-encoded, then wrapped as "#NEO#",
 * the encoded text, "#A#". Returns null if writing to the byte streams throws.
 */
package com.miverel.esafemepro.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.Event;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SmsFormatter {

    public static byte[] format(Context context, Event event) {
        byte[] sms = null;

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Both timestamps are written as yyyyMMddHHmmss in UTC, whatever the device's time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        try {
            // Coordinates get five decimals; String.format follows the default locale, so a comma
            // separator as in "48,85661" is turned back into "48.85661".
            binaryData.write((
                "#" + Preferences.getRegistrationId() + "#"
                + event.getType() + "#"
                + sdf.format(event.getSysDate()) + "#"
                + event.getValidGps() + "#"
                + sdf.format(event.getGpsDate()) + "#"
                + String.format("%3.5f", event.getLatitude()).replace(",", ".") + "#"
                + String.format("%3.5f", event.getLongitude()).replace(",", ".") + "#"
                + event.getData() + "#").getBytes());

            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write("#NEO#".getBytes());
            // Base64.DEFAULT breaks long output into lines and ends it with a newline, and those
            // bytes sit between "#NEO#" and "#A#".
            message.write(Base64.encode(binaryData.toByteArray(), Base64.DEFAULT));
            message.write("#A#".getBytes());
            sms = message.toByteArray();
            binaryData.close();
            message.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return sms;
    }
}
