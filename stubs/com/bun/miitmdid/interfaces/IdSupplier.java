// Stand-in for the MSA SDK's identifier supplier (see MdidSdkHelper). Not the real SDK.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
