package com.gallaria.cisframework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;

/**
 * Hands each battery broadcast to the engine as OnBatteryChanged: voltage in mV, temperature in
 * tenths of a degree Celsius.
 */
public class BatteryInfoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Defines.BatteryInfoOnBatteryChange info = new Defines.BatteryInfoOnBatteryChange();
        info.votage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        info.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        CISApplication.nativeImpl.Send_OnBatteryChanged(info);
    }
}
