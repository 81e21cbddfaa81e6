package com.gallaria.cisframework;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The tests' way past the hidden config: LoadCISConfig gives the test's own JSON for the
 * CISFrameworkData asset. Without one, and for every other name, the shipped code runs.
 */
@Implements(CISApplication.class)
public class ShadowCISApplication {
    public static String config;

    @Implementation
    protected static String LoadCISConfig(String file) {
        return config != null && file.equals("CISFrameworkData") ? config : reflector(Shipped.class).LoadCISConfig(file);
    }

    @ForType(CISApplication.class)
    interface Shipped {
        @Static
        @Direct
        String LoadCISConfig(String file);
    }
}
