package com.garvetec.ipfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric: MainActivity from the launcher intent, and prints
 * what its screen shows. With -Dlist=SECONDS it then presses 'select your Acme system' and prints
 * each row of the device list as it appears, for that long. Run by the README's start command,
 * not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity main = ScreensTest.launch();
        System.out.println("=== main screen");
        print(main.findViewById(android.R.id.content));

        int seconds = Integer.getInteger("list", 0);
        if (seconds == 0)
            return;
        ListActivity list = (ListActivity) ScreensTest.press(main, R.id.select);
        System.out.println("=== device list, for " + seconds + " s");
        ListView rows = list.findViewById(R.id.devicelist);
        int shown = 0;
        for (int s = 0; s < seconds * 4; s++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
            for (; shown < rows.getCount(); shown++)
                System.out.println("  " + rows.getItemAtPosition(shown));
        }
        print(list.findViewById(android.R.id.content));
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof Button)
            System.out.println("[ " + ((Button) view).getText() + " ]");
        else if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
        else if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
