package com.miverel.pti;

/**
 * Base of the detectors' settings. Subclasses compare their own fields once super.equals()
 * has told them the other object is of the same class.
 */
public abstract class PtiDetectorSettings {

    public PtiDetectorSettings() {
    }

    public abstract boolean areValid();

    @Override
    public boolean equals(Object object) {
        return object != null && getClass() == object.getClass();
    }
}
