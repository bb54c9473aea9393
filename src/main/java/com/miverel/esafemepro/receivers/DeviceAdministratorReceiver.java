package com.miverel.esafemepro.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * A {@link DeviceAdminReceiver} for the device administration of this application.
 */
public class DeviceAdministratorReceiver extends DeviceAdminReceiver {
}
