/*
 * An activity result callback that, unlike the one in ICISCustomSDK2, carries no Activity.
 */
package com.gallaria.cisframework;

import android.content.Intent;

public interface ICISCustomSDKExtend_OnActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
