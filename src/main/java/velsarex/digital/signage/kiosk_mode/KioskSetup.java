/*
 * Sets up kiosk-mode features on the renderer activity. It fetches the device profile once, a
 * minute after callApi, or replays the cached one, then places an optional logo overlay, toggles
 * status dots and saves profile settings. Two preference stores are in use: the activity's private
 * preferences hold the logo layout, dot visibility and policy version, and the shared "mysettings"
 * file holds everything else. Logo files are either fetched through DownloadProfileAssets or read
 * from the Documents folder. decodeBitmap then resizes and rewrites them in place before they are
 * shown on the UI thread.
 */
package velsarex.digital.signage.kiosk_mode;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.downloadManager.DownloadProfileAssets;

public class KioskSetup {

    //contains codes for kiosk_mode

    String apiVersion = "400";

    Velsarex velsarexRenderer;
    SharedPreferences prefs;
    /**
     * Set by the first callApi so that later calls return at once. callOldData does not read or
     * change it.
     */
    boolean gotKioskData = false;
    ImageView logoImageView, interactiveImageView;
    RelativeLayout rl;
    String device_uuid, folderName;
    Context context;

    /**
     * getDeviceDetails uses both the renderer and the context, so both fields must be assigned
     * before it runs.
     */
    public KioskSetup(Velsarex velsarexRenderer, Context context) {
        this.velsarexRenderer = velsarexRenderer;
        this.context = context;
        getDeviceDetails();
    }

    public void getDeviceDetails() {
        device_uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        prefs = velsarexRenderer.getPreferences(Context.MODE_PRIVATE);
        apiVersion = prefs.getString("version", String.valueOf(400));
    }

    /**
     * Runs at most once per instance. It adopts the given layout and logo view, adds any existing
     * image views to that layout, and schedules the profile request for 60 seconds later.
     */
    public void callApi(RelativeLayout r, String url, ImageView iv, String folderName) {
        if (gotKioskData)
            return;

        this.rl = r;
        logoImageView = iv;
        this.folderName = folderName;
        gotKioskData = true;
        if (interactiveImageView != null)
            r.addView(interactiveImageView);
        if (logoImageView != null)
            r.addView(logoImageView);

        // The app's versionCode is sent as the "v" query value. A missing own package is rethrown
        // as an unchecked exception.
        final PackageInfo pInfo;
        try {
            pInfo = velsarexRenderer.getPackageManager().getPackageInfo(velsarexRenderer.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        final String versionCode = String.valueOf(pInfo.versionCode);

        // The one-shot timer passes the request to AsyncTask's background executor and then
        // cancels itself, which ends the timer thread after its single run. For a device id abc
        // and versionCode 12, the path suffix is abc?v=12.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        new GetKioskData(url + "/api/v3/app-profile/getProfileByMac/", device_uuid + "?v=" + versionCode, KioskSetup.this, apiVersion, true).execute();
                    }
                });
                timer.cancel();
            }
        }, 60000L);
    }

    /**
     * Restores dot visibility from the cached flag, which defaults to shown. It then replays the
     * stored profile through GetKioskData, with its last argument false.
     */
    public void callOldData(RelativeLayout r) {
        rl = r;
        showDots(prefs.getBoolean("showDots", true));
        new GetKioskData(this, false).execute();
    }

    /**
     * Applies a logo layout taken either from the profile (job given) or from the cache (job
     * null). If the logo is disabled and downloadNeeded is true, the view is removed and the
     * cleared state is saved before returning. Otherwise the values are written back, and the logo
     * is drawn only when both a layout and the flag remain.
     */
    public void logoLayout(JSONObject job, boolean showLogo, boolean downloadNeeded) {
        try {
            if (!showLogo) {
                if (logoImageView != null) {
                    rl.removeView(logoImageView);
                    logoImageView = null;
                }
                if (downloadNeeded) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("showLogo", false);
                    edit.putString("logoLayout", null);
                    edit.commit();
                    return;
                }
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e("error", e.getMessage());
        }

        // A null job means replay, so both the flag and the layout come from preferences, and an
        // earlier disabled state keeps the logo hidden.
        if (job == null) {
            showLogo = prefs.getBoolean("showLogo", false);
            if (showLogo)
                try {
                    job = new JSONObject(prefs.getString("logoLayout", null));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        // Saving here keeps the cache matching what was just applied, so the next replay
        // reproduces it.
        try {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("showLogo", showLogo);
            edit.putString("logoLayout", job == null ? null : job.toString());
            edit.commit();
            if (job == null || !showLogo) {
                if (logoImageView != null) {
                    rl.removeView(logoImageView);
                    logoImageView = null;
                }
                return;
            }
            createLogoImage(job, downloadNeeded);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The coordinates and dimensions are percentages of the screen, with heights measured against
     * the screen plus the status bar. For example, x 10 on a 1920-wide screen gives 192 px. Height
     * 5 with 1080 plus a 24 px status bar gives 55.2, rounded to 55.
     */
    private void createLogoImage(JSONObject job, boolean downloadNeeded) {
        try {
            String urlToHit = job.getString("url");
            // The file name is the text after the last slash. setImage later looks up the same
            // name under Documents.
            int ind = job.getString("url").lastIndexOf("/");

            String logoFileName = job.getString("url").substring(ind + 1);

            double x = job.getJSONObject("coordinates").getDouble("x");
            double y = job.getJSONObject("coordinates").getDouble("y");

            double width = job.getJSONObject("dimensions").getDouble("width");
            double height = job.getJSONObject("dimensions").getDouble("height");


            x /= 100;
            y /= 100;
            x *= velsarexRenderer.g_width;
            y *= (velsarexRenderer.g_height + velsarexRenderer.getStatusBarHeight());

            width /= 100;
            height /= 100;
            width *= velsarexRenderer.g_width;
            height *= (velsarexRenderer.g_height + velsarexRenderer.getStatusBarHeight());

            float logoWidth = Math.round(width);
            float logoHeight = Math.round(height);
            // An existing view is reused, so a repeated layout moves the logo rather than stacking
            // new views.
            if (logoImageView == null) {
                logoImageView = new ImageView(context);
                rl.addView(logoImageView);
            }
            logoImageView.setX(Math.round(x));
            logoImageView.setY(Math.round(y));
            // The layout params are changed in place, so the view must already have params from
            // being added to a layout.
            logoImageView.getLayoutParams().width = Math.round(logoWidth);
            logoImageView.getLayoutParams().height = Math.round(logoHeight);
            logoImageView.setMaxWidth(Math.round(logoWidth));
            logoImageView.setMaxHeight(Math.round(logoHeight));
            logoImageView.setMinimumHeight(Math.round(logoHeight));
            logoImageView.setMinimumWidth(Math.round(logoWidth));
            logoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The high elevation and bringToFront keep the logo above its siblings. It stays
            // hidden until setImage has decoded the file.
            logoImageView.setZ(1998);
            logoImageView.bringToFront();
            logoImageView.setVisibility(View.GONE);

            // Without a download the file must already be in Documents. Otherwise
            // DownloadProfileAssets receives the URL and this instance.
            if (!downloadNeeded)
                setImage(logoFileName, true);
            else {
                DownloadProfileAssets download = new DownloadProfileAssets(urlToHit, true, velsarexRenderer, this);
                download.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a file from the Documents folder of external storage in either the logo view or the
     * interactive view. Nothing happens if the file is absent. Decoding runs inside the UI-thread
     * runnable, and any failure there, such as a null target view, is only printed.
     */
    public void setImage(String imageName, final boolean isLogo) {
        try {
            String path = Environment.getExternalStorageDirectory().getPath() + "/Documents/" + imageName;
            File imgFile = new File(path);
            if (imgFile.exists()) {
                velsarexRenderer.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isLogo) {
                                logoImageView.setImageBitmap(decodeBitmap(imgFile));
                                logoImageView.setVisibility(View.VISIBLE);
                            } else {
                                interactiveImageView.setImageBitmap(decodeBitmap(imgFile));
                                interactiveImageView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the file at 1280 by 1000 and returns it. The first decode serves only as a
     * fallback, and a bounds-only decode then reads the size. Both branches subsample, stretch to
     * exactly 1280 by 1000 and save the result as PNG. Images wider than 1281 or taller than 1001
     * are processed on a separate thread, but this call joins it, so the caller still waits.
     */
    public Bitmap decodeBitmap(final File imgFile) {
        final Bitmap[] bitmap = new Bitmap[1];
        bitmap[0] = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        final String fileName = imgFile.getAbsolutePath();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        if (options.outWidth > 1281 || options.outHeight > 1001) {
            // large images are downscaled and rewritten on a thread of their own, and the scaled one is returned
            Thread scaling = new Thread(new Runnable() {
                @Override
                public void run() {
                    options.inSampleSize = velsarex.digital.signage.view_renderers.ImageView.calculateInSampleSize(options, 1280, 1000);
                    options.inJustDecodeBounds = false;
                    Bitmap scaled = scaleBitmap(BitmapFactory.decodeFile(fileName, options), 1280, 1000);
                    try (FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(imgFile), imgFile)) {
                        scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        SentryLogcatAdapter.e("exception", e.getMessage() + "");
                    }
                    bitmap[0] = scaled;
                }
            });
            scaling.start();
            try {
                scaling.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // Smaller images are stretched up to 1280 by 1000 as well. After the write, the scaled
            // copy is recycled and the rewritten file is decoded again, so the returned bitmap
            // matches the file on disk.
            options.inSampleSize = velsarex.digital.signage.view_renderers.ImageView.calculateInSampleSize(options, 1280, 1000);
            options.inJustDecodeBounds = false;
            bitmap[0] = BitmapFactory.decodeFile(fileName, options);
            bitmap[0] = scaleBitmap(bitmap[0], 1280, 1000);
            try (FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(imgFile), imgFile)) {
                bitmap[0].compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                bitmap[0].recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bitmap[0] = BitmapFactory.decodeFile(fileName);
        }
        return bitmap[0];
    }

    /**
     * Stretches to exactly the requested size with separate x and y factors, so the aspect ratio
     * is not kept. For example, 640 by 480 to 1280 by 1000 uses factors 2.0 and about 2.083.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float newWidth, float newHeight) {
        if (bitmap == null) {
            return null;
        }
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(newWidth / bitmap.getWidth(), newHeight / bitmap.getHeight());

        // "RECREATE" THE NEW BITMAP
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Stores the choice so callOldData can restore it, then shows or hides the socket, download
     * and health indicators together.
     */
    public void showDots(boolean hasDots) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("showDots", hasDots);
        edit.commit();
        if (!hasDots) {
            velsarexRenderer.socket.setVisibility(ImageView.GONE);
            velsarexRenderer.download.setVisibility(ImageView.GONE);
            velsarexRenderer.health.setVisibility(ImageView.GONE);
        } else {
            velsarexRenderer.socket.setVisibility(ImageView.VISIBLE);
            velsarexRenderer.download.setVisibility(ImageView.VISIBLE);
            velsarexRenderer.health.setVisibility(ImageView.VISIBLE);
        }
    }

    /**
     * The version is saved as the text of a double, so 401 reads back as "401.0" in
     * getDeviceDetails.
     */
    public void savePolicyVersion(double version) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("version", String.valueOf(version));
        edit.commit();
    }

    public void saveProfile(JSONObject job) {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("profileForBackend", job.toString());
        editor.commit();
    }

    public void saveScreenDetails(JSONObject job) {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("screenInfo", job.toString());
        editor.commit();
    }

    public void saveName(String name) {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("name", name);
        editor.commit();
    }

    public void savePasscode(String passCode) {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("passCode", passCode);
        editor.commit();
    }

    public void memoryCheck(boolean memoryCheck) {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("memoryCheck", memoryCheck);
        // The renderer's flag is set directly, so the change takes effect without re-reading
        // preferences.
        velsarexRenderer.checkMemory = memoryCheck;
        editor.commit();
    }

    public void allowPause(boolean pause) {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("allowPause", pause);
        editor.commit();
    }

    /**
     * The hour is stored under firstHour and the minute under secondHour. The renderer's restart
     * alarm is set after the commit.
     */
    public void saveRestartHours(int hour, int minute) {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("firstHour", hour);
        editor.putInt("secondHour", minute);
        editor.commit();
        velsarexRenderer.setRestartAlarm(hour, minute);
    }

    public void setBrightness(int brightness) {
        if (velsarexRenderer != null) {
            velsarexRenderer.setScreenBrightness(brightness);
        }
    }

    public void saveBrightnessSchedule(JSONArray schedule) {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("brightness_schedule", schedule.toString());
        editor.commit();
    }

    /**
     * Returns null both when no schedule was saved and when the saved text does not parse as a
     * JSON array.
     */
    public JSONArray getBrightnessSchedule() {
        SharedPreferences sharedPref = velsarexRenderer.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        String scheduleStr = sharedPref.getString("brightness_schedule", null);
        if (scheduleStr != null) {
            try {
                return new JSONArray(scheduleStr);
            } catch (JSONException e) {
                SentryLogcatAdapter.e("KioskSetup", "Error parsing brightness_schedule from SharedPreferences: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * A null renderer or schedule makes this a no-op, so the result of getBrightnessSchedule can
     * be passed in directly.
     */
    public void scheduleBrightnessAlarms(JSONArray schedule) {
        if (velsarexRenderer != null && schedule != null) {
            velsarexRenderer.scheduleBrightnessAlarms(schedule);
        }
    }

}
