/*
 * Plays a muted, looping video from a URL on this view's texture, cropped to fill the view. The
 * player and its Surface are built when the texture becomes available and torn down when it is
 * destroyed. A URL given to loadVideo therefore plays only once a surface exists; until then
 * playVideo and resumeFromReturning just raise videoUrlChanged, which onSurfaceTextureAvailable
 * acts on. pauseVideo and stopVideo save the position in seekPosition, and onReadyToPlay seeks
 * back to it after each preparation.
 */
package pridaza.fluce.receiver;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * TextureView that plays a muted, looping video scaled to fill the view.
 */
public class ScaledVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;
    private float mVideoWidth, mVideoHeight;
    private Surface surface;
    private PreparedListener preparedListener;

    public ScaledVideoView(Context context) {
        super(context);
        initListener();
    }

    public ScaledVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    public ScaledVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListener();
    }


    public ScaledVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initListener();
    }


    private void initListener() {
        // Each constructor calls this so the view receives its own surface callbacks.
        setSurfaceTextureListener(this);
    }

    private String url;
    private boolean videoUrlChanged = false;
    private int seekPosition = 0;
    /**
     * True after stopVideo(); a stopped player must be prepared again before it can start.
     */
    private boolean stopped = false;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {

        // destroyMediaPlayer nulls surface, so when the texture comes back after being destroyed,
        // a new player is built on the new texture.
        if (surface == null) {

            // Prepare player
            surface = new Surface(surfaceTexture);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);

            mediaPlayer.setVolume(0f, 0f);

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                    updateTextureViewSize();
                }
            });
        }

        // Runs a load that was requested while no surface existed; the flag is cleared so a later
        // availability does not restart the same video.
        if (videoUrlChanged && url != null) {
            videoUrlChanged = false;
            playVideo();
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        destroyMediaPlayer();
        // Returning true lets the view release the SurfaceTexture, since the player drawing to it
        // has just been released.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }


    private void updateTextureViewSize() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Crops the video about the centre so it covers the view. The view stretches the video to
        // its own size, so dividing the larger fit scale by each axis's scale restores the aspect
        // ratio. For a 1080x1920 view and a 1920x1080 video, scaleX is 0.5625 and scaleY is about
        // 1.78, so x is stretched about 3.16 times and y is left at 1.
        float scaleX = viewWidth / mVideoWidth;
        float scaleY = viewHeight / mVideoHeight;

        float scale = Math.max(scaleX, scaleY);

        float pivotPointX = viewWidth / 2;
        float pivotPointY = viewHeight / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(scale / scaleX, scale / scaleY, pivotPointX, pivotPointY);


        setTransform(matrix);
    }

    /**
     * Only records the URL and clears the saved position; playback starts on the next surface
     * availability or a later playVideo call.
     */
    public void loadVideo(String url, PreparedListener prepListener) {
        this.url = url;
        this.seekPosition = 0;
        this.videoUrlChanged = true;
        this.preparedListener = prepListener;
    }

    public void playVideo() {

        if (mediaPlayer == null || surface == null) {
            videoUrlChanged = true;
            return;
        }

        try {
            stopped = false;
            // reset puts the player back to idle so a new data source can be set, whether it was
            // playing, prepared or stopped.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getContext(), Uri.parse(this.url));
            mediaPlayer.prepareAsync();
            mediaPlayer.setLooping(true);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mMP) {
                    onReadyToPlay(mMP);
                }
            });
        } catch (Exception e) {

        }

    }

    public void onReadyToPlay(MediaPlayer player) {

        // The listener hears before playback begins. A seekPosition of zero plays from the start;
        // otherwise playback resumes at the position saved by pauseVideo or stopVideo.
        if (preparedListener != null) preparedListener.onPrepared();

        if (seekPosition == 0) {
            player.start();
        } else {
            player.seekTo(seekPosition);
            player.start();
        }
    }


    public void destroyMediaPlayer() {
        // Release media player
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling both fields makes repeated calls do nothing and lets
            // onSurfaceTextureAvailable build a fresh player.
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Reattaches the surface and restarts from the saved position, preparing again only if the
     * player was stopped.
     */
    public void resumeFromReturning() {
        // Set the new surface to the mediaplayer
        if (mediaPlayer == null || surface == null) {
            // The surface is gone, so replay waits for the texture; the kept seekPosition makes it
            // resume where it paused.
            videoUrlChanged = true;
            return;
        }

        // A stopped player cannot simply start, so it is prepared again from the URL, and
        // onReadyToPlay then seeks back.
        if (stopped) {
            playVideo();
            return;
        }

        mediaPlayer.setSurface(surface);
        onReadyToPlay(mediaPlayer);
    }

    public void pauseVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            seekPosition = mediaPlayer.getCurrentPosition();
        }
    }

    public void stopVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            seekPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            stopped = true;
        }
    }

    /**
     * Called each time the player finishes preparing, just before playback starts.
     */
    public interface PreparedListener {
        void onPrepared();
    }

}
