/*
 * Holds one signed-in account's identifiers, OAuth credentials, Fluce Dash state and cached user.
 * `toJSONObject` serialises these fields for storage. Twitter clients come from a factory that is
 * built once from this account's access token and secret, so later changes to those fields do not
 * reach that factory. `getUser` serves a fresh cached user or refreshes it through `Fluce.cache`.
 * Separately, it fetches the followed ids in the background while none are held.
 */
package pridaza.fluce.app

import pridaza.fluce.Fluce
import pridaza.fluce.asFluceUser
import pridaza.fluce.fluceDash.UnfollowerHandler
import pridaza.fluce.items.FluceUser

import java.net.URLEncoder
import java.util.Date

import org.jetbrains.anko.doAsync
import org.json.simple.JSONObject

import twitter4j.Twitter
import twitter4j.TwitterFactory
import twitter4j.conf.ConfigurationBuilder

class FluceOauthAccount {
    lateinit var userid: String
    lateinit var screenName: String

    lateinit var accessToken: String
    lateinit var accessSecret: String

    var fluceDashToken: String? = null
    var fluceDashLastRequest: Long = 0
    var fluceDashUnfollowerInfo: UnfollowerHandler.FluceDashUnfollowerInfo? = null

    var accessId = -1

    var fluceUser: FluceUser? = null

    /**
     * An empty array is what makes `getUser` start the background fetch.
     */
    var followingIds = LongArray(0)

    fun toJSONObject(): JSONObject {
        val accountData = JSONObject()
        accountData["userid"] = userid
        accountData["screenName"] = screenName
        accountData["accessToken"] = accessToken
        accountData["accessSecret"] = accessSecret
        accountData["accessId"] = accessId
        // When the token is null the key is omitted entirely, so a reader must treat a missing key
        // as null.
        if (fluceDashToken != null) {
            accountData["fluceDashToken"] = fluceDashToken ?: ""
        }
        accountData["fluceDashLastRequest"] = fluceDashLastRequest
        if (fluceDashUnfollowerInfo != null) {
            // The value is JSON text from Gson, URL-encoded as UTF-8, so a reader must URL-decode
            // it before parsing.
            accountData["fluceDashUnfollowerInfo"] = URLEncoder.encode(Fluce.gson.toJson(fluceDashUnfollowerInfo), "utf-8")
        }
        return accountData
    }

    private var twitterFactory: TwitterFactory? = null

    /**
     * Every client built from this factory has extended tweet mode, alt text, entities and raw
     * JSON storage enabled.
     */
    private fun getTwitterFactory(): TwitterFactory {
        if (twitterFactory == null) {
            val cb = ConfigurationBuilder()
            cb.setIncludeExtAltTextEnabled(true)
                .setTweetModeExtended(true)
                .setJSONStoreEnabled(true)
                .setIncludeEntitiesEnabled(true)
                .setOAuthConsumerKey("YOUR_CONSUMER_KEY")
                .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
                .setOAuthAccessToken(accessToken)
                .setOAuthAccessTokenSecret(accessSecret)

            val tf = TwitterFactory(cb.build())
            twitterFactory = tf
        }
        return twitterFactory!!
    }

    /**
     * Each read wraps a new instance taken from the shared factory.
     */
    val twitter: FluceTwitterClient
        get() = FluceTwitterClient(getTwitterFactory().instance)

    /**
     * Users matching the query, from the first result page.
     */
    fun searchUsers(query: String): List<FluceUser> = twitter.searchUsers(query, 0).map { it.asFluceUser() }

    /**
     * A fresh cached user goes to the callback directly. Otherwise the result of
     * `Fluce.cache.getUser` is passed on, and a null result leaves the stored user unchanged.
     */
    fun getUser(callback: (FluceUser?) -> Unit) {
        val localFluceUser = fluceUser
        // Reuse the known user while it is less than two minutes old
        if (localFluceUser != null && localFluceUser.lastUpdated.time + 60 * 2 * 1000 > Date().time) {
            callback(localFluceUser)
        } else {
            Fluce.cache.getUser(this, this.userid.toLong(), true, false) { fluceUser ->
                if (fluceUser != null) {
                    this.fluceUser = fluceUser
                    Fluce.accountHandler.updateAccount(this)
                }

                callback(fluceUser)
            }
        }

        // This runs whichever branch ran above. It asks for up to 5000 ids starting at cursor -1,
        // the first page, and a failed request leaves the array empty so a later call retries.
        if (followingIds.isEmpty()) {
            doAsync {
                try {
                    followingIds = twitter.getFriendsIDs(userid.toLong(), -1, 5000).iDs
                } catch (e: Exception) {
                }
            }
        }
    }
}
