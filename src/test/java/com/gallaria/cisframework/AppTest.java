package com.gallaria.cisframework;

import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Base of the tests that start the app: the engine stand-in is registered before each test body.
 */
@RunWith(CISTestRunner.class)
// androidx.core.content: FileProvider caches each authority's roots, and each test has new folders;
// com.tencent.mm.opensdk: its classes lack the stack maps the JVM verifier asks for, which instrumenting adds
@Config(shadows = ShadowCISApplication.class, instrumentedPackages = {"com.gallaria", "com.xiaomi.ad.mediation", "cn.thinkingdata.android", "com.reyun.tracking.sdk", "com.bun.miitmdid", "com.umeng", "com.taobao", "org.android.agoo", "com.bytedance.sdk.open", "androidx.core.content", "com.tencent.mm.opensdk", "com.sina.weibo.sdk"})
public abstract class AppTest {
    protected static final String NATIVE = "com.gallaria.native.android";
    protected final EngineDriver engine = new EngineDriver();
}
