// Stand-in for the sign-in service's token handshake, whose real scheme belongs to a server we don't have:
// it holds no key and hides nothing, it only returns the Base64 of the identifier's UTF-8 bytes.
package com.miverel.wsoutdoor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Encryption {

    public static String encrypt(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
