package host;

import android.app.Service;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps one class loader for all tests of a run, so the app's singletons (server link, settings, ...)
 * would carry the listeners of an earlier test's service: a new phone starts without them.
 */
public final class Fresh {
    private static final String[] SINGLETONS = {"com.miverel.esafemepro.managers.ComProtocolManager",
            "com.miverel.esafemepro.managers.ForegroundNotificationManager", "com.miverel.esafemepro.models.ProParameters",
            "com.miverel.esafemepro.models.LoneWorkerParameters", "com.miverel.esafemepro.models.MdmParameters",
            "com.miverel.esafemepro.models.MenuParameters", "com.miverel.esafemepro.models.ScalesParameters",
            "com.miverel.esafemepro.models.MamParameters", "com.miverel.esafemepro.models.ModeAlarmInfo"};

    private Fresh() {
    }

    public static void statics() {
        try {
            for (String name : SINGLETONS) {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            Field d = Class.forName("com.miverel.esafemepro.services.MainService").getDeclaredField("startingDate");
            d.setAccessible(true);
            d.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the services the host started (as the phone would on shutdown of the app). */
    public static void stop(Host host) {
        if (host == null) return;
        for (Service s : host.services.values()) {
            try {
                s.onDestroy();
            } catch (RuntimeException ignored) {
            }
        }
        host.services.clear();
    }
}
