// Stand-in for the app's side of the Play Store's billing service (a host that is not rebuilt
// here): a listed product's title and price.
package com.zenvavan.visualhearingaid.util;

public class SkuDetails {
    String mTitle;
    String mPrice;

    public SkuDetails(String title, String price) {
        mTitle = title;
        mPrice = price;
    }

    public String getTitle() { return mTitle; }
    public String getPrice() { return mPrice; }
}
