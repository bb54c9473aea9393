/*
 * Interprets one remote JSON message and turns it into a broadcast or a log upload, returning true
 * only when it acted. A non-empty command field wins: known commands map to fixed broadcast
 * actions or to uploading the device log file, and any other command yields false. With no
 * command, an alarm is accepted only once the main service has a starting date and the message's
 * identification timestamp is later than that date. The alarm is then wrapped in a PushAlarm and
 * broadcast.
 */
package com.miverel.esafemepro.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.hypertrack.hyperlog.HyperLog;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.PushAlarm;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageParser {

    private static final String TAG = RemoteMessageParser.class.getSimpleName();

    public boolean parse(Context context, JSONObject json) {

        if (context == null || json == null)
            return false;

        // optString returns an empty string when a key is missing, so absent fields read as empty
        // below.
        String command = json.optString("command");
        String alarm = json.optString("alarm");

        if(!command.isEmpty()) {

            // BROWSER matches by prefix, so any command starting with it triggers the same
            // broadcast. The other commands need exact, case-sensitive matches.
            if (command.equals("SYNCHRO"))
                context.sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_SYNCHRO"));
            else if (command.startsWith("BROWSER"))
                context.sendBroadcast(new Intent("com.miverel.esafemepro.BROWSER_PARAMETERS_UPDATED"));
            else if (command.equals("Indoor"))
                context.sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_INDOOR"));
            else if (command.equals("Outdoor"))
                context.sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_OUTDOOR"));
            else if (command.equals("STOP_MODE_ALARM"))
                context.sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_STOP_MODE_ALARM_REMOTE"));
            else if (command.equals("GET_LOG"))
                uploadFile(context, HyperLog.getDeviceLogsInFile(context));
            else
                return false;

            return true;
        }

        // Pushes stamped at or before the service start date are dropped with false. With no start
        // date yet, every alarm is refused.
        if (!alarm.isEmpty() && MainService.getStartingDate() > 0) {

            String pushDate = json.optString("identification");
            if (!pushDate.isEmpty()) {

                // The timestamp is read as UTC. With SS, the last two digits are taken as a
                // millisecond count, so a trailing 45 gives 45 ms.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsedPushDate;
                try {
                    parsedPushDate = sdf.parse(pushDate);
                    if (parsedPushDate != null && parsedPushDate.getTime() > MainService.getStartingDate()) {

                        // An alarm value of 2 is refused only after it passes the date check, and
                        // it returns false like a stale push.
                        if (alarm.equals("2"))
                            return false;

                        // The delay is now minus the push time, so a push stamped 3000 ms ago
                        // gives 3000. A delay above 15000 ms is only logged, not rejected.
                        long pushDelay = new Date().getTime() - getMilliFromDate(pushDate);

                        Log.d(TAG, "Push reception delay = " + pushDelay + "ms");
                        if (pushDelay > 15000)
                            Log.d(TAG, "Push reception delay is too long !");

                        // A JSONException from building the alarm is caught below, and the method
                        // then returns false. The date is set to the reception time, and the raw
                        // JSON is kept as metadata.
                        PushAlarm pushAlarm = new PushAlarm(json);
                        pushAlarm.setDate(new Date().getTime());
                        pushAlarm.setMetadata(json.toString());

                        Intent intent = new Intent("com.miverel.esafemepro.PUSH_ALARM");
                        intent.putExtra("push_alarm", pushAlarm);
                        context.sendBroadcast(intent);
                        return true;

                    }

                } catch (ParseException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reads the whole file as UTF-8 text and posts it as text/plain, with licence and registration
     * id as path segments. The call is enqueued, so OkHttp runs the callbacks on a background
     * thread and each Toast is posted to the main looper. The file stream closes after enqueue,
     * which works because the body holds the text, not the stream. A null file or a read error
     * ends the upload without any message to the user.
     */
    private void uploadFile(Context context, File file) {

        if (file == null)
            return;

        try (InputStream stream = new FileInputStream(file)) {

            String text = getStringFromInputStream(stream);
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), text);

            Request request = new Request.Builder()
                    .url("https://logs.app-vendor.example/logger/v1/" + Preferences.getLicence() + "/" + Preferences.getRegistrationId())
                    .post(body)
                    .build();

            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

            OkHttpClient client = builder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Error sending log file !", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only the status is read before the response is closed, which releases the
                    // connection.
                    boolean sent = response.isSuccessful();
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, sent ? "Log file sent successfully" : "Error sending log file !", Toast.LENGTH_SHORT).show());
                    response.close();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the text in 4096-char chunks until read returns -1. The caller owns the underlying
     * stream and closes it.
     */
    private String getStringFromInputStream(InputStream is) throws IOException {

        int n;
        char[] buffer = new char[0x1000];
        StringWriter writer = new StringWriter();
        Reader reader = new InputStreamReader(is, "UTF8");

        while (!(-1 == (n = reader.read(buffer))))
            writer.write(buffer, 0, n);

        return writer.toString();
    }

    /**
     * Returns epoch milliseconds for the same UTC format used in parse. It returns -1 when parsing
     * fails or yields null.
     */
    private long getMilliFromDate(String pushDate) {

        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = sdf.parse(pushDate);

            if (date != null)
                return date.getTime();
            else
                return -1;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
