/*
 * Base for detectors typed by their settings and listener kinds, holding the running flag, current
 * settings and a listener list; adding and removing lock on that list, so subclasses iterating
 * under the same lock never see it change mid-loop.
 */
package com.miverel.pti;

import java.util.ArrayList;
import java.util.List;

public abstract class PtiDetector<TSettings extends PtiDetectorSettings, IListener> {

    protected final List<IListener> listeners = new ArrayList<>();
    protected TSettings settings;
    protected boolean isRunning = false;

    public boolean isRunning() {
        return isRunning;
    }

    public abstract boolean stop();

    public void addListener(IListener listener) {
        synchronized(listeners)
        {
            listeners.add(listener);
        }
    }

    public void removeListener(IListener listener) {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }
}
