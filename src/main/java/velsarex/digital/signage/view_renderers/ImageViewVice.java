/*
 * Shows one image or PDF item from a zone's playlist in that zone's ImageView. All per-zone state
 * lives in caller-owned lists indexed by zoneId: content JSON, position, current path, playing
 * flags, and PDF renderers, pages and descriptors. playImage reads the item's duration, aspect and
 * crop settings, skips the redraw when the same non-PDF file is already showing, stops any video
 * and blanks any web page. It then either opens the PDF through openRenderer and showPage, or
 * decodes a down-sampled bitmap through decodeSampledBitmapFromResource and calculateInSampleSize.
 * An item that is shown or kept is reported through InsertReports.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.reports.InsertReports;

public class ImageViewVice {

    /**
     * Tag for the Log.e calls in openRenderer and showPage.
     */
    String TAG = "velsarex";
    Velsarex velsarexRenderer;
    Context context;

    public ImageViewVice(Velsarex velsarexRenderer, Context context) {
        this.velsarexRenderer = velsarexRenderer;
        this.context = context;
    }

    /**
     * zoneId indexes every list argument, so each list needs an entry at that index. The method
     * touches views and creates a Handler, so it is called on the UI thread.
     */
    public void playImage(String mediaFile, PlayerView velsarexVideoView, ExoPlayer exoPlayer, ImageView velsarexAssetImageViewHolder, WebView velsarexWebViewHolder, int zoneId, String contentCode,
                          ArrayList<JSONArray> allContentJson, ArrayList<Integer> position,
                          ArrayList<String> currentPlayingPath, ArrayList<Boolean> isPlayerPlaying,
                          ArrayList<Boolean> isWebViewPlaying, ArrayList<Boolean> isImageViewPlaying, ArrayList<Integer> imgViewMaxWidth,
                          ArrayList<Integer> imgViewMaxHeight, boolean isPdfFile,
                          ArrayList<Timer> pdfIntervals, ArrayList<PdfRenderer> pdfRenderers,
                          ArrayList<PdfRenderer.Page> pdfPages, int pageDuration, ArrayList<ParcelFileDescriptor> pdfParcels, String itemName, String contentType, String compositionId, String compositionName) {
        JSONArray itemArray = allContentJson.get(zoneId);
        int index = position.get(zoneId);
        int maxWidth = imgViewMaxWidth.get(zoneId);
        int maxHeight = imgViewMaxHeight.get(zoneId);
        // Defaults apply when keys are missing: duration 0 and no aspect ratio, which stretches
        // with FIT_XY. Both keys share one try, so a missing duration also leaves
        // maintainAspectRatio false.
        int duration = 0;
        boolean maintainAspectRatio = false;
        boolean cropperAvailable = false;
        int cropper_x = 0, cropper_y = 0, cropper_width = 0, cropper_height = 0;
        try {
            duration = itemArray.getJSONObject(index).getInt("duration");
            maintainAspectRatio = itemArray.getJSONObject(index).getBoolean("maintain_aspect_ratio");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // isCropped is read in its own try, so a missing key only turns cropping off. The cropper
        // values are percentages of the decoded bitmap, applied further down.
        try {
            cropperAvailable = itemArray.getJSONObject(index).getBoolean("isCropped");
            if (cropperAvailable) {
                cropper_x = itemArray.getJSONObject(index).getJSONObject("cropper").getInt("x");
                cropper_y = itemArray.getJSONObject(index).getJSONObject("cropper").getInt("y");
                cropper_width = itemArray.getJSONObject(index).getJSONObject("cropper").getInt("width");
                cropper_height = itemArray.getJSONObject(index).getJSONObject("cropper").getInt("height");

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mediaFile, options);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Exception", e.toString());
        }

        // If the zone already shows this same non-PDF path, the view is left as is and only the
        // report is written. Otherwise the flag is cleared until the new item is drawn.
        if (isImageViewPlaying.get(zoneId)) {
            // a pdf shown again is opened again below, which reports it
            if (mediaFile.equals(currentPlayingPath.get(zoneId)) && !mediaFile.contains("pdf")) {
                new InsertReports(velsarexRenderer, context).insert(contentCode, duration, contentType, itemName, compositionId, compositionName);
                return;
            }
            isImageViewPlaying.set(zoneId, false);
        }

        try {
            // Any video in the zone is stopped and released, its flag cleared and its view hidden
            // before the image takes the space.
            if (isPlayerPlaying.get(zoneId)) {
                exoPlayer.stop();
                exoPlayer.release();
                isPlayerPlaying.set(zoneId, false);
                velsarexVideoView.setVisibility(View.GONE);
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing file only shows a toast. Nothing is reported and no view changes, though the
        // image flag may already be cleared above.
        File imgFile = new File(mediaFile);
        if (imgFile.exists()) {

            // The caller decides PDF handling through isPdfFile, not through the file name.
            if (isPdfFile) {
                // The web view is hidden and blanked with about:blank so its old page stops
                // running behind the image.
                if (isWebViewPlaying.get(zoneId)) {
                    isWebViewPlaying.set(zoneId, false);
                    velsarexWebViewHolder.setVisibility(View.GONE);
                    velsarexWebViewHolder.stopLoading();
                    velsarexWebViewHolder.clearView();
                    velsarexWebViewHolder.loadUrl("about:blank");
                }
                velsarexAssetImageViewHolder.setVisibility(View.VISIBLE);
                velsarexAssetImageViewHolder.setScaleType(ImageView.ScaleType.FIT_XY);
                // The page is stretched over the view on white, which shows through wherever the
                // renderer leaves the ARGB bitmap transparent.
                velsarexAssetImageViewHolder.setBackgroundColor(Color.parseColor("#FFFFFF"));


                try {
                    // The path is recorded before opening, so it stays set even if rendering
                    // fails.
                    currentPlayingPath.set(zoneId, mediaFile);
                    openRenderer(context, imgFile, mediaFile, velsarexAssetImageViewHolder, pdfRenderers.get(zoneId), pdfPages.get(zoneId), currentPlayingPath, zoneId, pdfIntervals
                            , pageDuration, pdfParcels.get(zoneId), pdfParcels, pdfRenderers, pdfPages);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The report is written even when rendering failed, because openRenderer logs and
                // swallows most errors.
                new InsertReports(velsarexRenderer, context).insert(contentCode, duration, contentType, itemName, compositionId, compositionName);
                // The playing flag turns on only 100 ms later. Until then a repeat call with the
                // same path redraws instead of taking the early return.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isImageViewPlaying.set(zoneId, true);
                    }
                }, 100);
            } else {

                if (isWebViewPlaying.get(zoneId)) {
                    isWebViewPlaying.set(zoneId, false);
                    velsarexWebViewHolder.setVisibility(View.GONE);
                    velsarexWebViewHolder.stopLoading();
                    velsarexWebViewHolder.clearView();
                    velsarexWebViewHolder.loadUrl("about:blank");
                }

                velsarexAssetImageViewHolder.setVisibility(View.VISIBLE);
                // Images get a transparent background, unlike the white behind PDF pages.
                velsarexAssetImageViewHolder.setBackgroundColor(Color.TRANSPARENT);
                currentPlayingPath.set(zoneId, mediaFile);
                // FIT_XY stretches to the view's bounds; FIT_CENTER keeps the image's proportions
                // inside them.
                if (maintainAspectRatio == false) {
                    velsarexAssetImageViewHolder.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    velsarexAssetImageViewHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                // Any path containing ".gif" goes to Glide so animation plays; cropping and
                // sampling are skipped for it.
                if (mediaFile.contains(".gif")) {
                    Glide.with(context).load(imgFile).into(velsarexAssetImageViewHolder);
                } else {
                    if (cropperAvailable) {
                        Bitmap bitmap = decodeSampledBitmapFromResource(context.getResources(), imgFile, maxWidth, maxHeight, mediaFile);
                        // a file that does not decode (null) falls to the catch and shows nothing, as without a crop
                        try {
                            // For example, cropper_x 10 on an 800 px wide bitmap gives 10*800/100
                            // = 80, and cropper_width 50 gives 400, so columns 80 to 479 are kept.
                            // A region past the bitmap's edge makes createBitmap throw, and the
                            // uncropped bitmap is shown.
                            int x = Math.round((cropper_x * bitmap.getWidth()) / 100);
                            int y = Math.round((cropper_y * bitmap.getHeight()) / 100);
                            int width = Math.round((cropper_width * bitmap.getWidth()) / 100);
                            int height = Math.round((cropper_height * bitmap.getHeight()) / 100);
                            Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
                            velsarexAssetImageViewHolder.setImageBitmap(cropped);
                        } catch (Exception e) {
                            velsarexAssetImageViewHolder.setImageBitmap(bitmap);
                        }
                    } else {
                        // Without a crop the sampled bitmap is shown whole.
                        velsarexAssetImageViewHolder.setImageBitmap(decodeSampledBitmapFromResource(context.getResources(), imgFile, maxWidth, maxHeight, mediaFile));
                    }
                }
                // Reported once the bitmap or Glide load has been set.
                new InsertReports(velsarexRenderer, context).insert(contentCode, duration, contentType, itemName, compositionId, compositionName);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isImageViewPlaying.set(zoneId, true);
                    }
                }, 100);
            }

        } else {
            // The toast reports a missing file on screen; nothing else changes.
            Toast.makeText(context, "This File not exist to play........", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Decodes twice: first bounds only to learn the size, then the pixels at the computed sample
     * size. It reads by path and returns null when BitmapFactory cannot decode the file.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, File file,
                                                         int reqWidth, int reqHeight, String path) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Largest power-of-two sample size that keeps the decoded image at least as large as the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Only an image larger than requested in some dimension is sampled. For example, 4000x3000
        // with 1000x750 requested gives halves of 2000x1500. The loop steps 1 to 2 to 4 and stops
        // when 2000/4 = 500 falls below 1000, returning 4, which decodes to 1000x750.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Opens the file read-only, builds a PdfRenderer and keeps both in the zone's list entries,
     * then draws page 0. The pdfRenderer and pdfParcel parameters are only reassigned locally; the
     * lists keep the state. Errors after the copy step are logged and swallowed; an IOException
     * from copying reaches the caller.
     */
    private void openRenderer(Context context, File file, String filename, ImageView velsarexAssetImageViewHolder,
                              PdfRenderer pdfRenderer, PdfRenderer.Page pdfPage
            , ArrayList<String> paths,
                              int zoneId, ArrayList<Timer> pdfIntervals, int pageDuration, ParcelFileDescriptor pdfParcel, ArrayList<ParcelFileDescriptor> pdfParcels, ArrayList<PdfRenderer> pdfRenderers, ArrayList<PdfRenderer.Page> pdfPages) throws IOException {
        if (!file.exists()) {

            // PdfRenderer cannot read an asset directly,
            // so copy it into the file first.
            InputStream asset = context.getAssets().open(filename);
            // The Sentry factory wraps the stream so Sentry records the file write.
            FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);

            // The asset is copied in 1 KB chunks until read returns -1.
            final byte[] buffer = new byte[1024];
            int size;
            while ((size = asset.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            asset.close();
            output.close();
        }

        try {
            pdfParcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfParcels.set(zoneId, pdfParcel);

            // This is the PdfRenderer we use to render the PDF.
            if (pdfParcel != null) {
                // If no descriptor was opened, pdfRenderer keeps the value passed in.
                pdfRenderer = new PdfRenderer(pdfParcel);
                pdfRenderers.set(zoneId, pdfRenderer);
            }
            showPage(0, velsarexAssetImageViewHolder, pdfRenderer, pdfPage, paths, zoneId, pdfIntervals, pageDuration, pdfPages);
        } catch (Exception e) {
            Log.e(TAG, "Eat exception for now " + e.toString());
        }
    }

    /**
     * Opens page index at its own width and height and renders it into a new ARGB bitmap, which is
     * then displayed. The open page is stored in the zone's pdfPages entry.
     */
    private void showPage(int index, ImageView velsarexAssetImageViewHolder, PdfRenderer pdfRenderer, PdfRenderer.Page pdfPage, ArrayList<String> paths,
                          int zoneId, ArrayList<Timer> pdfIntervals, int pageDuration, ArrayList<PdfRenderer.Page> pdfPages) {
        // An index past the last page, such as page 0 of an empty PDF, leaves the view unchanged.
        if (pdfRenderer.getPageCount() <= index) {
            return;
        }
        try {
            // Use `openPage` to open a specific page in PDF.
            pdfPage = pdfRenderer.openPage(index);
            pdfPages.set(zoneId, pdfPage);

            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(), Bitmap.Config.ARGB_8888);

            // Null clip and transform render the whole page scaled to the bitmap.
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Display the page
            velsarexAssetImageViewHolder.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "Eat exception for now " + e.toString());
        }
    }
}
