/*
 * Robolectric tests for the main captioning screen, MainActivity. Each test stores a starting bank
 * or transcript and builds the screen through Screens.startMain. It then drives the screen by
 * tapping views, menu items and dialog buttons, or by firing callbacks on the
 * ShadowSpeechRecognizer. Checks cover view text, sizes and colours, the drawable resource behind
 * image buttons, the bank and word count from cValues, files on external storage and session rows
 * read back through cData. File writes run as AsyncTasks, so tests that read files call mount
 * first and awaitSaves before reading.
 */
package com.zenvavan.visualhearingaid;

import static com.zenvavan.visualhearingaid.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    MainActivity main;

    TextView view(int id) {
        return main.findViewById(id);
    }

    String text(int id) {
        return view(id).getText().toString();
    }

    /**
     * Identifies an image button's current picture by the drawable resource id it was created
     * from, so icon changes can be compared with R.drawable ids.
     */
    int image(int id) {
        return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The window background, whose colour signals how much time is left.
     */
    int background() {
        return ((ColorDrawable) main.findViewById(R.id.content_main).getBackground()).getColor();
    }

    /**
     * Opens the typing dialog from the menu, fills its edit field and confirms it.
     */
    void typeMessage(String message) {
        menu(main, R.id.btnTYPEING);
        AlertDialog typing = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(typing).getView()).setText(message);
        typing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Every stored session row. The columns read below are 2 word count, 3 duration in seconds, 5
     * total word count and 7 input type.
     */
    Cursor sessions() {
        return new cData(app).open().ExportVhaSession();
    }

    @Test
    public void opensWithCaptionTranscriptColourNetworkAndPermissions() throws Exception {
        // The stored transcript is loaded at start-up; its lines come back joined by CRLF, without
        // the trailing line break.
        Files.write(storageFile("visual_hearing_aid.txt").toPath(), "first\nsecond\n".getBytes());
        main = startMain();

        assertEquals("Visual Hearing Aid from Sample Studio", text(R.id.txtDictation));
        assertEquals(3, view(R.id.txtDictation).getMaxLines());
        assertEquals("first\r\nsecond", text(R.id.txtLog));
        assertEquals(Color.rgb(230, 230, 230), background());
        assertEquals(R.drawable.internet_online, image(R.id.btnNetWork));
        assertEquals(R.drawable.microphone_waiting_top, image(R.id.microphoneButtonTop));
        // Both permissions must be among those in the last request; other permissions may be asked
        // for as well.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)));
    }

    @Test
    public void networkButtonIsCheckedEveryFiveSeconds() {
        main = startMain();
        // With no active network, the icon changes only at the next check, five seconds later on
        // the shadow clock.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        idle();
        assertEquals(R.drawable.internet_offline, image(R.id.btnNetWork));
    }

    @Test
    public void backgroundColourFollowsSecondsBank() {
        // Banks paired with expected colours. Above 300 s is grey, above 0 up to 300 is yellow,
        // above -300 up to 0 is orange, and -300 or less is red, except -1000 (unlimited), which
        // is grey. Microphones stay enabled above -300 or at -1000, so only the red case disables
        // them.
        double[] banks = {-1000, 301, 300, 0.5, 0, -299, -300};
        int[] colours = {Color.rgb(230, 230, 230), Color.rgb(230, 230, 230), Color.rgb(255, 255, 102), Color.rgb(255, 255, 102),
                Color.rgb(255, 128, 0), Color.rgb(255, 128, 0), Color.rgb(255, 0, 0)};
        for (int i = 0; i < banks.length; i++) {
            cValues.setSecondsBank(banks[i], app);
            main = startMain();
            assertEquals("bank " + banks[i], colours[i], background());
            assertEquals(banks[i] > -300 || banks[i] == -1000, main.findViewById(R.id.microphoneButtonTop).isEnabled());
            assertEquals(banks[i] > -300 || banks[i] == -1000, main.findViewById(R.id.microphoneButtonBOTTOM).isEnabled());
        }
    }

    @Test
    public void listeningCaptionsSpeechChargesBankAndLogsSession() {
        cValues.setSecondsBank(302.5, app);
        main = startMain();

        // Listening begins with a Starting... progress dialog that closes when the recognizer
        // reports ready; the caption then reads ... until results arrive.
        tap(main.getWindow().getDecorView(), R.id.microphoneButtonBOTTOM);
        ProgressDialog starting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(starting.isShowing());
        assertEquals("Starting...", shadowOf(starting).getMessage().toString());
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertFalse(starting.isShowing());
        assertEquals(R.drawable.microphone_bottom, image(R.id.microphoneButtonBOTTOM));
        assertEquals("...", text(R.id.txtDictation));

        // The timer is run by hand after moving the clock 2.5 s, so the charge is exact: 302.5 -
        // 2.5 = 300.0, which falls in the yellow band.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        main.updateTimer.run();
        recognizer.triggerOnPartialResults(results("where is"));
        // Partial results are only capitalised; final ones also get punctuation, a question mark
        // for where is it and a full stop for see you.
        assertEquals("Where is", text(R.id.txtDictation));
        recognizer.triggerOnEndOfSpeech();
        // End of speech switches the icon back to waiting before the final result is applied.
        assertEquals(R.drawable.microphone_waiting_bottom, image(R.id.microphoneButtonBOTTOM));
        recognizer.triggerOnResults(results("where is it"));
        idle();

        assertEquals("Where is it?", text(R.id.txtDictation));
        assertEquals(3, cValues.getTotalWordCount(app));
        assertEquals(300.0, cValues.getSecondsBank(app), 0.0);
        assertEquals(Color.rgb(255, 255, 102), background());

        recognize(main, "see you", 1000);
        assertEquals("See you.", text(R.id.txtDictation));
        // The new result pushes the earlier caption to the top of the log, followed by a blank
        // line.
        assertTrue(text(R.id.txtLog).startsWith("Where is it?\n\n"));
        assertEquals(5, cValues.getTotalWordCount(app));
        // One more second is charged, 300 - 1 = 299, with 0.05 s allowed for clock rounding.
        assertEquals(299.0, cValues.getSecondsBank(app), 0.05);

        Cursor rows = sessions();
        assertEquals(2, rows.getCount());
        // First row: 3 words, 2.5 s, running total 3, input MIC.
        assertEquals(Arrays.asList("3", "2.5", "3", "MIC"),
                Arrays.asList(rows.getString(2), rows.getString(3), rows.getString(5), rows.getString(7)));
    }

    @Test
    public void unlimitedBankIsNotCharged() {
        // At -1000 no time is taken off, but the session is still logged.
        cValues.setSecondsBank(-1000.0, app);
        main = startMain();
        recognize(main, "hello", 4000);
        assertEquals(-1000.0, cValues.getSecondsBank(app), 0.0);
        assertEquals(1, sessions().getCount());
    }

    @Test
    public void secondTapStopsListening() {
        main = startMain();
        startListening(main, 500);
        assertEquals(R.drawable.microphone_top, image(R.id.microphoneButtonTop));
        // A second tap on the same button stops listening and restores the waiting icon.
        tap(main.getWindow().getDecorView(), R.id.microphoneButtonTop);
        assertEquals(R.drawable.microphone_waiting_top, image(R.id.microphoneButtonTop));
    }

    @Test
    public void recognizerErrorsStopListeningExceptBusyAndNoMatch() {
        main = startMain();
        ShadowSpeechRecognizer recognizer = startListening(main, 500);
        // Busy and no-match errors keep listening, while a network error stops it.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(R.drawable.microphone_top, image(R.id.microphoneButtonTop));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(R.drawable.microphone_waiting_top, image(R.id.microphoneButtonTop));
    }

    @Test
    public void textSizeStepsByFivePixelsWithinBounds() {
        main = startMain();
        // One step from the starting size gives 45 px. Forty more steps stop at 200, and forty
        // steps down stop at 18, on both caption and log.
        tap(main.getWindow().getDecorView(), R.id.btnPLUS);
        assertEquals(45f, view(R.id.txtDictation).getTextSize(), 0f);
        assertEquals(45f, view(R.id.txtLog).getTextSize(), 0f);
        for (int i = 0; i < 40; i++) tap(main.getWindow().getDecorView(), R.id.btnPLUS);
        assertEquals(200f, view(R.id.txtDictation).getTextSize(), 0f);
        for (int i = 0; i < 40; i++) tap(main.getWindow().getDecorView(), R.id.btnMINUS);
        assertEquals(18f, view(R.id.txtDictation).getTextSize(), 0f);
        assertEquals(18f, view(R.id.txtLog).getTextSize(), 0f);
    }

    @Test
    public void textColourTogglesOnCaptionAndLog() {
        main = startMain();
        // The colour button switches both views between yellow text on brown and black text on
        // white.
        tap(main.getWindow().getDecorView(), R.id.btnTextColor);
        for (int id : new int[] {R.id.txtDictation, R.id.txtLog}) {
            assertEquals(Color.rgb(255, 255, 0), view(id).getCurrentTextColor());
            assertEquals(Color.rgb(85, 57, 49), ((ColorDrawable) view(id).getBackground()).getColor());
        }
        tap(main.getWindow().getDecorView(), R.id.btnTextColor);
        for (int id : new int[] {R.id.txtDictation, R.id.txtLog}) {
            assertEquals(Color.BLACK, view(id).getCurrentTextColor());
            assertEquals(Color.WHITE, ((ColorDrawable) view(id).getBackground()).getColor());
        }
    }

    @Test
    public void helpOpensHelpPageInBrowser() {
        main = startMain();
        // Help starts a browser view intent for the help page.
        menu(main, R.id.btnHELP);
        Intent browser = lastStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://vha.example/vha/vha_help.html", browser.getDataString());
    }

    @Test
    public void aboutOpensAboutScreen() {
        main = startMain();
        menu(main, R.id.btnABOUT);
        assertEquals(vha_about.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void typedMessageIsPostedAndEarlierCaptionArchived() {
        main = startMain();
        typeMessage("hello there");
        assertEquals("hello there", text(R.id.txtDictation));

        // Opening the typing dialog again archives the current caption to the log and resets it to
        // ..., even when the dialog is then cancelled.
        menu(main, R.id.btnTYPEING);
        assertEquals("...", text(R.id.txtDictation));
        assertTrue(text(R.id.txtLog).startsWith("hello there\n\n"));
        AlertDialog typing = ShadowAlertDialog.getLatestAlertDialog();
        typing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(typing.isShowing());
        assertEquals("...", text(R.id.txtDictation));
    }

    @Test
    public void shareSavesThenOffersEmailWithWholeLog() throws Exception {
        mount();
        main = startMain();
        typeMessage("hello there");
        menu(main, R.id.btnSHARE);
        // Share saves the transcript in the background before offering mail, so the chooser is
        // looked for only after the queued writes have run.
        awaitSaves();

        Intent chooser = lastStarted();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", email.getType());
        // The mail body is the whole log, then blank lines, then the app's name.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("hello there\n\n\n\nVisual Hearing Aid"));
        assertEquals(text(R.id.txtLog), read("visual_hearing_aid.txt"));
    }

    @Test
    public void clearAsksFirstThenLogsAndEmptiesEverything() throws Exception {
        mount();
        main = startMain();
        typeMessage("hello there");

        menu(main, R.id.btnCLEAR);
        // Declining the clear keeps the caption and records no session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("hello there", text(R.id.txtDictation));
        assertEquals(0, sessions().getCount());

        menu(main, R.id.btnCLEAR);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming empties the caption, the log and the saved file, and records one session
        // whose input type is CLEARED TEXT.
        awaitSaves();
        assertEquals("...", text(R.id.txtDictation));
        assertEquals("", text(R.id.txtLog));
        assertEquals("", read("visual_hearing_aid.txt"));
        Cursor rows = sessions();
        assertEquals(1, rows.getCount());
        assertEquals("CLEARED TEXT", rows.getString(7));
    }

    @Test
    public void stopSavesLogOnlyWhenStorageIsMounted() throws Exception {
        // The controller is kept so the same activity can be stopped, restarted and stopped again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        typeMessage("not mounted");
        controller.pause().stop();
        awaitSaves();
        // Stopping while storage is not mounted writes nothing.
        assertFalse(storageFile("visual_hearing_aid.txt").exists());

        mount();
        controller.restart().resume();
        typeMessage("mounted");
        controller.pause().stop();
        awaitSaves();
        // The saved log holds the newest message first, each followed by a blank line, so text
        // typed while unmounted is kept and written later.
        assertEquals("mounted\n\nnot mounted\n\n", read("visual_hearing_aid.txt"));
    }
}
