/*
 * Adapts the host activity's window to full screen around a display cutout, and answers screen-fit
 * queries over the supply protocol. onActivityCreated stores the activity, registers this object
 * under PROTOCOL and requests full screen. The first window focus callback requests full screen
 * once more. Every query and the full-screen setter read the stored activity, so onActivityCreated
 * must run before any of them. The full-screen choice is stored in shared preferences under
 * STATUSKEY, and the state query falls back to that stored value below API 28.
 */
package com.gallaria.screenfit;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.CISNative;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.SupplyProtocol;
import com.gallaria.screenUtils.NotchTools;

import java.util.HashMap;

public class CISScreenFit extends CISCustomSDK implements SupplyProtocol.ISupplyProtocol, SupplyProtocol.ISupplyAndroidScreenFitProtocol
{
    /**
     * 所属Session名字
     */
    public static String PROTOCOL = "com.gallaria.screenfit";
    /**
     * 保存状况的key
     */
    public static String STATUSKEY = "CISScreenFit";
    /**
     * 启动使用的Activity
     */
    private Activity activity = null;
    /**
     * Set on the first focus callback, so onWindowFocusChanged reapplies full screen only once per
     * instance.
     */
    private boolean fullScreenReapplied = false;


    /**
     * 注册协议并设置全屏
     */
    @Override
    public void onActivityCreated(Activity activity) {
        this.activity = activity;
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);

        Receive_ScreenFit_SetFullScreen(true);
    }


    /**
     * 作为初始化的流程来走，也是一个校验环节
     */
    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        // Only a Supply-category init gets a success reply; other categories return without
        // sending any result.
        if( category == Defines.ProtocolCategory.Supply) {
            SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.AndroidScreenFitSupplementarySDKInfo.name(), true, null);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        if( category == Defines.ProtocolCategory.Supply) {
            return SupplyProtocol.Ret_GetSDKIdRet( SupplyProtocol.SupplementarySDKEnum.AndroidScreenFitSupplementarySDKInfo.name() );
        } else {
            // Callers of other categories get null instead of an id message.
            return null;
        }
    }

    /**
     * 获取顶部状态栏高度
     */
    @Override
    public CISApiDispatcher.CISApiMessage Receive_ScreenFit_GetStatusHeight() {
        // Reads the stored activity's window, so this needs onActivityCreated to have run first or
        // the call fails on a null activity.
        int result = NotchTools.getFullScreenTools().getStatusHeight(activity.getWindow());
        return SupplyProtocol.Ret_ScreenFit_GetStatusHeightRet(result);
    }

    /**
     * 获取刘海屏的高度
     */
    @Override
    public CISApiDispatcher.CISApiMessage Receive_ScreenFit_GetNotchHeight() {
        int result = NotchTools.getFullScreenTools().getNotchHeight(activity.getWindow());
        return SupplyProtocol.Ret_ScreenFit_GetNotchHeightRet(result);
    }

    /**
     * 根据不同的API获取不同的状态
     */
    @Override
    public CISApiDispatcher.CISApiMessage Receive_ScreenFit_GetFullScreenState() {
        boolean isFullScreen;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // From API 28 the state is read live from the window's cutout mode: SHORT_EDGES counts as
        // full screen, and any other mode counts as not full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isFullScreen = lp.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }else{
            // Older APIs have no cutout mode field, so this returns the last flag stored by
            // Receive_ScreenFit_SetFullScreen.
            isFullScreen = CISNative.SharedPrefGetBool(STATUSKEY);
        }

        return SupplyProtocol.Ret_ScreenFit_GetFullScreenStateRet(isFullScreen);
    }

    /**
     * 首次获得焦点时重新设置全屏
     */
    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        super.onWindowFocusChanged(activity, hasFocus);
        // Runs on the first focus callback whatever hasFocus is; every later callback returns
        // here.
        if (fullScreenReapplied){
            return;
        }
        fullScreenReapplied = true;
        Receive_ScreenFit_SetFullScreen(true);
    }

    @Override
    public void Receive_ScreenFit_SetFullScreen(boolean bFullScreen)
    {
        activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                // The flag is stored inside the runnable, so on older APIs a state query made
                // before the runnable runs still sees the previous value.
                CISNative.SharedPrefSetBool(STATUSKEY, bFullScreen);

                if (bFullScreen)
                {
                    NotchTools.getFullScreenTools().fullScreenUseStatus(activity);
                }
                else
                {
                    NotchTools.getFullScreenTools().fullScreenDontUseStatus(activity);
                }

            }});
    }
}
