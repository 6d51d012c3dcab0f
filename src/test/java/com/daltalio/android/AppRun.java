package com.daltalio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.daltalio.android.data.AppEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does: the launcher imports the bundled content, and the screen that it
 * opens is started in its turn.
 */
final class AppRun {

    private AppRun() {
    }

    /**
     * Runs the launcher until the import has finished, adding each text that it shows to shown;
     * returns the intent that it started, or null when it stopped on an error.
     */
    static Intent start(final List<String> shown) throws InterruptedException {
        // Only create runs here. The import starts in onCreate, but its texts wait on the main
        // looper until the loop below idles it, after the watcher is attached.
        ActivityController<CBStartViewActivity> controller = Robolectric.buildActivity(CBStartViewActivity.class).create();
        Activity start = controller.get();
        ((TextView) start.findViewById(R.id.text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                // Every change is recorded, so the list holds each progress text in order.
                shown.add(text.toString());
            }
        });
        controller.start().resume().visible();
        // The 20 s cap ends the wait on a stuck import instead of hanging the test.
        long end = System.currentTimeMillis() + 20000;
        while (!start.isFinishing() && System.currentTimeMillis() < end) {
            // The sleep lets the import thread work, and idle then delivers its messages.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This is null when the launcher did not finish, because no screen was started.
        return shadowOf(start).getNextStartedActivity();
    }

    /**
     * Forgets what the app's singletons took from an earlier test's application, as a new process
     * would.
     */
    static void reset() throws IllegalAccessException {
        // Only instance fields are cleared; DATA itself stays the same object.
        for (Field field : AppEnvironment.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(AppEnvironment.DATA, null);
            }
        }
        LinkOpener.defaultOpener.eventHandler = null;
    }

    /** Starts, resumes and shows the activity that the intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name, and the cast is unchecked.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
