/*
 * Fetches a user's follower and unfollower counts and history from a remote service, turns the
 * JSON into FluceDashUnfollower and FluceDashUnfollowerInfo objects, and builds dashboard cards
 * for them. Both fetches look up the account inside a block handed to Fluce.addListener, then run
 * the HTTP call in doAsync and report through a callback, with null or an empty list standing for
 * every failure. Pending info requests are kept per user id in requests, and broadcastCallbacks
 * answers all waiting callers at once and clears the entry. createFluceDashUnfollower is the JSON
 * mapping both fetches use.
 */
package pridaza.fluce.fluceDash

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.http.FluceHttpClient
import pridaza.fluce.placeProfilePicture
import org.jetbrains.anko.doAsync
import org.json.simple.JSONArray
import org.json.simple.JSONObject

object UnfollowerHandler {

    // Callbacks waiting for the unfollower info of each user id
    private val requests = HashMap<String, ArrayList<(FluceDashUnfollowerInfo?) -> Unit>>()

    /**
     * Several callers asking for the same user id share one network request while it is pending. A
     * forced request skips this sharing and answers only its own callback. The shared map is read
     * and changed while holding its lock.
     */
    fun getFluceDashUnfollowerInfo(userid : String, callback : (FluceDashUnfollowerInfo?) -> Unit, forceRequest : Boolean = false) {
        // Example: a first call for "42" finds no entry and creates [cb1]; a second call before
        // the answer arrives makes add return true, so cb2 is appended and no new request is sent;
        // the answer then reaches both.
        if(!forceRequest && synchronized(requests) { requests[userid]?.add(callback) != null }) {
            // The request for this user id is still pending, so the callback was only queued above.
        }else{
            if(!forceRequest) {
                // The entry must exist before the request starts so that calls arriving while it
                // runs join it instead of sending their own.
                synchronized(requests) { requests[userid] = arrayListOf(callback) }
            }

            Fluce.addListener {
                val account = Fluce.accountHandler.getAccount(userid)
                if(account != null) {
                    doAsync {
                        try {
                            // The user id and token in the query come from the stored account, not
                            // directly from the argument.
                            val jsonString = FluceHttpClient.get("https://api.dashservice.example/api/unfollowers/info?userid=${account.userid}&token=${account.fluceDashToken}")
                            val jsonObject = jsonString.asJSONObject()
                            // Without unfollower_data, the callbacks get null.
                            if(jsonObject.containsKey("unfollower_data")) {
                                val unfollowerData = jsonObject["unfollower_data"] as JSONObject
                                var recentFollower : FluceDashUnfollower? = null
                                var recentUnfollower : FluceDashUnfollower? = null
                                // A JSON null can show up as a missing value or as the text
                                // "null", so both are treated as absent.
                                if(unfollowerData["recent_follower"] != null && "${unfollowerData["recent_follower"]}" != "null") {
                                    (unfollowerData["recent_follower"] as JSONObject)["timestamp"] = System.currentTimeMillis()
                                    recentFollower = createFluceDashUnfollower(unfollowerData["recent_follower"] as JSONObject)
                                }
                                if(unfollowerData["recent_unfollower"] != null && "${unfollowerData["recent_unfollower"]}" != "null") {
                                    (unfollowerData["recent_unfollower"] as JSONObject)["timestamp"] = System.currentTimeMillis()
                                    recentUnfollower = createFluceDashUnfollower(unfollowerData["recent_unfollower"] as JSONObject)
                                }

                                // A missing followers or unfollowers field turns into "null",
                                // which makes toInt throw, so the catch below hands null to the
                                // callbacks.
                                val fluceDashUnfollowerInfo = FluceDashUnfollowerInfo(userid, System.currentTimeMillis(),
                                    "${unfollowerData["followers"]}".toInt(),
                                    "${unfollowerData["unfollowers"]}".toInt(),
                                    recentFollower, recentUnfollower)

                                if(!forceRequest) {
                                    // The entry in requests is removed when broadcasting, so a
                                    // later call for this user id starts a new request.
                                    broadcastCallbacks(userid, fluceDashUnfollowerInfo)
                                }else{
                                    callback(fluceDashUnfollowerInfo)
                                }
                            }else if(!forceRequest) broadcastCallbacks(userid, null) else callback(null)
                        }catch (e : Exception) {
                            // Any exception, including failed casts and number parsing, ends the
                            // same way as a missing unfollower_data.
                            if(!forceRequest) {
                                broadcastCallbacks(userid, null)
                            }else{
                                callback(null)
                            }
                        }
                    }
                }else{
                    // With no stored account nothing is sent, and the callbacks run right away
                    // inside the listener block instead of on a background thread.
                    if(!forceRequest) {
                        broadcastCallbacks(userid, null)
                    }else{
                        callback(null)
                    }
                }
            }
        }
    }

    /**
     * Loads the history list named by variant; the same string is sent as the show parameter and
     * read back as the key of the JSON array, and every failure gives the callback an empty list.
     */
    fun getFluceDashHistory(userid : String, variant : String, callback: (ArrayList<FluceDashUnfollower>) -> Unit) {
        Fluce.addListener {
            val account = Fluce.accountHandler.getAccount(userid)
            if(account != null) {
                doAsync {
                    try {
                        val jsonString = FluceHttpClient.get("https://api.dashservice.example/api/unfollowers/history?userid=${account.userid}&token=${account.fluceDashToken}&show=$variant&loadUsers=true")
                        val jsonObject = jsonString.asJSONObject()
                        if("${jsonObject["result"]}" == "success") {
                            if (jsonObject.containsKey(variant)) {
                                val jsonArray = jsonObject[variant] as JSONArray
                                val results = ArrayList<FluceDashUnfollower>()
                                val history = ArrayList<String>()
                                // Only the first entry for each user id is kept, in server order:
                                // ids A, B, A give A, B.
                                jsonArray.forEach {
                                    val dashUnfollower = it as JSONObject
                                    // Unlike the info path, no timestamp is filled in here, so an
                                    // entry without one makes toLong throw and the whole result
                                    // becomes an empty list.
                                    val fluceDashUnfollower = createFluceDashUnfollower(dashUnfollower)
                                    if(!history.contains(fluceDashUnfollower.userid)) {
                                        history.add(fluceDashUnfollower.userid)
                                        results.add(fluceDashUnfollower)
                                    }
                                }
                                callback(results)
                            }else{
                                callback(ArrayList())
                            }
                        }else{
                            callback(ArrayList())
                        }
                    }catch (e : Exception) {
                        callback(ArrayList())
                    }
                }
            }else{
                callback(ArrayList())
            }
        }
    }

    fun broadcastCallbacks(userid: String, fluceDashUnfollowerInfo: FluceDashUnfollowerInfo?) {
        // The entry is removed under the lock but the callbacks run outside it, so a callback may
        // call getFluceDashUnfollowerInfo again without blocking, and that call starts a fresh
        // request.
        val callbacks = synchronized(requests) { requests.remove(userid) }
        callbacks?.forEach {
            it(fluceDashUnfollowerInfo)
        }
    }

    /**
     * Every field goes through a string template, so a missing string field becomes the text
     * "null", while a missing count or timestamp throws NumberFormatException for the caller to
     * handle.
     */
    fun createFluceDashUnfollower(jsonObject: JSONObject): FluceDashUnfollower {
        return FluceDashUnfollower("${jsonObject["userid"]}",
            "${jsonObject["name"]}",
            "${jsonObject["screen_name"]}",
            "${jsonObject["description"]}",
            "${jsonObject["followers_count"]}".toInt(),
            "${jsonObject["friends_count"]}".toInt(),
            "${jsonObject["protected"]}" == "true",
            "${jsonObject["profile_image_url"]}",
            "${jsonObject["timestamp"]}".toLong())
    }

    fun getUserCard(fluceDashUnfollower: FluceDashUnfollower, variant : Int, activity : Activity, onClick: (v : View) -> Unit): View {
        val view = activity.layoutInflater.inflate(R.layout.dashboard_fluce_dash_user, null)
        // The view is inflated without a parent, so its layout params are set here: full width,
        // content height and weight 1 inside a LinearLayout.
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

        val title = view.findViewById<CustomizableTextView>(R.id.dfdu_title)
        // Variant 0 selects the recent follower title; any other value selects the recent
        // unfollower title.
        title.text = if(variant == 0) activity.getString(R.string.dashboard_fluce_dash_recent_follower) else activity.getString(R.string.dashboard_fluce_dash_recent_unfollower)

        val profileImage = view.findViewById<ImageView>(R.id.dfdu_profile_image)
        // Every "_normal" in the stored image URL is replaced with "_400x400" before the picture
        // is loaded.
        profileImage.placeProfilePicture(activity, fluceDashUnfollower.profileImage.replace("_normal", "_400x400"))

        val name = view.findViewById<CustomizableTextView>(R.id.dfdu_name)
        name.text = fluceDashUnfollower.name

        val screenName = view.findViewById<CustomizableTextView>(R.id.dfdu_screen_name)
        screenName.text = "@${fluceDashUnfollower.screenName}"

        view.setOnClickListener {
            onClick(it)
        }

        // Runs after all texts are set; the root of the inflated layout must be a ViewGroup or
        // this cast throws.
        Fluce.designHandler.updateViewGroup(view as ViewGroup)

        return view
    }

    /**
     * Built only by createFluceDashUnfollower; timestamp is the local fetch time for info results
     * and the server value for history entries.
     */
    class FluceDashUnfollower(val userid : String,
                              val name : String,
                              val screenName : String,
                              val description : String,
                              val followersCount : Int,
                              val friendsCount : Int,
                              val `protected` : Boolean,
                              val profileImage : String,
                              val timestamp : Long)

    /**
     * lastUpdate is the local time at which the info was built, and either recent user is null
     * when the server reported none.
     */
    class FluceDashUnfollowerInfo(val userid : String,
                                  val lastUpdate : Long,
                                  val followers : Int,
                                  val unfollowers : Int,
                                  val recentFollower: FluceDashUnfollower? = null,
                                  val recentUnfollower: FluceDashUnfollower? = null)

}
