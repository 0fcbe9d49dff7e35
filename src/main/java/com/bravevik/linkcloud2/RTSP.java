/*
 * Plays a video stream with VlcVideoLibrary in a SurfaceView, started and stopped by one button.
 * The library's callbacks show toasts, and on error playback stops.
 */
package com.bravevik.linkcloud2;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pedro.vlc.VlcListener;
import com.pedro.vlc.VlcVideoLibrary;

public class RTSP extends AppCompatActivity implements VlcListener {
    SurfaceView mVideoPlayer;
    Button play;
    VlcVideoLibrary video=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtsp_layout);

        mVideoPlayer = findViewById(R.id.videoPlayer);
        play=findViewById(R.id.b_start_stop);//tasto
        // The activity is both the context and the VlcListener that receives onComplete and
        // onError.
        video = new VlcVideoLibrary(this, this, mVideoPlayer);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles playback: it starts when nothing is playing and stops
                // otherwise.
                if(!video.isPlaying()) {
                    video.play("");
                }else {

                    video.stop();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback when the activity is destroyed, so the stream does not outlive the
        // screen.
        if (video.isPlaying()) {
            video.stop();
        }
    }

    @Override
    public void onComplete() {
        Toast.makeText(this,"Loading video...",Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError() {
        Toast.makeText(this,"Error, make sure your endpoint is correct",Toast.LENGTH_SHORT).show();
        // Stopping after an error means the next button press starts playback again.
        video.stop();
    }
}
