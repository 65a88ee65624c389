/*
 * Launches the app through Host.startApp and prints the text of every row in its track list;
 * nothing is asserted.
 */
package com.lanmerix.Shatunovmp3.qoshiqlar;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and prints what its launcher activity lists (README)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ListView list = Host.startApp().findViewById(R.id.tracks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds each row afresh, and each row must be a
            // TextView or the cast fails.
            System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
    }
}
