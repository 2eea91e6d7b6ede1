/*
 * Prints the launcher screen's title and then, depth first, the text of every shown, non-empty
 * TextView, each on its own line indented by two spaces.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: it opens the manifest's launcher screen, runs the services
 * that it starts, and prints what the screen shows.
 * Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Activity screen = new AppHost().launch().get();
        System.out.println("Screen: " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A TextView that is hidden or empty prints nothing. Only ViewGroups are descended into,
        // and the children of a hidden group are still visited but each fails isShown.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
