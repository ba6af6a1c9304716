package pridaza.fluce.app

import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

import twitter4j.HttpRequest
import twitter4j.RequestMethod
import twitter4j.Twitter
import twitter4j.UploadedMedia

/**
 * An account's API client: the twitter4j client, plus the media upload and the signed download
 * that the account's callers need.
 */
class FluceTwitterClient(private val client: Twitter) : Twitter by client {

    /**
     * Videos go up in chunks, everything else in one request.
     */
    fun uploadMediaEntity(file: File, mimeType: String, category: String?): UploadedMedia {
        return if (mimeType.startsWith("video"))
            FileInputStream(file).use { client.uploadMediaChunked(file.name, it) }
        else client.uploadMedia(file)
    }

    /**
     * Opens url with the account's OAuth header, as direct message media are only served to it.
     */
    fun getConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        val request = HttpRequest(RequestMethod.GET, url, null, client.authorization, null)
        connection.setRequestProperty("Authorization", client.authorization.getAuthorizationHeader(request))
        return connection
    }
}
