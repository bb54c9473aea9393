/*
 * Shows and partly edits the app's settings while talking to the running MainService over
 * Messenger IPC. onCreate binds to the service and fills the controls from Preferences and
 * ProParameters. Once connected, the activity registers itself as a client and asks for the Wi-Fi
 * BSSID and the log-acc state, and IncomingHandlerCallback writes the replies into the views. A
 * broadcast receiver keeps the shown push token in step with Preferences after a refresh. Only the
 * lock-config and fall-log switches are written back, and only when the user confirms on back
 * press.
 */
package com.miverel.esafemepro.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.models.ProParameters;
import com.miverel.esafemepro.services.MainService;

public class AdminActivity extends AppCompatActivity {

    private static final String TAG = AdminActivity.class.getSimpleName();
    /**
     * The label is switched between start and stop by the service's replies, not by the click
     * itself.
     */
    private Button buttonLogAcc;
    private EditText inputFailRetryInterval;
    private EditText inputFailSms;
    private EditText inputServerCloseTimeout;
    private PushReceiver pushReceiver;

    private Switch switchAlgoFallLog;
    private Switch switchFailSmsEnable;
    private Switch switchLockConfig;
    private Switch switchMam;
    private TextView tvPushToken;
    private TextView tvWifiBssid;

    private Messenger mainService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy; every send
     * checks it together with mainService.
     */
    private boolean isBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        Intent intent = new Intent(this, MainService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so this does not start MainService. The callbacks fire
        // only while the service exists, and until then every send is skipped.
        bindService(intent, serviceConnection, 0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Paramètres");
        }

        switchLockConfig = findViewById(R.id.switch_lock_config);
        switchMam = findViewById(R.id.switch_mam_enable);
        inputServerCloseTimeout = findViewById(R.id.input_server_close_timeout);
        inputFailRetryInterval = findViewById(R.id.input_server_fail_retry_interval);
        switchFailSmsEnable = findViewById(R.id.switch_fail_sms_enable);
        inputFailSms = findViewById(R.id.input_server_fail_sms);

        buttonLogAcc = findViewById(R.id.bt_log_acc);
        buttonLogAcc.setOnClickListener(view -> {
            sendMessage2Service(Constant.MSG_LOG_ACC);
        });

        switchAlgoFallLog = findViewById(R.id.switch_algo_fall_log);
        switchAlgoFallLog.setChecked(Preferences.isAlgoFallLog());

        tvPushToken = findViewById(R.id.tv_push_token);
        tvPushToken.setText(Preferences.getToken());
        // Registered before the refresh button is wired, so the broadcast sent at the end of a
        // refresh reaches this screen; it is unregistered in onDestroy.
        pushReceiver = new PushReceiver();
        IntentFilter pushFilter = new IntentFilter("com.miverel.esafemepro.PUSH_TOKEN");
        registerReceiver(pushReceiver, pushFilter);

        (findViewById(R.id.button_refresh_push_token)).setOnClickListener(view -> {
            // The label stays empty until the refresh's broadcast comes back through PushReceiver.
            tvPushToken.setText("");
            // The old token is deleted before a new one is requested. getToken runs in the delete
            // callback whatever the delete's outcome, and a failed getToken leaves the label empty
            // and Preferences unchanged.
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(deleteTask -> FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) return;
                Log.i(TAG, "Refreshed token");
                Preferences.setToken(task.getResult());
                // The receiver reads the token back from Preferences, so setToken must run before
                // this broadcast.
                sendBroadcast(new Intent("com.miverel.esafemepro.PUSH_TOKEN"));
            }));
        });

        // Of the controls filled here, only switchLockConfig and switchAlgoFallLog are saved, and
        // that happens in onBackPressed.
        switchLockConfig.setChecked(Preferences.getLockConfig());
        switchMam.setChecked(ProParameters.getInstance(getApplicationContext()).getMam());

        inputServerCloseTimeout.setText(String.valueOf(ProParameters.getInstance(getApplicationContext()).getServerCloseTimeout()));
        inputFailRetryInterval.setText(String.valueOf(ProParameters.getInstance(getApplicationContext()).getServerFailTimeInterval()));

        switchFailSmsEnable.setChecked(ProParameters.getInstance(getApplicationContext()).getServerFailSmsEnable());
        inputFailSms.setText(String.valueOf(ProParameters.getInstance(getApplicationContext()).getServerFailSms()));

        // BSSID
        tvWifiBssid = findViewById(R.id.tv_wifi_bssid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The unregister is sent while the binding still holds, so the service can drop this
        // client; clearing isBound makes any later send a no-op.
        if (isBound) {
            sendMessage2Service(Constant.MSG_UNREGISTER_CLIENT);
            isBound = false;
        }
        // Called whether or not the connection came up, because bindService was called
        // unconditionally in onCreate.
        unbindService(serviceConnection);

        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes directly and skips the save dialog of onBackPressed, so switch changes made
        // before pressing Up are not stored.
        finish();
        return true;
    }


    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: "Non" closes without saving, "Oui" stores the two
        // switches and then closes.
        new AlertDialog.Builder(this)
                .setMessage("Voulez-vous mettre à jour les paramètres ?")
                .setNegativeButton("Non", (dialogInterface, value) -> finish())
                .setPositiveButton("Oui", (dialogInterface, value) -> {
                    Preferences.setLockConfig(switchLockConfig.isChecked());
                    Preferences.setAlgoFallLog(switchAlgoFallLog.isChecked());
                    finish();
                })
                .create()
                .show();
    }

    /**
     * Messages carry only a what code; replyTo lets the service answer into
     * IncomingHandlerCallback. When not bound, or when send throws RemoteException, the message is
     * dropped without notice.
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

    /**
     * Reads the token from Preferences rather than from the intent, so the broadcast needs no
     * extras.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.miverel.esafemepro.PUSH_TOKEN")) {
                    Log.i(TAG, "New push token is received");
                    if (tvPushToken != null) {
                        tvPushToken.setText(Preferences.getToken());
                    }
                }
            }
        }
    }

    // This connection allows AdminActivity to communicate with the service.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "MainService is connected");
            isBound = true;
            mainService = new Messenger(service);

            // Registration goes first so the replies to the two requests that follow can be routed
            // back to this client.
            sendMessage2Service(Constant.MSG_REGISTER_CLIENT);
            sendMessage2Service(Constant.MSG_GET_WIFI_BSSID);
            sendMessage2Service(Constant.MSG_GET_LOG_ACC);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "MainService is disconnected");
            // Sends are skipped from here until onServiceConnected runs again.
            isBound = false;
            mainService = null;
        }
    };

    // Handle messages received from MainService.
    private final Messenger messenger = new Messenger(new Handler(new IncomingHandlerCallback()));

    /**
     * Runs on the main thread's looper, because the Handler is created when the activity object is
     * constructed, so it may touch views directly.
     */
    private class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // The BSSID is shown only when obj is a String; the message counts as handled either
            // way.
            if (msg.what == Constant.MSG_WIFI_BSSID) {
                if (msg.obj.getClass() == String.class) {
                    if (tvWifiBssid != null) {
                        tvWifiBssid.setText((String) msg.obj);
                    }
                }
                return true;
            } else if (msg.what == Constant.MSG_NO_LOG_ACC) {
                if (buttonLogAcc != null) {
                    buttonLogAcc.setText(getResources().getString(R.string.start));
                }
            } else if (msg.what == Constant.MSG_LOG_ACC_IN_PROGRESS) {
                if (buttonLogAcc != null) {
                    buttonLogAcc.setText(getResources().getString(R.string.stop));
                }
            }
            // The log-acc replies also reach this line, so the Handler's own handleMessage runs
            // for them too; for a plain Handler that does nothing.
            return false;
        }
    }
}
