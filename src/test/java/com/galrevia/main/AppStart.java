/*
 * Launches the app the way the launcher does, follows it to the screen it opens, and prints that
 * screen's class and the visible text of its views. start builds the splash activity from the
 * package's launch intent and waits through nextStarted for the activity it starts. It then starts
 * that activity with its intent, and print walks the view tree.
 */
package com.galrevia.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README), not a test: starts the club service replacement, launches the
 * app in Robolectric as a tap on its icon does (CLApplication, then the launcher activity), lets
 * it run to the screen it opens and prints that screen's class and visible texts.
 */
public class AppStart extends ClubAppTestCase {

    @Test
    public void start() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup takes the splash screen through its full start-up, so the splash screen can start
        // the next activity.
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = nextStarted();
        Activity screen = start(classOf(next), next);
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Loads the class named in the intent's component; the unchecked cast holds only if
            // that name is an activity class.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text prints its hint in brackets, and with no hint it prints [null].
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
