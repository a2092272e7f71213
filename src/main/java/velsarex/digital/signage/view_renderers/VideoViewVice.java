/*
 * Plays a downloaded video file in one zone of a multi-zone layout through a caller-supplied
 * ExoPlayer and PlayerView, keeping the per-zone state lists in step. Every list argument is
 * indexed by the zone id. playVideo reads the zone's current item from contentLayoutArrayList at
 * the position held in contentCounterArrayList, hides the zone's web view and prepares a
 * progressive source for the file. A player listener swaps the zone's image for the video once
 * frames are ready. On a playback error it deletes the file and queues a fresh download of it
 * through Fetch.
 */
package velsarex.digital.signage.view_renderers;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import velsarex.digital.signage.Velsarex;
import velsarex.digital.signage.reports.InsertReports;

public class VideoViewVice
{
    Context context;
    String TAG="velsarex";
    Velsarex velsarexRenderer;
    public VideoViewVice(Velsarex velsarex, Context context)
    {
        this.velsarexRenderer=velsarex;

        this.context=context;
    }
    /**
     * Requires id to be a valid index into every list and the zone's counter to be a valid index
     * into its item array. The mute argument is only a default that the item can override, and the
     * url argument is used only to re-download the file after a playback error.
     */
    public void playVideo(String filename, boolean muted,WebView web, ImageView imgView, PlayerView videoView, int id, String assetId,final ExoPlayer player,DefaultBandwidthMeter bandwidthMeter, Velsarex velsarexRenderer,
                          ArrayList<JSONArray> contentLayoutArrayList, ArrayList<Integer> contentCounterArrayList, ArrayList<String> fileNameIsPlaying,ArrayList<Boolean> playingVideo,
                          ArrayList<Boolean> isPlayingWeb, ArrayList<Boolean> playingImage, ArrayList<PlayerView> currentPlaying, ArrayList<ExoPlayer> videoPlayers,
                          boolean mute,String assetName,String compositionId, String compositionName,String url,Fetch fetch)
    {

        JSONArray id_info_content=contentLayoutArrayList.get(id);
        int contentCounter=contentCounterArrayList.get(id);
        int contentDuration=0;
        boolean maintain_aspect_ratio=false;
        // The keys are read in order and the first failure stops the rest. If "duration" is
        // missing, the duration stays 0, the aspect flag stays false and mute keeps its argument
        // value. If only "maintain_aspect_ratio" is missing, the item's "mute" is not read.
        try {
            contentDuration=id_info_content.getJSONObject(contentCounter).getInt("duration");
            maintain_aspect_ratio=id_info_content.getJSONObject(contentCounter).getBoolean("maintain_aspect_ratio");
            if (id_info_content.getJSONObject(contentCounter).has("mute")) mute=id_info_content.getJSONObject(contentCounter).getBoolean("mute");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        File file=new File(filename);
        if(file.exists())
        {
            // The zone is marked as video and no longer web before playback starts, so code
            // reading these flags sees the switch at once.
            fileNameIsPlaying.set(id,filename);
            playingVideo.set(id,true);
            isPlayingWeb.set(id,false);
            web.setVisibility(View.GONE);
            web.stopLoading();
            // Loading a blank page replaces the previous page, so its content stops running while
            // the view is hidden.
            web.loadUrl("about:blank");

            // FIT letterboxes the video inside the view. FILL stretches it to the view's full size
            // and ignores the source ratio.
            if(maintain_aspect_ratio)
            {
                videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            }
            else
            {
                videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            }
            videoView.setPlayer(player);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "exoplayer2example"), bandwidthMeter);
            final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // The file path is parsed as a Uri with no scheme, which DefaultDataSource serves from
            // the local file system.
            ProgressiveMediaSource ms = buildProgressiveSource(Uri.parse(filename), dataSourceFactory);

            if(mute)
            {
                player.setVolume(0);
            }else {
                player.setVolume(1);
            }
            player.prepare(ms);
            player.addListener(new Player.Listener()
            {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
                {
                    // The zone's previous image is cleared only when the player reports
                    // STATE_READY, so the zone does not go blank while the video buffers.
                    if(playbackState==Player.STATE_READY)// ready to play
                    {

                        imgView.setVisibility(View.GONE);
                        imgView.setImageBitmap(null);
                        imgView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        imgView.clearAnimation();
                        playingImage.set(id,false);
                        videoView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    Log.e(TAG,"Listener-onPlayerError...");
                    Toast.makeText(velsarexRenderer,"Player render failed, Downloading the file again.", Toast.LENGTH_LONG).show();
                    // The file is deleted and a new copy is downloaded to the same path. Until
                    // that download completes, file.exists() is false and later calls take the
                    // missing-file branch below.
                    file.delete();

                    Request request = new Request(url, filename);
                    request.setPriority(Priority.HIGH);
                    request.setNetworkType(NetworkType.ALL);
                    request.addHeader("reference", "test");

                    // Both enqueue callbacks only log. Completion of the download itself is not
                    // observed here.
                    fetch.enqueue(request, updatedRequest -> {
                        Log.e(TAG,"successfully enqueue");
                    }, error1 -> {
                        Log.e(TAG,"failed to enqueue");
                    });

                }
            });

            player.setPlayWhenReady(true);

            // The view and player are stored in the zone's slot so other code can find and stop
            // what this zone is playing.
            currentPlaying.set(id,videoView);
            videoPlayers.set(id,player);
            // The play report is written when playback is set up, not when it ends, using the
            // item's duration (0 if it could not be read).
            new InsertReports(velsarexRenderer,context).insert(assetId,contentDuration,"video",assetName,compositionId,compositionName);
        }
        else {
            Toast.makeText(velsarexRenderer,"This File not exist to play........", Toast.LENGTH_LONG).show();
            // When the file is absent, nothing is played and the renderer is asked to reset with
            // "reload".
            velsarexRenderer.reset("reload");
        }
    }

    /**
     * Wraps the local file Uri in a MediaItem and builds a progressive (single-file, non-adaptive)
     * source from the given data source factory.
     */
    private ProgressiveMediaSource buildProgressiveSource(Uri uri,DataSource.Factory dataSourceFactory) {
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
    }
}
