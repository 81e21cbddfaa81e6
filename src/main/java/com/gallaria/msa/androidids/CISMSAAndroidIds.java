/*
 * Obtains the device's OAID, VAID and AAID through MdidSdkHelper and serves them over
 * SupplyProtocol. Receive_SDKInit starts the SDK and stores its return code in localResult. The
 * listener it registers may later overwrite that code and fill the three id fields. Each
 * Receive_Get* handler passes the matching cached id through ParseSupplierId, which chooses
 * success or an error from the single shared localResult. onCreate only registers the protocol; no
 * ids exist until Receive_SDKInit has run.
 */
package com.gallaria.msa.androidids;

import android.app.Activity;
import android.app.Application;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CISMSAAndroidIds implements ICIScustomSDK, SupplyProtocol.ISupplyMSAAndroidIdsProtocol{

    private static final String PROTOCOL = "com.gallaria.msa.androidids";
    /**
     * Full class name, used as the log tag.
     */
    final String TAG = getClass().getName();

    /**
     * Volatile because the SDK listener and the timer thread write these fields while the getters
     * read them from other threads.
     */
    private volatile String oaid = null;
    private volatile String vaid = null;
    private volatile String aaid = null;
    /**
     * -1 means not initialised and 0 means the ids are available; any other value is an error code
     * from InitSdk, the listener or the timer.
     */
    private volatile int localResult = -1;

    /**
     * One status gates all three ids. For example, localResult 1008613 gives Error(OperationFailed
     * value, its message, 1008613), and the data argument is returned only when the code is 0.
     */
    private APIResult<String> ParseSupplierId(String data){
        if(localResult == 0){
            return APIResult.Success(data);
        }else if(localResult == -1){
            // Still -1 if Receive_SDKInit never ran, or if it threw before assigning.
            return APIResult.Error(Defines.APICommonError.NotInited.getValue(), Defines.APICommonError.NotInited.toString(), localResult);
        }else{
            String errorStr;
            if(localResult == -2){
                errorStr = "msa_mdid.aar has not found.";
            }else if(localResult == Defines.APICommonError.OperationFailed.getValue()){
                errorStr = "idSupplier is null";
            }else{
                // Known SDK codes each map to their own message; any other code falls through to a
                // generic one.
                if(localResult == 1008612){
                    errorStr = "不支持的设备";
                }else if(localResult == 1008613){
                    errorStr = "加载配置文件出错";
                }else if(localResult == 1008611){
                    errorStr = "不支持的设备厂商";
                }else if(localResult == 1008614){
                    errorStr = "获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程";
                }else if(localResult == 1008615){
                    errorStr = "反射调用出错";
                }else{
                    errorStr = "未知错误";
                }
            }
            return APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), errorStr, localResult);
        }
    }

    private APIResult<String> GetOAID(){
        return ParseSupplierId(this.oaid);
    }

    private APIResult<String> GetVAID(){
        return ParseSupplierId(this.vaid);
    }

    private APIResult<String> GetAAID(){
        return ParseSupplierId(this.aaid);
    }

    /**
     * Only registers; SDK initialisation waits for Receive_SDKInit.
     */
    @Override
    public void onCreate(Application app) {
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    /**
     * Uses neither the data nor the category. On an exception the stack trace is printed and
     * localResult keeps its previous value.
     */
    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category){
        try {
            this.localResult = MdidSdkHelper.InitSdk(CISApplication.getApplication(), true, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupported, IdSupplier idSupplier){
                    CISApplication.LogD(TAG, "On Support " + isSupported);
                    // A missing supplier maps to OperationFailed, which ParseSupplierId reports as
                    // "idSupplier is null".
                    if(idSupplier == null){
                        localResult = Defines.APICommonError.OperationFailed.getValue();
                        return;
                    }
                    // Code 0 plus the three cached ids are what the getters report as success.
                    if(isSupported) {
                        localResult = 0;
                        oaid = idSupplier.getOAID();
                        vaid = idSupplier.getVAID();
                        aaid = idSupplier.getAAID();
                    }else{
                        // The unsupported code is written only after a 100 ms one-shot timer.
                        // Until then the getters keep reporting whatever code was already stored.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                localResult = 1008612;
                                // The timer's thread ends once this one task has run.
                                timer.cancel();
                            }
                        }, 100);
                    }
                }
            });

            CISApplication.LogD(TAG, "LocalResult is " + this.localResult);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the id for any category, with no Supply check.
     */
    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.MSAAndroidIdsSDKInfo.toString());
    }

    /**
     * Called before the listener has fired, this reports InitSdk's code, or NotInited if init
     * never ran.
     */
    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetOAID() {
        return SupplyProtocol.Ret_GetOAIDRet(GetOAID());
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetVAID() {
        return SupplyProtocol.Ret_GetVAIDRet(GetVAID());
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetAAID() {
        return SupplyProtocol.Ret_GetAAIDRet(GetAAID());
    }

    /**
     * All lifecycle hooks are empty; the ids do not depend on activity state.
     */
    @Override
    public void onActivityCreated(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
