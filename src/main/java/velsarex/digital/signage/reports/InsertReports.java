/*
 * Keeps per-asset play statistics as a JSON array stored under "contentArray" in the renderer
 * activity's private preferences; each entry holds asset_id, count and a total asset_dur in
 * seconds. Each call queues one task on a single shared background thread, so every
 * read-modify-commit of that array finishes before the next one starts. An asset that is already
 * present is replaced by an updated entry at the end of the array, and a new asset is appended
 * with count 1. When the array holds 9999 entries and contentJson.txt does not exist yet, the
 * array's JSON is written to that file and the stored array restarts with just the current play.
 */
package velsarex.digital.signage.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velsarex.digital.signage.Velsarex;

public class InsertReports {

    // one insert at a time: each reads, changes and writes back the whole stored array
    private static final ExecutorService INSERTS = Executors.newSingleThreadExecutor();

    /**
     * This activity's getPreferences store holds the array; when the field is null, a queued
     * insert does nothing.
     */
    Velsarex velsarexRenderer;
    String TAG = "velsarex";
    Context context;

    public InsertReports(Velsarex velsarexRenderer, Context context) {
        this.velsarexRenderer = velsarexRenderer;
        this.context = context;
    }

    /**
     * duration is taken as milliseconds and truncated to whole seconds before it is added, e.g.
     * 15500 becomes 15 and 999 becomes 0.
     */
    public void insert(final String fileName,final int duration, String fileName2, String path, String fileName1, String duration11){
        // record play count and duration of the asset on the background thread, after the plays before it
        INSERTS.execute(new Runnable() {
            public void run() {
                boolean assetMissing = false;
                String asset_id=fileName;
                String asset_dur=duration+"";
                Long durationMs = (long) Integer.parseInt(asset_dur);
                long get_seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs);
                asset_dur=get_seconds+"";
                String s_count;

                // Checked inside the task, so a null renderer drops this play without any log.
                if (velsarexRenderer == null) {
                    return;
                }

                SharedPreferences cont_State = velsarexRenderer.getPreferences(Context.MODE_PRIVATE);
                String contentArrayJson = cont_State.getString("contentArray", null);

                if (contentArrayJson == null) {
                    // if no array is stored yet then create a new one
                    JSONObject asset = new JSONObject();
                    JSONArray jsonArr = new JSONArray();
                    try {
                        asset.put("asset_id", asset_id);
                        asset.put("count", 1);
                        asset.put("asset_dur", get_seconds);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArr.put(asset);
                    SharedPreferences.Editor sharepref_State = cont_State.edit();
                    // commit writes synchronously, which suits this background thread and lets the
                    // next queued insert read the updated value.
                    sharepref_State.putString("contentArray", jsonArr.toString()).commit();

                } else {
                    JSONArray jsonArr=null;
                    try {
                        jsonArr=new JSONArray(contentArrayJson);
                        assetMissing = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Below 9999 entries the array is updated in place; at 9999 or more it goes to
                    // the archive branch instead.
                    if (jsonArr.length() < 9999) {
                        for (int i = 0; i < jsonArr.length(); i++) {
                            try {
                                // Ids match case-insensitively, so "Promo.mp4" and "promo.mp4"
                                // share one entry, which then keeps the spelling from the latest
                                // call.
                                if (jsonArr.getJSONObject(i).getString("asset_id").equalsIgnoreCase(asset_id)) {
                                    assetMissing = false;
                                    // count is read with getString and then parsed, so it works
                                    // whether it is stored as the number 1 from a first play or as
                                    // the string written by later updates.
                                    String count = jsonArr.getJSONObject(i).getString("count");
                                    Long dur = jsonArr.getJSONObject(i).getLong("asset_dur");
                                    Long playSeconds = Long.parseLong(asset_dur);

                                    int incremented_count = Integer.parseInt(count) + 1;
                                    s_count = incremented_count + "";

                                    // The matched entry is removed and a rebuilt one is appended,
                                    // so updated assets move to the end; e.g. count 3 and
                                    // asset_dur 40 plus a 15 s play become count "4" and asset_dur
                                    // 55.
                                    jsonArr.remove(i);

                                    final Long long_Asset_dur = dur + playSeconds;

                                    JSONObject updatedAsset = new JSONObject();
                                    try {
                                        updatedAsset.put("asset_id", asset_id);
                                        updatedAsset.put("count", s_count);
                                        updatedAsset.put("asset_dur", long_Asset_dur);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    jsonArr.put(updatedAsset);
                                    SharedPreferences.Editor sharepref_StateJson = cont_State.edit();
                                    sharepref_StateJson.putString("contentArray", jsonArr.toString()).commit();
                                    // break ends the scan before assetMissing is set below, so a
                                    // matched asset is not added a second time.
                                    break;


                                }
                                // Set for each entry that does not match; the break above skips
                                // this line once a match is found.
                                assetMissing = true;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (assetMissing==true) {
                            // this is when an asset_id is not already present in the local Json File and need to be added
                            JSONObject newAsset = new JSONObject();
                            try {
                                newAsset.put("asset_id", asset_id);
                                newAsset.put("count", 1);
                                newAsset.put("asset_dur", get_seconds);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArr.put(newAsset);
                            SharedPreferences.Editor sharepref_StateJson = cont_State.edit();
                            sharepref_StateJson.putString("contentArray", jsonArr.toString()).commit();

                        }
                    } else {
                        String jsonPath = "contentJson.txt";

                        // contentJson.txt sits at the root of external storage and is opened in
                        // append mode.
                        File file = new File(Environment.getExternalStorageDirectory(), jsonPath);
                        if (!file.exists()) {
                            try (BufferedWriter bos = new BufferedWriter(new SentryFileWriter(file, true))) {
                                bos.write(contentArrayJson);
                                bos.flush();
                                // the stored array is moved to the file; this play starts the new one
                                SharedPreferences.Editor sharepref_StateJson = cont_State.edit();
                                // The stored array is replaced only after its JSON has been
                                // written and flushed, so an IOException leaves it untouched.
                                sharepref_StateJson.putString("contentArray", new JSONArray().put(new JSONObject().put("asset_id", asset_id).put("count", 1).put("asset_dur", get_seconds)).toString()).commit();
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }
}
