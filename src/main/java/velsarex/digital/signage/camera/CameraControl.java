/*
 * Wraps one hardware camera for preview and still capture through the older
 * android.hardware.Camera API. The constructor opens the camera and keeps the surface holder.
 * cameraStart sets the preview size, a fixed frame rate and the recording hint through
 * CameraUtils, then starts the preview. takePicture captures a JPEG to a path that the capture
 * callback reads back from a shared field. releaseCamera stops a running preview and frees the
 * camera, and it leaves the camera reference null.
 */
package velsarex.digital.signage.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraControl {

    private static final String TAG = "CameraControl";
    private Camera camera = null;
    /**
     * Frame rate picked by CameraUtils, in thousandths of a frame per second, so 60000 means 60
     * fps; it is used only in the config log line.
     */
    private int mCameraPreviewThousandFps = 0;
    /**
     * Multiplied by 1000 before the lookup, because camera frame-rate ranges are expressed in
     * thousandths.
     */
    private static final int DESIRED_PREVIEW_FPS = 60;
    /**
     * Tells releaseCamera whether stopPreview is needed; it is set only after startPreview has
     * been called.
     */
    public boolean previewRunning = false;
    /**
     * Target path for the next JPEG, written by takePicture and read later inside the capture
     * callback.
     */
    public String fileName = null;

    private SurfaceHolder mSurfaceHolder = null;

    public CameraControl(int camera_id, SurfaceHolder surfaceHolder) {
        camera = Camera.open(camera_id);
        if(camera == null) {
            throw new RuntimeException("Unable to open camera");
        }
        mSurfaceHolder = surfaceHolder;
    }

    public void cameraStart() {
        Camera.Parameters parameters = camera.getParameters();
        CameraUtils.choosePreviewSize(parameters);

        // Try to set the frame rate to a constant value.
        mCameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(parameters, DESIRED_PREVIEW_FPS * 1000);

        // Give the camera a hint that we're recording video.  This can have a big
        // impact on frame rate.
        parameters.setRecordingHint(true);

        // Apply the adjusted parameters to the camera.
        camera.setParameters(parameters);

        Camera.Size mCameraPreviewSize = parameters.getPreviewSize();
        // Formats the applied size and rate, for example 1280x720 at 30000 prints as "1280x720
        // @30.0fps".
        String previewFacts = mCameraPreviewSize.width + "x" + mCameraPreviewSize.height +
                " @" + (mCameraPreviewThousandFps / 1000.0f) + "fps";
        Log.d(TAG, "Camera config: " + previewFacts);

        try {
            camera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            // preview display errors are ignored
        }

        camera.startPreview();
        previewRunning = true;
    }

    /**
     * Can be called more than once: after the first call the null check makes it do nothing.
     */
    public void releaseCamera(){
        if(camera != null) {

            if(previewRunning) {
                camera.stopPreview();
                previewRunning = false;
            }

            camera.release();
            camera = null;
        }
    }

    /**
     * Shutter callback; nothing to do.
     */
    private Camera.ShutterCallback shutter = new Camera.ShutterCallback(){
        @Override
        public void onShutter(){
        }
    };

    /**
     * Handles data for raw picture
     */
    private Camera.PictureCallback raw = new Camera.PictureCallback(){
        @Override
        public void onPictureTaken(byte[] data, Camera camera){
            // DO NOTHING
        }
    };

    /**
     * Handles data for jpeg picture
     */
    private Camera.PictureCallback jpgcall = new Camera.PictureCallback(){

        @Override
        public void onPictureTaken(byte[] data, Camera camera){
            // The camera's JPEG bytes are decoded to a bitmap and re-encoded at quality 80, so the
            // saved file is not the camera's own encoding.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data , 0, data.length);

            File imageFile = new File(fileName);

            // Missing parent directories are created first so that opening the output stream does
            // not fail for a new folder.
            if(!imageFile.getParentFile().exists()){
                imageFile.getParentFile().mkdirs();
            }

            // Sentry's factory wraps the file stream so the write is instrumented;
            // try-with-resources closes it even when compression throws.
            try (BufferedOutputStream fos = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(imageFile), imageFile))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();

            } catch (Exception error) {
                SentryLogcatAdapter.e(TAG, "Picture not saved to " + fileName, error);
            }
            // Restart the preview, which stops after a picture is taken.
            camera.stopPreview();
            camera.startPreview();
        }
    };

    public boolean takePicture(String name){

        // Stored before the capture starts because the JPEG callback runs later and reads this
        // field.
        this.fileName = name;
        try{
            camera.takePicture(shutter, raw, jpgcall);
            // True only means the capture was started; the file is written later, and a save
            // failure there is only logged.
            return true;
        }catch (Exception e){
            return false;
        }

    }

    public Camera getCamera(){
        return camera;
    }
}
