// Stand-in for the Fetch2 library's com.tonyodev.fetch2.Fetch (not the real library, which Maven Central
// does not serve). Fetch.Impl.getInstance(configuration) gives a downloader; enqueue(request, success, error)
// queues the request and, as the real library does, posts success (with the request) to the main looper once it
// is queued (this stand-in never fails to queue, so error is not called). It downloads the request's URL
// (HttpURLConnection, sending the request's headers) to the request's file on a background thread (as many at
// once as the configuration's concurrent limit), creating the parent folders and writing to a temporary file
// that is renamed when complete; when the download has ended, the listeners added with addListener are told on
// the main looper (onCompleted, or onError with an Error). close() stops the downloader.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface Fetch {

    Fetch enqueue(Request request, Func<Request> onSuccess, Func<Error> onError);

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    void close();

    final class Impl implements Fetch {
        private final ExecutorService executor;
        private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();

        private Impl(FetchConfiguration configuration) {
            executor = Executors.newFixedThreadPool(configuration.concurrentLimit, r -> {
                Thread t = new Thread(r, "fetch-standin");
                t.setDaemon(true);
                return t;
            });
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Impl(configuration);
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> onSuccess, Func<Error> onError) {
            Handler main = new Handler(Looper.getMainLooper());
            if (onSuccess != null) main.post(() -> onSuccess.call(request));
            // Unlike Fetch2, which records its downloads in a database, this stub keeps no record
            // of them.
            executor.execute(() -> {
                Error error = download(request);
                Download download = new Download() {
                    @Override
                    public String getUrl() { return request.getUrl(); }

                    @Override
                    public String getFile() { return request.getFile(); }
                };
                main.post(() -> {
                    for (FetchListener listener : listeners) {
                        if (error == null) listener.onCompleted(download);
                        else listener.onError(download, error, null);
                    }
                });
            });
            return this;
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            listeners.add(listener);
            return this;
        }

        @Override
        public Fetch removeListener(FetchListener listener) {
            listeners.remove(listener);
            return this;
        }

        @Override
        public void close() {
            listeners.clear();
            executor.shutdownNow();
        }

        /** Downloads the request; null on success, else why it failed. */
        private static Error download(Request request) {
            File target = new File(request.getFile()).getAbsoluteFile();
            File temp = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) {
                    return Error.HTTP_ERROR;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    return Error.IO_ERROR;
                }
                temp = File.createTempFile("." + target.getName() + "-", ".part", parent);
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return null;
            } catch (IOException | RuntimeException e) {
                if (temp != null) temp.delete();
                return Error.IO_ERROR;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
}
