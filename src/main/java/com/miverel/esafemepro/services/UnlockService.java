package com.miverel.esafemepro.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.miverel.esafemepro.managers.DPManager;

/**
 * An {@link IntentService} allowing to unlock the kiosk.
 */
public class UnlockService extends IntentService {
    public static final String ACTION_UNLOCK = "com.miverel.esafemepro.services.action.UNLOCK";
    public static final String EXTRA_CODE = "com.miverel.esafemepro.services.extra.CODE";

    public UnlockService() {
        super("UnlockService");
    }

    /**
     * Called by {@link IntentService} in the work thread for each received intent.
     * Unlocks the kiosk and, if a code is given, sets it as the new password.
     * @param intent Intent describing the work to be handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UNLOCK.equals(action)) {
                final String code = intent.getStringExtra(EXTRA_CODE);
                DPManager.get(getApplicationContext()).unlock();
                if (!TextUtils.isEmpty(code)) {
                    DPManager.get(getApplicationContext()).setPassword(code);
                }
            }
        }
    }
}
