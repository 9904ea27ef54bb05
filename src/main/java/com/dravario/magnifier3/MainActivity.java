package com.dravario.magnifier3;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Single-screen magnifier with a live preview and buttons for freeze, torch, zoom and capture. The
 * camera is opened in onResume and released in onPause. onStop either ends the process or leaves a
 * flag for onResume.
 */
public class MainActivity extends AppCompatActivity {
    final String DEBUG_TAG = "MainActivity Class";

    // camera
    private Camera camera;
    private ImageSurfaceView mImageSurfaceView;
    // to display live camera image
    private FrameLayout cameraPreviewLayout;
    // buttons
    private ImageButton mCaptureButton;
    private ImageButton mFreezeButton;
    private ImageButton mFlashlightButton;
    private ImageButton mZoomLargerButton;
    private ImageButton mZoomSmallerButton;
    // flags
    private boolean mFlashlightOn = false;
    private boolean mFreezeImageShown = false;
    /**
     * Set in onStop when the keyguard is up or the about dialog was open; read and cleared in
     * onResume.
     */
    private boolean mScreenWasLocked = false;
    // set while the about dialog is open, so onStop does not quit the app
    private boolean mAboutDialogUp = false;
    // advert
    private AdView mAdView;

    /**
     * Portrait is forced so the screen matches the fixed 90 degree display orientation in
     * ImageSurfaceView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // set it to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // to display the camera image
        cameraPreviewLayout = findViewById(R.id.camera_preview);

        // Set up and load ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Ad requests from the listed device IDs are served test ads.
        RequestConfiguration requestConfiguration = new
                RequestConfiguration.Builder().setTestDeviceIds(Arrays.asList("ABCDEF012345")).build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // capture button
        mCaptureButton = findViewById(R.id.btn_capture);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the image is frozen, capture is refused; only a click sound and a message
                // are given.
                if (mFreezeImageShown){
                    // let user know, not allowed.
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    Toast.makeText(MainActivity.this, R.string.picture_click_with_freeze, Toast.LENGTH_LONG).show();
                }
                else {
                    new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
                    capturePicture();
                }
            }
        });

        // freeze image button
        mFreezeButton = findViewById(R.id.btn_freeze);
        mFreezeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Start comes first because myStopPreview acts only when its flag says the preview
                // is running.
                if (!mFreezeImageShown){ // click to freeze
                    // make sure the preview is running first
                    mImageSurfaceView.myStartPreview();
                    // then stop
                    mImageSurfaceView.myStopPreview();
                    mFreezeButton.setImageResource(R.drawable.drop);
                    mFreezeImageShown = true;
                }
                else{ // click to unfreeze
                    mImageSurfaceView.myStartPreview();
                    mFreezeButton.setImageResource(R.drawable.ice);
                    mFreezeImageShown = false;
                }
            }
        });

        // flashlight
        mFlashlightButton = findViewById(R.id.btn_flashlight);
        mFlashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // flashlightOn/Off call startPreview, which clears any freeze, so the freeze state
                // and icon are reset here too.
                if (!mFlashlightOn) { // flashlight off, turn it on
                    flashlightOn();
                    mFlashlightButton.setImageResource(R.drawable.lightbulboff);
                    if (mFreezeImageShown){
                        mFreezeButton.setImageResource(R.drawable.ice);
                        mFreezeImageShown = false;
                    }
                }
                else{ // flashlight on, turn it off
                    flashlightOff();
                    mFlashlightButton.setImageResource(R.drawable.lightbulb);
                    if (mFreezeImageShown){
                        mFreezeButton.setImageResource(R.drawable.ice);
                        mFreezeImageShown = false;
                    }
                }
            }
        });

        // zoom larger
        mZoomLargerButton = findViewById(R.id.btn_larger);
        mZoomLargerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // A zoom change would not show on a frozen image, so the preview is resumed first.
                if (mFreezeImageShown){
                    mImageSurfaceView.myStartPreview();
                    mFreezeButton.setImageResource(R.drawable.ice);
                    mFreezeImageShown = false;
                }
                zoomBigger();
            }
        });

        // zoom smaller
        mZoomSmallerButton = findViewById(R.id.btn_smaller);
        mZoomSmallerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                if (mFreezeImageShown){
                    mImageSurfaceView.myStartPreview();
                    mFreezeButton.setImageResource(R.drawable.ice);
                    mFreezeImageShown = false;
                }
                zoomSmaller();
            }
        });

        // about dialog button
        ImageButton mAboutButton = findViewById(R.id.btn_about);
        mAboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // Set before the dialog opens. If the activity stops while the dialog is up (for
                // example, a link in it opens another app), onStop then keeps the process alive.
                mAboutDialogUp = true;
                displayAboutDialog();
            }
        });
    }

    /**
     * Asks at most checkPermissionsMax times over the app's life. The stored counter grows on
     * every start below the limit, whether or not a request was made.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // check some user permissions

        // how often have we asked for permission, to avoid the nagging
        int checkPermFor = Utility.getPermissionCheckPreference(this);

        // ask again as long as we haven't asked enough.
        if (checkPermFor < Integer.parseInt(getString(R.string.checkPermissionsMax))){
            // The combined request is made only when both camera and storage are missing. Camera
            // alone is asked for in onResume and storage alone in capturePicture.
            if (!checkCameraPermission() && !checkWriteExternalStoragePermission()){
                // request both permissions then, in one go
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                , 101);
            }
            // increase check perm-for-count
            checkPermFor++;
            Utility.setPermissionCheckPreference(this, checkPermFor);

        }

    }

    /**
     * The field is cleared so onResume opens a fresh camera. The preview is stopped before
     * release, and its view leaves the layout, as onResume adds a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // if the app is sent to the background, free the camera resource
        if (camera != null){
            mImageSurfaceView.myStopPreview();
            camera.release();
            camera = null;
        }
        cameraPreviewLayout.removeView(mImageSurfaceView);
    }

    /**
     * Every path that gets a camera adds a new ImageSurfaceView to the preview layout.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from the lock screen or from the about dialog.
        if (mScreenWasLocked) {

            mScreenWasLocked = false;
            camera = checkDeviceCamera();
            mImageSurfaceView = new ImageSurfaceView(this, camera);
            cameraPreviewLayout.addView(mImageSurfaceView);
            // start the preview.
            mImageSurfaceView.myStartPreview();
        }
        else {
            // then this is a normal run, not a locked back, or about dialog exit.

            // if no camera permissions, request.
            if (checkCameraPermission()){
                // permissions already granted. Start 'er up.
                camera = checkDeviceCamera();
                mImageSurfaceView = new ImageSurfaceView(this, camera);
                cameraPreviewLayout.addView(mImageSurfaceView);
                // start the preview.
                mImageSurfaceView.myStartPreview();

                // Rating and recommendation
                // increment recommendation nag count, if over the limit, display nag and reset the count.
                int recNagCount = Utility.getRecommendNagCountPreference(this);
                // Example: with nag_limit_recommend at 10, the count climbs from 0 to 11 over
                // eleven resumes. The prompt shows on the twelfth, which resets the count to 0.
                if (recNagCount > Integer.parseInt(getString(R.string.nag_limit_recommend))){
                    Utility.setRecommendNagCountPreference(this, 0);
                    alertForRecommend();
                }
                else{
                    recNagCount++;
                    Utility.setRecommendNagCountPreference(this, recNagCount);
                }

            }
            else{
                // no permissions == no camera. request it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, 101);
            }
        }
    }

    /**
     * There are three cases: keyguard showing, about dialog open, or plain backgrounding. Only the
     * last one ends the process here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // check for screen lock
        KeyguardManager myKM = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()){
            // set flag and deal with it in onResume
            mScreenWasLocked = true;
        }
        else if (mAboutDialogUp){
            mAboutDialogUp = false;
            // Reuses the lock flag so onResume takes the same path as after a screen lock.
            mScreenWasLocked = true;
        }
        else{
            // user just minimised the app. Close it proper like.
            quit();
        }
    }

    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        else{
            return false;
        }
    }

    private boolean checkWriteExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Opens camera id 0. Returns null on any failure; ImageSurfaceView and the camera helpers here
     * accept null.
     */
    private Camera checkDeviceCamera(){
        Camera cameraOpened = null;
        try{
            cameraOpened = Camera.open(0);
            if (cameraOpened == null){
                Toast.makeText(this,R.string.msg_no_canera,  Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception e){
            Log.e(DEBUG_TAG, getString(R.string.msg_no_canera) + " " + e.getMessage());
            e.printStackTrace();
        }
        return cameraOpened;
    }

    /**
     * Ends the whole process rather than just finishing the activity.
     */
    public void quit(){
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * startPreview is called directly here, so ImageSurfaceView's running flag is not updated by
     * the torch methods.
     */
    private void flashlightOn(){
        if (camera != null){
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
            mFlashlightOn = true;
        }
    }

    private void flashlightOff(){
        if (camera != null){
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.startPreview();
            mFlashlightOn= false;
        }
    }

    /**
     * The bitmap is the size of the preview layout at 4 bytes per pixel; for example, 1080x1920
     * takes about 8.3 MB.
     */
    private Bitmap takeScreenshot(){
        FrameLayout mCameraPreview = findViewById(R.id.camera_preview);
        Bitmap bitmap = Bitmap.createBitmap(mCameraPreview.getWidth(),
                mCameraPreview.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        mCameraPreview.draw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return bitmap;
    }

    // pass a bitmap and save it to a file with a date/time stamp
    private void saveBitmap(Bitmap bitmap){
        // get the save directory
        File appFileDir = Utility.getDir(getString(R.string.picture_save_dir));
        // with the saving of bitmap to file, need a filename
        // and it should have a unique description based on date/time of now
        String nowString = Utility.getFormattedDate(this);
        // use the timestamp to create a unique file name string
        String filenamePart1 = getString(R.string.picture_files_start);
        // Name = prefix + timestamp + extension. Two saves with the same formatted timestamp get
        // the same name, and the second overwrites the first.
        String filename = filenamePart1 + nowString + getString(R.string.picture_file_type);
        // open file for writing, using FileOutputStream
        File file = new File(appFileDir.getPath(), filename);
        try
        {
            FileOutputStream fout = new FileOutputStream(file);
            // 100 is the highest JPEG quality.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.close();
            // compress answers false when the JPEG could not be written out
            if (!written){
                throw new IOException("JPEG not written");
            }
            Toast.makeText(this, getString(R.string.picture_save_success), Toast.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            String failmsg = getString(R.string.picture_save_fail);
            Log.d(DEBUG_TAG, failmsg + " " + e.getMessage());
            Toast.makeText(this, failmsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Storage permission is asked for on demand here. After a grant the capture is not repeated;
     * the user has to press again.
     */
    private void capturePicture(){
        // check the storage permission
        if (checkWriteExternalStoragePermission()){
            // permissions are in, do it
            if (camera != null){
                try {
                    // call takePicture method from the camera, and pass it a PhotoHandler
                    camera.takePicture(null, null, new PhotoHandler(getApplicationContext()));
                }
                catch (Exception e){
                    // something went wrong, alert the user
                    String failmsg = getApplicationContext().getString(R.string.picture_save_fail);
                    Log.d(DEBUG_TAG, failmsg + " " + e.getMessage());
                    Toast.makeText(getApplicationContext(), failmsg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            // permissions not in yet
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 101);
        }

    }

    /**
     * Example: with a step of 5 and a max of 30, zoom 10 becomes 15 and 25 becomes 30. Above 25
     * nothing happens, because the sum must not pass maxZoom.
     */
    private void zoomBigger(){
        if (camera != null){
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()){
                int currentZoom = params.getZoom();
                int maxZoom = params.getMaxZoom();
                // increment
                int zoomSteps = 5;
                if ((currentZoom+zoomSteps) <= maxZoom){
                    params.setZoom(currentZoom+zoomSteps);
                    camera.setParameters(params);
                }
            }
        }
    }

    /**
     * Zoom goes down only while the result stays at 0 or above. For example, 7 becomes 2 and 5
     * becomes 0, but 4 stays at 4.
     */
    private void zoomSmaller(){
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                int currentZoom = params.getZoom();
                // decrement
                int zoomSteps = 5;
                if ((currentZoom - zoomSteps) >= 0) {
                    params.setZoom(currentZoom - zoomSteps);
                    camera.setParameters(params);
                }
            }
        }
    }

    // about dialog
    private void displayAboutDialog(){
        // for a toast
        Toast.makeText(this, "About this app.", Toast.LENGTH_LONG).show();

        View aboutLayout = LayoutInflater.from(this).inflate(R.layout.about, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(aboutLayout);

        // app version - on the fly!
        TextView version_textview_value = aboutLayout.findViewById(R.id.textview_version_value);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version shown comes from the installed package info.
            String version = pInfo.versionName;
            version_textview_value.setText(version);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // the other 2 links need to become clickable
        TextView rate_textview= aboutLayout.findViewById(R.id.textview_rate_link);
        rate_textview.setMovementMethod(LinkMovementMethod.getInstance());
        TextView privacy_textview = aboutLayout.findViewById(R.id.textview_privacy_link);
        privacy_textview.setMovementMethod(LinkMovementMethod.getInstance());

        // finish and display the about screen
        alertDialogBuilder.setCancelable(true).setPositiveButton(getString(R.string.about_button_label_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button clears the flag. Cancelling the dialog leaves it set until
                // the next onStop uses it.
                mAboutDialogUp = false;
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void alertForRecommend(){
        new android.app.AlertDialog.Builder(this).setTitle(R.string.recommend_alert_title)
                .setMessage(R.string.recommend_alert_message)
                .setNegativeButton(R.string.recomment_alert_button_negative, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // back button
                                dialog.cancel();
                            }
                        }).setPositiveButton(R.string.recommend_alert_button_positive, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        recommendToFriend();
                    }
                }).show();
    }

    private void recommendToFriend(){
        // create the subject and text string resources before
        // hand as will be used to populate the intent later
        String subject_string = getString(R.string.recommend_subject);
        String text1 = getString(R.string.recommend_text_1);
        String text2 = getString(R.string.recommend_text_2);
        String text = text1 + text2;

        // SENDTO with a bare mailto: targets email apps. The resolveActivity check skips
        // startActivity when no app can handle it.
        Intent recommendIntent = new Intent(Intent.ACTION_SENDTO);
        recommendIntent.setData(Uri.parse("mailto:"));
        recommendIntent.putExtra(Intent.EXTRA_SUBJECT, subject_string);
        recommendIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (recommendIntent.resolveActivity(getPackageManager()) != null){
            startActivity(recommendIntent);
        }
    }

}
