package com.dravario.magnifier3;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * Preview surface that takes over the camera passed in. When the surface is destroyed it releases
 * that camera, so the caller's reference must not be used afterwards.
 */
public class ImageSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    final String DEBUG_TAG = "ImageSurfaceView";

    // will be used to determine start preview and stop preview
    private boolean previewIsRunning;

    /**
     * camera_ may be null when opening failed; every callback checks for that and then skips all
     * camera work.
     */
    public ImageSurfaceView(Context context, Camera camera_){

        // constructor that takes context and camera object
        super(context);
        camera = camera_;

        // set up a surface holder for this surface
        surfaceHolder = getHolder();

        // register this view as the holder's callback
        surfaceHolder.addCallback(this);
    }

    /**
     * The display has to be attached before the preview starts. An IOException gets the same
     * message as a missing holder.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        try{
            // check the holder and camera
            if ((surfaceHolder != null) && (camera != null)){
                // set the view of the preview
                camera.setPreviewDisplay(surfaceHolder);
                // call start preview
                myStartPreview();
            }
            else{
                // show error
                Toast.makeText(getContext(), R.string.msg_no_holder, Toast.LENGTH_LONG).show();
            }
        }
        catch(IOException e){
            e.printStackTrace();
            Log.e(DEBUG_TAG, "surfaceCreated: " + e.getMessage());
            Toast.makeText(getContext(), R.string.msg_no_holder, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs after surfaceCreated and again on every size change, so orientation, zoom and focus are
     * reapplied each time. The 90 degree turn matches the portrait lock in MainActivity.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        if (camera != null) {
            //surface view has been created, so set its dir
            camera.setDisplayOrientation(90);
        }

        // Guarded by the running flag, so a preview already started in surfaceCreated is not
        // started twice.
        myStartPreview();

        // set zoom
        if (camera != null){
            // get the camera parameters
            Camera.Parameters params = camera.getParameters();

            // check zoom support
            boolean gotZoom = false;
            // Example: a max of 60 sets 30, whatever the current zoom.
            if (params.isZoomSupported()){
                int maxZoom = params.getMaxZoom();
                // set zoom to be somewhere in the middle, not all the way down
                params.setZoom(maxZoom/2);
                gotZoom = true;
            }

            boolean gotFocusMode = false;
            // set focus
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            // Continuous video focus is preferred and auto focus is the fallback. If neither is
            // listed, the focus mode is left as it was.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                gotFocusMode = true;
            }
            else
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                gotFocusMode = true;
            }

            // Parameters are written back only if zoom or focus was changed.
            if (gotFocusMode || gotZoom){
                camera.setParameters(params);
            }
        }
    }

    /**
     * Stop comes before release. The field is nulled, so later start/stop calls on this view do
     * nothing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null){
            myStopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The flag makes repeated starts and stops harmless. It only follows calls made through these
     * two methods.
     */
    public void myStartPreview(){
        //check preview and camera
        if ((previewIsRunning != true) && (camera != null)){
            // start camera
            camera.startPreview();
            // set flag true
            previewIsRunning = true;
        }
    }

    public void myStopPreview(){
        //check preview and camera
        if ((previewIsRunning == true) && (camera != null)){
            // stop camera
            camera.stopPreview();
            // set flag false
            previewIsRunning = false;
        }
    }
}
