/*
 * Rescans device media: four checkboxes pick images (chk1), audio (chk2), video (chk3) or all
 * three (chk4), and the button starts a ScanData task. On KitKat and later the task deletes
 * media-store rows whose files are gone, then walks external storage and asks the media scanner to
 * index each file with a matching extension. Older releases get one media-mounted broadcast
 * instead. onCreate requests the storage read permission, wires the listeners and loads a native
 * ad and an interstitial. The first tap on any checkbox tries to show the interstitial.
 */
package com.evtalor.mediarescan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;

import java.io.File;
import java.util.LinkedList;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class MainActivity extends Activity {

    private Button btn;
    /**
     * The task tests chk4 alongside each of the other three, so chk4 alone enables images, audio
     * and video together.
     */
    private CheckBox chk1, chk2, chk3, chk4;
    /**
     * While a scan runs, txt shows the path of the last matched file and txt2 shows how many files
     * have matched so far.
     */
    private TextView txt, txt2;
    /**
     * Shown and hidden together with txt and txt2 as the progress area.
     */
    private View vw1;

    /**
     * Request code passed with the permission request so its result can be told apart from other
     * requests.
     */
    private int STORAGE_PERMISSION_CODE = 23;

    /////GOOGLE MOBILE ADS/////
    public NativeExpressAdView    nativeAdView;
    public VideoController adVideoController;
    /**
     * Becomes true on the first checkbox tap, before openAd runs. If the interstitial has not
     * loaded by then, later taps do not try again.
     */
    private boolean isInterstitialShow = false;
    /**
     * Created and given its ad unit in onCreate, then loaded there through loadAd.
     */
    private InterstitialAd interstitial;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The ads SDK is initialized before any ad view or request below uses it.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // The permission request is asynchronous and setup carries on at once. The scan checks the
        // permission again itself, so a denial only skips the pruning step.
        if(!checkPermissionReadExternalStorage()) {
            requestStoragePermission();
        }

        btn = findViewById(R.id.button1);
        chk1 = findViewById(R.id.checkBox1);
        chk2 = findViewById(R.id.checkBox2);
        chk3 = findViewById(R.id.checkBox3);
        chk4 = findViewById(R.id.checkBox4);
        txt = findViewById(R.id.textView5);
        txt2 = findViewById(R.id.textView4);
        vw1 = findViewById(R.id.vw1);

        // All four checkbox listeners share one flag, so at most one interstitial attempt happens
        // per activity instance, whichever box is tapped first.
        chk1.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    if (isInterstitialShow != true){
                        isInterstitialShow = true;
                        openAd();
                    }

                }});

        chk2.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    if (isInterstitialShow != true){
                        isInterstitialShow = true;
                        openAd();
                    }
                }
        });

        chk3.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    if (isInterstitialShow != true) {
                        isInterstitialShow = true;
                        openAd();
                    }
                }
            });

        chk4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInterstitialShow != true) {
                    isInterstitialShow = true;
                    openAd();
                }
            }
        });

        btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // At least one box must be checked. Otherwise the user gets a toast and no task
                // starts.
                if(!chk1.isChecked() && !chk2.isChecked() && !chk3.isChecked() && !chk4.isChecked() ){
                    Toast.makeText(getApplicationContext(), "Choose your option first.", Toast.LENGTH_LONG).show();
                }
                else {
                    // A fresh task is built on every press. The button stays disabled until
                    // onPostExecute, so two scans never overlap.
                    new ScanData().execute();
                }
            }
        });

        ///////GOOGLE MOBILE ADS///////
        nativeAdView = findViewById(R.id.nativeAdView);
        // Video in the native ad starts muted.
        VideoOptions vo = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        nativeAdView.setVideoOptions(vo);

        adVideoController = nativeAdView.getVideoController();
        // The callback only defers to the default onVideoEnd and adds no behaviour.
        adVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        nativeAdView.loadAd(adRequest);

        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Must follow setAdUnitId, because the request is sent for the unit set on the
        // interstitial.
        loadAd();
    }

    /**
     * Posts the request to the UI thread, so callers on any thread can use it. Each call builds a
     * new AdRequest.
     */
    public void loadAd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }
        });

    }
    /**
     * Shows the interstitial only if it has finished loading. Otherwise nothing happens and
     * nothing is queued.
     */
    public void openAd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        });
    }

    /**
     * INVISIBLE in the counterpart keeps the views' layout space, so the screen does not shift
     * when progress appears or disappears.
     */
    private void visibleProgress(){
        txt.setVisibility(View.VISIBLE);
        txt2.setVisibility(View.VISIBLE);
        vw1.setVisibility(View.VISIBLE);
    }
    private void invisibleProgress(){
        txt.setVisibility(View.INVISIBLE);
        txt2.setVisibility(View.INVISIBLE);
        vw1.setVisibility(View.INVISIBLE);
    }

    //We are calling this method to check the permission status
    private boolean checkPermissionReadExternalStorage() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    //Requesting permission
    private void requestStoragePermission() {

        // The rationale branch is empty, so the request below is made whether or not the user
        // refused before.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,READ_EXTERNAL_STORAGE)){
            //If the user has denied the permission previously your code will come to this block
        }

        //And finally ask for the permission
        ActivityCompat.requestPermissions(this,new String[]{READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }

    /**
     * Runs the prune-and-scan pass off the UI thread. The pre- and post-execute steps lock and
     * unlock the controls around it.
     */
    private class ScanData extends AsyncTask<String, Void, String>{
        /**
         * Counts matched files for this run only. Each button press builds a new task, so every
         * scan starts from zero.
         */
        private int counter = 0;

        @Override
        protected void onPreExecute() {
            // The controls are disabled because doInBackground reads the checkboxes again for
            // every file. A box changed mid-scan would change which kinds are pruned or scanned.
            btn.setEnabled(false);
            chk1.setEnabled(false);
            chk2.setEnabled(false);
            chk3.setEnabled(false);
            chk4.setEnabled(false);
            visibleProgress();
        }

        protected String doInBackground(String...arg0) {
            // This repeats the button's check, so the task itself does nothing when no box is
            // checked.
            if(    chk1.isChecked() == true
                    || chk2.isChecked() == true
                    || chk3.isChecked() == true
                    || chk4.isChecked() == true) {

                // KitKat and later prune missing files and request a scan per matching file. Older
                // releases take the single broadcast in the else branch. Without the storage
                // permission the media store refuses the queries, so nothing is pruned then.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Read once and reused by the three pruning blocks below.
                    boolean canReadStore = checkPermissionReadExternalStorage();
                    if (canReadStore && (chk1.isChecked() == true || chk4.isChecked() == true)) {
                        String[] pictures = {MediaStore.Images.Media.DATA};
                        // Only the DATA column is projected, so getString(0) is the file path. The
                        // null selection returns every external image row.
                        Cursor picturesCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures, null, null, null);
                        // removes picture entries whose files no longer exist
                        while (picturesCursor.moveToNext()) {
                            String fileLocation = picturesCursor.getString(0);
                            File file = new File(fileLocation);
                            if (!file.exists()) {
                                // Deletes the row whose DATA equals this path, bound as a
                                // selection argument rather than joined into the SQL.
                                MainActivity.this.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.toString()});
                            }
                        }
                        picturesCursor.close();
                    }

                    // Same pruning as for images, applied to the audio table when chk2 or chk4 is
                    // checked.
                    if (canReadStore && (chk2.isChecked() == true || chk4.isChecked() == true)) {
                        String[] music = {MediaStore.Audio.Media.DATA};
                        Cursor musicCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music, null, null, null);
                        // removes music entries whose files no longer exist
                        while (musicCursor.moveToNext()) {
                            String fileLocation = musicCursor.getString(0);
                            File file = new File(fileLocation);
                            if (!file.exists()) {
                                MainActivity.this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.toString()});
                            }
                        }
                        musicCursor.close();
                    }

                    // Same pruning again, for the video table when chk3 or chk4 is checked.
                    if (canReadStore && (chk3.isChecked() == true || chk4.isChecked() == true)) {
                        String[] movies = {MediaStore.Video.Media.DATA};
                        Cursor moviesCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, movies, null, null, null);
                        // removes movie entries whose files no longer exist
                        while (moviesCursor.moveToNext()) {
                            String fileLocation = moviesCursor.getString(0);
                            File file = new File(fileLocation);
                            if (!file.exists()) {
                                MainActivity.this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.toString()});
                            }
                        }
                        moviesCursor.close();
                    }

                    // Breadth-first walk from the external storage root. With a root holding DCIM
                    // and Music, both are queued first, and DCIM's subfolders are queued after
                    // Music, so Music is listed before them.
                    LinkedList<File> queue = new LinkedList<>();
                    queue.add(Environment.getExternalStorageDirectory());

                    File current;

                    while (queue.isEmpty() != true) {
                        current = queue.poll();
                        // listFiles returns null for a directory it cannot read, and that
                        // directory is skipped.
                        File[] children = current.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                // Hidden entries are skipped, and hidden folders are never queued,
                                // so nothing under them is scanned.
                                if(!child.isHidden() == true) {
                                    // If our file is a directory, queue it for traversal
                                    if (child.isDirectory() == true) {
                                        queue.add(child);
                                        // Otherwise request a media scan for matching files
                                    } else {
                                        // Matching ignores case: "IMG_1.JPG" lowercases to
                                        // "img_1.jpg" and ends with ".jpg".
                                        if (chk1.isChecked() == true || chk4.isChecked() == true) { // Image Files
                                            if (child.getName().toLowerCase().endsWith(".jpg")
                                                    || (child.getName().toLowerCase().endsWith(".jpeg"))
                                                    || (child.getName().toLowerCase().endsWith(".gif"))
                                                    || (child.getName().toLowerCase().endsWith(".png"))
                                                    || (child.getName().toLowerCase().endsWith(".bmp"))) {
                                                // The image, audio and video extension lists share
                                                // no suffix, so each file raises the counter at most
                                                // once even when chk4 is checked.
                                                counter++;
                                                // Asks the media scanner to index this one file,
                                                // which adds or refreshes its media-store entry.
                                                MainActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(child)));
                                                // Final copies are taken so the Runnable shows this
                                                // file's values even though the walk keeps changing
                                                // counter and child.
                                                final String count = String.valueOf(counter), path = child.toString();

                                                // TextViews may only be touched on the UI thread, so
                                                // the running count and the current path are posted
                                                // there, as read now, before the walk moves on.
                                                MainActivity.this.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        txt2.setText(count);
                                                        txt.setText(path);

                                                    }
                                                });
                                            }
                                        }
                                        // Same pattern for audio: mp3, wav and ogg files are
                                        // counted, broadcast and shown.
                                        if (chk2.isChecked() == true || chk4.isChecked() == true) { // Audio Files
                                            if (child.getName().toLowerCase().endsWith(".mp3")
                                                    || (child.getName().toLowerCase().endsWith(".wav"))
                                                    || (child.getName().toLowerCase().endsWith(".ogg"))) {
                                                counter++;
                                                MainActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(child)));
                                                final String count = String.valueOf(counter), path = child.toString();

                                                MainActivity.this.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        txt2.setText(count);
                                                        txt.setText(path);

                                                    }
                                                });
                                            }
                                        }
                                        // Same pattern for video: mp4, 3gp, mkv and webm files are
                                        // counted, broadcast and shown.
                                        if (chk3.isChecked() == true || chk4.isChecked() == true) { // Video Files
                                            if (child.getName().toLowerCase().endsWith(".mp4")
                                                    || (child.getName().toLowerCase().endsWith(".3gp"))
                                                    || (child.getName().toLowerCase().endsWith(".mkv"))
                                                    || (child.getName().toLowerCase().endsWith(".webm"))) {
                                                counter++;
                                                MainActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(child)));
                                                final String count = String.valueOf(counter), path = child.toString();

                                                MainActivity.this.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        txt2.setText(count);
                                                        txt.setText(path);

                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Before KitKat one broadcast covers the whole storage root. The counter and
                    // labels are not updated on this path.
                    MainActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }

            // The result is always null, and onPostExecute does not use it.
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the walk ends. The controls are re-enabled here.
            btn.setEnabled(true);
            chk1.setEnabled(true);
            chk2.setEnabled(true);
            chk3.setEnabled(true);
            chk4.setEnabled(true);
            // The labels are cleared so the next run does not briefly show the previous path and
            // count.
            txt.setText("");
            txt2.setText("");
            invisibleProgress();
            // Shown on both SDK paths, including the pre-KitKat one, where only the broadcast was
            // sent.
            Toast.makeText(getApplicationContext(), "Scan finished", Toast.LENGTH_SHORT).show();
        }
    }
}
