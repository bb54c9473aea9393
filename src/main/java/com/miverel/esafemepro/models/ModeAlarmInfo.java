/*
 * Shared holder of a type code and a time value; getInstance creates it lazily without
 * synchronization, and both fields start at 0.
 */
package com.miverel.esafemepro.models;

public class ModeAlarmInfo {
    private static ModeAlarmInfo modeAlarmInfo;
    private int type;
    private long sysDate;

    public static ModeAlarmInfo getInstance() {
        if (modeAlarmInfo == null) {
            modeAlarmInfo = new ModeAlarmInfo();
        }
        return modeAlarmInfo;
    }

    private ModeAlarmInfo() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSysDate() {
        return sysDate;
    }

    public void setSysDate(long sysDate) {
        this.sysDate = sysDate;
    }

}
