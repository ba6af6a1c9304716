// Stand-in for com.afollestad.easyvideoplayer.EasyVideoPlayer (not served): a video view (TextureView + MediaPlayer) with a play/pause control that a tap shows or hides.
package com.afollestad.easyvideoplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

open class EasyVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

    companion object {
        const val LEFT_ACTION_NONE = 0
        const val RIGHT_ACTION_NONE = 3
    }

    private val textureView = TextureView(context)
    private val playPause = Button(context)
    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    private var source: Uri? = null
    private var callback: EasyVideoCallback? = null
    private var leftAction = LEFT_ACTION_NONE
    private var rightAction = RIGHT_ACTION_NONE
    private var loop = false
    private var autoPlay = false
    private var prepared = false

    /** True while the play/pause control is on screen. */
    var isControlsShown = false
        private set

    init {
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        playPause.text = "▶"
        playPause.visibility = View.GONE
        playPause.setOnClickListener { if (player?.isPlaying == true) pause() else start() }
        addView(playPause, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * The stored action is never read: this stub draws no left or right buttons, whereas the
     * library shows restart or skip-back controls for those actions.
     */
    fun setLeftAction(action: Int) { leftAction = action }

    fun setRightAction(action: Int) { rightAction = action }

    fun setCallback(callback: EasyVideoCallback) { this.callback = callback }

    fun setLoop(loop: Boolean) {
        this.loop = loop
        player?.isLooping = loop
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        if (autoPlay && prepared) start()
    }

    fun setSource(source: Uri) {
        this.source = source
        if (surface != null) prepare()
    }

    private fun start() {
        val p = player ?: return
        if (!prepared) return
        p.start()
        playPause.text = "❚❚"
        callback?.onStarted(this)
    }

    fun pause() {
        val p = player ?: return
        if (!prepared || !p.isPlaying) return
        p.pause()
        playPause.text = "▶"
        callback?.onPaused(this)
    }

    override fun performClick(): Boolean {
        // A tap on the video toggles the control before the click listeners run.
        isControlsShown = !isControlsShown
        playPause.visibility = if (isControlsShown) View.VISIBLE else View.GONE
        return super.performClick()
    }

    private fun prepare() {
        val uri = source ?: return
        release()
        val p = MediaPlayer()
        player = p
        callback?.onPreparing(this)
        try {
            p.setSurface(surface)
            p.setDataSource(context, uri)
            p.isLooping = loop
            p.setOnPreparedListener {
                prepared = true
                callback?.onPrepared(this)
                if (autoPlay) start()
            }
            p.setOnBufferingUpdateListener { _, percent -> callback?.onBuffering(percent) }
            p.setOnCompletionListener {
                playPause.text = "▶"
                callback?.onCompletion(this)
            }
            p.setOnErrorListener { _, what, extra ->
                callback?.onError(this, Exception("MediaPlayer error $what ($extra)"))
                true
            }
            p.prepareAsync()
        } catch (e: Exception) {
            callback?.onError(this, e)
        }
    }

    private fun release() {
        prepared = false
        player?.release()
        player = null
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        prepare()
    }

    /**
     * Empty in this stub; the library adjusts the video's aspect ratio to the new size.
     */
    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        release()
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
}
