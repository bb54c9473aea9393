package com.miverel.esafemepro.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.Event;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FrameConverter {

    private static final byte STX = 2;
    private static final byte ETX = 3;
    private static final byte TAB = 9;

    private final Context context;

    public FrameConverter(Context context) {
        this.context = context;
    }
    
    public List<String> from(byte[] received) {
        List<String> commands = new ArrayList<>();
        String msg = new String(getData(received));

        while (!msg.isEmpty()) {
            String msgs[] = splitFirst(msg, '#');
            if (!msgs[0].startsWith("ID") && !msgs[0].startsWith("TYPE") && !msgs[0].startsWith("VERSION")) {
                commands.add(msgs[0]);
            }
            msg = msgs[1];
        }
        return commands;
    }

    public byte[] toBytes(Event event) throws PackageManager.NameNotFoundException, IOException {
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        // device id is only read up to Android 9
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                @SuppressLint("HardwareIds")
                String registrationId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                Preferences.setRegistrationId(registrationId);
            } catch (SecurityException e) {
            }
        }

        ByteArrayOutputStream eventBuffer = new ByteArrayOutputStream();
        eventBuffer.write(("ID=" + Preferences.getRegistrationId() + "#" +
                "VERSION=" + version + "#" +
                "TYPE=A#").getBytes());

        eventBuffer.write(event.getBytes());

        byte[] output = eventBuffer.toByteArray();

        ByteArrayOutputStream eventFrame = new ByteArrayOutputStream();
        eventFrame.write(String.format(Locale.US, "%c%09d%c", STX, output.length, TAB).getBytes());
        eventFrame.write(output);
        eventFrame.write(String.format(Locale.US, "%c", ETX).getBytes());
        return eventFrame.toByteArray();
    }

    // returns the part before the first token and the rest after it; without a token, the whole string and ""
    private String[] splitFirst(String data, char token) {
        int tokenPos = data.indexOf(token);
        String string = data;

        if (tokenPos != -1) {
            string = data.substring(0, tokenPos);
            data = data.substring(tokenPos + 1);
        } else {
            data = "";
        }
        return new String[]{string, data};
    }

    private byte[] getData(byte[] frame) {
        int index = indexOf(frame, STX,0, frame.length);

        if (index != -1) {
            index++;
            int tab = indexOf(frame, TAB, index, frame.length);
            if (tab != -1) {
                try {
                    int length = Integer.parseInt(new String(Arrays.copyOfRange(frame, index, tab)));
                    int end = tab + length + 1;

                    if (frame.length > end && frame[end] == ETX) {
                        return Arrays.copyOfRange(frame, tab + 1, end);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return new byte[0];
    }

    private int indexOf(byte[] frame, byte b, int offset, int len) {
        if (offset > len) {
            return -1;
        }
        if (offset < 0 || offset > frame.length) {
            return -1;
        }
        if (len > frame.length) {
            return -1;
        }

        for (int i = offset; i < len; i++) {
            if (frame[i] == b) {
                return i;
            }
        }
        return -1;
    }

}
