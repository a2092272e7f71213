/*
 * Grabs the saved screenshot PNG from a folder on external storage, downsizes it, writes it back
 * over the same file and then posts it as a multipart form to the screenshot upload endpoint. It
 * does this on the AsyncTask background thread. saveBitmapToFile runs first and returns null on
 * any failure, which skips the upload. Errors in either step are only logged, and the task result
 * is the same fixed string whether or not the upload worked.
 */
package velsarex.digital.signage.screenshots;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import velsarex.digital.signage.utils.MultipartUtility;

public class SendScreenShot extends AsyncTask<String, Void, String> {

    /**
     * recipientUrl is the API base that the upload path is added to, deviceIdPass and
     * randomNumberPass are sent as form fields, and folderNamePass names the directory under
     * external storage that holds screen_shot.png.
     */
    String recipientUrl, deviceIdPass, randomNumberPass, folderNamePass, subFolderNamePass;
    File filesDirPass;

    public SendScreenShot(String deviceId, String randomNumber, String apiUrl, String folderName, String randomFolderName, File dir) {
        this.recipientUrl = apiUrl;
        this.deviceIdPass = deviceId;
        this.randomNumberPass = randomNumber;
        this.folderNamePass = folderName;
        this.subFolderNamePass = randomFolderName;
        this.filesDirPass = dir;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        fileUpload();

        // The return value does not reflect success, because fileUpload reports failures only to
        // the log.
        return "sResponse";
    }

    private void fileUpload() {
        try {
            String sourcePath = Environment.getExternalStorageDirectory().getPath() + "/" + folderNamePass + "/screen_shot.png";
            String charset = "UTF-8";
            File uploadFile = new File(sourcePath);
            uploadFile = saveBitmapToFile(uploadFile);
            // A null here means saveBitmapToFile caught an exception, for example when the
            // screenshot is missing or cannot be decoded.
            if(uploadFile == null || !uploadFile.exists()) {
                return;
            }

            String uploadUrl = recipientUrl + "/api/v3/screens/screenshot_upload/";
            // creates a new multipart request
            MultipartUtility multipart = new MultipartUtility(uploadUrl, charset);

            // adds header field to request
            multipart.addHeaderField("Content-Type", "application/x-www-form-urlencoded");

            multipart.addFormField("device_id", deviceIdPass);
            multipart.addFormField("random_number", randomNumberPass);
            multipart.addFormField("type", "scrnshot");

            // adds a file to request
            multipart.addFilePart("file", uploadFile);
            multipart.finish();

        } catch (Exception e) {
            SentryLogcatAdapter.e("Lumora Exception", e.toString());
        }
    }

    public File saveBitmapToFile(File file){
        try {

            // BitmapFactory options to downsize the image
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;
            // factor of downsizing the image

            FileInputStream inputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
            // This pass reads only the image dimensions into o.outWidth and o.outHeight, with no
            // pixel data, so the scale can be chosen before the full decode.
            BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE=75;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // The loop doubles scale while both halved sides stay at least 75. For 1920x1080 it
            // gives 960/540, then 480/270, then 240/135 and stops at scale 8, because 1080/8/2 =
            // 67. The decode then yields about 240x135.
            while(o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            inputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
            // If decoding fails, selectedBitmap is null, the compress call throws, and the catch
            // returns null.
            Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, o2);
            inputStream.close();

            // The downsized image replaces the original screenshot in place, so the full-size file
            // is no longer on disk after this method.
            file.createNewFile();
            FileOutputStream outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);

            // PNG is lossless, so the quality value of 100 is ignored.
            selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();

            return file;
        } catch (Exception e) {
            SentryLogcatAdapter.e("Lumora Exception", e.toString());
            return null;
        }
    }
}
