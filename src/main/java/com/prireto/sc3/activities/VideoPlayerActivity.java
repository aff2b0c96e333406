package com.prireto.sc3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cellcrypt.voicecypherultra.R;
import com.soltavia.csg4.utils.CsgFileUtils;

/**
 * Plays the video at the intent's data URI, and finishes after any playback error.
 */
public class VideoPlayerActivity extends AppCompatActivity
{
    public Context context = this;
    public VideoView videoView;
    public MediaController mediaController;
    public boolean wasPlaying = false;
    public int playbackPosition = 0;

    /**
     * Returning true marks the error as handled, so VideoView shows no default error dialog of its
     * own.
     */
    public MediaPlayer.OnErrorListener errorListener = (mediaPlayer, what, extra) ->
    {
        showErrorDialog();

        return true;
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        //Get the URI pointing to the video
        Uri uri = getIntent().getData();
        // Without a URI, videoView stays null; the lifecycle null checks below rely on that.
        if (uri == null)
        {
            showErrorDialog();
            return;
        }

        // Get video view to play the media
        videoView = findViewById(R.id.video_view_main);

        // Add media controller to playback (pause, seek bar etc)
        mediaController = new MediaController(this);
        mediaController.setBackgroundColor(ContextCompat.getColor(this, R.color.attachment_video_media_controller));

        // Set the video source to play and allow media controller
        videoView.setVideoURI(uri);
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(errorListener);

        // Starting before the controller is shown lets it reflect the playing state at once.
        videoView.start();

        //Make the media control show by default
        mediaController.show();
    }

    @Override
    public void onDestroy()
    {
        // This runs on every destroy, including after an error, a missing URI or a configuration
        // change.
        CsgFileUtils.INSTANCE.setEnabled(false);
        super.onDestroy();
    }

    /**
     * Pause playback when the activity is paused
     */
    @Override
    public void onPause()
    {
        // Position and play state are saved so onResume can restore exactly this point.
        super.onPause();

        if (videoView != null)
        {
            // Get position before pause
            playbackPosition = videoView.getCurrentPosition();

            // Get play status before pause
            wasPlaying = videoView.isPlaying();

            // Pause playback
            videoView.pause();
        }
    }

    /**
     * Resume playback when activity is resumed
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // The seek comes before start so playback resumes where it paused, and paused video stays
        // paused.
        if (videoView != null)
        {
            // Seek to the position before going to pause
            videoView.seekTo(playbackPosition);

            // Check if we should restart playing
            if (wasPlaying)
                videoView.start();

            if (mediaController != null)
                mediaController.show();
        }
    }

    /**
     * Shows an error dialog when the video cannot play for some reason. Then finishes this activity.
     */
    public final void showErrorDialog()
    {
        // Both the OK button and cancelling finish the activity, so every way out of the dialog
        // ends playback.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Unable to play this video")
                .setPositiveButton(R.string.dialog_message_ok, (dialog, which) ->
                {
                    //on ok handler just finish
                    finish();
                })
                .setCancelable(true)
                .setOnCancelListener(dialog ->
                {
                    //on Cancel just finish
                    finish();
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
