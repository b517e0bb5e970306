/*
 * Builds and saves a snapshot off the UI thread. With a "cameraPic" extra it scales the camera
 * picture to cover the model picture and draws the model on top; without one it saves the model
 * picture alone. Either way the result is written as PNG to activity.createOutputFile(),
 * registered in MediaStore, and ShowSnapshotRunnable is posted to the activity's handler to show
 * it. The two share the activity's snapshotBitmap, outputFile and imageUri fields, which must all
 * be set before the post. Progress is reported in steps up to 100 through postProgress.
 */
package info.alvorio.mms.assetmanager;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

class SaveSnapshotThread extends Thread {

    final SnapshotActivity activity;

    SaveSnapshotThread(SnapshotActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.postProgress(0);
        OutputStream out = null;
        try {
            if (activity.getIntent().getExtras().containsKey("cameraPic")) {
                File modelPic = (File) activity.getIntent().getSerializableExtra("modelPic");
                File cameraPic = (File) activity.getIntent().getSerializableExtra("cameraPic");
                activity.outputFile = activity.createOutputFile();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = false;
                Bitmap camera = BitmapFactory.decodeFile(cameraPic.getAbsolutePath(), options);
                activity.postProgress(20);
                Bitmap model = BitmapFactory.decodeFile(modelPic.getAbsolutePath(), options);
                activity.postProgress(40);
                Matrix matrix = new Matrix();
                int imageWidth = model.getWidth();
                int imageHeight = model.getHeight();
                int cameraWidth = camera.getWidth();
                int cameraHeight = camera.getHeight();
                float imageScaleWidth = (float) imageWidth / cameraWidth;
                float imageScaleHeight = (float) imageHeight / cameraHeight;
                // Rotate the camera picture when its orientation differs from the model picture.
                if ((cameraWidth > cameraHeight) != (imageWidth > imageHeight)) {
                    matrix.postRotate(90f);
                    // After the turn the camera's width and height swap roles, so each model side
                    // is divided by the other camera side.
                    imageScaleWidth = imageWidth / (float)cameraHeight;
                    imageScaleHeight = imageHeight / (float)cameraWidth;
                }
                // Using the larger factor on both axes keeps the aspect ratio and makes the camera
                // picture cover the model in both dimensions: model 480x800 and camera 640x480
                // rotate, give 1.0 and 1.25, and 1.25 turns the rotated 480x640 into 600x800.
                if (imageScaleWidth > imageScaleHeight) {
                    imageScaleHeight = imageScaleWidth;
                }
                matrix.postScale(imageScaleHeight, imageScaleHeight);
                activity.snapshotBitmap = Bitmap.createBitmap(camera, 0, 0,
                        cameraWidth,cameraHeight, matrix, true);
                // With an identity matrix createBitmap returns the camera picture itself, which is
                // recycled below and can't be drawn on, so a drawable copy is used instead.
                if (activity.snapshotBitmap == camera) {
                    activity.snapshotBitmap = camera.copy(Bitmap.Config.ARGB_8888, true);
                }
                activity.postProgress(60);
                // The camera source can be freed now that snapshotBitmap is a separate bitmap;
                // model is freed only after it has been drawn.
                camera.recycle();
                Canvas canvas = new Canvas(activity.snapshotBitmap);
                // The model is drawn unscaled at the top-left corner, over the scaled camera
                // picture.
                canvas.drawBitmap(model, 0, 0, null);
                activity.postProgress(80);
                model.recycle();
                out = new BufferedOutputStream(new FileOutputStream(activity.outputFile));
                // PNG is lossless, so the quality value 100 has no effect on the output.
                activity.snapshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                activity.postProgress(100);
                out.close();
            } else {
                File modelPic = (File) activity.getIntent().getSerializableExtra("modelPic");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = false;
                activity.snapshotBitmap = BitmapFactory.decodeFile(modelPic.getAbsolutePath(), options);
                activity.postProgress(40);
                activity.outputFile = activity.createOutputFile();
                out = new BufferedOutputStream(new FileOutputStream(activity.outputFile));
                activity.snapshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                activity.postProgress(100);
                out.close();
            }
            // Only the MIME type and file path are given; the returned URI is kept for the
            // broadcast in ShowSnapshotRunnable.
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.DATA, activity.outputFile.getAbsolutePath());

            activity.imageUri = activity.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            activity.handler.post(new ShowSnapshotRunnable(this));
        } catch (IOException e) {
            Logger.getLogger(SnapshotActivity.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Logger.getLogger(SnapshotActivity.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }
}
