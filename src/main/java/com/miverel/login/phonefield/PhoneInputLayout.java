package com.miverel.login.phonefield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.miverel.login.R;

public class PhoneInputLayout extends PhoneField {

    private final TextInputLayout mTextInputLayout;

    // Constructors #############
    public PhoneInputLayout(Context context) {
        this(context, null);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTextInputLayout = findViewById(R.id.text_input_layout);
    }

    @Override
    protected void updateLayoutAttributes() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.phone_input_layout;
    }

    public void setHint(int resId) {
        mTextInputLayout.setHint(getContext().getString(resId));
    }

    public void setError(String error) {
        mTextInputLayout.setError(error);
    }
}
