/*
 * Downloads one image from a URL into the public Documents folder with the system DownloadManager,
 * then passes the file name and the logo flag to KioskSetup once that download completes.
 * onPreExecute registers a completion receiver on the UI thread. doInBackground derives the file
 * name, deletes any old copy, queues the request and stores its id. The receiver skips completions
 * of other downloads and unregisters itself after the matching one.
 */
package velsarex.digital.signage.downloadManager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.kiosk_mode.KioskSetup;

public class DownloadProfileAssets extends AsyncTask<Object, Integer, String> {

    String url;
    boolean isLogo;
    Velsarex velsarex;
    String imageName;
    KioskSetup kioskSetup;
    /**
     * Written on the background thread after enqueue and read on the receiver's thread, hence
     * volatile; it holds -1 until a request is queued.
     */
    volatile long downloadId = -1;

    public DownloadProfileAssets(String url, boolean isLogo, Velsarex velsarex, KioskSetup kioskSetup) {
        this.url = url;
        this.isLogo = isLogo;
        this.velsarex = velsarex;
        this.kioskSetup = kioskSetup;
    }

    @Override
    protected String doInBackground(Object... params) {
        downloadFile();
        // The returned string is not used by this class.
        return "response";
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Apply the image once its own download has finished; registered before the download is queued.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // DownloadManager broadcasts completion for every download, so only the id this
                // task queued gets past this check.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId)
                    return;
                // Unregistering before applying the image means each task applies its image only
                // once.
                velsarex.unregisterReceiver(this);
                kioskSetup.setImage(imageName, isLogo);
            }
        };
        velsarex.registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    private void downloadFile() {
        Uri source = Uri.parse(url);
        try {
            int index = url.lastIndexOf("/");
            // Everything after the last slash becomes the file name, for example a/b/logo.png
            // gives logo.png.
            imageName = url.substring(index + 1);
            String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + imageName;
            File file = new File(destination);
            // An earlier file with the same name is removed so that the new download takes its
            // place.
            if (file.exists()) {
                file.delete();
            }

            DownloadManager downloadManager = (DownloadManager) velsarex.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(source);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false)
                    .setTitle("Downloading")
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, imageName);

            downloadId = downloadManager.enqueue(request);
        } catch (Exception ex) {
            // Failures are only printed, and in that case nothing is queued.
            ex.printStackTrace();
        }
    }

}
