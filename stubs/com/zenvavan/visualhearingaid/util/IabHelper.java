// Stand-in for the app's side of the Play Store's billing service, a host that is not rebuilt
// here. It answers as the service does, later and on the main thread, but unpaid: a purchase
// flow ends in a failed result and nothing becomes owned. Only a test's own call lists products
// (listProduct), makes it answer paid (setPaid) or gives an owned purchase (own); reset() empties it.
package com.zenvavan.visualhearingaid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    static final String TAG = "IabHelper";

    // The store: what it lists, what is owned, and whether it takes payment.
    static final Map<String, SkuDetails> sProducts = new HashMap<String, SkuDetails>();
    static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
    static boolean sPaid = false;

    public static void listProduct(String sku, String title, String price) {
        sProducts.put(sku, new SkuDetails(title, price));
    }

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static void own(String sku, boolean isAutoRenewing) {
        sOwned.put(sku, new Purchase(sku, isAutoRenewing));
    }

    public static void reset() {
        sProducts.clear();
        sOwned.clear();
        sPaid = false;
    }

    /** Kept as it is given; nothing here decodes it. */
    final String mSignatureBase64;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog = false;
    boolean mSetupDone = false;
    String mAsyncOperation = null;

    int mRequestCode;
    String mPurchasingSku;
    boolean mPurchasingSubscription;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean subscriptionsSupported() {
        return mSetupDone;
    }

    /** Returns null for a product that the store does not list. */
    public SkuDetails getProductDetails(String sku) throws RemoteException, JSONException {
        return sProducts.get(sku);
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory(sOwned));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, false, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, true, requestCode, listener);
    }

    /** The store's purchase screen answers through the activity's onActivityResult. */
    void launchPurchaseFlow(Activity act, String sku, boolean subscription, int requestCode,
                            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPurchasingSubscription = subscription;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /** Returns false for a result that no purchase flow of this helper waits for. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        if (resultCode != Activity.RESULT_OK || !sPaid) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not paid."), null);
            return true;
        }
        Purchase purchase = new Purchase(mPurchasingSku, mPurchasingSubscription);
        sOwned.put(mPurchasingSku, purchase);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /** Consuming an owned product takes it out of the inventory, so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                listener.onConsumeFinished(purchase, sOwned.remove(purchase.getSku()) != null
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    public void disposeWhenFinished() {
        mSetupDone = false;
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
        if (mDebugLog) Log.d(TAG, "Starting async operation: " + operation);
    }

    void flagEndAsync() {
        mAsyncOperation = null;
    }
}
