/*
 * Watches the device's default network and reports its kind to the native side as a
 * CISNetworkStatus. The constructor gets the ConnectivityManager and, on Android N and later,
 * registers a default-network callback. Each availability or loss event re-reads the active
 * network through getNetworkStatus and forwards the result through CISApplication.nativeImpl.
 * getNetworkStatus needs the manager the constructor sets.
 */
package com.gallaria.cisframework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public final class CISNetworkManager {
    private static final String TAG  = "CISNetwork";

    private ConnectivityManager m_connectiveMgr;
    private Context m_ctx;

    public CISNetworkManager(Context applicationContext) {
        m_ctx = applicationContext;
        if(m_connectiveMgr == null){
            m_connectiveMgr = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Notify the native side whenever the default network comes up or goes away
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Below Android N no callback is registered, so no change is pushed and the status
                // is seen only by calling getNetworkStatus.
                m_connectiveMgr.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        CISApplication.Log(TAG, "network Available");

                        SendNetworkStatusChange();
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        CISApplication.Log(TAG, "network lost");

                        SendNetworkStatusChange();
                    }
                });
            }
        }

    }

    /**
     * Sends the current state rather than the event itself, so a loss while another network stays
     * connected still reports that network's kind.
     */
    private void SendNetworkStatusChange(){
        Defines.CISNetworkStatus status = getNetworkStatus();
        // Unknown is dropped, so a connected network of another type triggers no notification.
        if(status != Defines.CISNetworkStatus.Unknown)
            CISApplication.nativeImpl.Send_NetworkStatusChange(status);
    }

    public Defines.CISNetworkStatus  getNetworkStatus()
    {
        Defines.CISNetworkStatus result = Defines.CISNetworkStatus.Unknown;

        NetworkInfo info = m_connectiveMgr.getActiveNetworkInfo();

        // No active network, as after onLost with nothing else up, or one not connected yet,
        // reports NotReachable rather than Unknown.
        if(info == null || !info.isConnected())
            return Defines.CISNetworkStatus.NotReachable;

        // Wi-Fi maps to LocalAreaNetwork and mobile to CarrierNetwork, while any other connected
        // type, such as Ethernet, keeps the initial Unknown.
        int type = info.getType();
        if(type == ConnectivityManager.TYPE_WIFI)
            result = Defines.CISNetworkStatus.LocalAreaNetwork;
        else if(type == ConnectivityManager.TYPE_MOBILE)
            result = Defines.CISNetworkStatus.CarrierNetwork;


        return result;
    }
}
