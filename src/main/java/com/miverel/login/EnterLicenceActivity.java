/*
 * Asks for a licence number and registers it with the server for the phone number and alias passed
 * in. The next button validates the field, then posts serial, phone and origin to the
 * APPS_Enregistrement service through WSOutDoor, with a progress dialog shown until a reply or
 * error arrives. An OK reply returns the ID, server and typed licence to the caller as RESULT_OK.
 * Any other outcome shows a toast and keeps the screen open. Tapping the trailing "incorrect
 * number" text finishes without a result, so the caller sees a cancel.
 */
package com.miverel.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.wsoutdoor.WSOutDoor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterLicenceActivity extends AppCompatActivity
{
    private EditText licenceText;

    /**
     * Request code callers use when starting this screen for a result; it has the same value as
     * EnterSmsCodeActivity.SMS_CODE_REQUEST.
     */
    public static final int LICENCE_REQUEST = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_licence);

        final Intent intent = getIntent();
        // The caller's extras are read once here and captured by the button listener for every
        // login attempt.
        final String server = intent.getStringExtra("server");
        final String alias = intent.getStringExtra("alias");
        final String numtel = intent.getStringExtra("numtel");

        licenceText = findViewById(R.id.et_licence);

        Button loginButton = findViewById(R.id.btn_next);

        if (loginButton != null)
            loginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    login(server, alias, numtel);
                }
            });

        // add click on "Incorrect number ?"
        SpannableString info = new SpannableString(getResources().getString(R.string.must_enter_licence_to_identify));
        // Tapping the linked text finishes without setting a result, so the caller receives
        // RESULT_CANCELED.
        ClickableSpan clickSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // finish and leave enter licence activity.
                finish();
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                // Keeps the span's normal link drawing but removes the underline.
                ds.setUnderlineText(false);
            }
        };

        // The link covers as many trailing characters as the incorrect_number string has, so the
        // message must end with that text. A 50-character message and an 18-character label give a
        // link from index 32 to 50.
        info.setSpan(clickSpan,
                getResources().getString(R.string.must_enter_licence_to_identify).length()
                        - getResources().getString(R.string.incorrect_number).length(),
                getResources().getString(R.string.must_enter_licence_to_identify).length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tvInfo = findViewById(R.id.tv_info);
        tvInfo.setText(info);
        // Without LinkMovementMethod the text view does not pass taps on to the ClickableSpan.
        tvInfo.setMovementMethod(LinkMovementMethod.getInstance());// important !
    }


    /**
     * Returns false and sets an error on the field unless the text starts with "MA" and is exactly
     * 9 characters long, so "MA" plus 7 more characters passes. A missing field counts as valid.
     */
    private boolean validate()
    {
        if (licenceText != null)
        {
            String licence = licenceText.getText().toString();

            if (licence.isEmpty() || !licence.startsWith("MA") || (licence.length() != 9))
            {
                licenceText.setError(getResources().getString(R.string.invalid_licence_number));
                return false;
            }
            else
                licenceText.setError(null);
        }

        return true;
    }


    private void login(final String server, final String alias, final String numtel)
    {
        if (!validate())
        {
            // An empty message shows no toast; the field error set by validate is the only
            // feedback.
            onLoginFailed("");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(EnterLicenceActivity.this,
                R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.licence_checking) + "...");
        progressDialog.show();

        HashMap<String, String> postData = new HashMap<>();
        postData.put("sSerial", licenceText.getText().toString());
        // A leading "+" becomes "00", so "+123" is sent as "00123".
        postData.put("sNumTel", numtel.replace("+", "00"));
        postData.put("sOrigin", alias);

        new WSOutDoor(this, server, "APPS_Enregistrement", postData, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String result)
            {
                progressDialog.dismiss();
                try
                {
                    // A reply that is not JSON, or that lacks a key read below, throws
                    // JSONException and ends in the generic login failure toast.
                    JSONObject jsonObject = new JSONObject(result);

                    String status = jsonObject.getString("Status");

                    // If the response is without error, then we get a status OK, else we get a status FAILED.
                    if (status.equals("OK")) // User found, login.
                    {
                        // recuperation des donnees retournees par le serveur
                        String id = jsonObject.getString("ID");
                        String serveur = jsonObject.getString("Serveur");
                        // The licence returned is the one typed in, not a value from the reply.
                        onLoginSuccess(id, serveur, licenceText.getText().toString());
                    }
                    else  // User found, but error.
                    {
                        String errorMessage = jsonObject.getString("Message");
                        onLoginFailed(errorMessage);
                    }
                } catch (JSONException e) {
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


    private void onLoginFailed(String message)
    {
        // Null or empty messages are ignored, which lets callers pass "" to fail silently.
        if (!TextUtils.isEmpty(message))
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }


    private void onLoginSuccess(String id, String server, String licence)
    {
        // return the login result to the calling activity
        Intent resultValue = new Intent();
        resultValue.putExtra("id", id);
        resultValue.putExtra("server", server);
        resultValue.putExtra("licence", licence);
        // LoginActivity reads the id, server and licence extras from this result.
        setResult(RESULT_OK, resultValue);

        // finish this activity !!!
        finish();
    }
}
