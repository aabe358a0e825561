package com.zenvavan.visualhearingaid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives the app's screens as a user does, for the tests. */
class Screens {

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View activityOrMenu, int id) {
        activityOrMenu.findViewById(id).performClick();
        idle();
    }

    /** Opens the main screen's menu and taps one of its items. */
    static void menu(MainActivity main, int item) {
        tap(main.getWindow().getDecorView(), R.id.btnMenu);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
    }

    static void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static File storageFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(storageFile(name).toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the AsyncTask writes queued so far. */
    static void awaitSaves() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    /** Taps a microphone button and lets the recognizer get ready; the listening timer ticks once after millis. */
    static ShadowSpeechRecognizer startListening(MainActivity main, long millis) {
        tap(main.getWindow().getDecorView(), R.id.microphoneButtonTop);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        main.updateTimer.run();
        return recognizer;
    }

    static Bundle results(String... words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        return results;
    }

    /** One whole recognition: ready, listening for millis, end of speech, the final result. */
    static void recognize(MainActivity main, String speech, long millis) {
        ShadowSpeechRecognizer recognizer = startListening(main, millis);
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnResults(results(speech));
        idle();
    }

    /** The last activity that the app asked to start, other than a permission request. */
    static Intent lastStarted() {
        Intent last = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) last = next;
        }
        return last;
    }
}
