/*
 * Stand-in for vlc-example-streamplayer's com.pedro.vlc.VlcVideoLibrary
 * (com.github.pedroSG94:vlc-example-streamplayer), which is not served (libVLC's native player
 * cannot run on the JVM either): play(endpoint) hands on to the platform's
 * android.media.MediaPlayer, which shows the stream on the given SurfaceView and opens RTSP and
 * HTTP addresses itself; the VlcListener hears onComplete once it plays and onError when the
 * endpoint cannot be opened or played. Only the members the app calls.
 */
package com.pedro.vlc;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

public class VlcVideoLibrary {

    private final VlcListener listener;
    private final SurfaceView surfaceView;
    private MediaPlayer player;

    public VlcVideoLibrary(Context context, VlcListener listener, SurfaceView surfaceView) {
        this.listener = listener;
        this.surfaceView = surfaceView;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void play(String endpoint) {
        stop();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                listener.onComplete();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                listener.onError();
                return true;
            }
        });
        try {
            player.setDisplay(surfaceView.getHolder());
            player.setDataSource(endpoint);
            player.prepareAsync();
        } catch (Exception e) {
            listener.onError();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
