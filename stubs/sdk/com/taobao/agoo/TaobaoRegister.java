/*
 * Stand-in for the agoo registration of Umeng push (Taobao's agoo, not served here): it keeps
 * which ACCS channel tag the registration uses.
 */
package com.taobao.agoo;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

public class TaobaoRegister {
    // Set explicitly, so that a class initializer exists to start it again (as a new process).
    private static String accsTag = null;

    public static void setAccsConfigTag(Context context, String tag) {
        accsTag = tag;
        UMConfigure.log("agoo uses ACCS channel " + accsTag);
    }
}
