package host;

import android.app.Activity;
import android.app.KeyguardManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Host part: Android accepts a null callback in requestDismissKeyguard (nobody is told the outcome); Robolectric's
 * shadow calls the callback when the keyguard is not locked and throws a NullPointerException on a null one.
 */
@Implements(KeyguardManager.class)
public class KeyguardShadow extends ShadowKeyguardManager {
    @Implementation(minSdk = 26)
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        if (callback == null && !isKeyguardLocked()) return;
        super.requestDismissKeyguard(activity, callback);
    }
}
