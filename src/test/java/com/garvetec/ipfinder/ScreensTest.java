/*
 * Drives the app's screens under Robolectric as a user would: launch builds MainActivity from a
 * launcher intent, press clicks a button and builds whatever screen that click started, and pick
 * builds MainActivity with the ip and serial extras a list click sends. The tests check what each
 * screen shows, that a selection persists across launches, and that a chosen system's page opens
 * in BrowserActivity.
 */
package com.garvetec.ipfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens as the app joins them: each press starts the next screen, which is then built. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Builds the screen that the given one started last. */
    static Activity follow(Activity from) throws Exception {
        // Takes the next intent the screen started from Robolectric's record and builds the
        // activity class it names with that same intent, so the new screen sees the extras as it
        // would in the app.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static Activity press(Activity screen, int button) throws Exception {
        screen.findViewById(button).performClick();
        return follow(screen);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The ip key is the one BrowserActivity reads; building MainActivity with both extras stands
     * for returning from a click in the device list.
     */
    static Activity pick(String ip, String snr) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("com.garvetec.ipfinder.selected.ip", ip)
                .putExtra("com.garvetec.ipfinder.selected.snr", snr);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void assertBrowserOpened(Activity from, String ip) throws Exception {
        Activity browser = follow(from);
        assertEquals(BrowserActivity.class, browser.getClass());
        // The WebView is the only view BrowserActivity sets as content, so it is child 0 of the
        // content frame.
        ViewGroup content = browser.findViewById(android.R.id.content);
        assertEquals("http://" + ip, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void launchWithNothingSaved() {
        Activity main = launch();
        // Robolectric starts each test with empty app storage, so nothing is selected here.
        assertEquals("No Acme system is currently selected.", text(main, R.id.maininfo1));
        assertEquals("Please touch 'select your Acme system' to continue.", text(main, R.id.maininfo2));
        assertEquals("For more informations visit service.acme.example", text(main, R.id.maininfo3));
        assertEquals("", text(main, R.id.maininfo4));
        assertEquals(View.GONE, main.findViewById(R.id.controlsystem).getVisibility());
    }

    @Test
    public void pickFromListSavesShowsAndOpensBrowser() throws Exception {
        Activity main = pick("127.0.0.1", "12345.24");
        assertEquals("The serialnumber is 12345.24", text(main, R.id.maininfo2));
        assertEquals("The IP address is 127.0.0.1", text(main, R.id.maininfo3));
        assertEquals(View.VISIBLE, main.findViewById(R.id.controlsystem).getVisibility());
        assertBrowserOpened(main, "127.0.0.1");

        // remembered: the launcher shows it again
        assertEquals("The IP address is 127.0.0.1", text(launch(), R.id.maininfo3));
    }

    @Test
    public void controlSystemReopensBrowserForSavedIp() throws Exception {
        pick("127.0.0.1", "12345.24");
        // The control button starts a screen that shows the saved serial and in turn starts the
        // browser.
        Activity again = press(launch(), R.id.controlsystem);
        assertEquals("The serialnumber is 12345.24", text(again, R.id.maininfo2));
        assertBrowserOpened(again, "127.0.0.1");
    }

    @Test
    public void settingsRemovesTheSelection() throws Exception {
        // Without a saved selection the remove button stays hidden.
        assertEquals(View.GONE, press(launch(), R.id.settings).findViewById(R.id.removecurrent).getVisibility());

        pick("127.0.0.1", "12345.24");
        Activity settings = press(launch(), R.id.settings);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.removecurrent).getVisibility());
        // Removing starts a main screen that already shows the empty state.
        Activity main = press(settings, R.id.removecurrent);
        assertEquals("No Acme system is currently selected.", text(main, R.id.maininfo1));
        assertEquals(View.GONE, main.findViewById(R.id.controlsystem).getVisibility());
    }

    @Test
    public void backButtonsLeadToMain() throws Exception {
        assertEquals(MainActivity.class, press(press(launch(), R.id.settings), R.id.back).getClass());
        assertEquals(MainActivity.class, press(press(launch(), R.id.select), R.id.back).getClass());
    }
}
