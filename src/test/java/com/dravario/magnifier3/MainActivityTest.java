/*
 * Robolectric tests of MainActivity started from the manifest's launcher intent, with TestCamera
 * as the camera shadow so each test can choose the picture bytes and make opening fail. They cover
 * the permission requests and the checkPerm counter kept in default shared preferences. They also
 * cover the live preview added on resume, the freeze, torch and zoom buttons, and capture into
 * Pictures/Magnifier. The rest cover the about dialog, the recommend prompt and its recommendnag
 * counter, and coming back after a lock screen. The static helpers launcher, launch and camera are
 * also used by ImageSurfaceViewTest; camera reads the activity's private field "camera" by
 * reflection.
 */
package com.dravario.magnifier3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class MainActivityTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Preferences read through this application persist across the several activities one test
     * launches, which is what the counter checks depend on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * TestCamera's fields are static, so without this reset one test's picture bytes or open
     * failure would carry into later tests.
     */
    @After
    public void resetCamera() {
        TestCamera.jpeg = new byte[0];
        TestCamera.failOpen = false;
    }

    /** Builds MainActivity from the manifest's launcher intent, with the given permissions granted. */
    static ActivityController<MainActivity> launcher(String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        // With no arguments nothing is granted, which the permission tests use.
        shadowOf(app).grantPermissions(granted);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(MainActivity.class, launch);
    }

    static MainActivity launch(String... granted) {
        // setup runs the whole lifecycle up to resume, so the preview and camera exist when this
        // returns.
        return launcher(granted).setup().get();
    }

    static Camera camera(MainActivity activity) {
        // Reflective read of the activity's private camera field; the name must match, and the
        // result is null when opening failed.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int icon(MainActivity activity, int id) {
        // Returns the drawable resource the button's image was created from, so tests compare
        // icons against R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int counter(String key) {
        // -1 stands for a key that was never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(key, -1);
    }

    @Test
    public void startFromLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = launch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.findViewById(R.id.camera_preview) instanceof FrameLayout);
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
        for (int id : new int[]{R.id.btn_capture, R.id.btn_freeze, R.id.btn_flashlight,
                R.id.btn_larger, R.id.btn_smaller, R.id.btn_about}) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void startAsksForBothPermissionsUntilTheLimit() {
        // Each start without permissions asks for both and raises checkPerm: 1, 2, 3.
        for (int start = 1; start <= 3; start++) {
            MainActivity activity = launcher().create().start().get();
            assertArrayEquals(new String[]{CAMERA, STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            assertEquals(start, counter("checkPerm"));
        }
        // A fourth start asks for nothing and the counter stays at 3, so the asking stops at three
        // starts.
        MainActivity activity = launcher().create().start().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(3, counter("checkPerm"));
    }

    @Test
    public void startWithOnlyOnePermissionMissingAsksNothingInOnStart() {
        // Camera granted, storage missing: onStart asks nothing yet still counts the start.
        MainActivity activity = launcher(CAMERA).create().start().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, counter("checkPerm"));
    }

    @Test
    public void resumeWithCameraPermissionRunsALivePreview() {
        ActivityController<MainActivity> controller = launcher(CAMERA).setup();
        MainActivity activity = controller.get();

        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        assertEquals(1, preview.getChildCount());
        assertTrue(preview.getChildAt(0) instanceof ImageSurfaceView);
        assertEquals(0, shadowOf(camera(activity)).getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        // After pause and resume there is still exactly one preview child, so resuming must not
        // stack a second view.
        controller.pause().resume();
        assertEquals(1, preview.getChildCount());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void resumeWithoutCameraPermissionAsksForIt() {
        // Storage granted, camera missing: no request is expected in onStart, and resume asks for
        // camera alone and adds no preview.
        MainActivity activity = launch(STORAGE);

        assertArrayEquals(new String[]{CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void cameraThatFailsToOpenGivesAPreviewWithoutCamera() {
        // Makes TestCamera.open throw.
        TestCamera.failOpen = true;
        MainActivity activity = launch(CAMERA);

        // With no camera the preview view is still added, and the flashlight and zoom clicks must
        // not throw.
        assertNull(camera(activity));
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildCount());
        click(activity, R.id.btn_flashlight);
        click(activity, R.id.btn_larger);
    }

    @Test
    public void freezeStopsThePreviewAndUnfreezeRunsIt() {
        MainActivity activity = launch(CAMERA);

        click(activity, R.id.btn_freeze);
        assertFalse(shadowOf(camera(activity)).isPreviewing());
        // Frozen shows the drop icon; running again shows ice.
        assertEquals(R.drawable.drop, icon(activity, R.id.btn_freeze));

        click(activity, R.id.btn_freeze);
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals(R.drawable.ice, icon(activity, R.id.btn_freeze));
    }

    @Test
    public void torchSwitchesFlashModeAndClearsAFreeze() {
        MainActivity activity = launch(CAMERA);
        // Freezing first lets the test check that switching the torch also clears the freeze.
        click(activity, R.id.btn_freeze);

        click(activity, R.id.btn_flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.lightbulboff, icon(activity, R.id.btn_flashlight));
        assertEquals(R.drawable.ice, icon(activity, R.id.btn_freeze));
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        click(activity, R.id.btn_flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.lightbulb, icon(activity, R.id.btn_flashlight));
    }

    @Test
    public void zoomStepsByFiveWithinItsBoundsAndClearsAFreeze() {
        // As in ImageSurfaceViewTest, parameters set before launch are expected to reach the
        // activity's camera, here making zoom supported with maximum 30.
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 30);
        MainActivity activity = launch(CAMERA);
        Camera camera = camera(activity);

        // Pairs of starting zoom and expected zoom: 10 goes to 15, 25 reaches the maximum 30, and
        // 26 stays 26 because 31 would pass 30, so the step is skipped, not clamped.
        int[][] larger = {{10, 15}, {25, 30}, {26, 26}};
        for (int[] step : larger) {
            // Changed on the returned parameters without setParameters; the test relies on the
            // activity seeing this value.
            camera.getParameters().setZoom(step[0]);
            click(activity, R.id.btn_larger);
            assertEquals(step[1], camera.getParameters().getZoom());
        }
        // Going down: 7 goes to 2, 5 reaches 0, and 4 stays 4 because -1 is below zero.
        int[][] smaller = {{7, 2}, {5, 0}, {4, 4}};
        for (int[] step : smaller) {
            camera.getParameters().setZoom(step[0]);
            click(activity, R.id.btn_smaller);
            assertEquals(step[1], camera.getParameters().getZoom());
        }

        // A zoom click while frozen is expected to restart the preview and restore the ice icon.
        click(activity, R.id.btn_freeze);
        click(activity, R.id.btn_smaller);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(R.drawable.ice, icon(activity, R.id.btn_freeze));
    }

    /**
     * Where capture is expected to write its pictures.
     */
    private static File picturesDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Magnifier");
    }

    /**
     * Native graphics mode is needed so the bitmap is really compressed and decoded.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureWritesTheTurnedPicture() throws Exception {
        // A red picture 40 wide and 20 tall; the saved file is expected to be 20 wide and 40 tall,
        // so capture turns it a quarter turn.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        TestCamera.jpeg = jpeg.toByteArray();
        MainActivity activity = launch(CAMERA, STORAGE);

        click(activity, R.id.btn_capture);

        File[] saved = picturesDir().listFiles();
        assertEquals(1, saved.length);
        // Expected name: magnifier_, eight digits, underscore, six digits, .jpg.
        assertTrue(saved[0].getName().matches("magnifier_\\d{8}_\\d{6}\\.jpg"));
        Bitmap written = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        assertEquals(20, written.getWidth());
        assertEquals(40, written.getHeight());
        // Pixel (10, 20) lies inside the turned 20 by 40 picture; the loose bounds allow for JPEG
        // loss while still requiring red.
        assertTrue(Color.red(written.getPixel(10, 20)) > 240 && Color.green(written.getPixel(10, 20)) < 20);
        assertEquals(activity.getString(R.string.picture_save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captureThatCannotBeSavedOrTakenSaysSo() {
        // Bytes that do not decode as a picture: a save-failure toast is expected and no file
        // written.
        TestCamera.jpeg = "not a picture".getBytes();
        MainActivity activity = launch(CAMERA, STORAGE);

        click(activity, R.id.btn_capture);
        assertEquals(activity.getString(R.string.picture_save_fail), ShadowToast.getTextOfLatestToast());
        // listFiles returns null for a missing directory, so this also expects the folder to
        // exist, only empty.
        assertEquals(0, picturesDir().listFiles().length);

        TestCamera.jpeg = new byte[]{(byte) 0xFF, (byte) 0xD8};
        // While frozen, capture is expected to show the freeze message instead of saving.
        click(activity, R.id.btn_freeze);
        click(activity, R.id.btn_capture);
        assertEquals(activity.getString(R.string.picture_click_with_freeze), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureWithoutStoragePermissionAsksForIt() {
        MainActivity activity = launch(CAMERA);

        click(activity, R.id.btn_capture);

        // Capture without storage permission asks for storage alone and must not create the
        // pictures folder.
        assertArrayEquals(new String[]{STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(picturesDir().exists());
    }

    @Test
    public void aboutShowsVersionAndLinks() {
        MainActivity activity = launch(CAMERA);

        click(activity, R.id.btn_about);

        assertEquals("About this app.", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The version text the dialog is expected to show.
        assertEquals("2.20.220718",
                ((TextView) dialog.findViewById(R.id.textview_version_value)).getText().toString());
        for (int id : new int[]{R.id.textview_rate_link, R.id.textview_privacy_link}) {
            TextView link = dialog.findViewById(id);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            CharSequence text = link.getText();
            // Each link view needs LinkMovementMethod and exactly one URL span so that its link
            // can be clicked.
            assertEquals(1, ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs pending work so the dismissal has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void recommendPromptPastTheLimitSendsAMail() {
        // A count of 11 is past the limit: launching is expected to show the prompt and reset the
        // counter to 0.
        Utility.setRecommendNagCountPreference(app, 11);
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registers an activity answering mailto SENDTO intents, so the prompt's mail intent can
        // resolve and be started.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailer);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailer, mailto);
        MainActivity activity = launch(CAMERA);

        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(0, counter("recommendnag"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(activity.getString(R.string.recommend_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.recommend_text_1) + activity.getString(R.string.recommend_text_2),
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recommendCounterClimbsToTheLimitAndNoMailAppMeansNoMail() {
        // From 10 a launch only raises the count to 11 and shows no prompt; the second launch, at
        // 11, shows it.
        Utility.setRecommendNagCountPreference(app, 10);
        launch(CAMERA);
        assertEquals(11, counter("recommendnag"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MainActivity activity = launch(CAMERA);
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No mail activity is registered in this test, so accepting the prompt is expected to
        // start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void comingBackFromLockScreenOrAboutBringsThePreviewBack() {
        ActivityController<MainActivity> controller = launcher(CAMERA).setup();
        MainActivity activity = controller.get();
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        // Restricted input mode stands in for the lock screen; stopping there is expected to
        // release the camera.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        Camera first = camera(activity);
        controller.pause().stop();
        assertTrue(shadowOf(first).isReleased());
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // After the lock clears, restart and resume must rebuild exactly one preview with a
        // previewing camera.
        controller.restart().resume();
        assertEquals(1, preview.getChildCount());
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        // Going through pause, stop and restart with the about dialog opened must also leave one
        // preview with a live, unreleased camera.
        click(activity, R.id.btn_about);
        controller.pause().stop().restart().resume();
        assertEquals(1, preview.getChildCount());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertFalse(shadowOf(camera(activity)).isReleased());
    }
}
