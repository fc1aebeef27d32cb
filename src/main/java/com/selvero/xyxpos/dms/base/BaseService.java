package com.selvero.xyxpos.dms.base;

import android.app.Service;

/**
 * A DMS service that runs in the foreground under its own notification id.
 */
public abstract class BaseService extends Service {

    protected abstract int getForegroundNotificationId();
}
