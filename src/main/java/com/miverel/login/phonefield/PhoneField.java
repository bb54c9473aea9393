package com.miverel.login.phonefield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Champ de saisie d'un numéro de téléphone, lu selon le pays par défaut
 */
public abstract class PhoneField extends LinearLayout {

    private final PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();
    private final EditText mEditText;
    private String mDefaultCountry;

    // Constructors #############
    public PhoneField(Context context) {
        this(context, null);
    }

    public PhoneField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), getLayoutResId(), this);
        updateLayoutAttributes();
        mEditText = findViewWithTag("phone_edit_text");
    }

    protected abstract void updateLayoutAttributes();

    public abstract int getLayoutResId();

    // Code pays ISO 3166 à deux lettres, pour les numéros saisis sans indicatif
    public void setDefaultCountry(String countryCode) {
        mDefaultCountry = countryCode;
    }

    public boolean isValid() {
        try {
            return mPhoneUtil.isValidNumber(parse());
        } catch (NumberParseException e) {
            return false;
        }
    }

    // Numéro au format E.164 (+33612345678)
    public String getPhoneNumber() {
        try {
            return mPhoneUtil.format(parse(), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private Phonenumber.PhoneNumber parse() throws NumberParseException {
        return mPhoneUtil.parse(mEditText.getText().toString(), mDefaultCountry);
    }
}
