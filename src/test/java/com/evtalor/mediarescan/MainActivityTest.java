/*
 * Checks MainActivity end to end under Robolectric. setUp lays real files under external storage
 * and seeds the provider with rows. Each test builds the activity, taps its views, and reads back
 * the toasts, the views, the scan-file broadcasts and the rows left in each collection. The scan's
 * background work waits in a paused executor, so a test chooses when the walk runs
 * (executor.runAll) and, separately, when its posted results reach the UI (main-looper steps).
 */
package com.evtalor.mediarescan;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds queued tasks until runAll, so a test can look at the UI while a scan has started but
     * has not yet walked any folder.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private File root;

    // The images of storage, the top and two folders first, then the two a folder further down.
    private static final String[] IMAGES_FOUND = {"a.jpg", "p/b.PNG", "q/d.jpeg", "p/deep/c.bmp", "q/deep/e.gif"};

    // Storage: those images, song.mp3, clip.MKV, notes.txt, and images that are hidden
    // (.hidden.gif) or lie in a hidden folder (.hid/h.jpg). Each collection holds a row whose file
    // is gone; images and audio also one whose file is there. Storage may be read.
    @Before
    public void setUp() throws Exception {
        // Granted by default; tests that need a denial revoke it before building the activity,
        // since the check runs during setup.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Robolectric gives each test a new application, so this registers a new provider with an
        // empty in-memory database every time.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(executor);
        root = Environment.getExternalStorageDirectory();
        List<String> names = new ArrayList<>(Arrays.asList(IMAGES_FOUND));
        names.addAll(Arrays.asList("song.mp3", "clip.MKV", "notes.txt", ".hidden.gif", ".hid/h.jpg"));
        for (String name : names) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            // createNewFile gives false for a file that already exists, so storage left over from
            // another run fails here instead of skewing the scan.
            assertTrue(file.createNewFile());
        }
        insert(IMAGES, path("a.jpg"), "/gone/x.jpg");
        insert(AUDIO, path("song.mp3"), "/gone/y.mp3");
        insert(VIDEO, "/gone/z.mp4");
    }

    @Test
    public void opensAndRequestsStoragePermission() {
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity must ask for exactly this one permission, with request code 23.
        assertEquals(23, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.vw1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView4).getVisibility());

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the permission already held, setup must request nothing at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void scanWithNothingChosenOnlyPrompts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Choose your option first.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button1).isEnabled());
        // No broadcast proves that no scan started.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void interstitialShowsOnFirstCheckboxTapOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.checkBox1).performClick();
        activity.findViewById(R.id.checkBox2).performClick();
        activity.findViewById(R.id.checkBox4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // InterstitialAd.show() logs one line under this tag per call, so a single line means only
        // the first of the three taps showed the ad.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void rescanImages() {
        MainActivity activity = startScan(R.id.checkBox1);
        // Only the main thread runs here: the UI is in its scanning state while the walk itself
        // still sits in the executor.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.button1).isEnabled());
        assertFalse(activity.findViewById(R.id.checkBox4).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vw1).getVisibility());

        // runAll walks storage and sends every broadcast at once, while its progress updates wait
        // on the main looper; runOneTask delivers just the first, so the counter reads 1 and the
        // path is the first file scanned.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).runOneTask();
        List<String> scanned = scanned();
        TextView path = activity.findViewById(R.id.textView5);
        assertEquals("1", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
        assertEquals(scanned.get(0), path.getText().toString());

        // Idling delivers the remaining updates and the end of the scan.
        shadowOf(Looper.getMainLooper()).idle();
        // Breadth-first: both files a folder down come before those two folders down.
        assertEquals(set(IMAGES_FOUND), new HashSet<>(scanned));
        // Indices 0 to 2 are a.jpg, p/b.PNG and q/d.jpeg in any order, so only indices 3 and 4
        // must be the deep files. The set check above also keeps out .hidden.gif and .hid/h.jpg
        // and counts the upper-case extensions.
        assertEquals(set("p/deep/c.bmp", "q/deep/e.gif"), new HashSet<>(scanned.subList(3, 5)));
        // The row of /gone/x.jpg is deleted; the row of the existing a.jpg is kept.
        assertEquals(Arrays.asList(path("a.jpg")), rows(IMAGES));
        // Audio keeps both its rows: only the chosen collection is pruned.
        assertEquals(2, rows(AUDIO).size());
        // When the scan ends, the button and checkboxes are enabled again, and the path view is
        // cleared and hidden.
        assertTrue(activity.findViewById(R.id.button1).isEnabled());
        assertTrue(activity.findViewById(R.id.checkBox1).isEnabled());
        assertEquals("", path.getText().toString());
        assertEquals(View.INVISIBLE, path.getVisibility());
        assertEquals("Scan finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rescanAudio() {
        scan(R.id.checkBox2);
        // notes.txt is never sent: only files of the chosen kind are broadcast.
        assertEquals(Arrays.asList(path("song.mp3")), scanned());
        assertEquals(Arrays.asList(path("song.mp3")), rows(AUDIO));
        assertEquals(2, rows(IMAGES).size());
    }

    @Test
    public void rescanVideo() {
        scan(R.id.checkBox3);
        // The upper-case .MKV still counts as video.
        assertEquals(Arrays.asList(path("clip.MKV")), scanned());
        // Video held only the missing /gone/z.mp4, so pruning leaves it empty.
        assertTrue(rows(VIDEO).isEmpty());
        assertEquals(2, rows(AUDIO).size());
    }

    // Denied, the media store can't be read: the walk runs, nothing is pruned, nothing crashes.
    @Test
    public void rescanWithoutPermissionPrunesNothing() {
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        scan(R.id.checkBox3);
        assertEquals(Arrays.asList(path("clip.MKV")), scanned());
        assertEquals(Arrays.asList("/gone/z.mp4"), rows(VIDEO));
    }

    @Test
    public void rescanAll() {
        scan(R.id.checkBox4);
        Set<String> all = set(IMAGES_FOUND);
        all.addAll(set("song.mp3", "clip.MKV"));
        // Every kind is scanned together; notes.txt and the hidden images stay out.
        assertEquals(all, new HashSet<>(scanned()));
        assertEquals(Arrays.asList(path("a.jpg")), rows(IMAGES));
        assertEquals(Arrays.asList(path("song.mp3")), rows(AUDIO));
        assertTrue(rows(VIDEO).isEmpty());
    }

    // Opens the app, checks the box and taps the button; the scan waits in the executor.
    private MainActivity startScan(int checkBox) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(checkBox).performClick();
        activity.findViewById(R.id.button1).performClick();
        return activity;
    }

    /**
     * Runs a whole scan: the walk, then every update and the end on the main thread. The toast
     * check fails any test whose scan did not finish.
     */
    private void scan(int checkBox) {
        startScan(checkBox);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scan finished", ShadowToast.getTextOfLatestToast());
    }

    private String path(String name) {
        // File joins root and name with one separator, for example root and "p/b.PNG". The
        // assertions compare these strings exactly with the broadcast paths and the stored rows.
        return new File(root, name).getPath();
    }

    private Set<String> set(String... names) {
        Set<String> paths = new HashSet<>();
        for (String name : names) {
            paths.add(path(name));
        }
        return paths;
    }

    /**
     * Each path becomes one row holding only _data; the stub's INTEGER PRIMARY KEY fills _id.
     */
    private void insert(Uri collection, String... paths) {
        for (String path : paths) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            app.getContentResolver().insert(collection, values);
        }
    }

    private List<String> rows(Uri collection) {
        List<String> paths = new ArrayList<>();
        // With no selection and no sort order every row comes back; callers compare only counts or
        // one-row lists, so the order doesn't matter.
        try (Cursor cursor = app.getContentResolver().query(collection, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    // The paths of the scan-file broadcasts sent, in order.
    private List<String> scanned() {
        List<String> paths = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Any other broadcast, or a path not given as a file: URI, fails the calling test.
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, intent.getAction());
            assertEquals("file", intent.getData().getScheme());
            paths.add(intent.getData().getPath());
        }
        return paths;
    }
}
