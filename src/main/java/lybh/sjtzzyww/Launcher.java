/*
 * Launcher activity that, on first run, unpacks files from its own APK into the app's external
 * files directory and then hands off to a separate game activity through an implicit intent.
 * onCreate checks the storage permission, and startTransform then either jumps at once when a
 * marker file exists or, on a worker thread, copies the APK's assets entries, unpacks RTP100.zip
 * from the copied folder, creates the marker and jumps. Progress text from the worker reaches the
 * loading TextView only through postMessage, which hops to the main thread. The hand-off passes
 * fixed options as extras, records a per-platform flag in the activity's preferences, and finishes
 * the launcher.
 */
package lybh.sjtzzyww;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Launcher extends Activity {
    /**
     * Public static holders; no method in this class assigns RGA_PATH, RTP_PATH, GAME_FOLDER or
     * CONF_FILE.
     */
    public static String RGA_PATH = "";
    public static String RTP_PATH = "";
    public static String GAME_FOLDER;

    public static String CONF_FILE;
    public static final String CONF_FILE_NAME = "mkxp.conf";

    public static Integer btnOpacity = 100;
    public static Float btnScale = 1.0f;

    /**
     * Platform tags; jumprpgmvxace picks one of them to build the preference key, for example
     * "download" + "RPGVXACE".
     */
    private final String sRPGXP = "RPGXP";
    private final String sRPGVX = "RPGVX";
    private final String sRPGVXACE = "RPGVXACE";
    private static String rgssExt = "";
    /**
     * Static, so the tag chosen by the last jumprpgmvxace call stays set for the life of the
     * process.
     */
    private static String rpgStr = "";
    private static final String TAG = "Launcher";
    private TextView loading;
    private String currentPlatform = sRPGVXACE;
    /**
     * Created while the activity is being constructed on the main thread, so every Runnable posted
     * to it runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Entry point: the permission check decides whether installation starts now or after
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        loading = findViewById(R.id.loading);
        checkPermission();
    }

    /**
     * Extraction runs on a worker thread, and views may only be touched from the UI thread, so
     * text updates are queued on mHandler instead of calling setText directly.
     */
    private void postMessage(final String str) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loading.setText(str);
            }
        });
    }

    /**
     * The marker test runs on the main thread; only a missing marker starts the worker thread.
     */
    private void startTransform() {
        if (isInstalled()) {
            jump();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // RTP100.zip is read from the directory copyAssets fills, so the two steps
                    // must stay in this order. If copyAssets fails, nothing is posted and the
                    // screen keeps showing the error message.
                    if (copyAssets()) {
                        try {
                            extractRTP100();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, "IOException " + e.getMessage());
                        }
                        // Runs whether or not extractRTP100 threw, so an extraction error still
                        // creates the marker and the next launch skips installation.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setInstalled();
                                jump();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Reads externalFilesDir/assets/RTP100.zip, the copy that extractFolder makes of the APK's
     * assets entries. Entries are written under the external files directory itself, not under
     * assets. Any IOException, including one from resolveEntry, stops at that entry and leaves
     * earlier entries on disk.
     */
    private void extractRTP100() throws IOException {
        String zipfileStr = getExternalFilesDir("") + File.separator + "assets" + File.separator + "RTP100.zip";
        File zipfileFile = new File(zipfileStr);

        ZipFile zipFile = new ZipFile(zipfileFile);
        try {
            Enumeration<? extends ZipEntry> zList = zipFile.entries();
            ZipEntry ze;
            while (zList.hasMoreElements()) {
                ze = zList.nextElement();
                String itemName = ze.getName();
                Log.e(TAG, "currentEntry name is " + itemName);
                postMessage("开始释放资源：" + itemName);
                // Throws for entries that would resolve outside the external files directory; see
                // resolveEntry.
                File f = resolveEntry(new File(getExternalFilesDir("").getAbsolutePath()), itemName);
                // A directory entry only gets its parent made here. The folder itself appears once
                // a file inside it is written.
                f.getParentFile().mkdirs();

                if (!ze.isDirectory()) {
                    BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(ze));
                    // 1 MiB read buffer, also used as the output buffer size, so each chunk
                    // normally goes to disk in one write.
                    byte[] buf = new byte[1048576];
                    FileOutputStream fos = new FileOutputStream(f);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, buf.length);
                    try {
                        int len;
                        while ((len = bis.read(buf, 0, buf.length)) != -1) {
                            bos.write(buf, 0, len);
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                        bis.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Canonicalising resolves ".." and symbolic links before the containment test. With base
     * /x/files, "a/b.png" gives /x/files/a/b.png and passes, while "../b.png" gives /x/b.png and
     * throws.
     */
    private static File resolveEntry(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        File f = new File(base, name);
        String path = f.getCanonicalPath();
        // The separator is appended so a sibling such as /x/filesX does not pass a plain prefix
        // test against /x/files; the equals test lets an entry that resolves to the base itself
        // through.
        if (!path.equals(base.getPath()) && !path.startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid zip entry: " + name);
        }
        return f;
    }

    /**
     * currentPlatform starts as sRPGVXACE and no method here reassigns it, so this always reaches
     * jumprpgmvxace.
     */
    private void jump() {
        if (TextUtils.equals(currentPlatform, sRPGVXACE)) {
            jumprpgmvxace();
        }
    }

    private void jumprpgmvxace() {
        boolean useRuby18 = true;
        boolean cheats = true;
        boolean pokeinput = false;
        boolean pokefix = true;
        boolean inori = true;
        boolean smoothScaling = true;
        boolean vsync = true;
        boolean frameSkip = false;
        boolean solidFonts = false;
        boolean pathCache = true;
        int zKeyCode = KeyEvent.KEYCODE_Z;
        int xKeyCode = KeyEvent.KEYCODE_X;
        int cKeyCode = KeyEvent.KEYCODE_C;
        int aKeyCode = KeyEvent.KEYCODE_A;
        int bKeyCode = KeyEvent.KEYCODE_B;
        int yKeyCode = KeyEvent.KEYCODE_Y;
        String fontScale = "0.7";
        String id = "";
        String execFile = "Game.exe";
        String forcedDim = "640x480";
        double flingArea = 1.0d;
        Intent intent_launch = new Intent();
        // Implicit intent: the target is whichever activity declares this action string in its
        // intent filter.
        intent_launch.setAction("lybh.sjtzzyww.rpgmvxace.MainActivity");
        intent_launch.putExtra("aKeyCode", aKeyCode);
        intent_launch.putExtra("fontScale", fontScale);
        intent_launch.putExtra("cheats", cheats);
        intent_launch.putExtra("zKeyCode", zKeyCode);
        intent_launch.putExtra("pokeinput", pokeinput);
        intent_launch.putExtra("useRuby18", useRuby18);
        intent_launch.putExtra("xKeyCode", xKeyCode);
        intent_launch.putExtra("bKeyCode", bKeyCode);
        intent_launch.putExtra("yKeyCode", yKeyCode);
        intent_launch.putExtra("cKeyCode", cKeyCode);
        // Both button extras are sent as the int 100, not read from the static btnOpacity and
        // btnScale.
        intent_launch.putExtra("btnOpacity", 100);
        intent_launch.putExtra("btnScale", 100);
        intent_launch.putExtra("pokefix", pokefix);
        intent_launch.putExtra("type", "rpgmvxace");
        intent_launch.putExtra("pathCache", pathCache);
        // Points at the folder extractFolder fills from the APK's assets entries.
        intent_launch.putExtra("rgaPath", getExternalFilesDir("").getAbsolutePath() + File.separator + "assets");
        intent_launch.putExtra("id", id);
        intent_launch.putExtra("execFile", execFile);
        intent_launch.putExtra("inori", inori);
        intent_launch.putExtra("vsync", vsync);
        intent_launch.putExtra("smoothScaling", smoothScaling);
        intent_launch.putExtra("frameSkip", frameSkip);
        intent_launch.putExtra("solidFonts", solidFonts);
        intent_launch.putExtra("flingArea", flingArea);
        intent_launch.putExtra("forcedDim", forcedDim);
        // getPreferences is private to this activity class, so only code in this activity reads
        // these keys.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String curAct = intent_launch.getAction();
        // "lybh.sjtzzyww.rpgmvxace.MainActivity" becomes "lybh.sjtzzyww.rpgmvxace", which ends
        // with "rpgmvxace" but not with "rpgmxp" or "rpgmvx", so rpgStr becomes RPGVXACE.
        curAct = curAct.replace(".MainActivity", "");
        if (curAct.endsWith("rpgmxp")) {
            rpgStr = sRPGXP;
        } else if (curAct.endsWith("rpgmvx")) {
            rpgStr = sRPGVX;
        } else if (curAct.endsWith("rpgmvxace")) {
            rpgStr = sRPGVXACE;
        }
        // If no suffix matched, rpgStr keeps its earlier value, which is empty on a first call,
        // and the key is plain "download".
        editor.putBoolean("download" + rpgStr, false);
        editor.apply();
        startActivity(intent_launch);
        // Finishing removes the launcher from the back stack, so Back in the game does not return
        // here.
        finish();
    }

    /**
     * A plain empty file named lybh marks a finished install; only its existence is checked.
     */
    private boolean isInstalled() {
        File f = new File(getExternalFilesDir("") + File.separator + "lybh");
        return f.exists();
    }

    private void setInstalled() {
        File f = new File(getExternalFilesDir("") + File.separator + "lybh");
        try {
            // A failure here is only printed, so the marker stays missing and the next launch
            // extracts again.
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including an unsafe entry name, puts the exception message on the loading
     * screen and returns false.
     */
    public boolean copyAssets() {
        try {
            return extractFolder(getExternalFilesDir(""), new File(getPackageResourcePath()));
        } catch (final Exception e) {
            postMessage(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Treats the installed APK as a zip. It returns true whenever it finishes and reports errors
     * only by throwing.
     */
    private boolean extractFolder(File dstDir, File srcApk) throws ZipException, IOException {
        ZipFile zipFile = new ZipFile(srcApk);
        try {
            Enumeration<? extends ZipEntry> zList = zipFile.entries();
            ZipEntry ze = null;
            String dst = dstDir.getAbsolutePath();
            File f = new File(dst);
            f.mkdir();
            while (zList.hasMoreElements()) {
                ze = zList.nextElement();
                String itemName = ze.getName();
                Log.e(TAG, "currentEntry name is " + itemName);
                // The case-insensitive prefix test keeps the APK's assets entries; their names
                // keep the "assets/" prefix, so files land under externalFilesDir/assets.
                if (itemName.toLowerCase().startsWith("assets")) {
                    postMessage("开始释放资源：" + itemName);
                    // Same containment check as in extractRTP100, against the destination root.
                    f = resolveEntry(new File(dst), itemName);
                    f.getParentFile().mkdirs();

                    if (!ze.isDirectory()) {
                        BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(ze));
                        byte[] buf = new byte[1048576];
                        FileOutputStream fos = new FileOutputStream(f);
                        BufferedOutputStream bos = new BufferedOutputStream(fos, buf.length);
                        try {
                            int len;
                            while ((len = bis.read(buf, 0, buf.length)) != -1) {
                                bos.write(buf, 0, len);
                            }
                            bos.flush();
                        } finally {
                            bos.close();
                            bis.close();
                        }
                    }
                }
            }
        } finally {
            zipFile.close();
        }
        return true;
    }

    /**
     * Recursive copy from the APK's assets into a fixed folder under external storage.
     * AssetManager.list gives an empty array for a plain file, and that case ends the recursion.
     * Example: ("", "") lists "img", which recurses as ("img", "img"); its file "a.png" becomes
     * ("img/a.png", "img/a.png") and is copied.
     */
    public void copyDataRec(String srcDir, String dstDir) throws Exception {
        String[] files = getAssets().list(srcDir);
        // Folders are made only on this branch, so a file's parent already exists by the time
        // copyDataToSdcard writes it.
        if (files.length > 0) {
            File subRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "lybh.sjtzzywwishanghuoche" + File.separator + dstDir);
            if (!subRoot.exists()) {
                subRoot.mkdirs();
                Log.e(TAG, "创建文件夹 " + subRoot.getAbsolutePath());
            }
            for (String a : files) {
                if (!srcDir.equals("")) {
                    copyDataRec(srcDir + File.separator + a, dstDir + File.separator + a);
                } else {
                    // At the root no separator is added, so the top-level name is appended
                    // straight onto dstDir.
                    copyDataRec(a, dstDir + a);
                }
            }
        } else {
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "lybh.sjtzzywwishanghuoche" + File.separator + dstDir;
            copyDataToSdcard(this, srcDir, sdPath);
        }
    }

    /**
     * Copies one asset to a file path. Errors are caught here and shown on screen rather than
     * thrown, so a recursive copy keeps going after a failed file.
     */
    public void copyDataToSdcard(Context context, String src, String des) {
        Log.e(TAG, "src : " + src);
        Log.e(TAG, "dst : " + des);
        InputStream in;
        OutputStream out;
        try {
            in = context.getResources().getAssets().open(src);
            int length = -1;
            byte[] buffer = new byte[1048576];
            out = new FileOutputStream(new File(des));
            try {
                // Stops at the first read that returns zero or less; the streams are closed even
                // if a write fails.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                in.close();
                out.close();
            }
            postMessage("开始释放资源：" + src);
        } catch (Exception e) {
            e.printStackTrace();
            postMessage(e.getMessage());
        }
    }

    private static String[] PERMISSIONS_STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static int REQUEST_PERMISSION_CODE = 1;

    /**
     * The request's answer arrives in onRequestPermissionsResult, matched by
     * REQUEST_PERMISSION_CODE.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int permission = ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
            } else {
                startTransform();
            }
        } else {
            // storage permission is granted at install time on these versions
            startTransform();
        }
    }

    /**
     * Only one permission is requested, so the loop normally runs once: granted starts
     * installation, denied closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // If the arrays come back empty, neither branch runs and the activity stays on the
            // loading screen.
            for (int index = 0; index < permissions.length; index++) {
                int result = grantResults[index];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    startTransform();
                } else {
                    finish();
                }
            }
        }
    }
    /**
     * jumprpgmvxace declares locals with these same names, so the values it sends come from those
     * locals, not from these fields.
     */
    private Boolean smoothScaling = true;
    private Boolean vsync = true;
    private Boolean frameSkip = false;
    private Boolean solidFonts = false;
    private String forcedDim = "";
    private Boolean pathCache = true;
}
