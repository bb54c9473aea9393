package com.miverel.esafemepro.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * TableLayout dont les RadioButton, répartis sur plusieurs TableRow, forment un seul groupe
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {

    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (RadioButton radioButton : getRadioButtons()) {
            radioButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        for (RadioButton radioButton : getRadioButtons()) {
            radioButton.setChecked(radioButton == v);
        }
    }

    private List<RadioButton> getRadioButtons() {
        List<RadioButton> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                    View child = ((ViewGroup) row).getChildAt(j);
                    if (child instanceof RadioButton) {
                        result.add((RadioButton) child);
                    }
                }
            }
        }
        return result;
    }
}
