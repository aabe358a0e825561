/*
 * Shows the about screen with the stored word count and remaining listening time, and sells time
 * through in-app billing using IabHelper. In onCreate the helper is set up, and its callback fills
 * in product titles and prices, registers for purchase-update broadcasts and queries the
 * inventory. The inventory listener then reconciles the unlimited subscription with the stored
 * bank. A button click launches a purchase flow whose result comes back through onActivityResult
 * to the helper and then to mPurchaseFinishedListener. Hour packs are consumed and credited in
 * mConsumeFinishedListener, while the subscription sets the bank straight to -1000, which
 * setScreenValues shows as Unlimited. Balances are kept in cValues as seconds, and the export
 * button writes cData session rows to a CSV file and offers it through a share chooser.
 */
package com.zenvavan.visualhearingaid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zenvavan.visualhearingaid.util.IabBroadcastReceiver;
import com.zenvavan.visualhearingaid.util.IabHelper;
import com.zenvavan.visualhearingaid.util.IabResult;
import com.zenvavan.visualhearingaid.util.Inventory;
import com.zenvavan.visualhearingaid.util.Purchase;
import com.zenvavan.visualhearingaid.util.SkuDetails;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;

/**
 * Implements IabBroadcastListener so that the IabBroadcastReceiver registered after setup can call
 * receivedBroadcast, which runs the inventory query again.
 */
public class vha_about extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener  {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static final String TAG = "VHA IN-APP";
    /**
     * Gates every debug path: Log calls, savelog text, the helper's debug logging and the error
     * dialogs in complain. While it is false, complain shows nothing, so billing errors pass
     * without any message on screen.
     */
    boolean bDisplayLog = false;
    /**
     * On-screen debug log that savelog appends to; onCreate hides it, and it is only written while
     * bDisplayLog is true.
     */
    TextView txtLog;

    /**
     * Progress dialog shown while the export thread builds the CSV; that thread dismisses it
     * before starting the chooser.
     */
    ProgressDialog diaLoading = null;

    /**
     * Product ids passed to the billing helper. The listeners compare the same strings with
     * Purchase.getSku to choose which credit to apply, so changing one changes which product is
     * queried, bought and credited.
     */
    String SKU_ONEHOUR = "com.zenvavan.visualhearingaid.onehour";
    String SKU_TENHOUR = "tenhour";
    String SKU_UNLIMITED = "com.zenvavan.visualhearingaid.unlimitedusage";

    /**
     * Set to the product of the most recent purchase flow that a button launched.
     */
    String SKU_RECENT = "";

    /**
     * Filled by mGotInventoryListener on each inventory query; only PURCHASE_UNLIMITED is
     * inspected afterwards, and null is taken as not owned.
     */
    Purchase PURCHASE_ONEHOUR;
    Purchase PURCHASE_TENHOUR;
    Purchase PURCHASE_UNLIMITED;

    TextView txtONE;
    TextView txtTEN;
    TextView txtUNLIMITED;
    Button btnOne;
    Button btnTen;
    Button btnUnlimited;

    /**
     * Created in onCreate and set to null in onDestroy; the callbacks test for null to detect that
     * disposal.
     */
    IabHelper mHelper;
    /**
     * Created and registered only after setup succeeds, so it stays null when setup fails.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Starts a one-hour purchase. The wait screen goes up first and comes down here only when the
     * helper refuses because another async operation is running; otherwise onActivityResult hides
     * it when the flow returns.
     */
    private Button.OnClickListener  btnOne_OnClick = new Button.OnClickListener() {
        public void onClick(View v) {
            try {
                savelog( "btnOne_OnClick\n");

                setWaitScreen(true);
                SKU_RECENT = SKU_ONEHOUR;
                // The request code comes back in onActivityResult, where handleActivityResult
                // matches it; the extra string is handed to the helper along with the flow.
                mHelper.launchPurchaseFlow(vha_about.this, SKU_ONEHOUR, 10001, mPurchaseFinishedListener, "ksgs+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pfwkrp");
            } catch (IabHelper.IabAsyncInProgressException e) {
                setWaitScreen(false);
                e.printStackTrace();
            }
        }
    };
    /**
     * Same sequence as the one-hour button, but for the ten-hour product with its own request code
     * and extra string.
     */
    private Button.OnClickListener btnTen_OnClick = new Button.OnClickListener() {
        public void onClick(View v) {
            try {
                savelog("btnTen_OnClick\n");
                setWaitScreen(true);
                SKU_RECENT = SKU_TENHOUR;
                mHelper.launchPurchaseFlow(vha_about.this, SKU_TENHOUR, 10011,  mPurchaseFinishedListener, "kane+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4p714az");
            } catch (IabHelper.IabAsyncInProgressException e) {
                setWaitScreen(false);
                e.printStackTrace();
            }
        }
    };
    private Button.OnClickListener btnUnlimited_OnClick = new Button.OnClickListener() {
        public void onClick(View v) {
            try {
                savelog("btnUnlimited_OnClick\n");
                // The unlimited product is bought through the subscription flow. A device without
                // subscription support gets a complaint and no wait screen, and with logging off
                // the click then has no visible effect.
                if (!mHelper.subscriptionsSupported()) {
                    complain("Subscriptions not supported on your device yet. Sorry!");
                    return;
                }
                setWaitScreen(true);
                SKU_RECENT = SKU_UNLIMITED;
                mHelper.launchSubscriptionPurchaseFlow(vha_about.this, SKU_UNLIMITED,    11011, mPurchaseFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                setWaitScreen(false);
                e.printStackTrace();
            }
        }
    };
    /**
     * Runs after each inventory query, whether started by setup or by receivedBroadcast. It hides
     * the wait screen before any check, so the screen comes back even on failure or after
     * disposal.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            setWaitScreen(false);
            if (bDisplayLog) {
                Log.d(TAG, "Query inventory finished.");
                savelog( "VHA IN-APP Query inventory finished.");
            }

            // The helper is null after onDestroy, so a late callback stops here.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            if (bDisplayLog) {
                Log.d(TAG, "Query inventory was successful.");
                savelog( "VHA IN-APP Query inventory was successful.");
                savelog( inventory.toString());
            }

            // Each lookup has its own try block, so a failure for one product still lets the
            // others load.
            try {
                PURCHASE_UNLIMITED = inventory.getPurchase(SKU_UNLIMITED);
                if (bDisplayLog) {
                    Log.d(TAG, "INVENTORY UNLIMITED LOADED.");
                    savelog("INVENTORY UNLIMITED LOADED.");
                }
            } catch (Exception ei) {
                if (bDisplayLog) {
                    Log.d(TAG, "UNLIMITED INVENTORY ERROR ");
                    savelog( "UNLIMITED INVENTORY ERROR " + ei.toString());
                }
            }
            try {
                PURCHASE_ONEHOUR = inventory.getPurchase(SKU_ONEHOUR);
            } catch (Exception ei) {
                if (bDisplayLog) {
                    Log.d(TAG, "ONE HOUR INVENTORY ERROR ");
                    savelog("ONE HOUR INVENTORY ERROR " + ei.toString());
                }
            }
            try {
                PURCHASE_TENHOUR = inventory.getPurchase(SKU_TENHOUR);
            } catch (Exception ei) {
                if (bDisplayLog) {
                    Log.d(TAG, "TEN HOUR INVENTORY ERROR ");
                    savelog( "TEN HOUR INVENTORY ERROR " + ei.toString());
                }
            }

            // Only the subscription touches the bank here; hour packs are credited when they are
            // consumed, not from inventory.
            if (PURCHASE_UNLIMITED != null) {
                if (bDisplayLog) {
                    Log.d(TAG, "PURCHASE_UNLIMITED AT SOME POINT.");
                    savelog( "PURCHASE_UNLIMITED AT SOME POINT.");
                }
                // While the subscription renews, the bank is forced to the -1000 unlimited marker.
                if (PURCHASE_UNLIMITED.isAutoRenewing()) {
                    cValues.setSecondsBank(-1000.0, getBaseContext());
                    setScreenValues();
                    if (bDisplayLog) {
                        Log.d(TAG, "PURCHASE_UNLIMITED isAutoRenewing() = TRUE");
                        savelog("PURCHASE_UNLIMITED isAutoRenewing() = TRUE");
                    }
                } else {
                    Double dDBL = cValues.getSecondsBank(getBaseContext());
                    int iBANK = dDBL.intValue();
                    if (bDisplayLog) {
                        Log.d(TAG, "PURCHASE_UNLIMITED isAutoRenewing() = FALSE");
                        savelog("PURCHASE_UNLIMITED isAutoRenewing() = FALSE");
                    }
                    // A non-renewing subscription that still shows the -1000 marker is replaced by
                    // one hour (3600 seconds). Any other bank, such as 1200, is left alone, so
                    // this downgrade happens once.
                    if (iBANK == -1000) {
                        cValues.setSecondsBank((double) (60 * 60), getBaseContext());
                        setScreenValues();
                    }
                }
            }
        }
    };

    /**
     * Credits hour packs after the helper has consumed them. It reads the bank in seconds from
     * cValues, writes the new total back and then refreshes the screen.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (bDisplayLog) {
                Log.d(TAG, "IabHelper.OnIabPurchaseFinishedListener mConsumeFinishedListener");
                savelog("VHA IN-APP 1 IabHelper.OnIabPurchaseFinishedListener mConsumeFinishedListener");
            }
            if (result.isSuccess()) {
                if (bDisplayLog) {
                    Log.d(TAG, "IabHelper.OnIabPurchaseFinishedListener mConsumeFinishedListener");
                    savelog("VHA IN-APP 2 IabHelper.OnIabPurchaseFinishedListener mConsumeFinishedListener SUCCESS");
                }

                Double dDBL = cValues.getSecondsBank(getBaseContext());
                // The bank is truncated to whole seconds before adding, so 1799.7 becomes 1799.
                int iBANK = dDBL.intValue();
                if (bDisplayLog) {
                    savelog("onConsumeFinished isSuccess " + purchase.getSku() + " 99 BANK:" + dDBL);
                }

                // Sets the -1000 unlimited marker for the subscription id; the purchase listener
                // in this file sends only the other ids to consumeAsync.
                if (purchase.getSku().equals(SKU_UNLIMITED)) {
                    if (bDisplayLog) {
                        savelog("Purchased: " + SKU_UNLIMITED);
                        Log.d(TAG, "Purchased: " + SKU_UNLIMITED);
                    }
                    iBANK = -1000;
                    cValues.setSecondsBank((double) iBANK, getBaseContext());
                    if (bDisplayLog) {
                        savelog(SKU_UNLIMITED+ "SET BANK = " + "-1000");
                    }
                } else if (purchase.getSku().equals(SKU_TENHOUR)) {
                    if (bDisplayLog) {
                        savelog("Purchased: " + SKU_TENHOUR);
                        Log.d(TAG, "Purchased: " + SKU_TENHOUR);
                    }

                    // A bank of zero or less is replaced rather than topped up. A debt such as
                    // -200 seconds is dropped, and the -1000 unlimited marker also becomes 36000.
                    if (iBANK <= 0) {
                        cValues.setSecondsBank((double) (60 * 60 * 10), getBaseContext());
                        savelog(SKU_TENHOUR + " SET BANK = 36000.0");

                    } else {
                        if (bDisplayLog) {
                            savelog("BANK 4 :" + iBANK);
                        }
                        // Adds ten hours: a bank of 1800 becomes 1800 + 36000 = 37800 seconds.
                        iBANK = iBANK + (60 * 60 * 10);
                        if (bDisplayLog) {
                            savelog("BANK 5 :" + iBANK);
                        }
                        dDBL = (double) iBANK;
                        if (bDisplayLog) {
                            savelog("BANK 6 :" + dDBL);
                        }
                        cValues.setSecondsBank(dDBL, getBaseContext());
                        if (bDisplayLog) {
                            savelog( SKU_TENHOUR + " SET BANK = " + dDBL);
                        }
                    }
                } else if (purchase.getSku().equals(SKU_ONEHOUR)) {
                    if (bDisplayLog) {
                        savelog("Purchased: " + SKU_ONEHOUR);
                        Log.d(TAG, "Purchased: " + SKU_ONEHOUR);
                    }
                    // Same rule for one hour: a bank of 0 or less becomes 3600, while a bank of
                    // 600 becomes 4200.
                    if (iBANK <= 0) {
                        cValues.setSecondsBank((double) (60 * 60 * 1), getBaseContext());
                        savelog(SKU_ONEHOUR + " SET BANK = 3600");
                    } else {
                        if (bDisplayLog) {
                            savelog("BANK 1 :" + iBANK);
                        }
                        iBANK = iBANK + (60 * 60 * 1);
                        if (bDisplayLog) {
                            savelog("BANK 2 :" + iBANK);
                        }
                        dDBL = (double) iBANK;
                        if (bDisplayLog) {
                            savelog("BANK 3 :" + dDBL);
                        }
                        cValues.setSecondsBank(dDBL, getBaseContext());
                        if (bDisplayLog) {
                            savelog(SKU_ONEHOUR + " SET BANK = " + dDBL);
                        }
                    }
                }
                if (bDisplayLog) {
                    // After the top-up branches dDBL holds the new total. After the replace
                    // branches and the unlimited branch it still holds the bank that was read
                    // before the purchase.
                    savelog("NEW BANK = " + dDBL);
                }
                setScreenValues();
            } else {
                // A failed consume leaves the bank unchanged and is only written to the debug log.
                savelog("Purchase not consumed. ??" + result.toString() + " " + result.getMessage());
            }
        }
    };

    /**
     * Receives each purchase flow result once handleActivityResult has passed it on. A failure
     * changes nothing, the subscription is applied at once, and hour packs go on to be consumed so
     * that their credit is added in mConsumeFinishedListener.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            if (bDisplayLog) {
                Log.d(TAG, "IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener");
                savelog("VHA IN-APP IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener");
            }
            // This read of the bank is used only for logging.
            Double dDBL = cValues.getSecondsBank(getBaseContext());
            int iBANK = dDBL.intValue();

            if (bDisplayLog) {
                savelog("CURRENT BANK: " + dDBL);
                Log.d(TAG, "mPurchaseFinishedListener 1 CURRENT BANK: " + dDBL);
                savelog("VHA IN-APP mPurchaseFinishedListener 1 CURRENT BANK: " + dDBL);
            }

            // The summary is built for every result but is only ever logged.
            String message = result.toString() + "\n" + result.getMessage() +
                    "\nRESPONSE INT:" + result.getResponse() + "\nisFailure " + result.isFailure() +
                    "\nisSuccess " + result.isSuccess();
            if (bDisplayLog) {
                savelog(message);
                Log.d(TAG, "mPurchaseFinishedListener 2 RESULT\n" + message);
                savelog("VHA IN-APP mPurchaseFinishedListener 2 RESULT\n" + message);
            }


            if (result.isFailure()) {
                if (bDisplayLog) {
                    savelog("mPurchaseFinishedListener 3 Error purchasing: " + result);
                    Log.d(TAG, "Error purchasing: " + result);
                }

                int intResponse = result.getResponse();
                // Response 7 with no purchase object gets an extra log line; like every other
                // failure it then returns without touching the bank.
                if (intResponse==7 && purchase==null) {
                    savelog("mPurchaseFinishedListener 4 result is null | result=" + result.getMessage());
                }
                return;

            }
            else if (result.isSuccess()) {
                if (bDisplayLog) {
                    savelog("mPurchaseFinishedListener 5 isSuccess " + purchase.getSku());
                }
                // The subscription is not consumed. The bank becomes the -1000 marker whether or
                // not it renews, and the next inventory query decides whether it stays.
                if (purchase.getSku().equals(SKU_UNLIMITED)) {
                    cValues.setSecondsBank(-1000.0, getBaseContext());
                    setScreenValues();

                    if (purchase.isAutoRenewing()) {
                        if (bDisplayLog) {
                            Log.d(TAG, "mPurchaseFinishedListener 10 PURCHASE_UNLIMITED isAutoRenewing() = TRUE");
                            savelog("mPurchaseFinishedListener 10 PURCHASE_UNLIMITED isAutoRenewing() = TRUE");
                        }
                    }
                    else {
                        if (bDisplayLog) {
                            Log.d(TAG, "mPurchaseFinishedListener 11 PURCHASE_UNLIMITED isAutoRenewing() = FALSE");
                            savelog("mPurchaseFinishedListener 11 PURCHASE_UNLIMITED isAutoRenewing() = FALSE");
                        }
                    }
                }
                else {
                    try {
                        // Consuming lets the same hour product be bought again. The credit lands
                        // only when mConsumeFinishedListener gets a success, so if this call
                        // throws, no time is added.
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e1) {
                        e1.printStackTrace();
                        if (bDisplayLog) {
                            complain(e1.getMessage());
                        }
                    }
                }
            }
        }
    };

    /**
     * Hides the wait screen for any result, then gives the helper first claim on it; only results
     * the helper does not handle reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        savelog("onActivityResult " + requestCode + ", " + resultCode);
        setWaitScreen(false);

        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            savelog( "VHA IN-APP onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Buttons and their labels are looked up before billing starts, because the setup callback
     * writes product titles and prices into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vha_about);

        txtLog = findViewById(R.id.txtAllLog);
         txtLog.setTextIsSelectable(true);
        // The log view stays hidden; savelog still fills it while logging is on.
        txtLog.setVisibility(View.GONE);

        txtTEN = findViewById(R.id.txtInAppTenHour);
        btnTen = findViewById(R.id.btnTenHour);
        btnTen.setOnClickListener(btnTen_OnClick);

        txtUNLIMITED = findViewById(R.id.txtUnlimited);
        btnUnlimited = findViewById(R.id.btnUnlimited);
        btnUnlimited.setOnClickListener(btnUnlimited_OnClick);

        txtONE = findViewById(R.id.txtInAppOneHour);
        btnOne = findViewById(R.id.btnOneHour);
        btnOne.setOnClickListener(btnOne_OnClick);

        String AppVer = "Visual Hearing Aid 1.0.21";
        TextView txtVHATitle = findViewById(R.id.txtVHATitle);
        txtVHATitle.setText(AppVer);


        // The three cData pieces are concatenated in this order to form the base64 key string
        // given to the helper.
        String base64EncodedPublicKey = cData.mKey1() + cData.sixZuluVictor()+ cData.instrumentApproachILS();
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(bDisplayLog);

        if (bDisplayLog) {
            Log.d(TAG, "Starting setup.");
            savelog("VHA IN-APP Starting setup.");
        }
        // Setup is asynchronous, so everything that needs a ready helper lives in this callback,
        // including the receiver registration and the inventory query.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(IabResult result) {
                if (bDisplayLog) {
                    Log.d(TAG, "Setup finished.");
                    savelog("VHA IN-APP Setup finished.");
                }
                // On failure the callback returns before the receiver is registered; onStop's
                // unregister call then throws and is absorbed.
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(vha_about.this);
                // Broadcasts with this action reach the receiver, which then calls
                // receivedBroadcast.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                try {
                    TextView txtTmp, btnTmp;
                    // The wait screen covers the product lookups. mGotInventoryListener hides it
                    // later, and the catch blocks hide it when a lookup fails.
                    setWaitScreen(true);

                    // Product details are fetched one id at a time on this thread. A null result,
                    // or a failure while reading the title and price, disables that product's
                    // button and labels it Not available.
                    SkuDetails skuDetails = mHelper.getProductDetails(SKU_ONEHOUR);
                    if (skuDetails == null) {
                        txtTmp = findViewById(R.id.txtInAppOneHour);
                        txtTmp.setText("Not available");
                        btnTmp = findViewById(R.id.btnOneHour);
                        btnTmp.setText("");
                        btnTmp.setEnabled(false);
                    }
                    else {
                        try {
                            txtTmp = findViewById(R.id.txtInAppOneHour);
                            txtTmp.setText(skuDetails.getTitle());
                            // The title goes in the label and the price on the buy button.
                            btnOne.setText(skuDetails.getPrice());
                        } catch (Exception eAB) {
                            txtTmp = findViewById(R.id.txtInAppOneHour);
                            txtTmp.setText("Not available");
                            btnTmp = findViewById(R.id.btnOneHour);
                            btnTmp.setText("");
                            btnTmp.setEnabled(false);
                            setWaitScreen(false);
                        }
                    }

                    skuDetails = mHelper.getProductDetails(SKU_TENHOUR);
                    if (skuDetails==null) {
                        txtTmp = findViewById(R.id.txtInAppTenHour);
                        txtTmp.setText("Not available");
                        btnTmp = findViewById(R.id.btnTenHour);
                        btnTmp.setText("");
                        btnTmp.setEnabled(false);
                    }
                    else {
                        try {
                            txtTmp = findViewById(R.id.txtInAppTenHour);
                            txtTmp.setText(skuDetails.getTitle());
                            btnTen.setText(skuDetails.getPrice());
                        }
                        catch (Exception eAB) {
                            txtTmp = findViewById(R.id.txtInAppTenHour);
                            txtTmp.setText("Not available");
                            btnTmp = findViewById(R.id.btnTenHour);
                            btnTmp.setText("");
                            btnTmp.setEnabled(false);
                            setWaitScreen(false);
                        }
                    }

                    skuDetails = mHelper.getProductDetails(SKU_UNLIMITED);
                    if (skuDetails==null) {
                        txtTmp = findViewById(R.id.txtUnlimited);
                        txtTmp.setText("Not available");
                        btnTmp = findViewById(R.id.btnUnlimited);
                        btnTmp.setText("");
                        btnTmp.setEnabled(false);
                    }
                    else {
                        try {
                            txtTmp = findViewById(R.id.txtUnlimited);
                            txtTmp.setText(skuDetails.getTitle());
                            btnUnlimited.setText(skuDetails.getPrice());
                        }
                        catch (Exception eAB) {
                            txtTmp = findViewById(R.id.txtUnlimited);
                            txtTmp.setText("Not available");
                            btnTmp = findViewById(R.id.btnUnlimited);
                            btnTmp.setText("");
                            btnTmp.setEnabled(false);
                            setWaitScreen(false);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    setWaitScreen(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    setWaitScreen(false);
                }

                if (bDisplayLog) {
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    savelog("VHA IN-APP Setup successful. Querying inventory.");
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                    // The inventory listener hides the wait screen when this query finishes.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // If another async operation holds the helper, the query is skipped, and the
                    // wait screen raised above stays up.
                    complain("Error querying inventory. Another async operation in progress.");
                }
            }
        });


        //define the controls
        ImageButton btnAbout = this.findViewById(R.id.btnAboutBack);
        ImageButton btnEXPORT = this.findViewById(R.id.btnExport);
        // These two fields must be set before setScreenValues, which writes the word count and the
        // bank into them.
        txtWordC = this.findViewById(R.id.txtWordCount);
        txtBank= this.findViewById(R.id.txtAvailableTime);

        // Shows the stored values at once, before any billing callback arrives.
        setScreenValues();

        //set the click adapters
        btnAbout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnEXPORT.setOnClickListener(btnEXPORT_OnClick);
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        if (bDisplayLog) {
            Log.d(TAG, "Received broadcast notification. Querying inventory.");
            savelog( "-- receivedBroadcast() Received broadcast notification. Querying inventory." );
        }
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    @Override
    protected void onStop() {
        // Unregistering throws when the receiver was never registered, as happens when setup
        // failed; the empty catch absorbs that.
        try {
            unregisterReceiver(mBroadcastReceiver);
        }
        catch (Exception e1) {
        }

        super.onStop();
    }

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bDisplayLog) {
            Log.d(TAG, "Destroying helper.");
        }
        // Disposal leaves mHelper null, and the setup and inventory callbacks check for that
        // before doing anything.
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    /**
     * Posts to the UI thread because it is called from billing callbacks as well as from onCreate.
     */
    private void setScreenValues() {
        runOnUiThread (new Runnable() {
            public void run() {
                if (bDisplayLog) {
                    Log.d(TAG, "---- setScreenValues()");
                    savelog("VHA IN-APP setScreenValues");
                }
                Integer iWC = cValues.getTotalWordCount(getBaseContext());
                txtWordC.setText(String.valueOf(iWC));

                Double dDBL = cValues.getSecondsBank(getBaseContext());
                int iBANK = dDBL.intValue();
                // -1000 is the unlimited marker: the bank reads Unlimited, and all three buy
                // buttons and their labels are hidden. Nothing in this method makes them visible
                // again.
                if (iBANK == -1000) {
                    txtBank.setText("Unlimited");
                    btnUnlimited.setVisibility(View.INVISIBLE);
                    btnOne.setVisibility(View.INVISIBLE);
                    btnTen.setVisibility(View.INVISIBLE);
                    txtONE.setVisibility(View.INVISIBLE);
                    txtTEN.setVisibility(View.INVISIBLE);
                    txtUNLIMITED.setVisibility(View.INVISIBLE);
                }
                else {
                    // Other values are shown as [-]HH:MM:SS from the absolute value: 3725 gives
                    // 01:02:05 and -90 gives -00:01:30. Hours are not capped at 24, so 90000 gives
                    // 25:00:00.
                    String strPlusMinus = "";
                    if (iBANK < 0) {
                        strPlusMinus = "-";
                        iBANK = iBANK * -1;
                    }
                    int hours = iBANK / 3600;
                    int minutes = (iBANK / 60) % 60;
                    int seconds = iBANK % 60;
                    txtBank.setText(strPlusMinus + String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

                }
            }
        });
    }
    /**
     * Set in onCreate from the word count and available time views.
     */
    TextView txtWordC;
    TextView txtBank;

    /**
     * Swaps the whole about layout with the wait view: true hides the content and shows the wait
     * view, false restores the content.
     */
    void setWaitScreen(boolean set) {
        findViewById(R.id.activity_vha_about).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Export runs only when the external storage root reports that it can be written; otherwise
     * the click does nothing.
     */
    private View.OnClickListener btnEXPORT_OnClick = new View.OnClickListener() {  //export the file
        public void onClick(View v) {
            if (Environment.getExternalStorageDirectory().canWrite()) {
                diaLoading = new ProgressDialog(v.getContext());
                diaLoading.setMessage("Exporting...");
                diaLoading.setIndeterminate(true);
                diaLoading.setCancelable(false);
                diaLoading.show();

                // The CSV is built off the UI thread while the non-cancelable dialog blocks input.
                // The thread dismisses the dialog and then starts the chooser.
                new Thread() {
                    public void run() {
                        File eFILE = ExportFileCSV();

                        Intent izShare = new Intent(Intent.ACTION_SEND);
                        izShare.putExtra(Intent.EXTRA_SUBJECT, "Visual Hearing Aid log");
                        izShare.putExtra(Intent.EXTRA_TEXT, "\n\nVisual Hearing Aid log" + "\n" + "http://www.appsite.example/" + "\n");
                        // FileProvider turns the file into a content Uri. The authority string
                        // must match a provider declared for the app, or this call throws.
                        Uri contentUri = FileProvider.getUriForFile(vha_about.this, "com.zenvavan.visualhearingaid.provider", eFILE);
                        izShare.putExtra(Intent.EXTRA_STREAM, contentUri);
                        // The message/rfc822 type steers the chooser toward email apps, in line
                        // with the chooser title.
                        izShare.setType("message/rfc822");
                        // Closing the dialog
                        diaLoading.dismiss();
                        startActivity(Intent.createChooser(izShare, "Send email..."));
                    }
                }.start();
            }
        }
    };

    /**
     * Rebuilds visualhearingaid.csv in the external storage root from the session cursor and
     * returns the File. After an IOException it returns the same File holding whatever was written
     * so far.
     */
    public File ExportFileCSV() {
        File sFileName = null;
        try {
            File dirExports = Environment.getExternalStorageDirectory();
            sFileName = new File(dirExports, "visualhearingaid.csv");
            String strHeadline = "RowID,Use Date,Word Count,Duration (seconds),Device ID,Total Word Count,Device Name,Input Type\r\n";
            // Deleting first means the append-mode writers below start from an empty file, so rows
            // from an earlier export are not repeated.
            if(sFileName.exists()) {
                sFileName.delete();
            }

            FileWriter fw = new FileWriter(sFileName, true);
            BufferedWriter bufW = new BufferedWriter(fw);
            bufW.write(strHeadline);
            bufW.close();

            cData dbExport = new cData(this);
            dbExport.open();
            Cursor curEXPORT = dbExport.ExportVhaSession();
            dbExport.close();

            // Column 0 of each row is replaced by a running number starting at 1, so RowID counts
            // exported rows. Columns 1 to 7 follow as returned, unquoted, separated by commas and
            // ended with CRLF.
            int i = 1;
            curEXPORT.moveToFirst();
            while (!curEXPORT.isAfterLast()) {
                String strTemp = ""+i+","+ curEXPORT.getString(1)+ "," + curEXPORT.getString(2) + "," + curEXPORT.getString(3) + "," +
                        curEXPORT.getString(4) + "," + curEXPORT.getString(5) + "," + curEXPORT.getString(6) + "," + curEXPORT.getString(7)+ "\r\n";
                // Each row opens and closes its own append-mode writer, so a row is on disk as
                // soon as it has been written.
                FileWriter fw2 = new FileWriter(sFileName, true);
                BufferedWriter bufW2 = new BufferedWriter(fw2);
                bufW2.write(strTemp);
                bufW2.close();

                i = i+1;
                curEXPORT.moveToNext();
            }
            curEXPORT.close();
        } catch (IOException e) {
            if (bDisplayLog) {
                Log.e("ExportFileCSV", e.toString());
            }
        }

        return sFileName;
    }

    /**
     * Does nothing unless bDisplayLog is true; then it logs the message, shows an alert and
     * appends to the on-screen log.
     */
    void complain(String message) {
        if (bDisplayLog) {
            Log.e(TAG, "**** Visual Hearing Aid Error: " + message);
            alert("Error: " + message);
            savelog( "**** Visual Hearing Aid Error: " + message);
        }
    }

    /**
     * Shows a dialog whose single OK button just closes it, then copies the message to the
     * on-screen log.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
        savelog(message);
    }

    /**
     * Appends the message plus a newline to the hidden log view, so messages that already end in a
     * newline leave a blank line.
     */
    void savelog(String message) {
        if (bDisplayLog) {
            txtLog.setText(txtLog.getText() + message + "\n");
        }
    }

    /**
     * Writes its first string argument to visual_hearing_aid_log.txt in the external storage root,
     * replacing any earlier file, and reports whether the write succeeded.
     */
    private class SaveData extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... passData) {
            if (bDisplayLog) {
                Log.i(TAG, "------ doInBackground");
                savelog("VHA IN-APP------ doInBackground");
            }

            try {
                // The readable check accepts read-only media but the writable check then rejects
                // it, so only a mounted, writable medium passes both.
                if (!isExternalStorageReadable()) {
                    return false;
                }
                if (!isExternalStorageWritable()) {
                    return false;
                }
                // Only the first argument is written. With no arguments this index throws, and the
                // general catch returns false.
                String strTemp = passData[0];
                File dirDownload = Environment.getExternalStorageDirectory();
                File target = new File(dirDownload, "visual_hearing_aid_log.txt");
                // The old file is removed so that the append-mode writer below starts empty.
                if (target.exists()) {
                    target.delete();
                }

                FileWriter fw = new FileWriter(target, true);
                BufferedWriter bufW = new BufferedWriter(fw);
                bufW.write(strTemp);
                bufW.flush();
                bufW.close();
            } catch (IOException e) {
                if (bDisplayLog) {
                    Log.i(TAG, "------ doInBackground IOException File write failed: " + e.toString());
                }
                return false;
            } catch (Exception e) {
                if (bDisplayLog) {
                    Log.i(TAG, "------ doInBackground plain Exception: " + e.toString());
                }
                return false;
            }

            return true;
        }

        /* Checks if external storage is available for read and write */
        private boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }

        /* Checks if external storage is available to at least read */
        private boolean isExternalStorageReadable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only logs the outcome; nothing on screen changes.
            if (result) {
                if (bDisplayLog) {
                    Log.i(TAG, "------ onPostExecute SUCCESS");
                }
            } else {
                if (bDisplayLog) {
                    Log.i(TAG, "------ onPostExecute failed...");
                }
            }
        }
    }
}
