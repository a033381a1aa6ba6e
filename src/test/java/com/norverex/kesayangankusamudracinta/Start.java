/*
 * The Host serves tracks and binds the cache service before the activity is created, and
 * stopServer runs in finally, so the server shuts down even when a lookup, parse or click throws.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the player screen under Robolectric with the stand-in track server running, prints the
 * tracks it lists and, given -Dtrack=N, taps row N and prints the dialog that opens. Run by name
 * (see README); surefire's default includes leave it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.serveTracks();
        host.bindCacheService();
        try {
            Audioplayer_1591409395_fd66b50a80 player = Robolectric.setupActivity(Audioplayer_1591409395_fd66b50a80.class);
            host.settle();
            RecyclerView list = (RecyclerView) player.findViewById(R.id.tracks);
            System.out.println("Tracks:");
            // Only children the RecyclerView has laid out are counted, and each row is cast
            // straight to a TextView.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + ((TextView) list.getChildAt(i)).getText());
            }
            String track = System.getProperty("track", "");
            if (!track.isEmpty()) {
                // Row numbers are 1-based like the printed list, so -Dtrack=2 clicks child 1; a
                // value that is not a number fails the parse.
                list.getChildAt(Integer.parseInt(track) - 1).performClick();
                host.settle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println("Dialog " + (dialog.isShowing() ? "showing" : "closed") + ":");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            host.stopServer();
        }
    }

    /**
     * Walks the view tree depth first and prints only visible TextViews with text, wrapping a
     * Button's label in brackets, so a button labelled OK prints as "  [OK]".
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "  [" : "  ") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        }
    }
}
