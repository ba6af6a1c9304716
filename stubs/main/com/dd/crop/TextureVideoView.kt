// Stand-in for com.dd.crop.TextureVideoView (not served): a TextureView that plays one video source through MediaPlayer, scaled to fill the view.
package com.dd.crop

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView

class TextureVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    /**
     * Only CENTER_CROP exists in this stub, whereas the library's ScaleType also offers TOP and
     * BOTTOM.
     */
    enum class ScaleType { CENTER_CROP }

    private var scaleType = ScaleType.CENTER_CROP
    private var dataSource: String? = null
    private var looping = false
    private var playRequested = false
    private var surface: Surface? = null
    private var mediaPlayer: MediaPlayer? = null

    init {
        surfaceTextureListener = this
    }

    fun setScaleType(scaleType: ScaleType) {
        this.scaleType = scaleType
    }

    fun setDataSource(path: String) {
        release()
        dataSource = path
        playRequested = false
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
        mediaPlayer?.isLooping = looping
    }

    /** Starts playback once the surface exists; called earlier, it starts as soon as it does. */
    fun play() {
        playRequested = true
        if (surface != null) start()
    }

    private fun start() {
        val source = dataSource ?: return
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setSurface(surface)
            player.setDataSource(source)
            player.isLooping = looping
            player.setOnVideoSizeChangedListener { _, width, height -> scaleVideo(width, height) }
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
        } catch (e: Exception) {
            release()
        }
    }

    private fun scaleVideo(videoWidth: Int, videoHeight: Int) {
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) return
        // CENTER_CROP: scale the video uniformly until it covers the view, then crop around the centre.
        val scale = Math.max(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        val matrix = Matrix()
        matrix.setScale(scale * videoWidth / width, scale * videoHeight / height, width / 2f, height / 2f)
        setTransform(matrix)
    }

    private fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        if (playRequested) start()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer?.let { scaleVideo(it.videoWidth, it.videoHeight) }
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        release()
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
}
