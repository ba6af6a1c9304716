/*
 * Downloads a web page's HTML in the background, pulls a title, description and image from its
 * meta tags, and turns the result into a clickable attachment view. parseFromURL checks the url
 * filter, then the shared cache, then runningRequests, so that callers asking for the same url
 * share one download. broadcastCallback then hands the result, or null, to each waiting callback
 * and clears that url's entry. createView builds the full card from a Website, while createPreview
 * shows only the host and url.
 */
package pridaza.fluce.modules

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.kittinunf.fuel.httpGet

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.utilities.Utils

import kotlinx.android.synthetic.main.tweet_attachment_website.view.*

import net.htmlparser.jericho.Source

import org.jetbrains.anko.doAsync

object WebsiteMeta {

    private const val fluceMetaURL = "http://meta.example/meta"

    /**
     * Successful results are stored per url and are never evicted here; failures are not cached,
     * so a failed url is fetched again on the next call.
     */
    var cache: HashMap<String, Website> = HashMap()
    /**
     * Maps a url to the callbacks waiting on its download; a present key means a download for that
     * url is in flight.
     */
    private var runningRequests: HashMap<String, ArrayList<((Website?) -> Unit)>> = HashMap()

    fun parseFromURL(url: String, callback: (Website?) -> Unit) {
        if (!validateUrl(url)) {
            callback(null)
            return
        }

        // A cache hit answers on the caller's thread and returns before anything is queued.
        if (cache.containsKey(url)) {
            run {
                callback(cache[url]!!)
                return
            }
        }

        // Requests already in flight for the same url just queue their callback
        if (runningRequests.containsKey(url)) {
            runningRequests[url]!!.add {
                callback(it)
            }
        } else {
            // The first caller creates the list holding its own callback and is the only one that
            // starts the download.
            runningRequests.put(url, arrayListOf({
                callback(it)
            }))

            doAsync {
                try {
                    val fuel = url.httpGet()

                    fuel.responseString { request, response, result ->
                        val (data, error) = result

                        if (data != null) {
                            val source = Source(data)

                            var title = meta(source, "twitter:title")
                                    ?: source.getAllElements("title").firstOrNull()?.content?.toString()
                                    ?: getPreviewTitle(url)

                            var description = meta(source, "twitter:description")
                                    ?: meta(source, "description")

                            var image : String? = meta(source, "twitter:image")
                                    ?: meta(source, "image")

                            // Open Graph meta tags take precedence over the values found above
                            source.getAllElements("meta").forEach {
                                // Each matching og tag overwrites the earlier value, so when a tag
                                // repeats, the last one in the page wins.
                                if(it.getAttributeValue("property") != null && it.getAttributeValue("property") == "og:image"){
                                    image = it.getAttributeValue("content")
                                }
                                if(it.getAttributeValue("property") != null && it.getAttributeValue("property") == "og:title"){
                                    title = it.getAttributeValue("content")
                                }
                                if(it.getAttributeValue("property") != null && it.getAttributeValue("property") == "og:description"){
                                    description = it.getAttributeValue("content")
                                }
                            }

                            val websiteData: Website = Website(url, title, description, image)
                            cache[url] = websiteData
                            broadcastCallback(url, websiteData)
                        } else {
                            broadcastCallback(url, null)
                        }
                    }
                } catch (e: Exception) {
                    // Errors thrown while starting the request still release the queued callbacks
                    // and clear the entry, so a later call can retry.
                    broadcastCallback(url, null)
                }
            }

        }
    }

    // The content of the <meta name="..."> tag with that name
    private fun meta(source: Source, name: String): String? =
            source.getAllElements("meta").firstOrNull { it.getAttributeValue("name") == name }?.getAttributeValue("content")

    private fun validateUrl(url: String): Boolean {
        // Matching urls are answered with null without any request.
        if (url.contains("https://t.co") || url.contains("twitter.com/i/web")) {
            return false
        }

        return true
    }

    /**
     * Every waiting callback gets the same result; removing the entry afterwards lets the next
     * call for an uncached url start a fresh download.
     */
    private fun broadcastCallback(url: String, websiteData: Website?) {
        if (runningRequests.containsKey(url)) {
            runningRequests[url]!!.forEach {
                it.invoke(websiteData)
            }
        }
        runningRequests.remove(url)
    }

    fun createView(websiteData: Website, activity: Activity): View {
        val root = activity.layoutInflater.inflate(R.layout.tweet_attachment_website, null) as ViewGroup

        // When the activity is already destroyed, neither branch runs, and the image view keeps
        // its layout default.
        if (!activity.isDestroyed && websiteData.image != null) {
            Glide.with(activity)
                    .load(websiteData.image)
                    .placeholder(R.color.image_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(root.taw_image)
        } else if (!activity.isDestroyed) {
            root.taw_image.visibility = View.GONE
        }

        root.taw_title.text = websiteData.title

        if (websiteData.description != null) {
            root.taw_description.text = websiteData.description
        } else {
            root.taw_description.visibility = View.GONE
        }

        root.taw_url.text = websiteData.url


        root.setOnClickListener {
            Utils.openUrl(activity, websiteData.url)
        }

        Fluce.designHandler.updateViewGroup(root)

        return root
    }

    /**
     * Builds a card before any metadata exists: the host serves as the title, the full url fills
     * the description slot, and the image and url rows are hidden.
     */
    fun createPreview(url : String, activity: Activity): View {
        val root = activity.layoutInflater.inflate(R.layout.tweet_attachment_website, null) as ViewGroup
        root.taw_image.visibility = View.GONE
        root.taw_title.text = getPreviewTitle(url)
        root.taw_description.text = url
        root.taw_url.visibility = View.GONE

        root.setOnClickListener {
            Utils.openUrl(activity, url)
        }

        Fluce.designHandler.updateViewGroup(root)

        return root
    }

    private fun getPreviewTitle(url : String) : String{
        return url.replace("https://", "").replace("http://", "").replace("www.", "").substringBefore("/")
    }

    class Website(var url: String, var title: String? = null, var description: String? = null, var image: String? = null)
}
