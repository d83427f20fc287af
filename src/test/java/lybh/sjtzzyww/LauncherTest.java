/*
 * Checks the Launcher's paths under Robolectric: opening, denial, a grant that unpacks and hands
 * over, a later start, a failed unpack, and copyDataRec. open records every loading text into
 * texts, and answer delivers the user's storage choice. idleUntil pumps the main looper while the
 * worker runs, engineIntent drains the started activities for the engine handover, and bundled
 * reads the expected bytes from the source assets.
 */
package lybh.sjtzzyww;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The action the handover intent carries; engineIntent matches started activities on it.
     */
    private static final String ENGINE = "lybh.sjtzzyww.rpgmvxace.MainActivity";

    /**
     * Holds every text the loading view showed, in order. JUnit makes a new instance per test, so
     * each test starts with an empty list.
     */
    private final List<String> texts = new ArrayList<>();

    private Launcher open() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ((TextView) launcher.findViewById(R.id.loading)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return launcher;
    }

    /**
     * The permission is granted in the shadow application only for a grant, so a denial leaves it
     * ungranted. Request code 1 matches the code the launcher asks with.
     */
    private static void answer(Launcher launcher, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(launcher.getApplication()).grantPermissions(STORAGE);
        }
        launcher.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {result});
    }

    /** Idles the main looper while the worker thread unpacks, until the launcher finishes or, with textStart given, a text shows that starts so. */
    private void idleUntil(Launcher launcher, String textStart) throws InterruptedException {
        // Returns silently after 30 s, so a timeout shows up as a failed assertion in the caller.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest text counts, so a matching text that has since been replaced does
            // not end the wait.
            if (launcher.isFinishing() || (textStart != null && !texts.isEmpty() && texts.get(texts.size() - 1).startsWith(textStart))) {
                return;
            }
        }
    }

    private static Intent engineIntent(Launcher launcher) {
        // Each call removes one intent from the queue, so other started activities are skipped and
        // consumed.
        for (Intent i = shadowOf(launcher).getNextStartedActivity(); i != null; i = shadowOf(launcher).getNextStartedActivity()) {
            if (ENGINE.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static byte[] bundled(String name) throws Exception {
        // The path is relative to the working directory, which is the module root under Maven.
        return Files.readAllBytes(new File("src/main/assets", name).toPath());
    }

    @Test
    public void openShowsLoadingAndAsksForStorage() {
        Launcher launcher = open();
        assertTrue(launcher.findViewById(R.id.loading).isShown());
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // Nothing is unpacked before the user answers.
        assertFalse(new File(launcher.getExternalFilesDir(""), "assets").exists());
    }

    @Test
    public void denialClosesWithoutUnpackingOrStarting() throws Exception {
        Launcher launcher = open();
        answer(launcher, PackageManager.PERMISSION_DENIED);
        // Sleeping and then idling lets anything the launcher posted after the denial run before
        // the checks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        File ext = launcher.getExternalFilesDir("");
        assertTrue(launcher.isFinishing());
        assertFalse(new File(ext, "assets").exists());
        assertFalse(new File(ext, "lybh").exists());
        assertNull(engineIntent(launcher));
    }

    @Test
    public void grantUnpacksTheGameAndHandsOverToTheEngine() throws Exception {
        Launcher launcher = open();
        answer(launcher, PackageManager.PERMISSION_GRANTED);
        idleUntil(launcher, null);
        File ext = launcher.getExternalFilesDir("");
        // The zip must be copied under assets byte for byte.
        assertArrayEquals(bundled("RTP100.zip"), Files.readAllBytes(new File(ext, "assets/RTP100.zip").toPath()));
        assertTrue(new File(ext, "Graphics/placeholder.png").length() > 0);
        // The unpack leaves out entries such as AndroidManifest.xml and res.
        assertFalse(new File(ext, "AndroidManifest.xml").exists());
        assertFalse(new File(ext, "res").exists());
        // The lybh marker exists only after a successful unpack;
        // laterStartHandsOverAtOnceWithoutUnpacking relies on it.
        assertTrue(new File(ext, "lybh").exists());
        assertTrue(texts.contains("开始释放资源：assets/RTP100.zip"));
        assertTrue(texts.contains("开始释放资源：Graphics/placeholder.png"));

        Intent intent = engineIntent(launcher);
        assertEquals(new File(ext, "assets").getAbsolutePath(), intent.getStringExtra("rgaPath"));
        assertEquals("Game.exe", intent.getStringExtra("execFile"));
        // The default passed here is true, so reading false proves the launcher stored the flag.
        assertFalse(launcher.getPreferences(Context.MODE_PRIVATE).getBoolean("downloadRPGVXACE", true));
        assertTrue(launcher.isFinishing());
        // No open descriptor may resolve under the external directory, which shows the unpack
        // closed every stream it opened.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(ext.getCanonicalPath()));
        }
    }

    @Test
    public void laterStartHandsOverAtOnceWithoutUnpacking() throws Exception {
        // Granting storage and creating the marker before setup lets the launcher skip both the
        // request and the unpack.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        File ext = RuntimeEnvironment.getApplication().getExternalFilesDir("");
        assertTrue(new File(ext, "lybh").createNewFile());
        Launcher launcher = open();
        assertTrue(launcher.isFinishing());
        assertEquals(ENGINE, engineIntent(launcher).getAction());
        assertFalse(new File(ext, "assets").exists());
    }

    @Test
    public void failedUnpackShowsTheErrorAndStartsNothing() throws Exception {
        Launcher launcher = open();
        File ext = launcher.getExternalFilesDir("");
        // A plain file named assets blocks the directory, so writing assets/RTP100.zip fails and
        // the error text starts with that path.
        assertTrue(new File(ext, "assets").createNewFile());
        answer(launcher, PackageManager.PERMISSION_GRANTED);
        // The wait is for the error text because a failure does not finish the launcher, and
        // without it the wait would run the full 30 s.
        idleUntil(launcher, ext.getPath());
        assertTrue(texts.get(texts.size() - 1).startsWith(new File(ext, "assets/RTP100.zip").getPath()));
        assertFalse(new File(ext, "lybh").exists());
        assertFalse(launcher.isFinishing());
        assertNull(engineIntent(launcher));
    }

    @Test
    public void copyDataRecCopiesBundledAssetsToSharedStorage() throws Exception {
        Launcher launcher = open();
        // With empty arguments the copy goes to shared storage under lybh.sjtzzywwishanghuoche,
        // and the progress text names the file without the assets prefix.
        launcher.copyDataRec("", "");
        // One idle delivers any text posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        File copy = new File(Environment.getExternalStorageDirectory(), "lybh.sjtzzywwishanghuoche/RTP100.zip");
        assertArrayEquals(bundled("RTP100.zip"), Files.readAllBytes(copy.toPath()));
        assertTrue(texts.contains("开始释放资源：RTP100.zip"));
    }
}
