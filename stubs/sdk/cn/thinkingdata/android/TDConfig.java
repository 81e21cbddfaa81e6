package cn.thinkingdata.android;

import android.content.Context;

/**
 * Stands in for ThinkingData's TDConfig (its Android analytics SDK is not served): the settings of
 * one project of the analytics service, named by its app id: context, server URL and mode.
 */
public class TDConfig {
    public enum ModeEnum {
        NORMAL,
        DEBUG
    }

    public final Context context;
    public final String appId;
    public final String serverUrl;
    public ModeEnum mode;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(context, appId, serverUrl);
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }
}
