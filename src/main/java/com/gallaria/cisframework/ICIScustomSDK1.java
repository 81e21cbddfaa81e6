package com.gallaria.cisframework;

import android.app.Application;
import android.content.Intent;

public interface ICIScustomSDK1 extends ICIScustomSDK {
    /**
     * Called in every process for an SDK that also implements ICISMutltiProcessSDK.
     */
    void onCreateInAllProcesses(Application application, boolean isMainProcess);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
