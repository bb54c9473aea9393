package host;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Host part: Robolectric lists a bound service's intent among the started ones; Android only starts (onStartCommand)
 * what startService asked for. The binds are noted here so that the host does not start what was only bound.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BindShadow extends ShadowContextImpl {
    static final List<Intent.FilterComparison> binds = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        binds.add(new Intent.FilterComparison(intent));
        return super.bindService(intent, flags, executor, connection);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        binds.add(new Intent.FilterComparison(intent));
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent intent, ServiceConnection connection, int flags, UserHandle user) {
        binds.add(new Intent.FilterComparison(intent));
        return super.bindServiceAsUser(intent, connection, flags, user);
    }
}
