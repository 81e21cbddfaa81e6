/*
 * Stand-in for the MSA device-id SDK (com.bun.miitmdid), which is not served: see MdidSdkHelper.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    /**
     * @param isSupported whether the device gives ids
     * @param supplier    the ids (null ones where the device gives none)
     */
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
