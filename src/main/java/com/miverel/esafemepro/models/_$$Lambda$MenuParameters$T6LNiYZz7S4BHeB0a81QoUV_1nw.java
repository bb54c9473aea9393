package com.miverel.esafemepro.models;

import android.content.Context;

public final class _$$Lambda$MenuParameters$T6LNiYZz7S4BHeB0a81QoUV_1nw implements Item.OnClickListener {
    public final MenuParameters f$0;
    public final Intention f$1;
    public final String f$2;
    public final boolean f$3;
    public final boolean f$4;
    public final Context f$5;
    public final String f$6;
    public final String f$7;

    public _$$Lambda$MenuParameters$T6LNiYZz7S4BHeB0a81QoUV_1nw(MenuParameters menuParameters, Intention intention, String firstText, boolean firstFlag, boolean secondFlag, Context context, String secondText, String thirdText) {
        this.f$0 = menuParameters;
        this.f$1 = intention;
        this.f$2 = firstText;
        this.f$3 = firstFlag;
        this.f$4 = secondFlag;
        this.f$5 = context;
        this.f$6 = secondText;
        this.f$7 = thirdText;
    }

    @Override
    public final void doAction() {
        this.f$0._lambda$getItems$1$MenuParameters(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
