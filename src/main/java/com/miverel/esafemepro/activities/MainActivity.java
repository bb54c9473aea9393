/*
 * Acts as the splash screen. After a delay read from Preferences, it either opens the login
 * activity or checks whether the app is ready to run. If every permission and setting is in place,
 * only MainService is started. Otherwise ConfigActivity is opened to guide the user. A successful
 * login result comes back through onActivityResult, which saves the returned values and runs the
 * same check. This screen finishes in each path, or closes when login is not successful.
 */
package com.miverel.esafemepro.activities;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.services.MainAccessService;
import com.miverel.esafemepro.services.MainService;
import com.miverel.esafemepro.utils.PermissionUtils;
import com.miverel.login.LoginActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Set version name
        TextView textView = findViewById(R.id.tv_version);
        textView.setText("9.8.4");

        // The delay comes from Preferences.getTimeoutSplashScreen(). When login is needed, the
        // readiness check is deferred to onActivityResult.
        new Handler().postDelayed(() -> {
            boolean logged = true;

            if (!isLogged()) {
                logged = false;
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("server", Preferences.getLoginServer());
                intent.putExtra("alias", "ESAFEMEPRO");
                // Request code 1 is the one onActivityResult watches for.
                startActivityForResult(intent, 1);
            }
            if (logged) { // user is already logged
                checkRuntimePermissionsAndStart();
            }
        }, Preferences.getTimeoutSplashScreen());
    }

    /**
     * The conditions cover the same chain that ConfigActivity walks through, plus the permissions
     * in App.getPermissions(). A single missing item sends the user to ConfigActivity. When
     * everything is present, no screen is opened here.
     */
    private void checkRuntimePermissionsAndStart() {
        if (PermissionUtils.hasPermissions(this, App.getPermissions())
            &&
                PermissionUtils.isGooglePlayServicesAvailable(this)
            &&
                PermissionUtils.hasPermissions(this, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
            &&
                PermissionUtils.isLocationEnabled(this)
            &&
                PermissionUtils.isUsageStatsGranted(this)
            &&
                PermissionUtils.isAccessibilityServiceEnabled(this, MainAccessService.class))
        {
            startService(new Intent(this, MainService.class));
        }
        else {
            startActivity(new Intent(this, ConfigActivity.class));
        }
        finish();
    }

    /**
     * This method check if the user has already logged successfully before
     * @return true if is logged, otherwise false
     */
    private boolean isLogged() {
        if (TextUtils.isEmpty(Preferences.getRegistrationId())) {
            if (!TextUtils.isEmpty(Preferences.getImei())) {
                Preferences.setRegistrationId(Preferences.getImei()); // Force registration ID to IMEI
                return true;
            }
            else {
                // From Android 10 (API 29), let the user login
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    return false;
                }
            }
            return true;
        }
        else {
            return true;
        }
    }

    /**
     * RESULT_OK assumes data is present with id, server and licence extras, which are saved along
     * with the fixed port 9003. Any other result closes this screen without starting anything.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String id = data.getStringExtra("id");
                String serverIP = data.getStringExtra("server");
                String licence = data.getStringExtra("licence");

                Preferences.setRegistrationId(id);
                Preferences.setServerIp(serverIP);
                Preferences.setServerPort(9003);
                Preferences.setLicence(licence);

                checkRuntimePermissionsAndStart();
            }
            else {
                finish();
            }
        }
    }
}
