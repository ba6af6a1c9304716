/*
 * Resolves Swarm check-in short links into check-in data and builds Android attachment views for
 * them. parseFromURL validates the link, pulls the short id out of it, and answers from the shared
 * cache when it can. Otherwise it starts one background request per id, and later callers for the
 * same id join its waiting list. The response is parsed by createSwarmDataObject and handed to
 * every waiter through broadcastCallback. createPreview builds the same layout with only the link
 * filled in, and createView fills it from a resolved SwarmData.
 */
package pridaza.fluce.modules

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.placeProfilePicturePlaceholder
import pridaza.fluce.http.FluceHttpClient
import pridaza.fluce.utilities.CircleTransform
import pridaza.fluce.utilities.Utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.doAsync
import org.json.simple.JSONObject

object Swarm {

    private val foursquareAPIURL: String = "https://api.foursquare.com/v2"

    /**
     * Resolved check-ins keyed by the short id taken from the link. Entries are only added, so a
     * failed lookup is never stored and is retried on the next call.
     */
    var cache = HashMap<String, SwarmData>()
    // Callbacks waiting on an in-flight lookup, keyed by check-in id
    private var runningRequests = HashMap<String, ArrayList<(data: SwarmData?) -> Unit>>()

    class SwarmData(val url: String, val id: String, val created: Date, val swarmUser: SwarmUser, val swarmVenue: SwarmVenue)
    class SwarmUser(val id: String, val firstName: String, val photoPrefix: String, val photoSuffix: String)
    class SwarmVenue(val id: String, val name: String, val location: String, val city: String, val country: String)

    fun validateUrl(url: String): Boolean {
        return url.startsWith("https://swarmapp.com/c/") || url.startsWith("swarmapp.com/c/")
                || url.startsWith("https://www.swarmapp.com/c/") || url.startsWith("www.swarmapp.com/c/")
    }

    /**
     * The callback runs exactly once per call. It runs synchronously with the cached value or
     * null, or later on the background thread with the parsed data or null.
     */
    fun parseFromURL(url: String, callback: (swarmData: SwarmData?) -> Unit) {
        if(!validateUrl(url)) {
            callback.invoke(null)
            return
        }

        val checkInID = url.replace("https://swarmapp.com/c/", "").replace("swarmapp.com/c/", "").replace("www.", "").replace("https:", "").replace("/", "")

        if(cache.containsKey(checkInID)) {
            callback.invoke(cache[checkInID]!!)
            return
        } else synchronized(runningRequests) {
            // A lookup for this id is already in flight, so this callback waits for its result
            // instead of sending a second request.
            if(runningRequests.containsKey(checkInID)) {
                runningRequests[checkInID]!!.add(callback)
            } else {
            runningRequests[checkInID] = arrayListOf(callback)
            // The waiting list is created before the task starts, under the same lock. Callers
            // that arrive in the meantime therefore find it and attach to it.
            doAsync {
                try {
                    // The v parameter is today's date formatted as yyyyMMdd.
                    val parameters: Array<FluceHttpClient.FluceParameter> = arrayOf(FluceHttpClient.FluceParameter(key = "oauth_token", value = "YOUR_FOURSQUARE_OAUTH_TOKEN"),
                            FluceHttpClient.FluceParameter(key = "v", value = SimpleDateFormat("yyyyMMdd", Locale.GERMANY).format(Date())),
                            FluceHttpClient.FluceParameter(key = "shortId", value = checkInID))

                    val postRequestResponse = FluceHttpClient.get(url = "$foursquareAPIURL/checkins/resolve", parameters = parameters)

                    val jsonObject = postRequestResponse.asJSONObject()
                    // Success requires a meta object whose code reads "200". Anything else,
                    // including a missing meta, is reported to the waiters as null.
                    if (jsonObject.containsKey("meta") && (jsonObject["meta"]!! as JSONObject)["code"].toString() == "200") {
                        val swarmData = createSwarmDataObject(url, jsonObject)

                        // The entry is cached before the waiters are released, so a lookup they
                        // trigger from their callback is served from the cache.
                        cache[checkInID] = swarmData
                        broadcastCallback(checkInID, swarmData)
                    } else {
                        broadcastCallback(checkInID, null)
                    }
                } catch (e: Exception) {
                    broadcastCallback(checkInID, null)
                }
            }
            }
        }
    }

    /**
     * Runs on the doAsync background thread, and so do the callbacks. The entry is removed before
     * the waiters are called, so the next lookup starts fresh.
     */
    internal fun broadcastCallback(checkInID: String, swarmData: SwarmData?) {
        val callbacks = synchronized(runningRequests) { runningRequests.remove(checkInID) }
        callbacks?.forEach {
            callback ->
            callback.invoke(swarmData)
        }
    }

    /**
     * Casts assume response, checkin, venue, location, user and photo are all present JSON
     * objects. A missing or mismatched one throws, and parseFromURL catches that and reports null.
     * A missing scalar field becomes the text "null" through toString.
     */
    internal fun createSwarmDataObject(url: String, jsonObject: JSONObject): SwarmData {
        val checkInObject = (jsonObject["response"] as JSONObject)["checkin"] as JSONObject

        val venueObject = checkInObject["venue"] as JSONObject
        val locationObject = venueObject["location"] as JSONObject
        val userObject = checkInObject["user"] as JSONObject
        val photoObject = userObject["photo"] as JSONObject

        val swarmVenue: SwarmVenue = SwarmVenue(id = venueObject["id"].toString(),
                name = venueObject["name"].toString(),
                location = locationObject["address"].toString(),
                city = locationObject["city"].toString(),
                country = locationObject["country"].toString())
        val swarmUser: SwarmUser = SwarmUser(id = userObject["id"].toString(),
                firstName = userObject["firstName"].toString(),
                photoPrefix = photoObject["prefix"].toString(),
                photoSuffix = photoObject["suffix"].toString())
        return SwarmData(url = url,
                id = checkInObject["id"].toString(),
                created = Date(checkInObject["createdAt"].toString().toLong()),
                swarmUser = swarmUser,
                swarmVenue = swarmVenue)
    }

    fun createView(swarmData: SwarmData, activity: Activity): View {
        val inflater: LayoutInflater = activity.layoutInflater
        // Inflating with a null root means the layout parameters of the root element are not
        // applied until the view is added to a parent.
        val view = inflater.inflate(R.layout.tweet_attachment_swarm, null)

        // Glide refuses to start a load for a destroyed activity, so the image is skipped and only
        // the text is filled in.
        if(!activity.isDestroyed) {
            val imageView = view.findViewById<ImageView>(R.id.tas_image)
            // The signature differs between the circle and square settings. Glide then caches each
            // variant separately, and DiskCacheStrategy.RESULT keeps the transformed image on
            // disk.
            val builder = Glide.with(activity)
                    .load(swarmData.swarmUser.photoPrefix + "200" + swarmData.swarmUser.photoSuffix)
                    .placeholder(R.drawable.profile_placeholder)
                    .signature(StringSignature(if(Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) "circle" else "square"))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
            // The circle setting chooses the value passed to CircleTransform: -1f when it is true,
            // 15f otherwise. The setting must exist and hold a Boolean, or the !! and the cast
            // throw.
            builder.transform(CircleTransform.Glide(activity, if(Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean) -1f else 15f))
                    .into(imageView)
        }

        val locationName: TextView = view.findViewById<TextView>(R.id.tas_location)
        locationName.text = activity.resources.getString(R.string.tweet_module_swarm_at, swarmData.swarmUser.firstName, swarmData.swarmVenue.location)

        val city: TextView = view.findViewById<TextView>(R.id.tas_city)
        city.text = activity.resources.getString(R.string.tweet_module_swarm_city, swarmData.swarmVenue.city, swarmData.swarmVenue.country)

        val urlLocation: TextView = view.findViewById<TextView>(R.id.tas_url)
        urlLocation.text = swarmData.url

        // The click opens the original link as given, not the extracted id.
        view.setOnClickListener { Utils.openUrl(activity, swarmData.url) }

        return view
    }

    /**
     * Builds a placeholder for a link whose data is not resolved yet. Only the link text and the
     * click target are set.
     */
    fun createPreview(url: String, activity: Activity): View {
        val inflater: LayoutInflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.tweet_attachment_swarm, null)

        if(!activity.isDestroyed) {
            val profileImage: ImageView = view.findViewById<ImageView>(R.id.tas_image)
            profileImage.placeProfilePicturePlaceholder(activity)
        }

        val locationName: TextView = view.findViewById<TextView>(R.id.tas_location)
        // INVISIBLE, unlike GONE, keeps the space of the hidden text views in the layout.
        locationName.visibility = View.INVISIBLE

        val city: TextView = view.findViewById<TextView>(R.id.tas_city)
        city.visibility = View.INVISIBLE

        val urlLocation: TextView = view.findViewById<TextView>(R.id.tas_url)
        urlLocation.text = url

        view.setOnClickListener { Utils.openUrl(activity, url) }

        return view
    }

}
