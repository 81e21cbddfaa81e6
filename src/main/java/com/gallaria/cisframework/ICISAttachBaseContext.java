package com.gallaria.cisframework;

import android.app.Application;
import android.content.Context;

/**
 * Marks an SDK that CISApplication creates early, in Application.attachBaseContext.
 */
public interface ICISAttachBaseContext {
    void attachBaseContext(Application application, Context base);
}
