/*
 * Shows a slide control that ends an alarm and reports to MainService over a Messenger. On
 * creation the activity binds to the service and registers its own Messenger as a client, so the
 * service can close it. When a false alarm timeout above zero is configured, sliding before that
 * many seconds have passed reports a false alarm. After that, sliding reports a manual stop. The
 * back button is disabled, so the activity closes only after a slide or a finish or alarm-stopped
 * message from the service.
 */
package com.miverel.esafemepro.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatActivity;

import com.ncorti.slidetoact.SlideToActView;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.Log;

public class FinishedAlarmActivity extends AppCompatActivity {
    private static final String TAG = FinishedAlarmActivity.class.getSimpleName();

    private SlideToActView slideToActFinish;
    private CountDownTimer timerFalseAlarm;
    private boolean isBound = false;
    private Messenger mainService;
    /**
     * This receives the service's messages on IncomingHandlerCallback. It is set as replyTo on
     * every outgoing message so that the service knows where to answer.
     */
    private final Messenger messenger = new Messenger(new Handler(new IncomingHandlerCallback()));
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Registration is sent as soon as the connection exists. sendMessage2Service drops any
        // message sent before isBound and mainService are set.
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "MainService is connected");
            isBound = true;
            mainService = new Messenger(service);
            sendMessage2Service(Constant.MSG_REGISTER_CLIENT);
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "MainService is disconnected");
            isBound = false;
            mainService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finished_alarm);
        setTitle(MenuParameters.getInstance(this).getPtiName());

        slideToActFinish = findViewById(R.id.slide_to_act_finish);
        // A non-null timer means the false alarm window is still open. For example, with a timeout
        // of 30, a slide at 10 s sends MSG_FALSE_ALARM, while a slide at 40 s, after onFinish
        // cleared the timer, sends MSG_STOP_MODE_ALARM_MANUAL. With a timeout of 0 or less, the
        // timer is never created, so the slide always sends the manual stop.
        slideToActFinish.setOnSlideCompleteListener(slideToActView -> {
            if (timerFalseAlarm!=null) {
                sendMessage2Service(Constant.MSG_FALSE_ALARM);
            } else {
                sendMessage2Service(Constant.MSG_STOP_MODE_ALARM_MANUAL);
            }
            finish();
        });

        if (LoneWorkerParameters.getInstance().getFalseAlarmTimeout() > 0) {
            slideToActFinish.setText(getResources().getString(R.string.false_alarm));
            // The timeout is given in seconds and multiplied by 1000 to get milliseconds. The tick
            // interval equals the total time, so only onFinish matters.
            timerFalseAlarm = new CountDownTimer(LoneWorkerParameters.getInstance().getFalseAlarmTimeout()*1000, LoneWorkerParameters.getInstance().getFalseAlarmTimeout()*1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    slideToActFinish.setText(getResources().getString(R.string.finish));
                    timerFalseAlarm = null;
                }
            }.start();
        }

        // Flag 0 omits BIND_AUTO_CREATE, so the connection is made only if MainService is already
        // running. Until then, messages from this screen are dropped.
        bindService(new Intent(this, MainService.class), serviceConnection, 0);
    }

    /**
     * The client is unregistered while still bound, before unbinding, so the service stops sending
     * to this Messenger.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timerFalseAlarm != null) {
            timerFalseAlarm.cancel();
        }
        if (isBound) {
            sendMessage2Service(Constant.MSG_UNREGISTER_CLIENT);
            isBound = false;
        }
        unbindService(serviceConnection);
    }

    @Override
    public void onBackPressed() {
        // disable back button
    }

    /**
     * Messages are dropped silently when the activity is not bound, and RemoteException is
     * ignored, so the caller cannot tell whether a send succeeded.
     */
    private void sendMessage2Service(int message) {
        Message msg;
        if (isBound && mainService != null) {
            try {
                msg = Message.obtain(null, message);
                msg.replyTo = messenger;
                mainService.send(msg);
            } catch (RemoteException ignore) {
            }
        }
    }

    /**
     * Returning false for an unknown message lets the Handler fall back to its own handleMessage.
     */
    private class IncomingHandlerCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSG_MODE_ALARM_STOPPED:
                case Constant.MSG_FINISH:
                    // finish this activity
                    finish();
                    return true;

                default:
                    return false;
            }
        }
    }
}
