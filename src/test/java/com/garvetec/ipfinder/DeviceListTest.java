/*
 * Exercises the device list screen against real UDP hellos sent by AcmeSystem to the loopback
 * port, with Robolectric running the activities. Each test sends hellos through waitFor until the
 * listener's entries and the ListView rows reach the expected state, then checks row text, entry
 * strings or broadcast counts; navigation reuses ScreensTest's helpers.
 */
package com.garvetec.ipfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AcmeSystem;

/**
 * The device list with systems (the stand-in in stubs/) sending hellos to 127.0.0.1:4002. Every
 * list screen starts a listener that never ends; a hello reaches the newest one's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /** Sends the hellos, as systems repeat theirs, until done or 10 s are over. */
    static void waitFor(BooleanSupplier done, byte[]... hellos) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Hellos are sent again each round because the newest listener may not have bound its
            // socket when the first ones go out, and UDP may drop them.
            send(hellos);
            Thread.sleep(100);
            // Running queued main-looper tasks lets row updates the listener posted to the UI
            // thread reach the ListView before the check repeats.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void send(byte[]... hellos) throws Exception {
        for (byte[] hello : hellos)
            AcmeSystem.send(hello, InetAddress.getLoopbackAddress(), 4002);
    }

    static ListView rows(ListActivity list) {
        return list.findViewById(R.id.devicelist);
    }

    static List<MulticastListener.DeviceEntry> heard(ListActivity list) {
        return list.clMCast.getDeviceList();
    }

    /**
     * Counts every broadcast with that action recorded by Robolectric's shadow, so tests compare
     * counts before and after instead of expecting a fixed number.
     */
    static long reports() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.garvetec.ipfilter.gothello".equals(i.getAction())).count();
    }

    @Test
    public void listShowsHeardSystemsAndAClickPicksOne() throws Exception {
        // the third has a binary attribute of 30 bytes (type 130) before its product, 3
        byte[] plain = AcmeSystem.hello(1111125, 3, 1, false);
        // The copy gets 32 extra bytes: the 11-byte header is kept, byte 10 raises the attribute
        // count from 2 to 3, bytes 11 to 42 hold the new attribute with type 130 in byte 12, and
        // the product and version attributes (plain bytes 11 to 22) move to 43 to 54.
        byte[] binary = new byte[plain.length + 32];
        System.arraycopy(plain, 0, binary, 0, 11);
        binary[10] = 3;
        binary[12] = (byte) 130;
        System.arraycopy(plain, 11, binary, 43, 12);
        ListActivity list = (ListActivity) ScreensTest.press(ScreensTest.launch(), R.id.select);
        waitFor(() -> heard(list).size() == 3 && rows(list).getCount() == 3,
                AcmeSystem.hello(1234525, 2, 500, false), AcmeSystem.hello(5432125, 25, 101, false), binary);

        // product 2 is an Actuator4: the serial's last two digits become 24
        assertEquals("Actuator4 SNR 12345.24 IP 127.0.0.1", rows(list).getItemAtPosition(0));
        assertEquals("MusicCenter SNR 54321.25 IP 127.0.0.1", rows(list).getItemAtPosition(1));
        assertEquals("CardHost SNR 11111.03 IP 127.0.0.1", rows(list).getItemAtPosition(2));
        assertEquals("1234524\tV5.00\t127.0.0.1", heard(list).get(0).toString());

        // a click acts on its own screen, also after another list screen was opened
        Robolectric.buildActivity(ListActivity.class).setup();
        shadowOf(rows(list)).performItemClick(1);
        Activity main = ScreensTest.follow(list);
        assertEquals("The serialnumber is 54321.25", ScreensTest.text(main, R.id.maininfo2));
        assertEquals("The IP address is 127.0.0.1", ScreensTest.text(main, R.id.maininfo3));
    }

    @Test
    public void listenerListsV7AndSkipsRepeatsAndForeignPackets() throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        // A V7 hello carries no product, so the row starts with an empty name, and serial 100021
        // prints as 1000.21.
        byte[] v7 = AcmeSystem.hello(100021, 0, 500, true);
        waitFor(() -> rows(list).getCount() == 1 && heard(list).size() == 1, v7);
        assertEquals(" SNR 1000.21 IP 127.0.0.1", rows(list).getItemAtPosition(0));
        assertEquals("100021\tV5.00\t127.0.0.1", heard(list).get(0).toString());

        byte[] otherMagic = AcmeSystem.hello(2222225, 0, 1, false);
        otherMagic[0] = 104;
        byte[] tooShort = Arrays.copyOf(AcmeSystem.hello(3333325, 0, 1, false), 10);
        byte[] otherType = AcmeSystem.hello(4444422, 0, 1, false);
        // None of these may add a row: the V7 repeat is already listed, and the others have a
        // wrong first byte, only 10 bytes, or the content the test names otherType.
        send(v7, otherMagic, tooShort, otherType);
        // a good hello sent after them shows they were read
        waitFor(() -> heard(list).size() >= 2 && rows(list).getCount() >= 2, AcmeSystem.hello(5555526, 0, 1, false));
        assertEquals(2, heard(list).size());
        assertEquals(2, rows(list).getCount());
        assertEquals(" SNR 55555.26 IP 127.0.0.1", rows(list).getItemAtPosition(1));
    }

    @Test
    public void silentSystemTurnsInvalidAndIsReportedAgain() throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        byte[] hello = AcmeSystem.hello(1234526, 0, 1, false);
        waitFor(() -> heard(list).size() == 1, hello);
        MulticastListener.DeviceEntry entry = heard(list).get(0);
        long reports = reports();

        // With no hellos passed, waitFor only polls, so silence alone must make the entry invalid;
        // resending then revalidates it with exactly one more report.
        waitFor(() -> !entry.bValid);
        waitFor(() -> entry.bValid, hello);
        assertEquals(reports + 1, reports());
    }

    @Test
    public void listenerReleasesWifiLockWhenItEnds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A listener built with null as its second argument is started and interrupted; once it
        // ends, no Wi-Fi lock may stay active.
        MulticastListener listener = new MulticastListener(app, null);
        listener.start();
        listener.interrupt();
        listener.join(10000);
        assertFalse(listener.isAlive());
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }
}
