package com.dravario.magnifier3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera.takePicture callback. It decodes the JPEG bytes, turns the image 90 degrees and writes it
 * to a subfolder of the public Pictures directory.
 */
public class PhotoHandler implements Camera.PictureCallback {
    // context used for strings and toasts
    private final Context context;

    public PhotoHandler(Context context) {
        this.context = context;
    }

    // onPictureTaken is an abstract method of Camera.PictureCallback class
    // get image data and save it to a sdcard directory
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        //Create directory if not exist
        File photo = getDir();
        // An existing directory is accepted as is, and mkdirs also creates missing parents. If the
        // directory cannot be made, nothing is saved.
        if (!photo.exists() && !photo.mkdirs()) {
            String failmsg = context.getString(R.string.msg_mkdir_failed);
            Log.d("PhotoHandler Class", failmsg);
            Toast.makeText(context, failmsg, Toast.LENGTH_LONG).show();
            return;
        }

        // pictures/ sub dir; file name with timestamp
        // builds a unique filename from now
        String pattern = context.getString(R.string.picture_date_format);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String date = simpleDateFormat.format(new Date());
        String dirFilenameStart = context.getString(R.string.picture_files_start);
        String dirFilenameEnd = context.getString(R.string.picture_file_type);
        // Same naming scheme as MainActivity.saveBitmap. A matching timestamp gives the same file
        // name.
        String photoFile = dirFilenameStart + date + dirFilenameEnd;


        try {
            // rotate the image that is return by the camera.
            Matrix matrix = new Matrix();
            // The 90 degree turn matches the display orientation set in ImageSurfaceView.
            matrix.postRotate(90);

            //generate a bitmap from the byte[] data that the camera produces
            Bitmap cameraBitmap = BitmapFactory.decodeByteArray(data,0,data
                    .length);

            // check the bitmap was generated
            if (cameraBitmap == null){
                // show an error, then return
                Toast.makeText(context, R.string.picture_save_fail, Toast.LENGTH_LONG).show();
                // decodeByteArray returns null when the bytes cannot be decoded.
                return;
            }

            // rotate the bitmap
            Bitmap rotateBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0,
                    cameraBitmap.getWidth(), cameraBitmap.getHeight(), matrix, true);
            // write the content to the sdcard file
            File file = new File(photo.getPath(), photoFile);
            // An existing file with the same name is overwritten.
            FileOutputStream foutstr = new FileOutputStream(file);
            boolean written = rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, foutstr);
            foutstr.close();
            // compress answers false when the JPEG could not be written out
            if (!written){
                throw new IOException("JPEG not written");
            }
            Toast.makeText(context, context.getString(R.string.picture_save_success), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // saving failed, alert user
            String failmsg = context.getString(R.string.picture_save_fail);
            Log.d("PhotoHandler Class", failmsg + " " + e.getMessage());
            Toast.makeText(context, failmsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves to the same directory as Utility.getDir with picture_save_dir. It is not created
     * here.
     */
    private File getDir() {
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String path = context.getString(R.string.picture_save_dir);
        return new File(sdDir, path);
    }
}
