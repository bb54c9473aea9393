/*
 * Shows a dialog built entirely from intent extras and reports the pressed button to MainService
 * as a message code. While it is open, the service can replace the dialog text or close it through
 * the registered Messenger. Without extras, the activity closes at once and never binds.
 */
package com.miverel.esafemepro.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.services.MainService;

public class AlertDialogActivity extends AppCompatActivity {

    private static final String TAG = AlertDialogActivity.class.getSimpleName();
    /**
     * Kept in a field so later service messages can change its text after it is shown.
     */
    private AlertDialog alertDialog;
    private Messenger mainService;
    private boolean isBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);

        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is bound and the activity ends. onDestroy repeats this test, so
        // it unbinds only when bindService was called.
        if (bundle != null) {
            Intent intent = new Intent(this, MainService.class);
            bindService(intent, serviceConnection, 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // An empty string, which is also what an absent key gives, leaves the title or message
            // out of the dialog.
            String title = bundle.getString("title", "");
            if (!title.isEmpty()) {
                builder.setTitle(title);
            }
            String message = bundle.getString("message", "");
            if (!message.isEmpty()) {
                builder.setMessage(message);
            }

            String buttonPositive = bundle.getString("button_positive", "");
            // -1 means the button closes the dialog without telling the service. Any other value
            // is sent as the message code; for example, msg_button_positive = 7 sends what = 7 and
            // then finishes.
            final int msgButtonPositive = bundle.getInt("msg_button_positive", -1);
            // A button with an empty label is not added at all, so its message code is never sent.
            if (!buttonPositive.isEmpty()) {
                builder.setPositiveButton(buttonPositive, (dialog, which) -> {
                    if (msgButtonPositive != -1) {
                        sendMessage2Service(msgButtonPositive);
                    }
                    // finish runs even when the send was skipped because the service was not yet
                    // connected, so an early click still closes the dialog but reaches no one.
                    finish();
                });
            }

            String buttonNegative = bundle.getString("button_negative", "");
            final int msgButtonNegative = bundle.getInt("msg_button_negative", -1);
            if (!buttonNegative.isEmpty()) {
                builder.setNegativeButton(buttonNegative, (dialog, which) -> {
                    if (msgButtonNegative != -1) {
                        sendMessage2Service(msgButtonNegative);
                    }
                    finish();
                });
            }
            // Back or a touch outside cancels the dialog; finishing here keeps an empty activity
            // from staying on screen.
            builder.setOnCancelListener(dialog -> finish());
            alertDialog = builder.create();
            alertDialog.show();

            // Dialog buttons exist only after show, so the colouring has to come after it.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isBound) {
            sendMessage2Service(Constant.MSG_UNREGISTER_CLIENT);
            isBound = false;
        }
        if (getIntent().getExtras() != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Before onServiceConnected, or after an unbind or a RemoteException, the message is silently
     * dropped.
     */
    private void sendMessage2Service(int msgId) {
        if (isBound && mainService != null) {
            try {
                Message message = Message.obtain(null, msgId);
                message.replyTo = messenger;
                mainService.send(message);
            } catch (RemoteException ignored) {
            }
        }
    }

    // This connection allows AlertDialogActivity to communicate with the service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "MainService is connected");
            isBound = true;
            mainService = new Messenger(service);

            // Registering with replyTo set lets the service send MSG_SHOW_MESSAGE and
            // MSG_CLOSE_MESSAGE to this dialog.
            sendMessage2Service(Constant.MSG_REGISTER_CLIENT);
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "MainService is disconnected");
            isBound = false;
            mainService = null;
        }
    };

    private DialogInterface.OnClickListener listener = (dialog, which) -> finish();

    // Handle messages received from MainService.
    private final Messenger messenger = new Messenger(new Handler(new IncomingHandlerCallback()));

    private class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSG_SHOW_MESSAGE:
                    if (alertDialog != null) {
                        // Replaces the whole dialog text; obj is cast to String.
                        alertDialog.setMessage((String) msg.obj);
                    }
                    return true;

                case Constant.MSG_CLOSE_MESSAGE:
                    // Lets the service close the dialog without a click, in which case no button
                    // code is sent.
                    finish();
                    return true;
            }
            return false;
        }
    }
}
