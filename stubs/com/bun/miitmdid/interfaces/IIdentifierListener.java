// Stand-in for the MSA SDK's identifier listener (see MdidSdkHelper). Not the real SDK.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
