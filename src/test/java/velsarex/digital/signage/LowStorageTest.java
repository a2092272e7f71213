/*
 * Checks the player's low-storage handling. The Documents folder holds keep.png, which the content
 * names, and old.mp4, which it does not, and ShadowStatFs sets how many free blocks that folder
 * reports. With the memory check on and little space, checkMem deletes the unnamed file, ends the
 * activity and reboots once. The second test walks through three cases where none of that happens.
 */
package velsarex.digital.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsarex.digital.signage.JobTestKit.app;
import static velsarex.digital.signage.JobTestKit.item;
import static velsarex.digital.signage.JobTestKit.slide;
import static velsarex.digital.signage.JobTestKit.start;
import static velsarex.digital.signage.JobTestKit.storeContent;
import static velsarex.digital.signage.JobTestKit.zone;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;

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
    }

    static Velsarex startWithKeptFile() {
        return start(slide(zone(item("image", "http://cms/keep.png", ""))));
    }

    static void freeBlocks(File folder, int blocks) {
        // Reports one million blocks in all, with the given count both free and available.
        ShadowStatFs.registerStats(folder, 1_000_000, blocks, blocks);
    }

    static int reboots() {
        return shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
    }

    @Test
    public void lowStorageDeletesTheFilesTheContentDoesNotNameThenRestarts() throws Exception {
        // memoryCheck is committed before the start so the player begins with the check on.
        app().getSharedPreferences("mysettings", 0).edit().putBoolean("memoryCheck", true).commit();
        Velsarex player = startWithKeptFile();
        freeBlocks(documents, 100);
        player.checkMem();
        // The looper is idled before the checks, since finishing and rebooting may be posted to
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kept.exists());
        assertFalse(unused.exists());
        assertTrue(player.isDestroyed());
        assertEquals(1, reboots());
    }

    @Test
    public void nothingIsDeletedOrRestartedWithoutTheMemoryCheckWithSpaceEnoughOrWhenTheContentNamesEveryFile() throws Exception {
        Velsarex player = startWithKeptFile();
        // First case: space is low, but memoryCheck was never set.
        freeBlocks(documents, 100);
        player.checkMem();
        // Second case: the check is switched on directly while 130,000 free blocks are reported.
        player.checkMemory = true;
        freeBlocks(documents, 130_000); // 4 KB blocks: about 508 MB
        player.checkMem();
        // Third case: the stored content now names both files, and space is low again.
        storeContent(slide(zone(item("image", "http://cms/keep.png", ""), item("video", "http://cms/old.mp4", ""))));
        freeBlocks(documents, 100);
        player.checkMem();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unused.exists());
        assertFalse(player.isDestroyed());
        assertEquals(0, reboots());
    }
}
