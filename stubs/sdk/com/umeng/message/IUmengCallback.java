/*
 * Stand-in for Umeng push's IUmengCallback (not served here). The app imports it and calls none
 * of its members.
 */
package com.umeng.message;

public interface IUmengCallback {
}
