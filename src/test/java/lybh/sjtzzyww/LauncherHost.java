/*
 * Runs the Launcher activity under Robolectric and prints what it does, for a person to read
 * rather than to check. A watcher on the loading view prints each text it shows. The storage grant
 * is recorded in the shadow application and then delivered through the permission callback. The
 * main looper is then pumped until the launcher finishes, and afterwards the external files tree
 * and the extras of the first started activity are printed.
 */
package lybh.sjtzzyww;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, with Robolectric standing in for the phone: starts the Launcher, grants the
 * storage request as the user's tap would, and prints what the app shows, writes and starts.
 * Run by `mvn -B test -Dtest=LauncherHost`; it is not a test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherHost {
    @Test
    public void run() throws Exception {
        // setup() has already run the launcher's start-up by this point, so texts shown before the
        // watcher is attached are not printed.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ((TextView) launcher.findViewById(R.id.loading)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                System.out.println("loading: " + s);
            }
        });
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        shadowOf(launcher.getApplication()).grantPermissions(storage);
        launcher.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        // The worker posts its progress and handover to the main looper, so the looper must be
        // idled repeatedly. The 10 ms sleep lets the worker run between rounds, and the 60 s bound
        // ends a run whose launcher never finishes.
        for (long end = System.currentTimeMillis() + 60000; !launcher.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(launcher.getExternalFilesDir(""));
        // Only the first queued start is printed, and the result is null when the launcher started
        // nothing.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent != null) {
            System.out.println("started: " + intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                System.out.println("  " + key + " = " + intent.getExtras().get(key));
            }
        }
    }

    /**
     * Prints depth-first. listFiles returns null for a plain file, which stops the recursion
     * there.
     */
    private static void print(File f) {
        System.out.println("file: " + f);
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                print(child);
            }
        }
    }
}
