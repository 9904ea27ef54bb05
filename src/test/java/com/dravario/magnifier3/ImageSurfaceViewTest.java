/*
 * Robolectric tests that drive ImageSurfaceView's surface callbacks by hand and check what they do
 * to the activity's camera. Each test launches MainActivity with only camera permission and takes
 * the fake holder of the preview view. The helpers fire surfaceCreated and surfaceDestroyed on
 * every callback registered with that holder, and emitSurfaceChanged fires the change in between.
 * The assertions read back the shadow camera's preview display, orientation, zoom, focus mode,
 * previewing and released state. The second test covers a view that has no camera and a created
 * call handed a null holder; both are expected to show the msg_no_holder toast.
 */
package com.dravario.magnifier3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSurfaceViewTest {
    /**
     * Grants camera but not storage permission, so setup gets as far as resume, where the activity
     * is expected to add its preview view.
     */
    private static MainActivity launch() {
        return MainActivityTest.launch(Manifest.permission.CAMERA);
    }

    /** The holder of the preview that the activity added last, as Android hands it to its callbacks. */
    private static ShadowSurfaceView.FakeSurfaceHolder holder(MainActivity activity) {
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        // The last child is taken because that is the view added most recently; the cast requires
        // it to be an ImageSurfaceView.
        return shadowOf((ImageSurfaceView) preview.getChildAt(preview.getChildCount() - 1)).getFakeSurfaceHolder();
    }

    /** Calls surfaceCreated on the callbacks registered with fake, handing over the given holder. */
    private static void created(ShadowSurfaceView.FakeSurfaceHolder fake, SurfaceHolder handedOver) {
        // Keeping the registered holder and the handed-over holder apart lets a test pass
        // callbacks a different holder, or null.
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) callback.surfaceCreated(handedOver);
    }

    private static void destroyed(ShadowSurfaceView.FakeSurfaceHolder fake) {
        // Unlike created, always hands over fake itself.
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) callback.surfaceDestroyed(fake);
    }

    @Test
    public void surfaceCallbacksSetUpAndReleaseTheCamera() {
        // The test relies on these parameters, set on a separately opened camera before launch,
        // being what the activity's camera later reports.
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set("zoom-supported", "true");
        // With max-zoom 30 the test expects zoom 15 after the surface change, that is 30 / 2.
        params.set("max-zoom", 30);
        // Because continuous-video is listed, it is the focus mode the test expects to be chosen.
        params.set("focus-mode-values", "auto,continuous-video");
        MainActivity activity = launch();
        Camera camera = MainActivityTest.camera(activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);

        created(holder, holder);
        // Format 0, width 1080, height 1920: a portrait surface, for which display orientation 90
        // is expected.
        holder.emitSurfaceChanged(0, 1080, 1920);

        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(15, camera.getParameters().getZoom());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());

        // With continuous-video no longer listed, the next change is expected to fall back to auto
        // focus, while zoom still reads 15.
        params.set("focus-mode-values", "auto,macro");
        holder.emitSurfaceChanged(0, 1920, 1080);
        assertEquals(15, camera.getParameters().getZoom());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());

        // Destroying the surface is expected both to stop the preview and to release the camera.
        destroyed(holder);
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void surfaceWithoutCameraOrHolderSaysSoAndDoesNoCameraWork() {
        MainActivity activity = launch();
        // Built directly with null attributes, this view is never given a camera by the activity,
        // so surfaceCreated is expected to show the no-holder toast.
        ImageSurfaceView view = new ImageSurfaceView(activity, null);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();

        created(holder, holder);
        assertEquals(activity.getString(R.string.msg_no_holder), ShadowToast.getTextOfLatestToast());
        // The change and destroy calls carry no assertions; they only have to complete without
        // throwing on a view without a camera.
        holder.emitSurfaceChanged(0, 1080, 1920);
        destroyed(holder);

        // Clears the earlier toast so the next check cannot pass on it.
        ShadowToast.reset();
        Camera camera = MainActivityTest.camera(activity);
        // Now the activity's own view, which has a camera, receives a null holder: the same toast
        // is expected, and the camera must stay unreleased.
        created(holder(activity), null);
        assertEquals(activity.getString(R.string.msg_no_holder), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(camera).isReleased());
    }
}
