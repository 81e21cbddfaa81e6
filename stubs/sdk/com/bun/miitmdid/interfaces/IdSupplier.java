/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid), which is not served: see MdidSdkHelper.
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    /** Open anonymous device id. */
    String getOAID();

    /** Vendor anonymous id. */
    String getVAID();

    /** Application anonymous id. */
    String getAAID();
}
