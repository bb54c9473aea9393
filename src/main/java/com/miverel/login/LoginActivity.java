/*
 * Starts sign-in by checking a phone number with the server and then routes the user to a licence
 * screen or an SMS-code screen. The next button validates the number and posts it to
 * APPS_CheckEnregistrement. The reply's Method picks EnterLicenceActivity for "0" or an SMS code
 * request for "1", and a "Multiple phone number" error also leads to the licence screen.
 * RequestSmsCode posts to APPS_EnregistrementParSMS with an empty code and, on OK, opens
 * EnterSmsCodeActivity. When either child screen returns RESULT_OK, onActivityResult passes its
 * id, server and licence on to this screen's own caller and finishes.
 */
package com.miverel.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.login.phonefield.PhoneInputLayout;
import com.miverel.wsoutdoor.WSOutDoor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
    private PhoneInputLayout phoneInputLayout;

    /**
     * Request code callers use when starting this screen for a result.
     */
    public static final int LOG_IN_REQUEST = 1;

    private static final String TAG = LoginActivity.class.getSimpleName();



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final Intent intent = getIntent();
        // Server and alias come from the caller; if either is missing the next button does
        // nothing.
        final String server = intent.getStringExtra("server");
        final String alias = intent.getStringExtra("alias");

        phoneInputLayout = findViewById(R.id.et_phone);

        if (phoneInputLayout != null)
        {
            // to define phone number field
            String countryCode = getResources().getConfiguration().locale.getCountry();
            phoneInputLayout.setDefaultCountry(countryCode);
            phoneInputLayout.setHint(R.string.phone_number);
        }

        Button nextButton = findViewById(R.id.btn_next);
        if (nextButton != null)
            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (server != null && alias != null)
                        login(server, alias);
                }
            });
    }


    /**
     * Returns whether the phone field holds a valid number, setting or clearing the field error to
     * match.
     */
    private boolean validate()
    {
        boolean valid = true;

        if (!phoneInputLayout.isValid())
        {
            phoneInputLayout.setError(getString(R.string.invalid_phone_number));
            valid = false;
        }
        else
            phoneInputLayout.setError(null);

        return valid;
    }


    private void login(final String server, final String alias)
    {
        if (!validate())
        {
            // An empty message shows no toast; the field error set by validate is the only
            // feedback.
            onLoginFailed("");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this,
                R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.number_checking) + "...");
        progressDialog.show();

        HashMap<String, String> postData = new HashMap<>();
        // Only the number is sent, with a leading "+" turned into "00", so "+123" becomes "00123".
        postData.put("sNumTel", phoneInputLayout.getPhoneNumber().replace("+", "00"));

        new WSOutDoor(this, server, "APPS_CheckEnregistrement", postData, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String result)
            {
                progressDialog.dismiss();
                try
                {
                    JSONObject jsonObject = new JSONObject(result);

                    String status = jsonObject.getString("Status");

                    // If the response is without error, then we get a status OK, else we get a status FAILED.
                    if (status.equals("OK")) // User found, login.
                    {
                        // Method, Serveur and SerialNumber must all be present for an OK reply; a
                        // missing key throws JSONException and ends in the generic failure toast.
                        String method = jsonObject.getString("Method");
                        String srv = jsonObject.getString("Serveur");
                        String license = jsonObject.getString("SerialNumber");
                        // The number keeps its "+" here; each child screen converts it when it
                        // posts.
                        String numtel = phoneInputLayout.getPhoneNumber();

                        // If method = 0 (code n'est pas necessaire) or method = 1 (code necessaire)
                        if (method.equals("0"))
                        {
                            // go to EnterLicenceActivity.
                            Intent intent = new Intent(LoginActivity.this, EnterLicenceActivity.class);
                            // The licence screen gets the server named in the reply rather than
                            // the one this screen used.
                            intent.putExtra("server", srv);
                            intent.putExtra("licence", license);
                            intent.putExtra("numtel", numtel);
                            intent.putExtra("alias", alias);
                            startActivityForResult(intent, EnterLicenceActivity.LICENCE_REQUEST);
                        }
                        else if (method.equals("1"))
                        {
                            // The SMS request also goes to the server named in the reply.
                            RequestSmsCode(srv, alias, numtel);
                        }
                        else
                        {
                            // Login failed !
                            onLoginFailed(getResources().getString(R.string.login_failed) + ".");
                        }
                    }
                    else  // User found, but error.
                    {
                        String errorMessage = jsonObject.getString("Message");

                        // For exactly this message the user is sent to the licence screen, with
                        // the original server and an empty licence, instead of seeing a toast.
                        if (errorMessage.equals("Multiple phone number"))
                        {
                            Intent intent = new Intent(LoginActivity.this, EnterLicenceActivity.class);
                            intent.putExtra("server", server);
                            intent.putExtra("licence", "");
                            intent.putExtra("numtel", phoneInputLayout.getPhoneNumber());
                            intent.putExtra("alias", alias);
                            startActivityForResult(intent, EnterLicenceActivity.LICENCE_REQUEST);
                        }
                        else
                            onLoginFailed(errorMessage);
                    }
                }
                catch (JSONException e)
                {
                    // Login failed !
                    onLoginFailed(getResources().getString(R.string.login_failed) + ".");
                }
            }

            @Override
            public void onErrorReceived(String error) {
                progressDialog.dismiss();
                onLoginFailed(getResources().getString(R.string.connection_too_weak_or_server_not_reachable) + ".");
            }
        }).send();
    }


    /**
     * Posts the number and alias with an empty sSMS to the SMS registration service. An OK reply
     * opens EnterSmsCodeActivity with the same server, number and alias; anything else shows a
     * toast.
     */
    private void RequestSmsCode(final String server, final String alias, final String numtel)
    {
        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this,
                R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.number_checking) + "...");
        progressDialog.show();

        HashMap<String, String> postData = new HashMap<>();
        postData.put("sNumTel", numtel.replace("+", "00"));
        postData.put("sOrigin", alias);
        // The empty code sets this request apart from the later check that EnterSmsCodeActivity
        // sends to the same service with the typed code.
        postData.put("sSMS", "");

        new WSOutDoor(this, server, "APPS_EnregistrementParSMS", postData, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String result)
            {
                progressDialog.dismiss();
                try
                {
                    JSONObject jsonObject = new JSONObject(result);

                    String status = jsonObject.getString("Status");

                    // If the response is without error, then we get a status OK, else we get a status FAILED.
                    if (status.equals("OK")) // User found, login.
                    {
                        // go to EnterSmsCodeActivity.
                        Intent intent = new Intent(LoginActivity.this, EnterSmsCodeActivity.class);
                        intent.putExtra("server", server);
                        intent.putExtra("numtel", numtel);
                        intent.putExtra("alias", alias);
                        startActivityForResult(intent, EnterSmsCodeActivity.SMS_CODE_REQUEST);
                    }
                    else  // User found, but error.
                    {
                        String errorMessage = jsonObject.getString("Message");
                        onLoginFailed(errorMessage);
                    }
                }
                catch (JSONException e)
                {
                    // Login failed !
                    onLoginFailed(getResources().getString(R.string.login_failed) + ".");
                }
            }

            @Override
            public void onErrorReceived(String error) {
                progressDialog.dismiss();
                onLoginFailed(getResources().getString(R.string.connection_too_weak_or_server_not_reachable) + ".");
            }
        }).send();
    }


    /**
     * Null or empty messages are ignored and show nothing.
     */
    private void onLoginFailed(String message)
    {
        if (!TextUtils.isEmpty(message))
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    /**
     * Passes a child screen's result on to this screen's caller and closes it, ending the sign-in
     * chain.
     */
    private void onLoginSuccess(String id, String server, String licence)
    {
        // return the login result to the calling activity
        Intent resultValue = new Intent();
        resultValue.putExtra("id", id);
        resultValue.putExtra("server", server);
        resultValue.putExtra("licence", licence);
        setResult(RESULT_OK, resultValue);

        // finish this activity !!!
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if ((requestCode == EnterLicenceActivity.LICENCE_REQUEST) || (requestCode == EnterSmsCodeActivity.SMS_CODE_REQUEST))
        {
            // Make sure the request was successful
            if (resultCode == RESULT_OK)
            {
                // Both request codes are 1, so results from either child screen take this path. A
                // cancelled or failed child leaves this screen open for another try.
                onLoginSuccess(data.getStringExtra("id"), data.getStringExtra("server"),
                        data.getStringExtra("licence"));
            }
        }
    }
}
