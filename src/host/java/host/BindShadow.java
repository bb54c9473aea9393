package host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Host part: Robolectric lists a bound service among the started ones, so the host would start it (onStartCommand) on
 * every bind; Android only binds. The bind stays, its entry in the started list goes.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BindShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        int before = started().size();
        boolean bound = super.bindService(intent, connection, flags);
        forget(before);
        return bound;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        int before = started().size();
        boolean bound = super.bindService(intent, flags, executor, connection);
        forget(before);
        return bound;
    }

    private static void forget(int before) {
        List<?> started = started();
        while (started.size() > before) started.remove(started.size() - 1);
    }

    private static List<?> started() {
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("startedServices");
            field.setAccessible(true);
            return (List<?>) field.get(shadow);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
