/*
 * Subclasses CISWXEntryActivity unchanged, so the class exists within this application's wxapi
 * package.
 */
package com.gallaria.jiangnan.mi.wxapi;

import com.gallaria.wechat.wxapi.CISWXEntryActivity;

public class WXEntryActivity extends CISWXEntryActivity {
}
