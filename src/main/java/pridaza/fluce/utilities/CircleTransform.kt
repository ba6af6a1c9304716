/*
 * Both transformations share crop, which paints the source through a BitmapShader into a new
 * ARGB_8888 bitmap. With radius -1 the result is a square of the shorter side, with a circle cut
 * from its centre; any other radius keeps the full size and rounds the corners. The Glide variant
 * fixes its radius when constructed, and getId differs per radius, so cached results of different
 * shapes stay apart.
 */
package pridaza.fluce.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import pridaza.fluce.Fluce

/**
 * Crops pictures to a circle, or rounds their corners, for Glide and Picasso.
 */
object CircleTransform {

    /**
     * A radius of -1 gives a circle, any other value that corner radius; without one, the
     * tweetCircularProfilePicture setting decides.
     */
    class Glide(context: Context, private val radius: Float =
            if (Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) -1f else 15f) : BitmapTransformation(context) {

        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap = crop(toTransform, radius)

        override fun getId(): String = "pridaza.fluce.CircleTransform.Glide(" + (if (radius == -1f) "circle" else "corners $radius") + ")"
    }

    class Picasso : com.squareup.picasso.Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val result = crop(source, -1f)
            // crop always returns a new bitmap, so the source is always recycled here, as Picasso
            // expects when a transformation returns a different bitmap.
            if (result != source) source.recycle()
            return result
        }

        override fun key(): String = "circle"
    }

    private fun crop(source: Bitmap, radius: Float): Bitmap {
        val size = Math.min(source.width, source.height)
        val width = if (radius == -1f) size else source.width
        val height = if (radius == -1f) size else source.height
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // A circle is cut from the middle of the picture.
        if (radius == -1f) {
            val matrix = android.graphics.Matrix()
            // A 200×100 source gives size 100 and an x shift of -50, so the middle square lands at
            // the canvas origin.
            matrix.setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f)
            shader.setLocalMatrix(matrix)
        }
        paint.shader = shader
        val canvas = Canvas(result)
        // The circle's radius is half the square's side, touching all four edges.
        if (radius == -1f) canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        else canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
        return result
    }
}
