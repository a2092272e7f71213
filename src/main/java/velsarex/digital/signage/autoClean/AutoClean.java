/*
 * Watches free space on the shared Documents volume and prunes it, relying on the renderer both
 * for the stored content string and for the reset calls.
 */
package velsarex.digital.signage.autoClean;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import velsarex.digital.signage.Velsarex;

public class AutoClean {

    String TAG = "velsarex";
    String folName = "Documents";
    Context context;
    Velsarex velsarexRenderer;

    public  AutoClean(Velsarex velsarexRenderer, Context context){

        this.velsarexRenderer = velsarexRenderer;
        this.context = context;
    }
    public void freeMemory() {
        /***
         * Deletes files not referenced by the stored content on low internal memory,
         * then, when it deleted any, resets and reboots the player
         */
        String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
        StatFs sf = new StatFs(PATH);
        // Both StatFs values are ints, so they are cast to long before multiplying to avoid
        // overflow; for example, 4096 * 262144 bytes is 1 GiB, which is 1024 MB.
        long bytesAvailable = (long) sf.getBlockSize() * (long) sf.getAvailableBlocks();
        long megAvailable = bytesAvailable / 1048576;
        // Integer division rounds the free space down to whole megabytes before the 500 MB check.
        if (megAvailable < 500) {
            File folder = new File(PATH);
            if (folder.exists()) {
                File[] fileList = folder.listFiles();
                //content local cannot be deleted
                if (fileList != null && fileList.length > 1) {
                    boolean deleted = false;
                    for (int i = 0; i < fileList.length; i++) {
                        String filename = fileList[i].getName();
                        // The preference is read again for each file, and if it is absent nothing
                        // is deleted. A file survives when its name appears anywhere in the
                        // string, so "a.mp4" is kept if content contains "data.mp4".
                        String content = velsarexRenderer.getPreferences(Context.MODE_PRIVATE).getString("content", null);
                        if (content != null) {
                            if (!content.contains(filename)) {
                                File file = new File(PATH, filename);
                                // The |= keeps the flag true once any delete succeeds, and failed
                                // deletes leave it unchanged.
                                deleted |= file.delete();
                            }
                        }
                    }

                    // The soft reset is requested before the reboot.
                    if (deleted) {
                        velsarexRenderer.reset("softReset");
                        velsarexRenderer.reset("reboot");
                    }
                }
            }
        }

    }


}
