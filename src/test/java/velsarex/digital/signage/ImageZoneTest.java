/*
 * Drives the player's image and PDF zones under Robolectric. Each test writes media into the
 * player's files folder, stores slide JSON as the content and starts the player through the shared
 * kit. It then inspects the zone's ImageView list, the path recorded as playing and the play
 * counts kept in preferences. The crop test puts six zones on one slide so each item-field case
 * lands at its own index; the last test calls the sample-size helper directly.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.await;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.media;
import static velsarex.digital.signage.JobTestKit.playCount;
import static velsarex.digital.signage.JobTestKit.png;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.zone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView.ScaleType;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import velsarex.digital.signage.view_renderers.ImageView;

@RunWith(RobolectricTestRunner.class)
public class ImageZoneTest {

    @Test
    public void imageZoneShowsTheFileAndCountsEachPlay() throws Exception {
        File a = png("a.png", 8, 8);
        Velsarex player = start(slide(zone(item("image", "http://cms/a.png", ""))));
        // Index 0 is the only zone's view.
        android.widget.ImageView view = player.dynamicImage.get(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The kit builds every item with maintain_aspect_ratio false, which gives FIT_XY.
        assertEquals(ScaleType.FIT_XY, view.getScaleType());
        assertEquals(a.getPath(), player.fileNameIsPlaying.get(0));
        // Drawing and counting may finish after start returns, so both are polled with await
        // instead of asserted at once.
        await("the image drawn", () -> view.getDrawable() != null);
        await("the first play counted", () -> playCount("a.png") == 1);

        // the zone's next turn on the image already shown counts it again
        player.playNext(0, false);
        await("the second play counted", () -> playCount("a.png") == 2);
    }

    @Test
    public void itemFieldsChooseCropScaleAndLoader() throws Exception {
        png("wide.png", 40, 20);
        png("c.gif", 8, 8);
        File bad = media("bad.png", "not an image".getBytes());
        // as on a device, a file that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Cropper values are percentages. Here x 50 and width 50 of a 40-pixel-wide image give its
        // right 20 pixels, and height 50 of 20 gives 10. The second cropper starts at 80% and
        // spans 50%, which runs past the right edge.
        String crop = ",\"isCropped\":true,\"cropper\":{\"x\":50,\"y\":0,\"width\":50,\"height\":50}";
        String cropOutside = ",\"isCropped\":true,\"cropper\":{\"x\":80,\"y\":0,\"width\":50,\"height\":100}";
        // Zones in order: a crop inside the image, a crop outside it, a crop on a gif, aspect
        // ratio kept, a file never written, and a cropped file that does not decode.
        Velsarex player = start(slide(zone(item("image", "http://cms/wide.png", crop)),
                zone(item("image", "http://cms/wide.png", cropOutside)),
                zone(item("image", "http://cms/c.gif", crop)),
                zone(item("image", "http://cms/wide.png", "").replace("\"maintain_aspect_ratio\":false", "\"maintain_aspect_ratio\":true")),
                zone(item("image", "http://cms/missing.png", "")),
                zone(item("image", "http://cms/bad.png", crop))));

        Bitmap cropped = ((BitmapDrawable) player.dynamicImage.get(0).getDrawable()).getBitmap();
        // 40 × 50% = 20 wide, and 20 × 50% = 10 high.
        assertEquals("cropper percentages of 40x20", 20, cropped.getWidth());
        assertEquals(10, cropped.getHeight());
        Bitmap whole = ((BitmapDrawable) player.dynamicImage.get(1).getDrawable()).getBitmap();
        assertEquals("a crop outside the image shows it whole", 40, whole.getWidth());
        // The gif is loaded asynchronously, so it is awaited, while the cropped PNGs above are
        // read at once.
        await("the gif drawn", () -> player.dynamicImage.get(2).getDrawable() != null);
        assertEquals("a gif is drawn whole (by Glide), never cropped", 8,
                ((BitmapDrawable) player.dynamicImage.get(2).getDrawable()).getBitmap().getWidth());
        assertEquals(ScaleType.FIT_CENTER, player.dynamicImage.get(3).getScaleType());
        // missing.png was never written, so its view is hidden and a toast reports the missing
        // file.
        assertEquals(View.GONE, player.dynamicImage.get(4).getVisibility());
        assertTrue(ShadowToast.showedToast("This File not exist to play........"));
        assertEquals("a cropped file that does not decode shows nothing", bad.getPath(), player.fileNameIsPlaying.get(5));
        // The drawable is set, but it holds a null bitmap because decoding failed.
        assertNull(((BitmapDrawable) player.dynamicImage.get(5).getDrawable()).getBitmap());
    }

    @Test
    public void pdfZoneOpensTheFileOnAWhitePage() throws Exception {
        // A minimal one-page PDF with a 72 by 72 page, written out as text.
        File pdf = media("doc.pdf", ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 72 72]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes());
        Velsarex player = start(slide(zone(item("pdf", "http://cms/doc.pdf", ""))));
        android.widget.ImageView view = player.dynamicImage.get(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The PDF page is shown on a white background set on the view.
        assertEquals(Color.WHITE, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(pdf.getPath(), player.fileNameIsPlaying.get(0));
        // Robolectric has no PDF engine (PdfRenderer cannot open it); what is seen is the file opened for it
        assertNotNull(player.parcelFileDescriptors.get(0));
        await("the pdf play counted", () -> playCount("doc.pdf") == 1);

        // the zone's next turn on the pdf shown opens it again and counts it once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        player.playNext(0, false);
        await("the pdf shown again counted", () -> playCount("doc.pdf") >= 2);
        // Waits past the second count so that any extra count would appear before the exact check
        // below.
        Thread.sleep(300);
        assertEquals(2, playCount("doc.pdf"));
    }

    @Test
    public void sampleSizeDoublesWhileBothHalvedSidesStayAtLeastTheRequestedSize() {
        // A 100x100 image against a 200x200 request is already smaller, so the size stays 1.
        assertEquals(1, sample(100, 100, 200, 200));
        // For 3000x100, the halved height is 50, below 1000, so there is no doubling.
        assertEquals(1, sample(3000, 100, 1000, 1000));
        // For 4000x3000, the halves are 2000x1500. Divided by 1 and then by 2, both still reach
        // 1000x750; divided by 4, they do not, so the result is 4.
        assertEquals(4, sample(4000, 3000, 1000, 750));
    }

    /**
     * Only outWidth and outHeight are set, as a bounds-only decode would fill them.
     */
    private static int sample(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return ImageView.calculateInSampleSize(options, reqWidth, reqHeight);
    }
}
