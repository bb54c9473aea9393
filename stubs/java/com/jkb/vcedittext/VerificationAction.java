// Stand-in for the VerificationCodeEditText library, which no registry here serves: only what EnterSmsCodeActivity calls.
package com.jkb.vcedittext;

public interface VerificationAction {

    void setOnVerificationCodeChangedListener(OnVerificationCodeChangedListener listener);

    interface OnVerificationCodeChangedListener {

        // Called on each change of the typed code, as TextWatcher.onTextChanged
        void onVerCodeChanged(CharSequence s, int start, int before, int count);

        // Called once all the figures are typed
        void onInputCompleted(CharSequence s);
    }
}
