package com.miverel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.miverel.esafemepro.activities.MainActivity;
import com.miverel.esafemepro.app.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import server.LoginServer;

/** Sign-in from a fresh install: launcher, phone number, then licence or SMS code against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private LoginServer server;
    private Host host;

    @After
    public void close() {
        if (server != null) server.close();
        if (host != null) host.stop();
    }

    /** Fresh install, the sign-in stand-in answering by the given method: launcher, splash, then the sign-in screen. */
    private void signInScreen(String method) throws Exception {
        server = new LoginServer(0, "stubs/certs/server.p12", "changeit", "--method", method);
        Host.prefs("LoginServer=127.0.0.1:" + server.getPort());
        host = new Host();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.until(() -> host.screen() instanceof LoginActivity, 10000));
    }

    /** Types the number and presses "Next", as the user does. */
    private void number(String number) {
        Activity login = host.screen();
        ((EditText) login.findViewById(R.id.et_phone).findViewWithTag("phone_edit_text")).setText(number);
        login.findViewById(R.id.btn_next).performClick();
    }

    private void licence(String licence) {
        ((EditText) host.screen().findViewById(R.id.et_licence)).setText(licence);
        host.screen().findViewById(R.id.btn_next).performClick();
    }

    @Test
    public void licenceIsRefusedAndItsMessageShown() throws Exception {
        signInScreen("0");
        number("+33612345678");
        assertTrue(host.until(() -> host.screen() instanceof EnterLicenceActivity, 20000));
        licence("MA1234567");
        assertTrue(host.until(() -> "Licence refused by the stand-in server".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(server.requests.get(1).startsWith("APPS_Enregistrement {"));
        assertTrue(server.requests.get(1).contains("sSerial=MA1234567"));
        assertTrue(server.requests.get(1).contains("sNumTel=0033612345678"));
        assertEquals(EnterLicenceActivity.class, host.screen().getClass());
        assertEquals("", Preferences.getRegistrationId());
    }

    @Test
    public void smsCodeIsRefusedAndItsMessageShown() throws Exception {
        signInScreen("1");
        number("+33612345678");
        assertTrue(host.until(() -> host.screen() instanceof EnterSmsCodeActivity, 20000));
        assertTrue(host.texts().contains("Enter the code sent by SMS to +33612345678."));
        ((EditText) host.screen().findViewById(R.id.et_sms_code)).setText("1234");
        assertTrue(host.until(() -> "Code refused by the stand-in server".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(server.requests.get(2).contains("sSMS=1234"));
        assertEquals("", Preferences.getRegistrationId());
    }

    @Test
    public void malformedNumberShowsInvalidPhoneNumber() throws Exception {
        signInScreen("0");
        number("12");
        host.run(1000);
        assertTrue(host.texts().contains(host.app.getString(R.string.invalid_phone_number)));
        assertEquals(LoginActivity.class, host.screen().getClass());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void malformedLicenceShowsInvalidLicenceNumber() throws Exception {
        signInScreen("0");
        number("+33612345678");
        assertTrue(host.until(() -> host.screen() instanceof EnterLicenceActivity, 20000));
        licence("MB1234567");
        host.run(1000);
        assertEquals(host.app.getString(R.string.invalid_licence_number),
                String.valueOf(((EditText) host.screen().findViewById(R.id.et_licence)).getError()));
        assertEquals(1, server.requests.size());
    }
}
