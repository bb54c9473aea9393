package com.miverel.esafemepro.utils.blurlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pavé numérique de saisie du code de déverrouillage de la pré-alarme
 */
public class BlurLockView extends LinearLayout {
    private final TextView titleTextView;
    private final TextView indicatorTextView;
    private Button leftButton;
    private Button rightButton;

    private boolean hidden = true;
    private String correctPassword = "";
    private String inputPassword = "";

    private OnLeftButtonClickListener onLeftButtonClickListener;
    private OnPasswordInputListener onPasswordInputListener;

    public interface OnLeftButtonClickListener {
        void onLeftButtonClick();
    }

    public interface OnPasswordInputListener {
        void correct(String inputPassword);

        void incorrect(String inputPassword);

        void input(String inputPassword);
    }

    public BlurLockView(Context context) {
        this(context, null);
    }

    public BlurLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xCC000000);

        titleTextView = addTextView(22);
        indicatorTextView = addTextView(28);

        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {null, "0", null}};
        for (String[] row : keys) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setGravity(Gravity.CENTER);
            for (int i = 0; i < row.length; i++) {
                Button button = new Button(context);
                if (row[i] != null) {
                    final String figure = row[i];
                    button.setText(figure);
                    button.setOnClickListener(v -> addFigure(figure));
                } else if (i == 0) {
                    leftButton = button;
                    button.setOnClickListener(v -> {
                        if (onLeftButtonClickListener != null) {
                            onLeftButtonClickListener.onLeftButtonClick();
                        }
                    });
                } else {
                    rightButton = button;
                    button.setOnClickListener(v -> {
                        if (!inputPassword.isEmpty()) {
                            inputPassword = inputPassword.substring(0, inputPassword.length() - 1);
                            updateIndicator();
                        }
                    });
                }
                rowLayout.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView addTextView(float size) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(size);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private void addFigure(String figure) {
        inputPassword += figure;
        updateIndicator();
        if (onPasswordInputListener != null) {
            onPasswordInputListener.input(inputPassword);
        }
        if (inputPassword.length() >= correctPassword.length()) {
            String password = inputPassword;
            inputPassword = "";
            updateIndicator();
            if (onPasswordInputListener != null) {
                if (password.equals(correctPassword)) {
                    onPasswordInputListener.correct(password);
                } else {
                    onPasswordInputListener.incorrect(password);
                }
            }
        }
    }

    private void updateIndicator() {
        if (hidden) {
            indicatorTextView.setText(new String(new char[inputPassword.length()]).replace('\0', '\u25CF'));
        } else {
            indicatorTextView.setText(inputPassword);
        }
    }

    public void setType(Password type, boolean hidden) {
        this.hidden = hidden;
        updateIndicator();
    }

    public void setCorrectPassword(String correctPassword) {
        this.correctPassword = correctPassword;
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setLeftButton(String text) {
        leftButton.setText(text);
    }

    public void setRightButton(String text) {
        rightButton.setText(text);
    }

    public void setOnLeftButtonClickListener(OnLeftButtonClickListener onLeftButtonClickListener) {
        this.onLeftButtonClickListener = onLeftButtonClickListener;
    }

    public void setOnPasswordInputListener(OnPasswordInputListener onPasswordInputListener) {
        this.onPasswordInputListener = onPasswordInputListener;
    }
}
