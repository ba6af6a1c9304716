/*
 * Copies a twitter4j media entity and each of its video variants into serializable classes;
 * fromMediaEntity builds one VideoVariant per source variant through fromVariant.
 */
package pridaza.fluce.items.entities

import java.io.Serializable
import java.util.Locale

import twitter4j.MediaEntity

class PridaZaEntity : Serializable {

    var id: Long = 0
    var url = ""
    var mediaUrl = ""
    var mediaUrlHttps = ""
    var type: MediaType = MediaType.PHOTO
    var videoDurationMills: Long = 0
    var videoVariants: ArrayList<VideoVariant> = ArrayList()

    fun fromMediaEntity(mediaEntity: MediaEntity): PridaZaEntity {
        id = mediaEntity.id
        url = mediaEntity.url
        mediaUrl = mediaEntity.mediaURL
        mediaUrlHttps = mediaEntity.mediaURLHttps
        // Upper-casing with Locale.ROOT maps "animated_gif" to ANIMATED_GIF whatever the device
        // locale; a type string that is not one of the three enum names makes valueOf throw
        // IllegalArgumentException.
        type = MediaType.valueOf(mediaEntity.type.toUpperCase(Locale.ROOT))
        videoDurationMills = mediaEntity.videoDurationMillis

        // Variants are appended to the existing list in source order.
        mediaEntity.videoVariants.forEach {
            videoVariants.add(VideoVariant().fromVariant(it))
        }

        return this
    }

    enum class MediaType: Serializable {
        PHOTO, VIDEO, ANIMATED_GIF
    }

    class VideoVariant: Serializable {
        var bitrate = 0
        var contentType = ""
        var url = ""

        fun fromVariant(variant: MediaEntity.Variant): VideoVariant {
            bitrate = variant.bitrate
            contentType = variant.contentType
            url = variant.url

            return this
        }
    }

}
