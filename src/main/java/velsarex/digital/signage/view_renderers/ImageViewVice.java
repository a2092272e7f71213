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

    String TAG = "velsarex";
    Velsarex velsarexRenderer;
    Context context;

    public ImageViewVice(Velsarex velsarexRenderer1, Context context1) {
        velsarexRenderer = velsarexRenderer1;
        context = context1;
    }

    public void playImage(String placeToRead, PlayerView velsarexVideoView, ExoPlayer exoPlayer, ImageView velsarexAssetImageViewHolder, WebView velsarexWebViewHolder, int zoneId, String contentCode,
                          ArrayList<JSONArray> allContentJson, ArrayList<Integer> contentJsonLengthRemainig,
                          ArrayList<String> currentPlayingPath, ArrayList<Boolean> isPlayerPlaying,
                          ArrayList<Boolean> isWebViewPlaying, ArrayList<Boolean> isImageViewPlaying, ArrayList<Integer> imgViewMaxWidth,
                          ArrayList<Integer> imgViewMaxHeight, boolean landscape,
                          ArrayList<Timer> pdfIntervals, ArrayList<PdfRenderer> pdfRenderers,
                          ArrayList<PdfRenderer.Page> pdfPages, int currentPageIndex, ArrayList<ParcelFileDescriptor> pdfParcels, String playlist_id, String playlist_campaign_code, String section_code, String optionalSectionName) {
        JSONArray object = allContentJson.get(zoneId);
        int remaining = contentJsonLengthRemainig.get(zoneId);
        int maxWidth = imgViewMaxWidth.get(zoneId);
        int maxHeight = imgViewMaxHeight.get(zoneId);
        int duration = 0;
        boolean ASPECT = false;
        boolean cropperAvailable = false;
        int cropper_x = 0, cropper_y = 0, cropper_width = 0, cropper_height = 0;
        String placeToReadMedia = placeToRead;
        try {
            duration = object.getJSONObject(remaining).getInt("duration");
            ASPECT = object.getJSONObject(remaining).getBoolean("maintain_aspect_ratio");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            cropperAvailable = object.getJSONObject(remaining).getBoolean("isCropped");
            if (cropperAvailable) {
                cropper_x = object.getJSONObject(remaining).getJSONObject("cropper").getInt("x");
                cropper_y = object.getJSONObject(remaining).getJSONObject("cropper").getInt("y");
                cropper_width = object.getJSONObject(remaining).getJSONObject("cropper").getInt("width");
                cropper_height = object.getJSONObject(remaining).getJSONObject("cropper").getInt("height");

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(placeToReadMedia, options);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Exception", e.toString());
        }

        if (isImageViewPlaying.get(zoneId)) {
            // a pdf shown again is opened again below, which reports it
            if (placeToReadMedia.equals(currentPlayingPath.get(zoneId)) && !placeToReadMedia.contains("pdf")) {
                new InsertReports(velsarexRenderer, context).insert(contentCode, duration, playlist_campaign_code, playlist_id, section_code, optionalSectionName);
                return;
            }
            isImageViewPlaying.set(zoneId, false);
        }

        try {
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
        File imgFile1 = new File(placeToReadMedia);
        if (imgFile1.exists()) {

            if (landscape) {
                if (isWebViewPlaying.get(zoneId)) {
                    isWebViewPlaying.set(zoneId, false);
                    velsarexWebViewHolder.setVisibility(View.GONE);
                    velsarexWebViewHolder.stopLoading();
                    velsarexWebViewHolder.clearView();
                    velsarexWebViewHolder.loadUrl("about:blank");
                }
                velsarexAssetImageViewHolder.setVisibility(View.VISIBLE);
                velsarexAssetImageViewHolder.setScaleType(ImageView.ScaleType.FIT_XY);
                velsarexAssetImageViewHolder.setBackgroundColor(Color.parseColor("#FFFFFF"));


                try {
                    currentPlayingPath.set(zoneId, placeToReadMedia);
                    openRenderer(context, imgFile1, placeToReadMedia, velsarexAssetImageViewHolder, pdfRenderers.get(zoneId), pdfPages.get(zoneId), currentPlayingPath, zoneId, pdfIntervals
                            , currentPageIndex, pdfParcels.get(zoneId), pdfParcels, pdfRenderers, pdfPages);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                new InsertReports(velsarexRenderer, context).insert(contentCode, duration, playlist_campaign_code, playlist_id, section_code, optionalSectionName);
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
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
                velsarexAssetImageViewHolder.setBackgroundColor(Color.TRANSPARENT);
                currentPlayingPath.set(zoneId, placeToReadMedia);
                if (ASPECT == false) {
                    velsarexAssetImageViewHolder.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    velsarexAssetImageViewHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                if (placeToReadMedia.contains(".gif")) {
                    Glide.with(context).load(imgFile1).into(velsarexAssetImageViewHolder);
                } else {
                    if (cropperAvailable) {
                        Bitmap bitmapWithCrop = decodeSampledBitmapFromResource(context.getResources(), imgFile1, maxWidth, maxHeight, placeToReadMedia);
                        // a file that does not decode (null) falls to the catch and shows nothing, as without a crop
                        try {
                            int x1 = Math.round((cropper_x * bitmapWithCrop.getWidth()) / 100);
                            int y1 = Math.round((cropper_y * bitmapWithCrop.getHeight()) / 100);
                            int w1 = Math.round((cropper_width * bitmapWithCrop.getWidth()) / 100);
                            int h1 = Math.round((cropper_height * bitmapWithCrop.getHeight()) / 100);
                            Bitmap cropped = Bitmap.createBitmap(bitmapWithCrop, x1, y1, w1, h1);
                            velsarexAssetImageViewHolder.setImageBitmap(cropped);
                        } catch (Exception e) {
                            velsarexAssetImageViewHolder.setImageBitmap(bitmapWithCrop);
                        }
                    } else {
                        velsarexAssetImageViewHolder.setImageBitmap(decodeSampledBitmapFromResource(context.getResources(), imgFile1, maxWidth, maxHeight, placeToReadMedia));
                    }
                }
                new InsertReports(velsarexRenderer, context).insert(contentCode, duration, playlist_campaign_code, playlist_id, section_code, optionalSectionName);
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isImageViewPlaying.set(zoneId, true);
                    }
                }, 100);
            }

        } else {
            Toast.makeText(context, "This File not exist to play........", Toast.LENGTH_LONG)
                    .show();
        }
    }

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
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private void openRenderer(Context context, File file, String filename, ImageView velsarexAssetImageViewHolder,
                              PdfRenderer isRenderer, PdfRenderer.Page isPage
            , ArrayList<String> paths,
                              int zoneId, ArrayList<Timer> pdfIntervals, int currentPageIndex, ParcelFileDescriptor pdfParcel, ArrayList<ParcelFileDescriptor> pdfParcels, ArrayList<PdfRenderer> pdfRenderers, ArrayList<PdfRenderer.Page> pdfPages) throws IOException {
        if (!file.exists()) {

            // PdfRenderer cannot read an asset directly,
            // so copy it into the file first.
            InputStream asset = context.getAssets().open(filename);
            FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);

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
                isRenderer = new PdfRenderer(pdfParcel);
                pdfRenderers.set(zoneId, isRenderer);
            }
            showPage(0, velsarexAssetImageViewHolder, isRenderer, isPage, paths, zoneId, pdfIntervals, currentPageIndex, pdfPages);
        } catch (Exception e) {
            Log.e(TAG, "Eat exception for now " + e.toString());
        }
    }

    private void showPage(int index, ImageView velsarexAssetImageViewHolder, PdfRenderer isRenderer, PdfRenderer.Page isPage, ArrayList<String> paths,
                          int zoneId, ArrayList<Timer> pdfIntervals, int currentPageIndex, ArrayList<PdfRenderer.Page> pdfPages) {
        if (isRenderer.getPageCount() <= index) {
            return;
        }
        try {
            // Use `openPage` to open a specific page in PDF.
            isPage = isRenderer.openPage(index);
            pdfPages.set(zoneId, isPage);

            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap bitmap = Bitmap.createBitmap(isPage.getWidth(), isPage.getHeight(), Bitmap.Config.ARGB_8888);

            isPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Display the page
            velsarexAssetImageViewHolder.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "Eat exception for now " + e.toString());
        }
    }
}
