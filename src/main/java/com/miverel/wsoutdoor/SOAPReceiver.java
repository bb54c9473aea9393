package com.miverel.wsoutdoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class SOAPReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public SOAPReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
