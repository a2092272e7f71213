/*
 * Shows an image, GIF or PDF in one display zone and records that it was shown. playImage reads
 * the zone's current item for duration, scaling and crop settings, and stops any video or web
 * content the zone held. It then either loads the picture or opens the PDF through openRenderer,
 * showPage and pdfTimer. All per-zone state lives in parallel lists owned by the caller and
 * indexed by counter: activeItem holds the file now shown, the active flags record which view is
 * in use, and the PDF lists keep the open descriptor, renderer and page so later calls can reach
 * them. A display that gets as far as reporting ends with a campaign asset record or a local
 * report.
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
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.AnimationManager;
import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.aws.AddAssetRecord;
import velsarex.digital.signage.reports.InsertReports;
import velsarex.digital.signage.utils.ErrorLogger;

/**
 * Holds no per-zone state of its own; every method works on the lists passed in by the caller.
 */
public class ImageView {

    String TAG = "signage";
    /**
     * Used only to build InsertReports; the PDF code gets the application context instead.
     */
    Context context;

    /**
     * The activity rendered into: it supplies runOnUiThread, Glide requests, resources, the
     * application context and toasts, and is handed to the reporting classes.
     */
    Velsarex velsarexRenderer;

    public ImageView(Velsarex velsarexRenderer, Context context) {
        this.velsarexRenderer = velsarexRenderer;
        this.context = context;
    }

    // ............//___________________ PLAY IMAGE MEDIA ___________________\\
    public void playImage(String mediaFile, PlayerView playerView, ExoPlayer player, android.widget.ImageView imageView, WebView webView, int counter, String item_id, ArrayList<JSONArray> zoneItems, ArrayList<Integer> position, ArrayList<String> activeItem,
                          ArrayList<Boolean> isPlayerActive, ArrayList<Boolean> isWebViewActive, ArrayList<Boolean> isImagePlaying,
                            ArrayList<Integer> imageWidths, ArrayList<Integer> imageHeights, boolean isPdfFile, ArrayList<Timer> pdfTimers, ArrayList<PdfRenderer> pdfRenderers, ArrayList<PdfRenderer.Page> pageLists, int pageDuration,
                          ArrayList<ParcelFileDescriptor> fileDescriptor, String contentType, String item_name, String compositionId, String compositionName, String screenType, String animation, boolean animated, int animationHeight, int animationWidth) {

        ErrorLogger.logMessageLocally("Play image called for id " + counter);

        // The item to show is entry position[counter] of zone counter's item array, so both lists,
        // and every other list used here, must have an entry at counter or get throws.
        JSONArray itemArray = zoneItems.get(counter);
        int index = position.get(counter);
        long durationSeconds = 0;

        // Target size for Glide's override and for the subsampled decode of cropped images.
        int imgWidthInt = imageWidths.get(counter);
        int imgHeightInt = imageHeights.get(counter);

        int imgDuration = 0;

        // Defaults kept when the item's JSON lacks these keys: stretch to fill, no crop.
        boolean maintain_aspect_ratio = false;
        boolean isCropped = false;
        int cropX = 0, cropY = 0, cropHeight = 0, cropWidth = 0;

        // Campaign items carry media, screen and campaign objects whose fields feed
        // AddAssetRecord; for other screens these stay empty strings or null.
        boolean isCampaignItem = screenType.equals("campaign");

        String screenId = "", screenName = "", screenLoc = "", screenGeo = "", entityId = "", entityName = "", mediaId = "", mediaName = "", mediaTags = "", entityTags = null, campaignId = "", campaignName = "";
        JSONObject mediaCustomFields = null, entityCustomFields = null;
        JSONArray entityGroups = null;

        if (isCampaignItem) {
            // getString throws when a key is absent, so one missing field ends this block and
            // leaves the remaining fields at their defaults; reporting still runs with whatever
            // was read.
            try {

                if (itemArray.getJSONObject(index).has("media")) {

                    mediaId = itemArray.getJSONObject(index).getJSONObject("media").getString("id");
                    mediaName = itemArray.getJSONObject(index).getJSONObject("media").getString("name");
                    mediaTags = itemArray.getJSONObject(index).getJSONObject("media").getString("tags");

                }

                if (itemArray.getJSONObject(index).has("screen")) {

                    screenId = itemArray.getJSONObject(index).getJSONObject("screen").getString("id");
                    screenName = itemArray.getJSONObject(index).getJSONObject("screen").getString("name");
                    screenLoc = itemArray.getJSONObject(index).getJSONObject("screen").getString("location");
                    screenGeo = itemArray.getJSONObject(index).getJSONObject("screen").getString("geolocation");

                    entityId = itemArray.getJSONObject(index).getJSONObject("screen").getString("entity_id");
                    entityName = itemArray.getJSONObject(index).getJSONObject("screen").getString("entity_name");
                    entityTags = itemArray.getJSONObject(index).getJSONObject("screen").getString("tags");
                    entityGroups = itemArray.getJSONObject(index).getJSONObject("screen").getJSONArray("groups");

                    entityCustomFields = itemArray.getJSONObject(index).getJSONObject("screen").getJSONObject("customFields");

                }

                if (itemArray.getJSONObject(index).has("campaign")) {

                    campaignId = itemArray.getJSONObject(index).getJSONObject("campaign").getString("id");
                    campaignName = itemArray.getJSONObject(index).getJSONObject("campaign").getString("name");

                }

                mediaCustomFields = (itemArray.getJSONObject(index).has("custom") ? itemArray.getJSONObject(index).getJSONObject("custom") : null);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // duration is in milliseconds and toSeconds truncates, so 15000 gives 15 and 1500 gives 1.
        // A missing duration also skips reading maintain_aspect_ratio, which then stays false.
        try {
            imgDuration = itemArray.getJSONObject(index).getInt("duration");
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(imgDuration);

            maintain_aspect_ratio = itemArray.getJSONObject(index).getBoolean("maintain_aspect_ratio");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            isCropped = itemArray.getJSONObject(index).getBoolean("isCropped");

            // cropper values are percentages of the decoded bitmap's size. If cropper is missing,
            // all four stay 0, which makes createBitmap fail further down so the whole bitmap is
            // shown.
            if (isCropped) {
                cropX = itemArray.getJSONObject(index).getJSONObject("cropper").getInt("x");
                cropY = itemArray.getJSONObject(index).getJSONObject("cropper").getInt("y");
                cropWidth = itemArray.getJSONObject(index).getJSONObject("cropper").getInt("width");
                cropHeight = itemArray.getJSONObject(index).getJSONObject("cropper").getInt("height");

                // Get the dimensions of the original image
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mediaFile, options);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            SentryLogcatAdapter.e("Exception", "" + e);
        }

        // True once a previous call's delayed runnable has run; it decides whether this call may
        // only re-report.
        boolean isMediaPlaying = isImagePlaying.get(counter);

        if (isMediaPlaying) {

            // a pdf shown again is opened again below, which reports it
            if (mediaFile.equals(activeItem.get(counter)) && !mediaFile.contains("pdf")) {

                // The same picture is already on screen, so nothing is reloaded and only one more
                // play is recorded.
                if(screenType.contains("campaign")) {
                    new AddAssetRecord(velsarexRenderer, entityId, entityName, screenId, screenName, screenLoc, screenGeo, entityTags, entityGroups, mediaId, mediaName, mediaTags, "image", durationSeconds, compositionId, compositionName, campaignId, campaignName, mediaCustomFields, entityCustomFields, false, 0L, "").execute();

                }else{
                    new InsertReports(velsarexRenderer, context).insert(item_id, imgDuration, item_name, contentType, compositionId, compositionName);
                }

                return;

            }

            // A different file follows, so the zone counts as not playing until the new content's
            // delayed runnable sets the flag again.
            isImagePlaying.set(counter, false);

        }


        try {


                // A video was playing in this zone: the player is stopped, released and its view
                // hidden. A released ExoPlayer cannot be prepared again.
                if (isPlayerActive.get(counter)) {

                    player.stop();
                    player.release();

                    isPlayerActive.set(counter, false);
                    playerView.setVisibility(View.GONE);

                }
            

        } catch (IllegalStateException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        File file = new File(mediaFile);

        // A missing file only shows a toast; activeItem keeps its old value and isImagePlaying
        // stays as set above.
        if (file.exists()) {

            if (isPdfFile) {

                // The web view is hidden for every screen type, but its page is torn down only on
                // normal screens. A YouTube page has its iframe emptied and removed by script,
                // then cache, history and child views cleared; any other page is stopped and
                // replaced with about:blank.
                if (isWebViewActive.get(counter)) {

                    isWebViewActive.set(counter, false);

                    webView.setVisibility(View.GONE);

                    if (screenType.equals("normal")) {
                        String url = webView.getUrl();

                        if (url != null && url.contains("youtube")) {
                            
                            webView.stopLoading();

                            // Properly clear the YouTube iframe from the WebView
                            try {
                                webView.evaluateJavascript("var iframe = document.querySelector('iframe');" + "if (iframe) { iframe.src = ''; iframe.remove(); }", null);
                            } catch (Exception e) {
                                // Ignore
                            }

                            webView.clearCache(true);
                            webView.clearHistory();
                            webView.removeAllViews();

                        } else {
                            webView.stopLoading();
                            webView.clearView();
                            webView.loadUrl("about:blank");
                        }
                    }

                }

                if (animated) {
                    // With animation, making the view visible is handed to AnimationManager as a
                    // callback, with the view's current position as the start point.
                    AnimationManager.applyAnimation(imageView, animation, animationHeight, animationWidth, imageView.getX(), imageView.getY(), () -> imageView.setVisibility(View.VISIBLE));
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }

                // PDF pages are stretched to the view on a white background, whatever
                // maintain_aspect_ratio says.
                imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                try {

                    // Set before the renderer opens, because pdfTimer's tasks keep paging only
                    // while this entry contains pdf.
                    activeItem.set(counter, mediaFile);

                    // The zone's previous renderer, page and descriptor go in, and openRenderer
                    // writes the new ones back into the lists at counter. Only copying an asset
                    // raises IOException here; open and render errors are swallowed inside.
                    openRenderer(velsarexRenderer.getApplicationContext(), file, mediaFile, imageView, pdfRenderers.get(counter), pageLists.get(counter), activeItem, counter, pdfTimers, pageDuration, fileDescriptor.get(counter), fileDescriptor, pdfRenderers, pageLists);

                } catch (IOException e) {

                    e.printStackTrace();
                }

                // Recorded for every call that gets this far, even if the PDF failed to open,
                // since openRenderer does not report its errors.
                if(screenType.contains("campaign")) {
                    new AddAssetRecord(velsarexRenderer, entityId, entityName, screenId, screenName, screenLoc, screenGeo, entityTags, entityGroups, mediaId, mediaName, mediaTags, "image", durationSeconds, compositionId, compositionName, campaignId, campaignName, mediaCustomFields, entityCustomFields, false, 0L, "").execute();

                }else{
                    new InsertReports(velsarexRenderer, context).insert(item_id, imgDuration, item_name, contentType, compositionId, compositionName);
                }

                // new Handler() binds to the calling thread's looper. Within those 100 ms the flag
                // is still false, so a repeat call for the same file goes through the full load
                // again.
                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        isImagePlaying.set(counter, true);

                    }

                }, 100);

            } else {

                // Same web view teardown as in the PDF branch.
                if (isWebViewActive.get(counter)) {

                    isWebViewActive.set(counter, false);

                    webView.setVisibility(View.GONE);

                    if (screenType.equals("normal")) {
                        String url = webView.getUrl();

                        if (url != null && url.contains("youtube")) {
                            
                            webView.stopLoading();

                            // Properly clear the YouTube iframe from the WebView
                            try {
                                webView.evaluateJavascript("var iframe = document.querySelector('iframe');" + "if (iframe) { iframe.src = ''; iframe.remove(); }", null);
                            } catch (Exception e) {
                                // Ignore
                            }

                            webView.clearCache(true);
                            webView.clearHistory();
                            webView.removeAllViews();

                        } else {
                            webView.stopLoading();
                            webView.clearView();
                            webView.loadUrl("about:blank");
                        }
                    }
                }

                if (animated) {
                    AnimationManager.applyAnimation(imageView, animation, animationHeight, animationWidth, imageView.getX(), imageView.getY(), () -> imageView.setVisibility(View.VISIBLE));
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }

                // Transparent, so areas that FIT_CENTER leaves uncovered show what lies behind the
                // view rather than white as for PDFs.
                imageView.setBackgroundColor(Color.TRANSPARENT);

                // Set before loading, so a later call with the same file takes the re-report path
                // once the flag is set.
                activeItem.set(counter, mediaFile);
                // FIT_XY stretches to the view's bounds; FIT_CENTER scales to fit inside them,
                // keeping the aspect ratio.
                if (!maintain_aspect_ratio) {

                    imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);

                } else {
                    imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                }

                // Any path containing .gif goes to Glide, which animates GIFs; neither cropping
                // nor the size override applies to it.
                if (mediaFile.contains(".gif")) {

                    Glide.with(velsarexRenderer).load(file).into(imageView);

                } else {
                    if (isCropped) {
                        // Decoded with power-of-two subsampling toward the zone size, so the crop
                        // is taken from the subsampled bitmap, not the full-size image.
                        Bitmap bitmap = decodeSampledBitmapFromResource(velsarexRenderer.getResources(), file, imgWidthInt, imgHeightInt, mediaFile);
                        // a file that does not decode (null) falls to the catch and shows nothing, as without a crop
                        try {

                            // Crop values are percentages: with cropX 25 and an 800-pixel-wide
                            // bitmap, x = 25*800/100 = 200. The division is integer, so fractions
                            // are cut before Math.round.
                            int x = Math.round((cropX * bitmap.getWidth() / 100));
                            int y = Math.round((cropY * bitmap.getHeight() / 100));
                            int width = Math.round(cropWidth * bitmap.getWidth() / 100);
                            int height = Math.round((cropHeight * bitmap.getHeight() / 100));

                            // createBitmap throws when the rectangle leaves the bitmap or has zero
                            // width or height; the catch then shows the whole bitmap.
                            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);

                            imageView.setImageBitmap(croppedBitmap);

                        } catch (Exception e) {

                            imageView.setImageBitmap(bitmap);
                        }

                    } else {
                        // override makes Glide decode at the zone's width and height instead of
                        // the view's measured size.
                        Glide.with(velsarexRenderer)
                                .load(file)
                                .override(imgWidthInt, imgHeightInt)
                                .into(imageView);
                    }

                }

                // Reporting :
                if(screenType.contains("campaign")) {
                    // Sent once the load has been started, not when it finishes, since Glide loads
                    // into the view asynchronously.
                    new AddAssetRecord(velsarexRenderer, entityId, entityName, screenId, screenName, screenLoc, screenGeo, entityTags, entityGroups, mediaId, mediaName, mediaTags, "image", durationSeconds, compositionId, compositionName, campaignId, campaignName, mediaCustomFields, entityCustomFields, false, 0L, "").execute();

                }else{
                    new InsertReports(velsarexRenderer, context).insert(item_id, imgDuration, item_name, contentType, compositionId, compositionName);
                }

                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        isImagePlaying.set(counter, true);

                    }

                }, 100);


            }

        } else {

            Toast.makeText(velsarexRenderer, "This File not exist to play........", Toast.LENGTH_LONG).show();

        }

    }




    /**
     * Decodes in two passes: the first, with inJustDecodeBounds, only fills outWidth and
     * outHeight; the second decodes with the sample size chosen from them. Returns null when
     * BitmapFactory cannot decode the file.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, File file, int reqWidth, int reqHeight, String mediaFile) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mediaFile, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Must be reset, or the second decode would again fill only the bounds and return no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(mediaFile, options);
    }

    /**
     * Returns 1 when the image already fits. Otherwise it doubles the sample size while half the
     * image, divided by it, still meets both requested sizes. Example: 4000x3000 with request
     * 1000x750 gives halves 2000x1500; sizes 1 and 2 pass, 4 fails (500 < 1000), so 4 is returned
     * and the decode comes out at 1000x750.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Subsampling is considered when either dimension exceeds its target, but the loop keeps
        // doubling only while both stay at or above target.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }

        }

        return inSampleSize;
    }




    /**
     * Opens a PDF for zone counter and shows its first page. If the file is absent, it is first
     * copied from the app's assets under the same path in 1024-byte chunks. The pdfRenderer and
     * fileDescriptor parameters are replaced by newly opened ones, which are written into the
     * lists at counter; currentPage is passed on to showPage.
     */
    private void openRenderer(Context context, File file, String mediaFile, android.widget.ImageView velsarexImage, PdfRenderer pdfRenderer, PdfRenderer.Page currentPage, ArrayList<String> activeItem, int counter, ArrayList<Timer> pdfTimers, int pageDuration, ParcelFileDescriptor fileDescriptor, ArrayList<ParcelFileDescriptor> fileDescriptorsList, ArrayList<PdfRenderer> pdfRenderer_list, ArrayList<PdfRenderer.Page> currentPage_list) throws IOException {

        if (!file.exists()) {


            // A failure opening or copying the asset throws IOException up to playImage, which
            // prints it.
            final InputStream input = context.getAssets().open(mediaFile);

            final FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(file), file);

            final byte[] buffer = new byte[1024];

            int size;

            while ((size = input.read(buffer)) != -1) {

                output.write(buffer, 0, size);
            }

            input.close();
            output.close();
        }


        try {

            // Read-only access is all PdfRenderer needs. Any failure opening or parsing the PDF is
            // logged and swallowed, so this call draws no page.
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            fileDescriptorsList.set(counter, fileDescriptor);

            // pdf file openen.
            if (fileDescriptor != null) {

                pdfRenderer = new PdfRenderer(fileDescriptor);

                pdfRenderer_list.set(counter, pdfRenderer);
            }

            // Always starts from page 0, even when the same PDF is reopened.
            showPage(0, velsarexImage, pdfRenderer, currentPage, activeItem, counter, pdfTimers, pageDuration, currentPage_list);

        } catch (Exception exception) {

            // Bilder können nicht geöffnet oder gerendert werden.
            SentryLogcatAdapter.e(TAG, "Eat exception for now " + exception.toString());

        }

    }

    /**
     * Renders page index into the image view and, unless pageDuration equals 10000, schedules the
     * next page. An index at or past the page count returns without drawing. The opened page is
     * stored in the list at counter; PdfRenderer allows one open page at a time, so it must be
     * closed before the next openPage, which pdfTimer does.
     */
    private void showPage(int index, android.widget.ImageView velsarexImage, PdfRenderer pdfRenderer, PdfRenderer.Page currentPage, ArrayList<String> activeItem, int counter, ArrayList<Timer> pdfTimers, int pageDuration, ArrayList<PdfRenderer.Page> currentPage_list) {

        if (pdfRenderer.getPageCount() <= index) {
            // Seite nicht existiert
            return;
        }


        try {

            currentPage = pdfRenderer.openPage(index);

            currentPage_list.set(counter, currentPage);

            // The bitmap has the page's size in points, so rendering uses one pixel per point; the
            // view's FIT_XY scale type then stretches it to the zone.
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);

            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            velsarexImage.setImageBitmap(bitmap);

            // A pageDuration of exactly 10000 turns paging off and the first page stays. Any other
            // value starts the timer, whose delay is fixed at 11000 ms rather than taken from
            // pageDuration.
            if (pageDuration != 10000) {

                pdfTimer(velsarexImage, pdfRenderer, currentPage, activeItem, counter, pdfTimers, pageDuration, currentPage_list);
            }

        } catch (Exception e) {

            // Bilder können nicht geöffnet oder gerendert werden.
            SentryLogcatAdapter.e(TAG, "Eat exception for now " + e.toString());
        }

    }


    /**
     * Schedules one page turn on the zone's Timer; showPage for the next page schedules the
     * following one, so pages cycle as a chain. With no Timer at counter nothing is scheduled. A
     * cancelled Timer throws IllegalStateException from schedule, which lands in showPage's catch.
     */
    private void pdfTimer(android.widget.ImageView velsarexImage, PdfRenderer pdfRenderer, PdfRenderer.Page currentPage, ArrayList<String> activeItem, int counter, ArrayList<Timer> pdfTimers, int pageDuration, ArrayList<PdfRenderer.Page> currentPage_list) {

        Timer pdf_timer = pdfTimers.get(counter);

        if (pdf_timer != null) {
            pdf_timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Timer tasks run on the Timer's own thread, so the page turn is posted to the
                    // UI thread, where the image view's bitmap may be set.
                    velsarexRenderer.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The chain stops once the zone's activeItem no longer names a PDF,
                            // for example after playImage switched the zone to an image.
                            if (velsarexImage != null && activeItem != null && activeItem.get(counter).contains("pdf")) {
                                if (currentPage != null) {
                                    try {

                                        // The next index wraps to the first page: on a 3-page PDF,
                                        // index 2 gives (2+1) % 3 = 0. It is read here because the
                                        // page is closed next.
                                        int index = (currentPage.getIndex() + 1) % pdfRenderer.getPageCount();

                                        try {

                                            if (currentPage != null) {
                                                // Closed before showPage opens the next page, since
                                                // the renderer holds only one open page.
                                                currentPage.close();
                                            }

                                        } catch (Exception e) {
                                            SentryLogcatAdapter.e(TAG, "Eat exception " + e.toString());
                                        }

                                        showPage(index, velsarexImage, pdfRenderer, currentPage, activeItem, counter, pdfTimers, pageDuration, currentPage_list);
                                    } catch (Exception e) {
                                        SentryLogcatAdapter.e(TAG, "get exception for now");
                                    }
                                }
                            }
                        }

                    });
                }

            }, 11000);
        }
    }
}
