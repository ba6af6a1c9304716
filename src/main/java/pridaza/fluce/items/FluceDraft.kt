/*
 * A serializable tweet draft made of its text and the attached media files, each with a MIME type
 * and a media kind. Each draft gets a random identifier.
 */
package pridaza.fluce.items

import java.io.Serializable
import java.util.ArrayList
import java.util.UUID

class FluceDraft() : Serializable {
    var identifier: UUID = UUID.randomUUID()
    var mediaItems: ArrayList<MediaItem> = arrayListOf()
    var text: String = ""

    class MediaItem() : Serializable {
        var filePath: String = ""
        var mimeType: String = ""
        var mediaType: MediaType = MediaType.IMAGE
    }

    enum class MediaType : Serializable {
        VIDEO, IMAGE, GIF
    }
}
