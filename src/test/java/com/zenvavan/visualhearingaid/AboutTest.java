/*
 * Robolectric tests for the about screen, vha_about. Each test stores starting state through
 * cValues (word count, seconds bank) and the IabHelper product and purchase calls. It then builds
 * the screen with open and drives it through the Screens helpers. Checks cover shown text, control
 * visibility and the bank that cValues reads back. emptyStore runs before every test, so products,
 * paid state and ownership set by one test do not carry into the next, and a bank of -1000 is the
 * value these tests treat as unlimited use.
 */
package com.zenvavan.visualhearingaid;

import static com.zenvavan.visualhearingaid.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zenvavan.visualhearingaid.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Product ids the screen looks up; listing a product under one of these ids is what fills in
     * and enables the matching label and button.
     */
    static final String ONE_HOUR = "com.zenvavan.visualhearingaid.onehour";
    static final String TEN_HOURS = "tenhour";
    static final String UNLIMITED = "com.zenvavan.visualhearingaid.unlimitedusage";
    /**
     * Buy buttons and their labels, which the screen hides when the bank is unlimited.
     */
    static final int[] PURCHASE_CONTROLS = {R.id.btnOneHour, R.id.btnTenHour, R.id.btnUnlimited,
            R.id.txtInAppOneHour, R.id.txtInAppTenHour, R.id.txtUnlimited};

    final Context app = RuntimeEnvironment.getApplication();
    vha_about about;

    @Before
    public void emptyStore() {
        IabHelper.reset();
    }

    /**
     * The bank must be stored before the activity is built, because the screen reads it while
     * setting up; idle then lets posted main-looper work finish before the test looks.
     */
    void open(double bank) {
        cValues.setSecondsBank(bank, app);
        about = Robolectric.buildActivity(vha_about.class).setup().get();
        idle();
    }

    String text(int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    /**
     * Lists all three products so that every buy button is enabled.
     */
    void listProducts() {
        IabHelper.listProduct(ONE_HOUR, "One hour", "$0.99");
        IabHelper.listProduct(TEN_HOURS, "Ten hours", "$7.99");
        IabHelper.listProduct(UNLIMITED, "Unlimited", "$4.99");
    }

    /** Taps a buy button; the store's screen answers with resultCode. */
    void buy(int button, int resultCode) {
        // Order matters: the tap must show the wait screen and start the store's activity for
        // result. That activity's answer is then fed back, and after idle the wait screen must be
        // gone and the about layout visible again, whatever resultCode was.
        tap(about.getWindow().getDecorView(), button);
        assertEquals(View.VISIBLE, about.findViewById(R.id.screen_wait).getVisibility());
        shadowOf(about).receiveResult(shadowOf(about).getNextStartedActivityForResult().intent, resultCode, new Intent());
        idle();
        assertEquals(View.GONE, about.findViewById(R.id.screen_wait).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.activity_vha_about).getVisibility());
    }

    @Test
    public void showsVersionWordCountAndTimeLeftAndBackReturns() {
        cValues.setTotalWordCount(42, app);
        // 3725 s is 1 h 2 min 5 s, hence 01:02:05.
        open(3725);
        assertEquals("Visual Hearing Aid 1.0.21", text(R.id.txtVHATitle));
        assertEquals("42", text(R.id.txtWordCount));
        assertEquals("01:02:05", text(R.id.txtAvailableTime));
        tap(about.getWindow().getDecorView(), R.id.btnAboutBack);
        assertTrue(about.isFinishing());
    }

    @Test
    public void timeLeftShowsNegativeBankAndUnlimited() {
        open(-90);
        // -90 s shows as a signed -00:01:30, while -1000 reads Unlimited instead and hides every
        // purchase control.
        assertEquals("-00:01:30", text(R.id.txtAvailableTime));
        open(-1000);
        assertEquals("Unlimited", text(R.id.txtAvailableTime));
        for (int id : PURCHASE_CONTROLS) assertEquals(View.INVISIBLE, about.findViewById(id).getVisibility());
    }

    @Test
    public void exportWritesSessionsOldestFirstAndOffersThemByEmail() throws Exception {
        // Builds three sessions to export: 3 words over 2.5 s, then 2 words over about 1 s, then
        // the clear, which is recorded as a session of its own.
        mount();
        MainActivity main = startMain();
        recognize(main, "where is it", 2500);
        recognize(main, "see you", 1000);
        menu(main, R.id.btnCLEAR);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        open(3600);

        tap(about.getWindow().getDecorView(), R.id.btnExport);
        Intent chooser = null;
        // The export completes off the main thread, so the chooser is polled for up to 500 × 10
        // ms, about 5 s.
        for (int i = 0; i < 500 && chooser == null; i++) {
            Thread.sleep(10);
            chooser = lastStarted();
        }
        String csv = read("visualhearingaid.csv");
        String[] rows = csv.split("\r\n");
        assertEquals("RowID,Use Date,Word Count,Duration (seconds),Device ID,Total Word Count,Device Name,Input Type", rows[0]);
        // Regex for the Device ID, Total Word Count and Device Name columns. The group is swapped
        // for the running total each row expects: 3, then 3 + 2 = 5, then 0 after the clear.
        String device = Build.ID + ",(\\d+)," + Build.MODEL + ",";
        assertTrue(rows[1], rows[1].matches("1,[-\\d]+ [:\\d]+,3,2\\.5," + device.replace("(\\d+)", "3") + "MIC"));
        assertTrue(rows[2], rows[2].matches("2,[-\\d]+ [:\\d]+,2,1\\.\\d+," + device.replace("(\\d+)", "5") + "MIC"));
        assertTrue(rows[3], rows[3].matches("3,[-\\d]+ [:\\d]+,0,0," + device.replace("(\\d+)", "0") + "CLEARED TEXT"));
        // The use date is local wall time in this pattern and must lie within a minute of now.
        long used = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rows[3].split(",")[1]).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - used) < 60_000);
        // The header plus three sessions, oldest first.
        assertEquals(4, rows.length);

        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment goes through the provider's external_files root, and reading it back
        // through the content resolver must give the same text as the file.
        assertEquals("content://com.zenvavan.visualhearingaid.provider/external_files/visualhearingaid.csv", attached.toString());
        try (InputStream in = app.getContentResolver().openInputStream(attached)) {
            assertEquals(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void exportDoesNothingWhenStorageIsNotWritable() throws Exception {
        // Pointing external storage at a folder that does not exist stops the export before it
        // writes anything; the sleep gives any background work time to show up.
        ShadowEnvironment.setExternalStorageDirectory(new File(app.getFilesDir(), "missing").toPath());
        open(3600);
        tap(about.getWindow().getDecorView(), R.id.btnExport);
        Thread.sleep(200);
        assertNull(lastStarted());
        assertFalse(storageFile("visualhearingaid.csv").exists());
    }

    @Test
    public void fileProviderSharesOnlyFilesUnderConfiguredPaths() {
        // A space in the file name is percent-encoded as %20, while / stays literal.
        assertEquals("content://com.zenvavan.visualhearingaid.provider/external_files/a%20b.csv",
                FileProvider.getUriForFile(app, "com.zenvavan.visualhearingaid.provider", storageFile("a b.csv")).toString());
        try {
            // The app's private files folder lies outside every configured external path, so no
            // URI can be made for it.
            FileProvider.getUriForFile(app, "com.zenvavan.visualhearingaid.provider", new File(app.getFilesDir(), "a.csv"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void productsShowTitleAndPriceOrNotAvailable() {
        // Only the one-hour product is listed, so the other two read Not available and their
        // buttons are disabled.
        IabHelper.listProduct(ONE_HOUR, "One hour", "$0.99");
        open(3600);
        assertEquals("One hour", text(R.id.txtInAppOneHour));
        assertEquals("$0.99", text(R.id.btnOneHour));
        assertTrue(about.findViewById(R.id.btnOneHour).isEnabled());
        assertEquals("Not available", text(R.id.txtInAppTenHour));
        assertFalse(about.findViewById(R.id.btnTenHour).isEnabled());
        assertEquals("Not available", text(R.id.txtUnlimited));
        assertFalse(about.findViewById(R.id.btnUnlimited).isEnabled());
        assertEquals(View.GONE, about.findViewById(R.id.screen_wait).getVisibility());
    }

    @Test
    public void unpaidPurchasesLeaveBankAsItWas() {
        listProducts();
        open(1234);
        // A RESULT_OK answer with no payment must leave the bank unchanged for each product. A
        // cancelled purchase must do the same once paying succeeds.
        for (int button : new int[] {R.id.btnOneHour, R.id.btnTenHour, R.id.btnUnlimited}) {
            buy(button, Activity.RESULT_OK);
            assertEquals(1234.0, cValues.getSecondsBank(app), 0.0);
        }
        IabHelper.setPaid(true);
        buy(R.id.btnOneHour, Activity.RESULT_CANCELED);
        assertEquals(1234.0, cValues.getSecondsBank(app), 0.0);
    }

    @Test
    public void paidHourPacksAreCreditedAfterConsume() {
        listProducts();
        IabHelper.setPaid(true);
        // 5400.8 s plus one hour is expected to be 9000.0, not 9000.8, so the fraction is dropped;
        // 9000 s shows as 02:30:00.
        open(5400.8);
        buy(R.id.btnOneHour, Activity.RESULT_OK);
        assertEquals(9000.0, cValues.getSecondsBank(app), 0.0);
        assertEquals("02:30:00", text(R.id.txtAvailableTime));

        // Each case is button, starting bank, expected bank. A negative bank, including the
        // unlimited -1000, counts from zero: -50 plus one hour gives 3600 and -1000 plus ten hours
        // gives 36000, while 100 + 36000 gives 36100.
        Object[][] cases = {{R.id.btnOneHour, -50.0, 3600.0}, {R.id.btnTenHour, 100.0, 36100.0}, {R.id.btnTenHour, -1000.0, 36000.0}};
        for (Object[] c : cases) {
            cValues.setSecondsBank((Double) c[1], app);
            buy((Integer) c[0], Activity.RESULT_OK);
            assertEquals("bank " + c[1], (Double) c[2], cValues.getSecondsBank(app), 0.0);
        }
    }

    @Test
    public void paidUnlimitedSubscriptionShowsUnlimited() {
        listProducts();
        IabHelper.setPaid(true);
        open(100);
        buy(R.id.btnUnlimited, Activity.RESULT_OK);
        // The unlimited purchase sets the bank to -1000 rather than adding to it.
        assertEquals(-1000.0, cValues.getSecondsBank(app), 0.0);
        assertEquals("Unlimited", text(R.id.txtAvailableTime));
    }

    @Test
    public void inventoryQueryAppliesOwnedUnlimited() {
        // When the inventory says unlimited is not owned, a bank of -1000 drops to 3600; when it
        // is owned, a bank of 500 becomes -1000.
        IabHelper.own(UNLIMITED, false);
        open(-1000);
        assertEquals(3600.0, cValues.getSecondsBank(app), 0.0);

        IabHelper.own(UNLIMITED, true);
        open(500);
        assertEquals(-1000.0, cValues.getSecondsBank(app), 0.0);
        assertEquals("Unlimited", text(R.id.txtAvailableTime));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesInventoryAgain() {
        open(500);
        IabHelper.own(UNLIMITED, true);
        // Ownership set after the screen opened reaches the bank only through this broadcast,
        // which makes the screen query the inventory again.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertEquals(-1000.0, cValues.getSecondsBank(app), 0.0);
    }
}
