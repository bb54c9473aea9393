/*
 * Maps a one-based sound number to an Android raw audio resource ID, taken from a fixed table of
 * 21 entries.
 */
package com.miverel.esafemepro.models;

import com.miverel.esafemepro.R;

public class RawSoundFiles {
    private static final int[] RAW_SOUND_FILES = {
            R.raw.alarm,
            R.raw.alerte,
            R.raw.buzzer,
            R.raw.incendie,
            R.raw.klaxon,
            R.raw.sirene,
            R.raw.sncf,
            R.raw.ville,
            R.raw.voiture,
            R.raw.barnes,
            R.raw.bipbip,
            R.raw.cloche,
            R.raw.course,
            R.raw.cycle,
            R.raw.event,
            R.raw.fire,
            R.raw.harpe,
            R.raw.hornet,
            R.raw.peal,
            R.raw.polaris,
            R.raw.space
    };

    /**
     * Index 1 gives the first entry and 21 the last; 0, negatives and values above 21 all return
     * -1.
     */
    public static int get(int index) {
        int rawSoundFile = -1;
        if (index > 0 && index <= RAW_SOUND_FILES.length) {
            rawSoundFile = RAW_SOUND_FILES[index - 1];
        }
        return rawSoundFile;
    }
}
