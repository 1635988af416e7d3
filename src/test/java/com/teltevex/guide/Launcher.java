/*
 * Runs the guide under Robolectric as a program. It fakes the manufacturer from the brand
 * property, starts MainActivity as the launcher would, and prints its screen. It then taps the
 * install button once, waits, and prints the screen again with the latest toast and any activity
 * started. settle pumps the main looper so results that background threads post reach the
 * activity.
 */
package com.teltevex.guide;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.teltevex.guide.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The start: the host's part for MainActivity, on Robolectric's device of the brand property. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws InterruptedException {
        ShadowBuild.setManufacturer(System.getProperty("brand"));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = settle(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
        print(activity);
        activity.clickAction(activity.installButton);
        print(settle(activity));
        // getNextStartedActivity is null when nothing was started, for example when no installer
        // intent was sent.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\nstarted: " + shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the main looper until the guide is closed or idle. */
    public static MainActivity settle(MainActivity activity) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds. The loop stops early once the activity
        // finishes, or once it is no longer checking and shows no download progress.
        for (int i = 0; i < 100 && !activity.isFinishing() && (MainActivity.status == MainActivity.InstallStatus.CHECKING
                || activity.downloadProgressBar.getVisibility() == View.VISIBLE); i++) {
            Thread.sleep(100);
            // Robolectric's paused looper runs posted tasks only when idled, so results from
            // network threads arrive only here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static void print(MainActivity activity) {
        // One line: check text, action text, and button text with a disabled mark, then the
        // deep-guard and closed markers when they apply.
        System.out.println(activity.checkDescView.getText() + " | " + activity.actionDescView.getText() + " | "
                + activity.installButton.getText() + (activity.installButton.isClickable() ? "" : " (disabled)")
                + (activity.deepGuardModeView.getVisibility() == View.VISIBLE ? " | deep-guard notice" : "")
                + (activity.isFinishing() ? " | closed" : ""));
    }
}
