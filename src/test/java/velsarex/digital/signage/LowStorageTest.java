package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.NO_SERVER;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.imageContent;
import static velsarex.digital.signage.JobTestKit.startPlayer;
import static velsarex.digital.signage.JobTestKit.storeContent;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LowStorageTest {
    File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    File kept = new File(documents, "keep.png");
    File unused = new File(documents, "old.mp4");

    @Before
    public void documents() throws Exception {
        documents.mkdirs();
        kept.createNewFile();
        unused.createNewFile();
        storeContent(imageContent(new String[]{"keep.png"}));
    }

    static void freeBlocks(File folder, int blocks) {
        ShadowStatFs.registerStats(folder, 1_000_000, blocks, blocks);
    }

    static int reboots() {
        return shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
    }

    @Test
    public void lowStorageDeletesTheFilesTheContentDoesNotNameThenRestarts() throws Exception {
        app().getSharedPreferences("mysettings", 0).edit().putBoolean("memoryCheck", true).commit();
        Velsarex player = startPlayer(NO_SERVER);
        freeBlocks(documents, 100);
        player.checkMem();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.exists());
        assertFalse(unused.exists());
        assertTrue(player.isDestroyed());
        assertEquals(1, reboots());
    }

    @Test
    public void nothingIsDeletedWithoutTheMemoryCheckOrWithSpaceEnough() throws Exception {
        Velsarex player = startPlayer(NO_SERVER);
        freeBlocks(documents, 100);
        player.checkMem();
        player.checkMemory = true;
        freeBlocks(documents, 130_000); // 4 KB blocks: about 508 MB
        player.checkMem();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unused.exists());
        assertFalse(player.isDestroyed());
        assertEquals(0, reboots());
    }

    @Test
    public void resetReloadsTheStoredContentRecreatesOrReboots() throws Exception {
        Velsarex player = startPlayer(NO_SERVER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, player.dynamicContent.size());
        storeContent(imageContent(new String[]{"a.png"}, new String[]{"b.png"}));
        player.reset("reload");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, player.dynamicContent.size());

        player.reset("reboot");
        assertEquals(1, reboots());
        assertFalse(player.isDestroyed());
        player.reset("softReset");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isDestroyed());
    }
}
