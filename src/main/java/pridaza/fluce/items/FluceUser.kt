/*
 * Keeps a serializable copy of a twitter4j User's profile: names, counts, flags, link color, URL
 * entities and picture and banner URLs. A FluceUser is created empty and then filled in place.
 * createFromUser copies the User's fields and hands the picture and banner URLs to the nested
 * ProfilePicture and ProfileBanner builders. createFromOauthAccount fills only the id, names and a
 * picture URL from a stored account. Both return the receiver for chaining, except when the
 * account already holds a user.
 */
package pridaza.fluce.items

import android.graphics.Color

import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.items.entities.FluceUrlEntity

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

import twitter4j.User

class FluceUser : Serializable {
    var id: Long = 0
    var lastUpdated = Date()

    var name = ""
    var screenName = ""
    var location: String? = ""
    var description: String? = ""

    var profilePicture = ProfilePicture()
    var profileBanner = ProfileBanner()

    var url: String? = ""
    var created = Date()

    /**
     * Stays white unless createFromUser parses a non-black link color.
     */
    var profileColor = Color.WHITE

    var isProtected = false
    var isVerified = false
    var isTranslator = false

    var followersCount = 0
    var friendsCount = 0
    var favoriteCount = 0
    var listedCount = 0
    var tweetCount = 0

    var status: FluceTweet? = null

    var urlEntity: FluceUrlEntity? = null
    var descriptionURLEntities = ArrayList<FluceUrlEntity>()

    /**
     * Java callers also get a one-argument overload with slim set to false. Any exception is
     * caught and printed, so fields copied before the failure stay set and this is still returned.
     * Setting slim skips building the nested status tweet.
     */
    @JvmOverloads
    fun createFromUser(user: User, slim: Boolean = false): FluceUser {
        try {
            id = user.id
            name = user.name
            screenName = user.screenName
            location = user.location
            url = user.url
            description = user.description
            profilePicture = ProfilePicture().createFromUser(user)
            profileBanner = ProfileBanner().createFromUser(user)
            // A link color of "000000" is skipped, which leaves profileColor at its current value.
            // A value such as "1DA1F2" becomes "#1DA1F2" for parseColor.
            if (user.profileLinkColor != "000000") {
                try {
                    profileColor = Color.parseColor("#" + user.profileLinkColor)
                } catch (e: Exception) {
                    // Keep the previous color if the link color can't be parsed
                }

            }
            isProtected = user.isProtected
            isVerified = user.isVerified
            isTranslator = user.isTranslator
            followersCount = user.followersCount
            friendsCount = user.friendsCount
            favoriteCount = user.favouritesCount
            listedCount = user.listedCount
            tweetCount = user.statusesCount
            // The tweet is given this user as its author while this user is still being filled.
            if (user.status != null && !slim) status = FluceTweet().createFromStatus(user.status, this)
            created = user.createdAt


            urlEntity = FluceUrlEntity().fromUrlEntity(user.urlEntity)

            // Entries are appended without clearing the list first, so running createFromUser
            // twice on one instance lists each entity twice.
            for (urlEntity in user.descriptionURLEntities) {
                descriptionURLEntities.add(FluceUrlEntity().fromUrlEntity(urlEntity))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    fun createFromOauthAccount(oauthAccount: FluceOauthAccount): FluceUser {
        // Returns the account's stored user instead of this, so the receiver stays unfilled and
        // callers must use the returned object.
        if (oauthAccount.fluceUser != null) return oauthAccount.fluceUser!!

        id = oauthAccount.userid.toLong()

        // Both name fields get the screen name.
        name = oauthAccount.screenName
        screenName = oauthAccount.screenName

        // Only originalUrl is set, so the other picture URLs keep their empty defaults.
        profilePicture.originalUrl = "https://twitter.com/" + oauthAccount.screenName + "/profile_image?size=bigger"

        return this
    }

    class ProfilePicture : Serializable {
        var url = ""
        var biggerUrl: String? = ""
        var miniUrl: String? = ""
        var originalUrl: String? = ""

        var urlHttps: String? = ""
        var biggerUrlHttps: String? = ""
        var miniUrlHttps: String? = ""
        var originalUrlHttps: String? = ""

        fun createFromUser(user: User): ProfilePicture {
            // With no profile image URL, all eight fields keep their empty defaults.
            if (user.profileImageURL != null) {
                url = user.profileImageURL
                biggerUrl = user.biggerProfileImageURL
                miniUrl = user.miniProfileImageURL
                originalUrl = user.originalProfileImageURL

                urlHttps = user.profileImageURLHttps
                biggerUrlHttps = user.biggerProfileImageURLHttps
                miniUrlHttps = user.miniProfileImageURLHttps
                originalUrlHttps = user.originalProfileImageURLHttps
            }

            return this
        }
    }


    class ProfileBanner : Serializable {
        var url: String? = ""
        var retinaUrl: String? = ""
        var iPadUrl: String? = ""
        var iPadRetinaUrl: String? = ""
        var mobileUrl: String? = ""
        var mobileRetinaUrl: String? = ""

        fun createFromUser(user: User): ProfileBanner {
            url = user.profileBackgroundImageURL

            retinaUrl = user.profileBannerRetinaURL
            iPadUrl = user.profileBannerIPadURL
            iPadRetinaUrl = user.profileBannerIPadRetinaURL
            mobileUrl = user.profileBannerMobileURL
            mobileRetinaUrl = user.profileBannerMobileRetinaURL


            // Falls back to the retina banner URL when there is no background image URL, and that
            // fallback may itself be null.
            if (url == null) url = retinaUrl

            return this
        }
    }

}
