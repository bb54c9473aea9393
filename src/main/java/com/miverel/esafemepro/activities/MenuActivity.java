/*
 * Drives the app's main menu screen and acts as a client of MainService over Android Messenger
 * IPC. onCreate binds to the service and registers as a settings listener on MenuParameters and
 * LoneWorkerParameters; onSettingsLoaded then rebuilds the item list or the PTI button. On
 * connection the activity registers its own Messenger and sends a batch of status queries, and
 * onResume sends the same batch again. Replies arrive in IncomingHandlerCallback, which updates
 * the countdown snackbar, the indoor/outdoor banner, the error text and the PTI button, or opens
 * warning dialogs whose buttons send follow-up messages. The snackbar field is shared state: the
 * PTI button is shown only while it is null.
 */
package com.miverel.esafemepro.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Constant;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.ble.BluetoothLEDeviceScanActivity;
import com.miverel.esafemepro.models.Item;
import com.miverel.esafemepro.models.LoneWorkerParameters;
import com.miverel.esafemepro.models.MenuParameters;
import com.miverel.esafemepro.models.StringView;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.ItemArrayAdapter;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.SettingsManageable;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends AppCompatActivity implements SettingsManageable.ISettingsListener {
	private static final String TAG = MenuActivity.class.getSimpleName();

	/**
	 * View references looked up once in onCreate; most start hidden and are shown by updateMenu,
	 * showMessageUnauthorized or the message handler.
	 */
	private ListView lv;
	private ProgressBar circleProgress;
	private TextView message;
	private FloatingActionButton fabPti;
	private TextView statusIndoorOutdoor;

	/**
	 * Countdown snackbar for the running timer; non-null exactly while a countdown is on screen,
	 * which also keeps updateFabPti from showing the button.
	 */
	private Snackbar snackbar;

	/**
	 * Kept from onCreateOptionsMenu so updateMenu can toggle the badge SOS item later; it stays
	 * null until the options menu has been created.
	 */
	private Menu menuActionBar;

	/**
	 * Set only by the ServiceConnection callbacks; sendMessage2Service drops every message while
	 * this is false or mainService is null.
	 */
	private boolean isBound = false;
	private Messenger mainService;
	/**
	 * Reply channel passed as replyTo on outgoing messages; its Handler is created during
	 * construction, so replies are handled on that thread's looper.
	 */
	private final Messenger messenger = new Messenger(new Handler(new IncomingHandlerCallback()));
	/**
	 * Gates the "change duration" prompt on MSG_TIMER_STARTED; cleared after the user confirms a
	 * new duration and set back to true after each MSG_TIMER_STARTED.
	 */
	private boolean authModifyTimer = true;
	private TextView tvError;

	/**
	 * Inflates the layout, hides the dynamic views, binds to MainService and subscribes to
	 * settings changes; each of the two listeners added here is removed again in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu);
		lv = findViewById(R.id.menu);
		circleProgress = findViewById(R.id.circle_progress);
		circleProgress.setVisibility(View.GONE);
		message = findViewById(R.id.message);
		message.setVisibility(View.GONE);
		fabPti = findViewById(R.id.fab_pti);
		fabPti.hide();
		statusIndoorOutdoor = findViewById(R.id.status_indoor_outdoor);
		statusIndoorOutdoor.setVisibility(View.GONE);
		tvError = findViewById(R.id.tv_error);
		tvError.setVisibility(View.GONE);

		// Flags 0 means no BIND_AUTO_CREATE, so onServiceConnected fires only once MainService is
		// already running or is started elsewhere.
		bindService(new Intent(MenuActivity.this, MainService.class), serviceConnection, 0);

		MenuParameters.getInstance().addListener(this);
		LoneWorkerParameters.getInstance().addListener(this);

		// With stored menu settings the list is drawn at once; otherwise a "Connection..." title
		// and spinner show until onSettingsLoaded delivers MenuParameters.
		if(MenuParameters.getInstance().exists()) {
			updateMenu();		// On empêche l'affichage du message de connexion si le menu est déjà mémorisé
		}else {
			setTitle(getResources().getString(R.string.connection)+"...");
			lv.setVisibility(View.GONE);
			circleProgress.setVisibility(View.VISIBLE);
			message.setVisibility(View.GONE);
			fabPti.hide();
		}

	}

	/**
	 * Stores the menu and sets initial visibility: admin from the LoneWorker admin flag, badge SOS
	 * from isBadgeSosEnabled, exit from the menu's exit-app flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuActionBar = menu;
		getMenuInflater().inflate(R.menu.menu_menu, menu);

		menuActionBar.findItem(R.id.action_admin).setVisible(LoneWorkerParameters.getInstance(MenuActivity.this).getAdmin());
		menuActionBar.findItem(R.id.action_badge_sos).setVisible(isBadgeSosEnabled());
		menuActionBar.findItem(R.id.action_exit_application).setVisible(MenuParameters.getInstance(MenuActivity.this).getExitAppEnable());
		return true;
	}

	/**
	 * Each item either opens an activity or shows a dialog; every path returns true, so the event
	 * is always reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_admin) {
			startActivity(new Intent(MenuActivity.this, AdminActivity.class));
		} else if (item.getItemId() == R.id.action_badge_sos) {
			startActivity(new Intent(MenuActivity.this, BadgeSosActivity.class));
		} else if (item.getItemId() == R.id.action_confidentiality) {
			startActivity(new Intent(MenuActivity.this, ConfidentialityActivity.class));
		}else if(item.getItemId() == R.id.action_about) {
			// Builds the About text from the installed versionName and the stored licence; the
			// positive button is recoloured after show() because getButton returns null before
			// then.
			try {
				PackageInfo pInfo = MenuActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
				AlertDialog dialog = new AlertDialog.Builder(MenuActivity.this)
						.setTitle(R.string.about)
						.setMessage(getResources().getString(R.string.app_name)+" v"+pInfo.versionName+"\r\nLicence "+Preferences.getLicence())
						.setPositiveButton("OK", null)
						.create();
				dialog.show();
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
        else if (item.getItemId() == R.id.action_push_alarm_history){
			startActivity(new Intent(MenuActivity.this, PushAlarmHistoryActivity.class));
		}
		else if (item.getItemId() == R.id.action_exit_application) {
			// Confirming only sends MSG_EXIT_APP to the service; the activity itself closes later,
			// when the handler receives MSG_APP_EXITED.
			AlertDialog dialog = new AlertDialog.Builder(MenuActivity.this,R.style.AlertDialog)
					.setMessage(getResources().getString(R.string.exit_application)+" ?")
					.setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, which) -> sendMessage2Service(Constant.MSG_EXIT_APP) )
					.setNegativeButton(getResources().getString(R.string.no), null)
					.create();
			dialog.show();
		}

		return true;
	}

// ---------------- Activity Life Cycle ----------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
		// Sends the same status queries as onServiceConnected, so returning from a settings screen
		// opened by a warning dialog re-checks each condition; on the first resume the service is
		// usually not bound yet and these are dropped by sendMessage2Service.
		sendMessage2Service(Constant.MSG_GET_TIMER);
		sendMessage2Service(Constant.MSG_GET_INDOOR_OUTDOOR_STATUS);
		sendMessage2Service(Constant.MSG_GET_WIFI);
		sendMessage2Service(Constant.MSG_GET_ACCESS_SERVICE);
		sendMessage2Service(Constant.MSG_GET_POWER_SAVE_MODE);
		sendMessage2Service(Constant.MSG_GET_APP_POWER_WHITELIST);
		sendMessage2Service(Constant.MSG_GET_LOCATION);
		sendMessage2Service(Constant.MSG_GET_SMARTBAND);
		sendMessage2Service(Constant.MSG_GET_MEDALLION);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops settings callbacks so a destroyed activity is no longer referenced by the
		// parameter singletons.
		MenuParameters.getInstance().removeListener(this);
		LoneWorkerParameters.getInstance().removeListener(this);
		// MSG_UNREGISTER_CLIENT must go out before isBound is cleared, since sendMessage2Service
		// sends nothing once it is false.
		if (isBound) {
			sendMessage2Service(Constant.MSG_UNREGISTER_CLIENT);
			isBound = false;
		}
		unbindService(serviceConnection);
	}

// ---------------- MainService ----------------------------------------------------

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		// Wraps the binder in a Messenger, registers this client first so the service has the
		// replyTo channel, then asks for every status the screen displays.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.i(TAG,  "MainService is connected");
			isBound = true;
			mainService = new Messenger(binder);

			sendMessage2Service(Constant.MSG_REGISTER_CLIENT);
			sendMessage2Service(Constant.MSG_GET_TIMER);
			sendMessage2Service(Constant.MSG_GET_INDOOR_OUTDOOR_STATUS);
			sendMessage2Service(Constant.MSG_GET_WIFI);
			sendMessage2Service(Constant.MSG_GET_ACCESS_SERVICE);
			sendMessage2Service(Constant.MSG_GET_POWER_SAVE_MODE);
			sendMessage2Service(Constant.MSG_GET_APP_POWER_WHITELIST);
			sendMessage2Service(Constant.MSG_GET_LOCATION);
			sendMessage2Service(Constant.MSG_GET_SMARTBAND);
			sendMessage2Service(Constant.MSG_GET_MEDALLION);
		}

		// Clearing both fields makes later sendMessage2Service calls silently no-ops until a
		// reconnection.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG,  "MainService is disconnected");
			isBound = false;
			mainService = null;
		}
	};

	/**
	 * Prevents the indefinite countdown snackbar from being swiped away; it goes away only when
	 * the handler dismisses it.
	 */
	private static class NoSwipeBehavior extends BaseTransientBottomBar.Behavior {
		@Override
		public boolean canSwipeDismissView(View child) {
			return false;
		}
	}

	/**
	 * Dispatches service replies by msg.what; returns true for each handled code and false for
	 * unknown ones so the Handler may process them itself.
	 */
	private class IncomingHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case Constant.MSG_TIMER_STOPPED:	// L'interface graphique repond de la prise en compte du status PTI
					// Removing the snackbar before updateFabPti is what allows the PTI button to
					// reappear.
					if(snackbar!= null) {
						snackbar.dismiss();
						snackbar = null;
					}
					updateFabPti();
					return true;
				case Constant.MSG_TIMER_STARTED:					// Affichage des alertes SafetyPositive
					// The change-duration prompt appears only when the timer runs on the phone and
					// authModifyTimer is still true.
					if(LoneWorkerParameters.getInstance(MenuActivity.this).getTimerTimerOnPhone()) {
						// arg1 is read as seconds here: it is split with /3600 and %3600/60 below.
						final int timerValue = msg.arg1;
						if (authModifyTimer) // Le timer n'est pas modifiable lors du compte à rebours
						{
							AlertDialog dialog = new AlertDialog.Builder(MenuActivity.this)
									.setTitle(getResources().getString(R.string.safety_positive))
									.setMessage(getResources().getString(R.string.change_duration))
									.setNegativeButton(getResources().getString(R.string.no), null)
									.setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, which) -> {
										AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
										View view = getLayoutInflater().inflate(R.layout.timer_picker_view, null);
										builder.setView(view);

										final NumberPicker hourSelect = view.findViewById(R.id.picker_hour);
										final NumberPicker minuteSelect = view.findViewById(R.id.picker_min);

										// timerMax is in minutes, while timerValue is in seconds.
										// For example, with timerMax 90 the hour picker goes 0..1,
										// and timerValue 5400 preselects 1 h 30 min.
										int timerMax = LoneWorkerParameters.getInstance().getTimerMaxTime();
										hourSelect.setMinValue(0);
										hourSelect.setMaxValue(timerMax / 60);
										hourSelect.setValue(timerValue / 3600);
										minuteSelect.setMinValue(0);
										if (timerMax / 60 > 0)   // Si la valeur maximum comporte des heures
											minuteSelect.setMaxValue(59);
										else
											minuteSelect.setMaxValue(timerMax);
										// Example: timerValue 5400 gives (5400 % 3600) / 60 = 30
										// minutes.
										minuteSelect.setValue((timerValue % 3600) / 60);
										// Caps minutes at the leftover of the maximum when the top
										// hour is chosen: with timerMax 90, hour 1 limits minutes
										// to 90 % 60 = 30, and any lower hour allows 59.
										hourSelect.setOnValueChangedListener((picker, oldVal, newVal) -> {
											if (newVal == timerMax / 60)
												minuteSelect.setMaxValue(timerMax % 60);
											else
												minuteSelect.setMaxValue(59);
										});

										builder.setTitle(getResources().getString(R.string.safety_positive));
										builder.setPositiveButton("OK", (pickerDialog, pickerWhich) -> {
											if ((hourSelect.getValue() == 0) && (minuteSelect.getValue() == 0)) {  // Dans ce cas minuteSelect.getMinValue() doit être supérieur à 0 sinon on ne peut pas valider la saisie
												Toast.makeText(MenuActivity.this, getResources().getString(R.string.invalid_duration) + " !", Toast.LENGTH_SHORT).show();
												return;
											}

											// The new duration is stored and sent in minutes, for
											// example 1 h 30 min gives 90, which is sent as the
											// "data" string "90".
											LoneWorkerParameters.getInstance().setTimerValue(hourSelect.getValue() * 60 + minuteSelect.getValue());
											sendMessage2Service(Constant.MSG_START_TIMER, String.valueOf(hourSelect.getValue() * 60 + minuteSelect.getValue()));
											authModifyTimer = false;
										});
										builder.setNegativeButton(getResources().getString(R.string.cancel), (pickerDialog, pickerWhich) -> {
										});

										builder.create().show();
									})
									.create();
							dialog.show();
						}
					}
					authModifyTimer = true;     // Permet des changement de saisie du timer si le changement de saisie a été fait via la notification
					// fall through: the countdown display is shared with MSG_TIMER
				case Constant.MSG_TIMER:
					// Creates the snackbar lazily on the first tick and reuses it for later ticks,
					// only rewriting its text and style.
					if(snackbar==null) {
						snackbar = Snackbar.make(findViewById(R.id.layout), getResources().getString(R.string.safety_positive_enabled), Snackbar.LENGTH_INDEFINITE);
						snackbar.setBehavior(new NoSwipeBehavior());
					}
					if(msg.arg1 > 0) {        // On remplace le FAB par le style Snackbar mais en plus gros
						View sbView = snackbar.getView();
						TextView textView = sbView.findViewById(R.id.snackbar_text);
						sbView.setBackgroundColor(getResources().getColor(R.color.lime));
						textView.setTextSize(20);
						textView.setTextColor(getResources().getColor(R.color.colorPrimary));
						// On affiche le compte à rebours que s'il est non nul
						int hr = msg.arg1/3600;
						// Example: arg1 3725 gives hr 1, min 2, sec 5, shown as "1h2m5s"; arg1 65
						// gives "1m5s"; arg1 9 gives "9s".
						int min = (msg.arg1%3600)/60;
						int sec = (msg.arg1%60);
						if(hr > 0 )
							textView.setText(getResources().getString(R.string.safety_positive_enabled_for)+" "+hr+"h"+min+"m"+sec+"s");
						else if(min > 0 )
							textView.setText(getResources().getString(R.string.safety_positive_enabled_for)+" "+min+"m"+sec+"s");
						else
							textView.setText(getResources().getString(R.string.safety_positive_enabled_for) +" "+sec+"s");
						snackbar.show();
					}else {   // Le timer est terminé ou le safety positive a été désactivé
						// On a zero or negative count the snackbar is dismissed even if it was
						// created by this same message, and the field is cleared so the next tick
						// builds a fresh one.
						snackbar.dismiss();
						snackbar = null;
					}
					// Runs after the snackbar update so the button is hidden while a countdown
					// shows and restored when it ends.
					updateFabPti();
					return true;
				case 30 :	// indoor status
					// The indoor, outdoor and unknown cases all show the banner with configured
					// text; indoor and outdoor use lime on primary, unknown uses white on red.
					statusIndoorOutdoor.setVisibility(View.VISIBLE);
					statusIndoorOutdoor.setText(LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackIndoorText());
					statusIndoorOutdoor.setBackgroundColor(getResources().getColor(R.color.lime));
					statusIndoorOutdoor.setTextColor(getResources().getColor(R.color.colorPrimary));
					return true;
				case 31 :	// outdoor status
					statusIndoorOutdoor.setVisibility(View.VISIBLE);
					statusIndoorOutdoor.setText(LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackOutdoorText());
					statusIndoorOutdoor.setBackgroundColor(getResources().getColor(R.color.lime));
					statusIndoorOutdoor.setTextColor(getResources().getColor(R.color.colorPrimary));
					return true;
				case 35 :	// unknown indoor/outdoor status
					statusIndoorOutdoor.setVisibility(View.VISIBLE);
					statusIndoorOutdoor.setText(LoneWorkerParameters.getInstance(App.getContext()).getLocationIndoorOutdoorFeedbackUnknownText());
					statusIndoorOutdoor.setBackgroundColor(getResources().getColor(R.color.red));
					statusIndoorOutdoor.setTextColor(getResources().getColor(R.color.white));
					return true;
				// Only hides the banner; its text and colours stay until one of the other status
				// codes arrives.
				case 29 :	// hide indoor/outdoor status
					statusIndoorOutdoor.setVisibility(View.GONE);
					return true;
				// The four settings warnings share one pattern: the positive button opens the
				// matching system settings screen, and cancelling the dialog re-sends the matching
				// status query to the service.
				case Constant.MSG_ERROR_ACCESS_SERVICE:	// accessibility service warning
					AlertDialog warningDialog = new AlertDialog.Builder(MenuActivity.this)
							.setTitle(getResources().getString(R.string.warning))
							.setMessage(getString(R.string.access_service_not_functioning_properly))
							.setPositiveButton(getResources().getString(R.string.open_settings), (dialogInterface, which) -> {
										Intent intent;
										intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
										startActivityForResult(intent, 1);
									})
							.setOnCancelListener(dialogInterface -> sendMessage2Service(Constant.MSG_GET_ACCESS_SERVICE))
							.create();
					warningDialog.show();
					warningDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
					return true;
				case Constant.MSG_APP_POWER_SAVE_WHITELIST:	// battery optimization warning
					warningDialog = new AlertDialog.Builder(MenuActivity.this)
							.setTitle(getResources().getString(R.string.warning))
							.setMessage(getString(R.string.allow_background_activity))
							.setPositiveButton(getResources().getString(R.string.open_settings), (dialogInterface, which) -> {
										Intent intent;
										intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
										// The battery-optimization request screen needs a
										// "package:" URI naming this app.
										intent.setData(Uri.parse("package:" + MenuActivity.this.getPackageName()));
										startActivityForResult(intent, 1);
									})
							.setOnCancelListener(dialogInterface -> sendMessage2Service(Constant.MSG_GET_APP_POWER_WHITELIST))
							.create();
					warningDialog.show();
					warningDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
					return true;
				case Constant.MSG_POWER_SAVE_MODE:	// power save mode warning
					warningDialog = new AlertDialog.Builder(MenuActivity.this)
							.setTitle(getResources().getString(R.string.warning))
							.setMessage(getString(R.string.remove_power_save_mode))
							.setPositiveButton(getResources().getString(R.string.open_settings), (dialogInterface, which) -> {
										Intent intent;
										intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
										startActivityForResult(intent, 1);
									})
							.setOnCancelListener(dialogInterface -> sendMessage2Service(Constant.MSG_GET_POWER_SAVE_MODE))
							.create();
					warningDialog.show();
					warningDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
					return true;

				case Constant.MSG_LOCATION_DISABLED:	// location disabled warning
					warningDialog = new AlertDialog.Builder(MenuActivity.this)
							.setTitle(getResources().getString(R.string.warning))
							.setMessage(getString(R.string.enable_location_message))
							.setPositiveButton(getResources().getString(R.string.open_settings), (dialogInterface, which) -> {
										Intent intent;
										intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivityForResult(intent, 1);
									})
							.setOnCancelListener(dialogInterface -> sendMessage2Service(Constant.MSG_GET_LOCATION))
							.create();
					warningDialog.show();
					warningDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MenuActivity.this, R.color.colorPrimary));
					return true;
				case Constant.MSG_MEDALLION_LOST:	// medallion disconnected
					{
						// The checkbox layout lets the user stop further scanning instead of
						// re-querying the medallion state.
						View viewDialog = LayoutInflater.from(MenuActivity.this).inflate(R.layout.checkbox, null);
						CheckBox skip = viewDialog.findViewById(R.id.skip);
						new AlertDialog.Builder(MenuActivity.this).setView(viewDialog)
								.setTitle(getResources().getString(R.string.warning))
								.setMessage(getString(R.string.medallion_disconnected_message))
								.setPositiveButton("OK", (dialogInterface, which) -> {
									if (skip.isChecked()) // Si le message a été lu en demandant de ne plus afficher le message, on ne change rien dans la collection, on demande seulement de cesser de scanner
										sendMessage2Service(Constant.MSG_STOP_MEDALLION);
									else
										sendMessage2Service(Constant.MSG_GET_MEDALLION);
								})
								.setOnCancelListener(dialogInterface -> sendMessage2Service(Constant.MSG_GET_MEDALLION))
								.create()
								.show();
					}
					return true;
				case Constant.MSG_SMARTBAND_LOST:	// smartband disconnected
					{
						View viewDialog = LayoutInflater.from(MenuActivity.this).inflate(R.layout.checkbox, null);
						CheckBox skip = viewDialog.findViewById(R.id.skip);
						new AlertDialog.Builder(MenuActivity.this).setView(viewDialog)
								.setTitle(getResources().getString(R.string.warning))
								.setMessage(getString(R.string.smartband_disconnected_message))
								.setPositiveButton("OK", (dialogInterface, which) -> {
									if (skip.isChecked()) // Si le message a été lu en demandant de ne plus afficher le message, on ne change rien dans la collection, on demande seulement de cesser de scanner
										sendMessage2Service(Constant.MSG_STOP_SMARTBAND);
									else
										sendMessage2Service(Constant.MSG_GET_SMARTBAND);
								})
								.setOnCancelListener(dialogInterface -> sendMessage2Service(Constant.MSG_GET_SMARTBAND))
								.create()
								.show();
					}
					return true;
				case Constant.MSG_ERROR:	// error text from the service
					// Only String payloads are handled; an empty string hides and clears the error
					// text, and any other string is shown.
					if (msg.obj.getClass() == String.class) {
						if(((String) msg.obj).isEmpty()){
							tvError.setVisibility(View.GONE);
							tvError.setText("");
						} else {
							tvError.setVisibility(View.VISIBLE);
							tvError.setText((String) msg.obj);
						}
					}
					return true;
				// Both codes only refresh the button, which reads the current status from
				// Preferences.
				case Constant.MSG_PTI_STARTED:
				case Constant.MSG_PTI_STOPPED:	// PTI status changed
					updateFabPti();
					return true;
				// Replaces the list with the subscription-required message and hides the PTI
				// button.
				case Constant.MSG_FINISH:	// no subscription
					showMessageUnauthorized();
					if (fabPti != null) {
						fabPti.hide();
					}
					return true;
				case Constant.MSG_APP_EXITED:	// close the application
					finishAndRemoveTask();
					return true;
				default:
					return false;
			}
		}
	}

	/**
	 * Hides the list and spinner and shows the subscription notice built from three string
	 * resources.
	 */
	private void showMessageUnauthorized(){
		setTitle(getResources().getString(R.string.app_name));
		lv.setVisibility(View.GONE);
		circleProgress.setVisibility(View.GONE);
		message.setVisibility(View.VISIBLE);
		String text = getResources().getString(R.string.app_name) +" "+getResources().getString(R.string.app_requires_subscription)+". "+getResources().getString(R.string.contact_miverel);
		message.setText(text);
	}

	/**
	 * Builds the list in a fixed order: a BLE scan entry when medallion or smartband SOS is
	 * enabled, then installed companion apps when the applications flag is set, then the
	 * configured menu items.
	 */
	private void updateMenu(){

		List<Item> itemList = new ArrayList<>();

		// menuActionBar is null if the options menu has not been created yet; onCreateOptionsMenu
		// applies the same visibility later in that case.
		if(menuActionBar != null)
			menuActionBar.findItem(R.id.action_badge_sos).setVisible(isBadgeSosEnabled());

		if(LoneWorkerParameters.getInstance(getApplicationContext()).getMedallionSosEnable() || LoneWorkerParameters.getInstance(getApplicationContext()).getSmartbandSosEnable()){
			StringView title = new StringView(getResources().getString(R.string.medallion), ContextCompat.getColor(this, R.color.orange));
			StringView description = new StringView(getResources().getString(R.string.find_medallions), ContextCompat.getColor(this, R.color.orange));
			Drawable icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.medallion);
			Item item = new Item(icon, title, description);
			// Opens the Bluetooth LE device scan screen in a new task.
			item.setOnClickListener(() -> {
				Intent intent = new Intent(this, BluetoothLEDeviceScanActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			});
			itemList.add(item);
		}

		if (MenuParameters.getInstance(this).getApplications()) {
			itemList.addAll(getItemsApp());
		}

		// May return null, in which case no configured items are added.
		List<Item> itemsMenu = MenuParameters.getInstance(this).getItemsMenu(this);
		if (itemsMenu!= null) {
			itemList.addAll(itemsMenu);
		}

		// The screen title comes from the configured PTI name once settings are loaded.
		setTitle(MenuParameters.getInstance(this).getPtiName());
		lv.setVisibility(View.VISIBLE);
		circleProgress.setVisibility(View.GONE);
		message.setVisibility(View.GONE);

		// With an empty list this call installs no adapter and no click listeners.
		if (!itemList.isEmpty() && lv != null) {

			ItemArrayAdapter adapter = new ItemArrayAdapter(this, itemList);
			lv.setAdapter(adapter);

			// A tap runs the item's action; when it reports success a toast confirms it and, if a
			// suspend time above zero is configured, the item is suspended with a listener tied to
			// this adapter.
			lv.setOnItemClickListener((parent, view, position, id) -> {
				Item item = adapter.getItem(position);
				if (item != null && item.onClick()) {
					Toast.makeText(MenuActivity.this, getResources().getString(R.string.action_taken_into_account), Toast.LENGTH_SHORT).show();
					if (MenuParameters.getInstance().getSuspend() > 0) {
						item.suspend(MenuParameters.getInstance().getSuspend(), new ItemSuspendListener(MenuActivity.this, item, adapter));
					}
				}
			});

			// A long press follows the same success, toast and suspend rules, and always returns
			// true so no normal click follows.
			lv.setOnItemLongClickListener((parent, view, position, id) -> {
				Item item = adapter.getItem(position);
				if (item != null && item.onLongClick()) {
					Toast.makeText(MenuActivity.this, getResources().getString(R.string.action_taken_into_account), Toast.LENGTH_SHORT).show();
					if (MenuParameters.getInstance().getSuspend() > 0) {
						item.suspend(MenuParameters.getInstance().getSuspend(), new ItemSuspendListener(MenuActivity.this, item, adapter));
					}
				}
				return true;
			});
		}
	}

	/**
	 * The button shows only when the stop-button option is on and no countdown snackbar exists;
	 * its image, tint and click message follow the stored PTI status.
	 */
	private void updateFabPti(){
		if(LoneWorkerParameters.getInstance(getApplicationContext()).getButtonStopEnable() && snackbar==null) {   // On ne gère le FAB que si la snackbar n'est pas affichée
			// PTI off shows a gray "off" button that sends MSG_START_PTI; PTI on shows a green
			// "on" button that sends MSG_STOP_PTI.
			if(!Preferences.getPtiStatus()) {
				fabPti.setImageResource(R.drawable.ic_pti_off);
				fabPti.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
				fabPti.setOnClickListener(view -> sendMessage2Service(Constant.MSG_START_PTI));
			}else {
				fabPti.setImageResource(R.drawable.ic_pti_on);
				fabPti.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.green)));
				fabPti.setOnClickListener(view -> sendMessage2Service(Constant.MSG_STOP_PTI));
			}
			fabPti.show();
		}else {
			fabPti.hide();
		}
	}

    /**
     * Returns an item only for each companion package actually installed, in the table's order, so
     * with none installed the list is empty.
     */
    private List<Item> getItemsApp() {

        // Each row holds a package name, a display title and a description string resource.
        String[][] params = new String[][] {
                {"com.miverel.esafeme_picture", "Picture", getResources().getString(R.string.message_picture)},
                {"com.miverel.esafeme_text", "Text", getResources().getString(R.string.message_text)},
                {"com.miverel.esafeme_guard", "Guard", getResources().getString(R.string.message_guard)},
                {"com.miverel.esafeme_address", "Address", getResources().getString(R.string.message_address)},
                {"com.miverel.esafeme_forms", "Forms", getResources().getString(R.string.message_forms)},
                {"com.miverel.esafeme.timer", "Timer", getResources().getString(R.string.message_timer)},
        };
        List<Item> items = new ArrayList<>();
        for (String param[] : params) {
            try {
                // Throws NameNotFoundException when the package is absent, which skips that row
                // through the empty catch.
                getPackageManager().getApplicationInfo(param[0], 0);
                StringView title = new StringView(param[1], ContextCompat.getColor(this, R.color.colorPrimary));
                StringView description = new StringView(param[2], ContextCompat.getColor(this, R.color.colorPrimary));
                Drawable icon = getPackageManager().getApplicationIcon(param[0]);
				Item.OnClickListener listener = () -> {
					// The launch intent is resolved at click time; if the package no longer has a
					// launcher activity, the tap does nothing.
					Intent intent = getPackageManager().getLaunchIntentForPackage(param[0]);
					if (intent != null) {
						// Tags the launch with a "launcher" extra naming this app.
						intent.putExtra("launcher", "com.miverel.esafemepro");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				};
				Item item = new Item(icon, title, description);
				item.setOnClickListener(listener);
                items.add(item);
            } catch (PackageManager.NameNotFoundException e) {
            }

        }
        return items;
    }


	/**
	 * True only if some configured badge item's title text is exactly "SOS"; with no badge items
	 * it returns false.
	 */
	private boolean isBadgeSosEnabled() {
		List<Item> itemsBadge = MenuParameters.getInstance(this).getItemsBadge(this);
		if (itemsBadge != null) {
			for (int i = 0; i < itemsBadge.size(); i++) {
				if ((itemsBadge.get(i).getTitle().getText()).equals("SOS"))
					return true;
			}
		}
		return false;
	}
// ----------------- Interprocess communication -----------------------------------------

	private void sendMessage2Service(int msgVal){
		// Messages are dropped while unbound; RemoteException is ignored, so a dead service loses
		// the message without notice.
		if (isBound && mainService != null) {
			try {
				Message msg = Message.obtain(null, msgVal);
				// replyTo lets the service answer this activity through the messenger handled by
				// IncomingHandlerCallback.
				msg.replyTo = messenger;
				mainService.send(msg);
			} catch (RemoteException ignored) {
			}
		}
	}

	/**
	 * Carries a string payload in a Bundle under "data"; an empty string falls back to the
	 * payload-free form.
	 */
	private void sendMessage2Service(int msgVal, String data){
		if (data.isEmpty()) {
			sendMessage2Service(msgVal);
		}else {
			if (isBound && mainService != null) {
				try {
					Bundle b = new Bundle();
					b.putString("data", data);
					// arg1 and arg2 are zero here; the value travels only in the Bundle, and no
					// replyTo is attached in this form.
					Message msg = Message.obtain(null, msgVal, 0, 0, b);
					mainService.send(msg);
				} catch (RemoteException ignored) { }
			}
		}
	}

	/**
	 * Called by the settings singletons after loading; the class argument selects whether the menu
	 * list or only the PTI button is rebuilt.
	 */
	@Override
	public void onSettingsLoaded(Class<?> type) {
		if (type == MenuParameters.class) {
			Log.i(TAG, "Menu settings are loaded");
			updateMenu();
		} else if (type == LoneWorkerParameters.class) {
			Log.i(TAG, "LoneWorker settings are loaded");
			updateFabPti();
		}
	}
}
