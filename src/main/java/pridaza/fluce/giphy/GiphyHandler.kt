/*
 * Runs a Giphy search on a background task and hands the parsed results to a callback. searchGifs
 * builds the search URL from the URL-encoded query and the limit, fetches it through
 * FluceHttpClient.get and checks meta.status. It then passes each data entry of type "gif" to
 * parseFromJSON, which returns a Gif with three GifVariant renditions or null. The callback gets a
 * list, possibly empty, on success, or null on any failure, and it runs on doAsync's background
 * thread.
 */
package pridaza.fluce.giphy

import pridaza.fluce.http.FluceHttpClient
import org.jetbrains.anko.doAsync
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import java.io.Serializable
import java.net.URLEncoder
import java.util.concurrent.Future

object GiphyHandler {

    /**
     * The identity fields come from the constructor; the three variants stay null until
     * parseFromJSON assigns them.
     */
    class Gif(val id: String, val slug: String, val url: String, val source: String) : Serializable {
        var preview: GifVariant? = null     //Here 'preview_gif' from API
        var original: GifVariant? = null    //Here 'original' from API
        var still: GifVariant? = null       //Here '480w_still' from API
    }

    /**
     * size defaults to -1 when it is not passed, which is the case for the still variant.
     */
    class GifVariant(val width: Int, val height: Int, val size: Int = -1, val url: String) : Serializable

    fun searchGifs(key: String, callback: (gifs: ArrayList<Gif>?) -> Unit, limit: Int = 15): Future<Unit> = doAsync {
        try {
            val list = ArrayList<Gif>()
            val jsonResponse = FluceHttpClient.get("https://api.giphy.com/v1/gifs/search?api_key=YOUR_GIPHY_API_KEY&q=${URLEncoder.encode(key, "utf-8")}&limit=$limit").asJSONObject()

            if (jsonResponse.containsKey("meta")) {
                val meta = jsonResponse.get("meta") as JSONObject
                // Comparing the string form accepts both a numeric 200 and the text "200"; a
                // missing status renders as "null" and fails.
                if ("${meta["status"]}" != "200") {
                    callback(null) //Error
                    return@doAsync
                }
            } else {
                callback(null) //Error
                return@doAsync
            }
            // A missing or non-array data field throws here, and the catch below turns that into
            // callback(null).
            val dataArray = jsonResponse.get("data") as JSONArray
            dataArray.forEach {
                val jsonObject = it as JSONObject
                // Entries of other types are skipped, but an entry that is not a JSONObject throws
                // and fails the whole search.
                if ("${jsonObject["type"]}" == "gif") {
                    val parsedGif = parseFromJSON(jsonObject)

                    // An entry that cannot be parsed is dropped without failing the search.
                    if (parsedGif != null) {
                        list.add(parsedGif)
                    }
                }
            }

            callback(list)  //SUCCESS
        } catch (e: Exception) {
            callback(null)  //Error
        }
    }

    private fun parseFromJSON(jsonObject: JSONObject): Gif? {
        return try {
            // The string templates turn a missing key into the text "null" rather than a Kotlin
            // null.
            val gif = Gif("${jsonObject["id"]}", "${jsonObject["slug"]}", "${jsonObject["bitly_gif_url"]}", "${jsonObject["source"]}")

            val images = jsonObject["images"] as JSONObject
            val previewGif = images["preview_gif"] as JSONObject
            val original = images["original"]  as JSONObject
            val still = images["480w_still"]  as JSONObject

            // toInt on a missing or non-numeric value throws NumberFormatException, so the catch
            // below returns null for the whole Gif.
            gif.preview = GifVariant("${previewGif["width"]}".toInt(), "${previewGif["height"]}".toInt(), "${original["size"]}".toInt(), "${previewGif["url"]}")
            gif.original = GifVariant("${original["width"]}".toInt(), "${original["height"]}".toInt(), "${original["size"]}".toInt(), "${original["url"]}")
            gif.still = GifVariant("${still["width"]}".toInt(), "${still["height"]}".toInt(), url = "${still["url"]}")

            gif
        } catch (e: Exception) {
            null
        }
    }
}
