/*
 * Follows the launch chain one activity at a time and prints what each one shows. The main looper
 * is idled after each build so that posted work runs, and activities that finish themselves are
 * marked. The chain is capped at 10 activities, so two activities that start each other cannot
 * loop forever.
 */
package com.telvatia.jhzlsy.yw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, the host here (run by the README's start command, not by the
 * test suite): starts the manifest's LAUNCHER activity, then each activity that one starts, and
 * prints every activity shown with its view tree.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int shown = 0; intent != null && intent.getComponent() != null && shown < 10; shown++) {
            // asSubclass throws a ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs work posted during creation, so the printed tree and the next started intent
            // reflect it.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Activity " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.findViewById(android.R.id.content), "  ");
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void print(View view, String indent) {
        // Ids are printed by their resource entry name, for example " #tvTitle"; views without an
        // id print nothing here.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // Only TextView and its subclasses show their text, in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first: each level adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
