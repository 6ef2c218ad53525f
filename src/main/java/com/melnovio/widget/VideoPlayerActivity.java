/*
 * Full-screen video player activity. onCreate takes the path from the videoPath extra, or from the
 * intent data when launched with ACTION_VIEW. It hands that path to a VideoView that fills the
 * parent and starts playback at once, and it opens the same path in a MediaMetadataRetriever that
 * onDestroy releases. togglePlayback and the completion listener share playbackPosition and
 * wasPlaying to resume from a saved position.
 */
package com.melnovio.widget;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.melnovio.aeeduo.R;
import com.melnovio.airduo.AirSelfie2Application;
import com.danikula.videocache.HttpProxyCacheServer;

import java.io.IOException;

public class VideoPlayerActivity extends Activity implements View.OnClickListener {
  private VideoView videoView;
  private MediaMetadataRetriever metadataRetriever;
  private Handler handler = new Handler();

  private int playbackPosition = 0;
  private boolean wasPlaying = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_player);

    videoView = (VideoView) findViewById(R.id.video_view);

    String videoPath = getIntent().getStringExtra("videoPath");
    Intent intent = getIntent();
    String action = intent.getAction();
    // An ACTION_VIEW launch overrides the extra with the data URI string, so when both are given
    // the data wins.
    if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_VIEW)) {
      videoPath = intent.getDataString();
    }
    metadataRetriever = new MediaMetadataRetriever();

    // The proxy branch runs unless the caller passes useProxy=false.
    final boolean useProxy = intent.getBooleanExtra("useProxy", true);
    if (useProxy) {
      // The proxy is only queried for logging; playback uses the original path
      final HttpProxyCacheServer proxyServer = AirSelfie2Application.getProxyServer(this);
      Log.d("VideoPlayerActivity", "full cached:" + proxyServer.isCached(videoPath));
      String proxyUrl = proxyServer.getProxyUrl(videoPath);
      Log.d("VideoPlayerActivity", "use proxy url " + proxyUrl + " instead of " + videoPath);
    }
    videoView.setVideoPath(videoPath);
    // Matching the parent and aligning to all four edges stretches the video view over the whole
    // layout.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    videoView.setLayoutParams(params);

    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer mp) {
        // Reset when a video ends, so a later resume starts from the beginning.
        playbackPosition = 0;
      }
    });

    videoView.start();

    // Uses the same path that was given to the VideoView. A network address, which this form
    // cannot open, leaves the retriever without a source instead of ending the activity.
    try {
      metadataRetriever.setDataSource(this, Uri.parse(videoPath));
    } catch (RuntimeException e) {
      Log.e("VideoPlayerActivity", "can't open " + videoPath + ": " + e);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // release() is declared to throw IOException; the field is cleared afterwards so nothing uses
    // the released retriever.
    if (metadataRetriever != null) {
      try {
        metadataRetriever.release();
      } catch (IOException e) {
        Log.e("VideoPlayerActivity", "release failed: " + e);
      }
      metadataRetriever = null;
    }
  }

  public void togglePlayback(String videoPath) {
    // When playing, the current position and wasPlaying are stored and nothing else changes. When
    // not playing and wasPlaying is set, playback seeks back and restarts, and the flag clears so
    // a second call does nothing.
    if (videoView.isPlaying()) {
      // Remember where playback stopped
      playbackPosition = videoView.getCurrentPosition();
      wasPlaying = true;
    } else {
      if (wasPlaying) {
        // Resume from the remembered position
        videoView.seekTo(playbackPosition);
        videoView.start();
        wasPlaying = false;
      }
    }
  }

  @Override
  public void onClick(View view) {
  }
}
