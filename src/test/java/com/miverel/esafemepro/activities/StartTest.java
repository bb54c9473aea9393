package com.miverel.esafemepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.miverel.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutRegistrationGoesOnToSignIn() {
        Host host = new Host();
        host.launch(new Intent(host.app, MainActivity.class));
        assertTrue(host.texts().contains("9.8.4"));
        host.run(2500);
        assertEquals(LoginActivity.class, host.screen().getClass());
    }
}
