package com.miverel.esafemepro.utils.blurlockview;

/**
 * Type de code saisi dans BlurLockView
 */
public enum Password {
    NUMBER
}
