/*
 * Walks the user through every setting the app needs before its main screen can open. start() runs
 * a fixed chain of checks: Google Play services, background location permission, location
 * services, usage access, then the accessibility service. The first check that fails shows a
 * dialog or a view and returns, so only one prompt is on screen at a time. Settings screens opened
 * for a result come back through onActivityResult, which runs start() again from the top. Runtime
 * permission answers arrive in onRequestPermissionsResult, which either runs start() again or
 * shows a retry view. Once every check passes, MainService is started, MenuActivity is opened and
 * this screen finishes.
 */
package com.miverel.esafemepro.activities;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainAccessService;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.Log;
import com.miverel.esafemepro.utils.PermissionUtils;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = ConfigActivity.class.getSimpleName();

    /**
     * Codes 1, 2 and 5 tag settings screens, and any result for them runs start() again. Codes 6
     * and 101 tag runtime permission requests and are answered in onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST_CODE = 1;
    private static final int USAGE_STATS_REQUEST_CODE = 2;
    private static final int ACCESSIBILITY_SETTINGS_REQUEST_CODE = 5;
    private static final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 6;
    private static final int PERMISSIONS_REQUEST_CODE = 101;

    /**
     * Nothing is checked here. The flow begins when the user taps the button that
     * showRequestPermissionView wires up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        showRequestPermissionView(getResources().getString(R.string.configuration_message), getResources().getString(R.string.start));
        Preferences.setPermissionsOk(false);
    }

    /**
     * The result code is ignored because start() reads the real state again. Returning from a
     * settings screen, whether or not the user changed anything, restarts the whole chain of
     * checks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult with requestCode="+requestCode+" resultCode="+resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
            case USAGE_STATS_REQUEST_CODE:
            case ACCESSIBILITY_SETTINGS_REQUEST_CODE:
                start();
                break;

            default:
        }
    }

    /**
     * The order of the checks matters. A later check is only reached after every earlier one
     * passes, and each failing branch returns at once. The view is reset first, so a retry message
     * left by an earlier cancelled dialog is replaced with the normal start text.
     */
    private void start() {
        showRequestPermissionView(getResources().getString(R.string.configuration_message), getResources().getString(R.string.start));

        // Google Play services availability
        if (!PermissionUtils.isGooglePlayServicesAvailable(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setTitle(getResources().getString(R.string.update_play_services));
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.update_play_services_message)));
            // The store app's scheme is tried first. If no activity can handle it, the
            // ActivityNotFoundException falls back to the web address. Both use
            // LOCATION_REQUEST_CODE so that coming back runs start() again.
            builder.setPositiveButton(getResources().getString(R.string.update),
                    (dialog, which) -> {
                        try {
                            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), LOCATION_REQUEST_CODE);
                        }
                        catch (ActivityNotFoundException ign) {
                            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")), LOCATION_REQUEST_CODE);
                        }
                    });
            // Cancelling a dialog, by pressing back or tapping outside it, does not run start()
            // again. It only swaps in the retry text, and tapping the button then re-enters the
            // flow.
            builder.setOnCancelListener(dialog -> showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry)));
            builder.create().show();
            return;
        }

        // Permission ACCESS_BACKGROUND_LOCATION status
        if (!PermissionUtils.hasPermission(this, ACCESS_BACKGROUND_LOCATION)) {
            // Background location gets a full view with an explanatory image instead of a dialog.
            // Its button sends the permission request, whose answer comes back under
            // PERMISSION_REQUEST_BACKGROUND_LOCATION.
            showRequestBackgroundLocationPermissionView(
                    getResources().getString(R.string.app_must_access_position_to_locate_in_background) + ". "
                    + getResources().getString(R.string.after_clicking_button_select_always_allow) + ".");
            return;
        }

        // Location services status
        if (!PermissionUtils.isLocationEnabled(this)) {
            // This opens the system location settings. Coming back runs start() again, which moves
            // on only if location is now on.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setTitle(getResources().getString(R.string.enable_location));
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.enable_location_message)));
            builder.setPositiveButton(getResources().getString(R.string.open_settings),
                    (dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_REQUEST_CODE));
            builder.setOnCancelListener(dialog -> showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry)));
            builder.create().show();
            return;
        }

        // Permission PACKAGE_USAGE_STATS status
        if (!PermissionUtils.isUsageStatsGranted(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Usage access only prompts on API 21 and above, where the usage access settings
            // screen exists. On older versions this step is skipped even if isUsageStatsGranted
            // reports false.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setTitle(getResources().getString(R.string.allow_usage_stats));
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.allow_usage_stats_message)));
            builder.setPositiveButton(getResources().getString(R.string.open_settings),
                    (dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), USAGE_STATS_REQUEST_CODE));
            builder.setOnCancelListener(dialog -> showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry)));
            builder.create().show();
            return;
        }

        // Accessibility service status
        if (!PermissionUtils.isAccessibilityServiceEnabled(this, MainAccessService.class)) {
            // This checks that MainAccessService in particular is enabled. The user has to turn it
            // on by hand in the accessibility settings. Coming back runs start() again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setTitle(getResources().getString(R.string.enable_accessibility_service));
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.enable_accessibility_service_message)));
            builder.setPositiveButton(getResources().getString(R.string.open_settings),
                    (dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), ACCESSIBILITY_SETTINGS_REQUEST_CODE));
            builder.setOnCancelListener(dialog -> showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry)));
            builder.create().show();
            return;
        }

        // This is reached only when every check above has passed. finish() removes this screen
        // from the back stack, and overridePendingTransition(0,0) turns off the switch animation
        // to the menu.
        startService(new Intent(this, MainService.class));
        startActivity(new Intent(this, MenuActivity.class));
        overridePendingTransition(0,0);
        finish();
    }

    /**
     * The application context is used so that the toast can still show after the default back
     * handling finishes this activity with the configuration incomplete.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(App.getContext(), R.string.configuration_not_completed, Toast.LENGTH_LONG).show();
        super.onBackPressed();
    }

    /**
     * Cancelled requests arrive with empty result arrays. Both cases treat an empty array as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // This case handles the single background location request. A grant runs start()
            // again, which moves on to the location services check.
            case PERMISSION_REQUEST_BACKGROUND_LOCATION:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    start();
                } else {
                    // Permission has not been granted
                    if (!PermissionUtils.shouldShowRational(this, ACCESS_BACKGROUND_LOCATION)) {
                        // User has denied permission with "don't ask again" option (or app has not asked permission yet!)
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                        // When no rationale should be shown, the system will not show the
                        // permission prompt again. The user is therefore offered the app's details
                        // page in settings as the only way to grant the permission.
                        builder.setTitle(getResources().getString(R.string.authorization_required));
                        builder.setMessage(Html.fromHtml(
                                getResources().getString(R.string.app_must_access_position_to_locate_in_background) + ". "
                                        + getResources().getString(R.string.open_settings_then_in_permissions_location_select_always_allow) + "."));
                        builder.setPositiveButton(getResources().getString(R.string.open_settings),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    // startActivity is used, not startActivityForResult, so coming
                                    // back from the app details page does not run start(). The
                                    // user has to tap the retry button.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                });
                        builder.create().show();
                    }
                    // The retry view is set in both denial paths. When the settings dialog is
                    // shown, it appears above this view.
                    showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry));
                }
                break;

            case PERMISSIONS_REQUEST_CODE:
                // x stops at the first result that is not granted. For example, {GRANTED, DENIED,
                // GRANTED} gives x = 1, and all three granted gives x = 3, which equals the
                // length.
                int x;
                for (x = 0; x < grantResults.length; x++) {
                    if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                }
                // The x > 0 guard makes an empty result (a cancelled request) count as a denial.
                // In that case x < grantResults.length is false, so no dialog appears and only the
                // retry view is shown.
                if (x > 0 && x == grantResults.length) {
                    // All permissions have been granted
                    start();
                } else {
                    // Permission has not been granted
                    if (x < grantResults.length && !PermissionUtils.shouldShowRational(this, permissions[x])) {
                        // User has denied permission with "don't ask again" option (or app has not asked permission yet!)
                        String message = "";
                        // The hint is chosen from the first denied permission only. Both phone
                        // permissions share one hint. A permission not listed leaves the message
                        // empty, so the dialog shows only the general sentence.
                        switch (permissions[x]) {
                            case ACCESS_FINE_LOCATION:
                                message = getResources().getString(R.string.open_settings_then_allow_location);
                                break;

                            case READ_PHONE_STATE:
                            case ANSWER_PHONE_CALLS:
                                message = getResources().getString(R.string.open_settings_then_allow_phone);
                                break;

                            case WRITE_EXTERNAL_STORAGE:
                                message = getResources().getString(R.string.open_settings_then_allow_storage);
                                break;

                            case ACCESS_BACKGROUND_LOCATION:
                                message = getResources().getString(R.string.open_settings_then_in_permissions_location_select_always_allow);
                                break;

                            default:
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                        builder.setTitle(getResources().getString(R.string.authorization_required));
                        builder.setMessage(Html.fromHtml(getResources().getString(R.string.must_allow_all_permissions) + ". " + message + "."));
                        builder.setPositiveButton(getResources().getString(R.string.open_settings),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                });
                        builder.create().show();
                    }
                    showRequestPermissionView(getResources().getString(R.string.must_allow_all_permissions), getResources().getString(R.string.retry));
                }
                break;

            default:
        }
    }

    /**
     * This resets the screen to text and button only, hiding the image. The button's listener is
     * replaced on each call. If every permission in App.getPermissions() is already granted,
     * tapping goes straight to start(). Otherwise it requests them, and the answer comes back
     * under PERMISSIONS_REQUEST_CODE.
     */
    private void showRequestPermissionView(String text, String buttonTxt) {
        setTitle(getResources().getString(R.string.configuration));

        TextView message = findViewById(R.id.message);
        if (message != null) {
            message.setText(Html.fromHtml(text));
        }

        ImageView imageView = findViewById(R.id.iv_image);
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }

        ConstraintLayout constraintLayout = findViewById(R.id.activity_config);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // The message and the button are linked directly to each other, so the layout no longer
        // depends on the hidden image. showRequestBackgroundLocationPermissionView links both to
        // the image instead.
        constraintSet.connect(R.id.message, ConstraintSet.BOTTOM, R.id.btn_start, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.btn_start, ConstraintSet.TOP, R.id.message, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(constraintLayout);

        Button buttonStart = findViewById(R.id.btn_start);
        if (buttonStart != null) {
            buttonStart.setText(buttonTxt);
            buttonStart.setOnClickListener(view -> {
                if (PermissionUtils.hasPermissions(this, App.getPermissions())) {
                    start();
                }
                else {
                    PermissionUtils.requestPermissions(this, App.getPermissions(), PERMISSIONS_REQUEST_CODE);
                }
            });
        }
    }

    /**
     * This shows the image with the explanatory text and sets the button up to request background
     * location. If the permission was already granted, for example in settings, tapping runs
     * start() to continue the chain.
     */
    private void showRequestBackgroundLocationPermissionView(String text) {
        setTitle(getResources().getString(R.string.using_your_location));

        TextView message = findViewById(R.id.message);
        if (message != null) {
            message.setText(Html.fromHtml(text));
        }

        ImageView imageView = findViewById(R.id.iv_image);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.always_allow_location);
        }

        ConstraintLayout constraintLayout = findViewById(R.id.activity_config);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // The message is placed above the image and the button below it, the opposite of the
        // wiring set in showRequestPermissionView.
        constraintSet.connect(R.id.message, ConstraintSet.BOTTOM, R.id.iv_image, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.btn_start, ConstraintSet.TOP, R.id.iv_image, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(constraintLayout);

        Button buttonStart = findViewById(R.id.btn_start);
        if (buttonStart != null) {
            buttonStart.setText(getResources().getString(R.string.parameters));
            buttonStart.setOnClickListener(view -> {
                if (!PermissionUtils.hasPermission(this, ACCESS_BACKGROUND_LOCATION)) {
                    // ACCESS_BACKGROUND_LOCATION exists only from API 29. On earlier versions a
                    // tap while the permission is reported missing does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        PermissionUtils.requestPermissions(this, new String[] { ACCESS_BACKGROUND_LOCATION }, PERMISSION_REQUEST_BACKGROUND_LOCATION);
                    }
                }
                else {
                    start();
                }
            });
        }
    }
}
