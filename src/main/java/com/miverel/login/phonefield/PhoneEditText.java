/*
 * Overrides two PhoneField hooks: one returns the phone_edit_text layout resource, the other sets
 * this view to a full-width, content-high horizontal row with vertically centred children and
 * large top padding.
 */
package com.miverel.login.phonefield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import com.miverel.login.R;

public class PhoneEditText extends PhoneField {

    // Constructors #############
    public PhoneEditText(Context context) {
        // Each shorter constructor forwards to the three-argument one, with null attributes and a
        // zero default style attribute.
        this(context, null);
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void updateLayoutAttributes() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        // Only the top padding is set, from the padding_large dimension; the other three sides are
        // zeroed.
        setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.padding_large), 0, 0);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.phone_edit_text;
    }
}
