/*
 * Tests SendScreenShot, which reads screen_shot.png from a named folder under external storage. It
 * posts the file as a multipart form to the screenshot upload path, with device id, random number
 * and type fields. Without the file nothing is sent. With it there is exactly one post carrying
 * the file, and the file must not stay open afterwards, which is checked through /proc/self/fd.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.await;

import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.CmsStandIn;
import velsarex.digital.signage.screenshots.SendScreenShot;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotUploadTest {
    static CmsStandIn cms;

    @BeforeClass
    public static void startCms() throws Exception {
        cms = new CmsStandIn(Files.createTempDirectory("cms"), 0);
    }

    @AfterClass
    public static void stopCms() {
        cms.stop();
    }

    @Test
    public void screenshotIsUploadedAsMultipartWithTheDeviceAndRequestNumber() throws Exception {
        // The first run has no screenshot file. get waits up to 20 s so the empty request list is
        // checked only after the task is done.
        new SendScreenShot("dev-1", "4711", cms.baseUrl(), "Shots", "r1", app().getFilesDir()).execute().get(20, TimeUnit.SECONDS);
        assertTrue("no screenshot, nothing to send", cms.requests().isEmpty());

        File shot = new File(Environment.getExternalStorageDirectory(), "Shots/screen_shot.png");
        shot.getParentFile().mkdirs();
        // A 320×180 PNG is written in the Shots folder named by the fourth argument, where the
        // task looks for it.
        ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", shot);
        new SendScreenShot("dev-1", "4711", cms.baseUrl(), "Shots", "r1", app().getFilesDir()).execute();
        await("screenshot upload", () -> cms.posts().size() == 1);
        CmsStandIn.Post upload = cms.posts().get(0);
        assertEquals("/api/v3/screens/screenshot_upload/", upload.path);
        // The fields are exactly these three; neither "r1" nor the files folder appears among
        // them.
        assertEquals(Map.of("device_id", "dev-1", "random_number", "4711", "type", "scrnshot"), upload.fields);
        assertEquals(1, upload.files.size());
        // One file part named "file" with a non-zero byte count.
        assertTrue(upload.files.get(0), upload.files.get(0).matches("file=screen_shot\\.png \\([1-9][0-9]* bytes\\)"));
        // The canonical path is used because the links under /proc/self/fd point to resolved
        // paths.
        assertFalse("screenshot file left open", openFiles().contains(shot.getCanonicalPath()));
    }

    /** The files this process holds open (Linux). */
    static List<String> openFiles() {
        List<String> open = new ArrayList<>();
        // Each entry is a link to whatever that descriptor has open. One closed between listing
        // and reading throws IOException and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }
}
