package com.miverel.wsoutdoor;

// Empty R class
public final class R {

    private R() {
    }
}
