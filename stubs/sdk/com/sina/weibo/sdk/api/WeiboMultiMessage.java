/*
 * Stand-in for the Weibo open SDK (com.sina.weibo.sdk): the served one (io.github.sinaweibosdk:core)
 * cannot run here, as its registerApp loads native libraries built for Android on Arm only. Only
 * the members CISWeibo calls. A share or an authorization goes to the Weibo app (com.sina.weibo) by
 * an intent started for result; the app's answer comes back in the result intent.
 */
package com.sina.weibo.sdk.api;

/** What one share hands to the Weibo app; the parts left null are not shared. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public VideoSourceObject videoSourceObject;
}
