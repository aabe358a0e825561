// Stand-in for the app's side of the Play Store's billing service (a host that is not rebuilt
// here): one bought product; a subscription renews by itself, a one-time product does not.
package com.zenvavan.visualhearingaid.util;

public class Purchase {
    String mSku;
    boolean mIsAutoRenewing;

    public Purchase(String sku, boolean isAutoRenewing) {
        mSku = sku;
        mIsAutoRenewing = isAutoRenewing;
    }

    public String getSku() { return mSku; }
    public boolean isAutoRenewing() { return mIsAutoRenewing; }
}
