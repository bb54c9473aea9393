/*
 * Shows a full-screen pre-alarm overlay whose title, message, countdown ring, up to two sliders,
 * optional PIN pad, map and mute buttons, sound, vibration and flashes are all set from a Bundle.
 * start() inflates and adds the overlay, reads the bundle, wires the listeners, binds to
 * MainService, then launches a one-second countdown thread and a camera-flash thread. Each way out
 * (slide, correct PIN, timeout, detected motion) sends a message code plus metadata to MainService
 * through a Messenger and then calls stop(), which undoes everything start() set up. The `running`
 * flag is shared by both background loops, and `timeout` is written by the countdown thread and
 * read on the handler thread. A message is only delivered once the service connection exists;
 * before that it is silently skipped.
 */
package com.miverel.esafemepro.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.ncorti.slidetoact.SlideToActView;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.BitmapUtils;
import com.miverel.esafemepro.utils.OverlayView;
import com.miverel.esafemepro.utils.StringParser;
import com.miverel.esafemepro.utils.blurlockview.BlurLockView;
import com.miverel.esafemepro.utils.blurlockview.Password;
import com.miverel.pti.motion.MotionDetector;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the state of one pre-alarm at a time: start() is ignored while it runs, and after stop()
 * the same instance can be started again, reusing any field the new bundle does not set.
 */
@SuppressWarnings("deprecation")
public class Prealarm {

    private static final String TAG = "Prealarm";
    /**
     * The `what` code the countdown thread posts to handlerTimer after each one-second tick.
     */
    private static final int MSG_UPDATE_VIEW = 1;

    /**
     * A timeout of 0 means no countdown thread is started and the prealarm lasts until a slider,
     * the PIN pad or motion ends it.
     */
    public static final int DURATION_INFINITE = 0;

    private final Context context;

    /**
     * Set true at the start of start() and false at the start of stop(); it blocks a second
     * start() and ends the countdown and flash loops.
     */
    private boolean running = false;

    // Views
    private View prealarmView;
    private TextView titleTextView;
    private CircleProgressView circleProgressView;
    private SlideToActView slideToActView;
    private SlideToActView slideToActView2;
    private ImageButton buttonMap;
    private TextView messageTextView;
    private WebView webView;
    private ImageButton buttonMute;
    private BlurLockView blurLockView;

    // Title parameters
    private String title_text;
    private int title_color;
    private int title_background;
    private float title_size;
    private int title_style;

    // Message parameters
    private String message_text;
    private int message_color;
    private int message_background;
    private float message_size;
    private int message_style;

    // Slider 1 parameters
    private String slider1_text;
    private int slider1_color;
    private int slider1_background;

    // Slider 2 parameters
    private String slider2_text;
    private int slider2_color;
    private int slider2_background;

    // Circle progress parameters
    private boolean showCircleProgress = false;
    /**
     * Seconds left before the timeout message; 0 from the bundle disables the countdown, otherwise
     * the timer thread decrements it once per second.
     */
    private int timeout = 0;

    // Volume and melody parameters
    private int volume = -1;
    /**
     * Raw resource id given to MediaPlayer.create; 0 means no sound and also makes the mute button
     * unable to restart audio.
     */
    private int sound = 0;
    private boolean vibrator = false;
    private boolean flash_camera = false;
    private boolean flash_screen = false;
    private boolean button_mute = false;
    private int button_mute_background;
    private int button_mute_icon_color;
    private int button_map_background;
    private int button_map_icon_color;

    // Media player
    private MediaPlayer mp;

    // Messages
    private int msgSlideComplete = -1;
    private int msgSlideComplete2 = -1;
    /**
     * Copied from the chosen slider's code just before the PIN pad is shown, so a correct PIN
     * sends the code of the slider that was actually used.
     */
    private int msgPinCorrect = -1; // message of the slider that opened the PIN pad
    private int msgTimeout = -1;
    /**
     * When empty, messages go to the service as a bare code; otherwise they carry a Bundle with
     * this string and the prealarm id.
     */
    private String metadata = "";

    // Other
    private boolean isIndoor = false;
    private int id = -1;
    private MotionDetector motionDetector;
    /**
     * Set from the last message line that parses as a URL; the map button reads its "z" and "q"
     * query parameters.
     */
    private Uri uri;

    // MainService messenger
    private Messenger mainService;
    /**
     * True between onServiceConnected and either a disconnect or the unbind in stop(); both send
     * methods check it.
     */
    private boolean isBound = false;

    /**
     * Handler timer
     */
    private Handler handlerTimer;

    /**
     * Timer
     */
    private final Runnable runnableTimer = new Runnable() {
        @Override
        public void run() {
            while (timeout > 0 && running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timeout--;
                if (timeout >= 0) {
                    handlerTimer.sendEmptyMessage(MSG_UPDATE_VIEW);
                }
            }
        }
    };
    /**
     * Music volume saved before start() overrides it, or -1 when nothing was overridden; stop()
     * restores it.
     */
    private int currentStreamVolume = -1;

    public Prealarm(Context context) {
        this.context = context;
    }

    /**
     * Builds and shows the overlay and starts every alert the bundle asks for; must be called on a
     * thread with a Looper, because handlerTimer is created there.
     */
    public void start(Bundle bundle) {

        // A second start while one prealarm is showing does nothing, so only one overlay and one
        // set of threads exist.
        if (running) {
            return;
        }

        Log.d(TAG, "start");

        running = true;

        // Set the layout parameters of the window
        WindowManager.LayoutParams localLayoutParams;
        // API 27 and up use the accessibility overlay with flags lacking show-when-locked and
        // turn-screen-on; API 23 to 26 use the same type with the full flag set; older versions
        // use TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            localLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    getFlagsO_MR1(),
                    PixelFormat.TRANSLUCENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            localLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    getFlags(),
                    PixelFormat.TRANSLUCENT);
        } else {
            localLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    getFlags(),
                    PixelFormat.TRANSLUCENT);
        }

        // Start the view prealarm_view :
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; its window size and behaviour come from localLayoutParams
        // when it is added.
        prealarmView = inflater.inflate(R.layout.prealarm_view, null);

        // Display the prealarm view
        new OverlayView(context).add(prealarmView, localLayoutParams);

        // Get the view components :
        titleTextView = prealarmView.findViewById(R.id.tv_title);
        webView = prealarmView.findViewById(R.id.webview);
        buttonMap = prealarmView.findViewById(R.id.btn_map);
        messageTextView = prealarmView.findViewById(R.id.tv_message);
        circleProgressView = prealarmView.findViewById(R.id.circle_progress);
        slideToActView = prealarmView.findViewById(R.id.slide_to_act);
        slideToActView2 = prealarmView.findViewById(R.id.slide_to_act_2);
        blurLockView = prealarmView.findViewById(R.id.blur_lock_view);
        buttonMute = prealarmView.findViewById(R.id.btn_mute);

        // Initialize the fields with the given preferences
        if (bundle != null) {
            // Title parameters
            title_text = bundle.getString("title_text", "");
            title_color = bundle.getInt("title_color", titleTextView.getCurrentTextColor());
            // The layout must give tv_title a plain color background, otherwise this cast throws
            // ClassCastException.
            title_background = bundle.getInt("title_background", ((ColorDrawable) titleTextView.getBackground()).getColor());
            // getTextSize() is in pixels and is reapplied below in sp, so it is divided by
            // scaledDensity: 48 px at scaledDensity 2.0 gives 24 sp.
            title_size = bundle.getFloat("title_size", titleTextView.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity);
            title_style = bundle.getInt("title_style", titleTextView.getTypeface().getStyle());

            // Message parameters
            message_text = bundle.getString("message_text", "");
            message_color = bundle.getInt("message_color", messageTextView.getCurrentTextColor());
            // The message background default comes from the root view, and it is applied to the
            // root view too, so it colours the whole overlay.
            message_background = bundle.getInt("message_background", ((ColorDrawable) prealarmView.getBackground()).getColor());
            message_size = bundle.getFloat("message_size", messageTextView.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity);
            message_style = bundle.getInt("message_style", Typeface.NORMAL);

            // Slider 1 parameters
            this.slider1_text = bundle.getString("slider1_text", "");
            this.slider1_color = bundle.getInt("slider1_color", slideToActView.getInnerColor());
            this.slider1_background = bundle.getInt("slider1_background", slideToActView.getOuterColor());

            // Slider 2 parameters
            slider2_text = bundle.getString("slider2_text", "");
            slider2_color = bundle.getInt("slider2_color", slideToActView2.getInnerColor());
            slider2_background = bundle.getInt("slider2_background", slideToActView2.getOuterColor());

            // Circle progress parameters
            this.showCircleProgress = bundle.getBoolean("show_circle_progress", false);
            this.timeout = bundle.getInt("timeout", 0);

            // Volume and melody parameters
            this.volume = bundle.getInt("volume", bundle.getBoolean("volume_max", false) ? 100 : -1);
            this.sound = bundle.getInt("sound", 0);
            this.vibrator = bundle.getBoolean("vibrator", false);
            this.flash_camera = bundle.getBoolean("flash_camera", false);
            this.flash_screen = bundle.getBoolean("flash_screen", false);
            this.button_mute = bundle.getBoolean("button_mute", false);
            button_mute_background = bundle.getInt("button_mute_background", context.getResources().getColor(R.color.colorPrimary));
            button_mute_icon_color = bundle.getInt("button_mute_icon_color", context.getResources().getColor(R.color.white));
            button_map_background = bundle.getInt("button_map_background", context.getResources().getColor(R.color.colorPrimary));
            button_map_icon_color = bundle.getInt("button_map_icon_color", context.getResources().getColor(R.color.white));

            // Messages
            msgSlideComplete = bundle.getInt("msg_slide_complete", -1);
            msgSlideComplete2 = bundle.getInt("msg_slide_complete2", -1);
            msgTimeout = bundle.getInt("msg_timeout", -1);
            metadata = bundle.getString("metadata", "");

            //Other
            this.isIndoor = bundle.getBoolean("indoor", false);
            this.id = bundle.getInt("id", -1);
        }

        // Initialize the title text view
        titleTextView.setText(title_text);
        titleTextView.setTextColor(title_color);
        titleTextView.setBackgroundColor(title_background);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title_size);
        // Passing the current typeface keeps the layout's font family and only changes bold or
        // italic.
        titleTextView.setTypeface(titleTextView.getTypeface(), title_style);

        // Hide the web view until the map button is pressed
        webView.setVisibility(View.GONE);

        // Initialize the map button
        setColorFilter(buttonMap.getBackground(), button_map_background);
        buttonMap.setColorFilter(button_map_icon_color);
        buttonMap.setVisibility(View.GONE);
        // Toggles the map: a visible web view is hidden, otherwise the map page is loaded from uri
        // (when set) and shown.
        buttonMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.GONE);
                } else {
                    if (uri != null) {
                        String zoom = uri.getQueryParameter("z");
                        String q = uri.getQueryParameter("q");
                        // The two capture groups of the regex are used as latitude and longitude
                        // in that order; "z" is passed through unchanged as the zoom.
                        final String[] coords = StringParser.parse("(-?\\d+.\\d+),(-?\\d+.\\d+)", q);

                        webView.setWebViewClient(new WebViewClient());
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.setVerticalScrollBarEnabled(true);
                        webView.requestFocus();
                        webView.getSettings().setDefaultTextEncodingName("utf-8");

                        // Get webView values in pixels before loading URL
                        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                float width = webView.getWidth(); // in pixels
                                float height = webView.getHeight(); // in pixels
                                webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                webView.loadUrl("file:///android_asset/Carto.html?Lat=" + coords[0] + "&Lng=" + coords[1] + "&Zoom=" + zoom
                                        + "&Comment=" + title_text
                                        + "&Width=" + BitmapUtils.convertPixelsToDp(width, context) + "px"
                                        + "&Height=" + BitmapUtils.convertPixelsToDp(height, context) + "px");
                            }
                        });
                    }
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Get each message line in the array
        String[] lines = message_text.split("\n");

        // Initialize the message text view with text that is not a URL address
        StringBuilder strBuilder = new StringBuilder();
        for (String line : lines) {
            try {
                new URL(line);
                // The line is a valid URL, display the map button
                uri = Uri.parse(line);
                buttonMap.setVisibility(View.VISIBLE);
            } catch (MalformedURLException ex) {
                strBuilder.append(line).append("\n");
            }
        }
        messageTextView.setText(strBuilder.toString());
        messageTextView.setTextColor(message_color);
        prealarmView.setBackgroundColor(message_background);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, message_size);
        messageTextView.setTypeface(messageTextView.getTypeface(), message_style);

        // Initialize and start the timer
        circleProgressView.setOnProgressChangedListener(new CircleProgressView.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(float value) {
            }
        });
        // Value and maximum are both the full timeout, so the ring starts full and shrinks as the
        // handler writes each new value.
        circleProgressView.setValue(timeout);
        circleProgressView.setMaxValue(timeout);
        circleProgressView.setTextMode(TextMode.VALUE); // show the value as text
        // With the ring visible, the message's bottom is constrained to the ring's top so the text
        // does not run under it.
        if (!showCircleProgress || timeout == 0) {
            circleProgressView.setVisibility(View.GONE);
        } else {
            ConstraintLayout constraintLayout = prealarmView.findViewById(R.id.prealarm_view);
            ConstraintSet set = new ConstraintSet();
            set.clone(constraintLayout);
            set.connect(R.id.tv_message, ConstraintSet.BOTTOM, R.id.circle_progress, ConstraintSet.TOP, 0);
            set.applyTo(constraintLayout);
        }

        // Initialize the slider 1
        slideToActView.setText(slider1_text);
        slideToActView.setInnerColor(slider1_color);
        slideToActView.setOuterColor(slider1_background);
        // With a PIN configured, the slider is reset and the PIN pad takes over; without one, the
        // slide itself sends slider 1's code and stops the prealarm.
        slideToActView.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(@NonNull SlideToActView view) {
                String pinCode = LoneWorkerParameters.getInstance(context).getPrealarmPinCode();
                // Only a four-character PIN enables the pad; any other length, including empty,
                // skips it.
                if (pinCode.length() == 4) {
                    view.resetSlider();
                    msgPinCorrect = msgSlideComplete;
                    setVisibilityPinLockView(View.VISIBLE);
                } else {
                    if (msgSlideComplete != -1) {
                        sendMessage2Service(msgSlideComplete, metadata);
                    }
                    stop();
                }
            }
        });
        // An empty label hides the slider, and setVisibilityPinLockView also keeps it hidden for
        // the rest of the prealarm.
        if (slider1_text.isEmpty()) {
            slideToActView.setVisibility(View.GONE);
        }

        // Initialize the slider 2
        slideToActView2.setText(slider2_text);
        slideToActView2.setInnerColor(slider2_color);
        slideToActView2.setOuterColor(slider2_background);
        // Same flow as slider 1, but remembers and sends slider 2's code.
        slideToActView2.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(@NonNull SlideToActView view) {
                String pinCode = LoneWorkerParameters.getInstance(context).getPrealarmPinCode();
                if (pinCode.length() == 4) {
                    view.resetSlider();
                    msgPinCorrect = msgSlideComplete2;
                    setVisibilityPinLockView(View.VISIBLE);
                } else {
                    if (msgSlideComplete2 != -1) {
                        sendMessage2Service(msgSlideComplete2, metadata);
                    }
                    stop();
                }
            }
        });
        if (slider2_text.isEmpty()) {
            slideToActView2.setVisibility(View.GONE);
        }

        // Initialize the blurred password view
        blurLockView.setVisibility(View.GONE);
        // Cancel hides the pad and brings back the message, ring and configured sliders.
        blurLockView.setOnLeftButtonClickListener(new BlurLockView.OnLeftButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
                setVisibilityPinLockView(View.GONE);
            }
        });
        // A correct PIN sends the code remembered by the slider and stops; a wrong one only shows
        // a toast and leaves the pad open for another try.
        blurLockView.setOnPasswordInputListener(new BlurLockView.OnPasswordInputListener() {
            @Override
            public void correct(String inputPassword) {
                if (msgPinCorrect != -1) {
                    sendMessage2Service(msgPinCorrect, metadata);
                }
                stop();
            }

            @Override
            public void incorrect(String inputPassword) {
                Toast.makeText(context, context.getResources().getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void input(String inputPassword) {
            }
        });
        blurLockView.setType(Password.NUMBER, true);
        // The expected PIN is read once here, so a PIN changed while the prealarm is showing takes
        // effect only at the next start.
        blurLockView.setCorrectPassword(LoneWorkerParameters.getInstance(context).getPrealarmPinCode());
        blurLockView.setTitle(context.getResources().getString(R.string.unlock_code));
        blurLockView.setLeftButton(context.getResources().getString(R.string.cancel));
        blurLockView.setRightButton(context.getResources().getString(R.string.correct));

        // Set the device volume
        if (volume != -1) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            currentStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            try {
                int value = volume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_PLAY_SOUND);
            } catch (SecurityException ignored) {
            }
        }

        // Start audio alert (looping until the prealarm is stopped)
        if (this.sound > 0) {
            // Loops until the mute button or stop() stops and releases it.
            mp = MediaPlayer.create(context, sound);
            mp.setLooping(true);
            mp.start();
        }

        // Start vibration
        if (vibrator) {
            vibrate();
        }

        // Initialize the button mute
        setColorFilter(buttonMute.getBackground(), button_mute_background);
        buttonMute.setColorFilter(button_mute_icon_color);
        // If nothing is playing, the silent icon is shown and a new looping player is created; if
        // the sound is playing, it is stopped, released and cleared, and the silent-off icon is
        // shown.
        buttonMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mp == null || !mp.isPlaying()) {
                    buttonMute.setImageResource(android.R.drawable.ic_lock_silent_mode);
                    // Restart audio alert (looping until the prealarm is stopped)
                    if (sound > 0) {
                        mp = MediaPlayer.create(context, sound);
                        mp.setLooping(true);
                        mp.start();
                    }
                } else {
                    mp.stop();
                    mp.release();
                    mp = null;
                    buttonMute.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
                }
            }
        });
        // The mute button exists in the layout but stays hidden unless the bundle asks for it.
        if (!button_mute) {
            buttonMute.setVisibility(View.GONE);
        }

        // Bind the main service in order to send messages
        Intent intent = new Intent(context, MainService.class);
        // With flags 0 and no BIND_AUTO_CREATE, this does not create MainService; the connection
        // arrives only while the service exists.
        context.bindService(intent, serviceConnection, 0);

        // Timer handler
        handlerTimer = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_UPDATE_VIEW) {
                    // Update timer view
                    if (circleProgressView != null) {
                        circleProgressView.setValue(timeout);
                    }

                    // Timeout elapsed
                    if (timeout == 0) {
                        if (msgTimeout != -1) {
                            sendMessage2Service(msgTimeout, metadata);
                        }
                        stop();
                    }
                }
                return true;
            }
        });

        // Start flash screen
        if (flash_screen) {
            // Started only when requested, but stop() always broadcasts the matching stop action.
            context.sendBroadcast(new Intent("com.miverel.esafemepro.START_FLASH_SCREEN"));
        }

        // Start timer if timeout > 0
        if (timeout != DURATION_INFINITE) {
            new Thread(runnableTimer).start();
        }

        // Start flash camera
        if (flash_camera) {
            // The flash loop runs until running is false, sleeping half a second between steps.
            new Thread(runnableFlash).start();
        }
    }

    /**
     * Tears down what start() set up; the stopped message is sent before unbinding because sending
     * needs isBound.
     */
    public void stop() {

        Log.d(TAG, "stop");

        // Cleared first so the countdown and flash threads leave their loops on their next check,
        // within about a second.
        running = false;

        // Close the view prealarm_view :
        if (prealarmView != null) {
            new OverlayView(context).remove(prealarmView);
        }

        // Stop audio alert
        if (mp != null && mp.isPlaying()) {
            mp.stop();
            mp.release();
            mp = null;
        }

        // Restore the last volume setting
        if (currentStreamVolume != -1) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentStreamVolume, AudioManager.FLAG_PLAY_SOUND);
            } catch (SecurityException ignored) {
            }
        }

        // Cancel vibrator
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();

        // Stop flash screen
        context.sendBroadcast(new Intent("com.miverel.esafemepro.STOP_FLASH_SCREEN"));

        // Send a message to MainService
        sendMessage2Service(Constant.MSG_PREALARM_STOPPED);

        // Unbind from the service if binding is set :
        if (isBound) {
            context.unbindService(serviceConnection);
            isBound = false;
        }

        // Stop motion detector
        if (motionDetector != null) {
            motionDetector.stop();
            motionDetector = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The argument is the PIN pad's visibility; the message, ring and sliders get the opposite.
     * VISIBLE hides the message and shows the pad; GONE does the reverse. The ring and sliders are
     * changed only when they were configured to show.
     */
    private void setVisibilityPinLockView(int view) {
        if (messageTextView != null) {
            messageTextView.setVisibility(view == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        if (circleProgressView != null && showCircleProgress) {
            circleProgressView.setVisibility(view == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        if (slideToActView != null && !slider1_text.isEmpty()) {
            slideToActView.setVisibility(view == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        if (slideToActView2 != null && !slider2_text.isEmpty()) {
            slideToActView2.setVisibility(view == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        if (blurLockView != null) {
            blurLockView.setVisibility(view);
        }
    }

    /**
     * Not focusable and not touch-modal, so key input is not taken while touches outside the view
     * go to windows behind; also keeps the screen on, shows over the lock screen and turns the
     * screen on.
     */
    private int getFlags() {
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
    }

    /**
     * The same base flags without show-when-locked and turn-screen-on, used for the API 27 and
     * later branch.
     */
    private int getFlagsO_MR1() {
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

    }

    /**
     * Flash of the camera
     */
    private final Runnable runnableFlash = new Runnable() {
        @Override
        public void run() {

            FlashLight flashLight = null;

            final boolean hasCameraFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (flash_camera && hasCameraFlash) {
                // API 23 and up use FlashLightCamera2, which needs the context; older versions use
                // FlashLightCamera; open() is called once before the loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flashLight = new FlashLightCamera2(context);
                } else {
                    flashLight = new FlashLightCamera();
                }
                flashLight.open();
            }
            while (running) {
                if (flashLight != null) {
                    flashLight.turnOn();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (flashLight != null) {
                    flashLight.turnOff();
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * A single 60-second pulse at the default amplitude; stop() cancels it earlier.
     */
    private void vibrate() {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(60000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(60000);
            }
        }
    }

    /**
     * Sends only the code; when not bound the message is skipped, and a RemoteException is
     * ignored.
     */
    private void sendMessage2Service(int msg) {
        if (isBound && mainService != null) {
            try {
                Message msgObj = Message.obtain(null, msg);
                mainService.send(msgObj);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Falls back to the bare code when data is empty; otherwise attaches a Bundle with "data" and
     * this prealarm's "id", and sets arg1 and arg2 to 0.
     */
    private void sendMessage2Service(int msg, String data) {
        if (data.isEmpty()) {
            sendMessage2Service(msg);
        } else if (isBound && mainService != null) {
            try {
                Bundle parameters = new Bundle();
                int pos = 0;
                parameters.putString("data", data);
                parameters.putInt("id", this.id);

                Message msgObj = Message.obtain(null, msg, pos, pos, parameters);

                mainService.send(msgObj);
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Callback for monitoring events about services
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "MainService is connected");
            isBound = true;
            mainService = new Messenger(service);
            // Compares the title with the localized string, so only a title equal to that exact
            // text starts motion detection.
            if (title_text.equals(context.getResources().getString(R.string.immobility_detected))) {
                if (LoneWorkerParameters.getInstance().getImmobilityPrealarmAckByMove()) {
                    startAckPrealarmByMove();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "MainService is disconnected");
            isBound = false;
            mainService = null;
        }
    };

    /**
     * Any motion reported by the detector acts like a completed slider 1: it sends slider 1's code
     * with the metadata and stops the prealarm.
     */
    private void startAckPrealarmByMove() {
        motionDetector = new MotionDetector(context);
        motionDetector.addListener(() -> {
            sendMessage2Service(msgSlideComplete, metadata);
            stop();
        });
        motionDetector.start(0.3f);
    }

    /**
     * Tints the given drawable with color using SRC_ATOP, through BlendModeColorFilter on API 29
     * and up and the PorterDuff overload before that; the drawable itself is changed.
     */
    public void setColorFilter(Drawable background, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendModeColorFilter blendModeColorFilter = new BlendModeColorFilter(color, BlendMode.SRC_ATOP);
            background.setColorFilter(blendModeColorFilter);
        } else {
            background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
