package pridaza.fluce.app

import android.content.Context
import android.net.wifi.WifiManager

import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import com.vanniktech.emoji.ios.IosEmojiProvider

import pridaza.fluce.Fluce

class FluceSettings {
    lateinit var context:Context
    val settings = HashMap<String,Setting>()
    fun initialize(context:Context,callback:()->Unit) {
        this.context = context
        Fluce.storageHandler.database.execSQL("CREATE TABLE IF NOT EXISTS settings (skey VARCHAR(100) NOT NULL, svalue VARCHAR(100) NOT NULL)")
        fillDefault()
        loadSettings {
            // Defaults are filled before loading, so this key always exists even when the table is
            // empty or the load fails. A stored non-integer value would make this cast throw.
            val loadedEmojiSet = settings["emojiSet"]!!.value as Int
            // Stored ids follow the dialog order from exportEmojiSetNames, not EmojiSet.itemId: 0
            // is Google and 1 is iOS.
            val emojiSet = emojiSetById(loadedEmojiSet)
            when(emojiSet) {
                EmojiSet.IOS -> EmojiManager.install(IosEmojiProvider())
                else -> EmojiManager.install(GoogleEmojiProvider())
            }
            callback()
        }
    }
    private fun fillDefault() {
        settings.put("inAppBrowser",Setting("inAppBrowser",false)) //Use Fluce's in-app browser to open links
        settings.put("tweetLightmode",Setting("tweetLightmode",false)) //Switch to light mode based on wifi settings (if Wi-Fi is connected, use Dark mode)
        settings.put("tweetRelativeTime",Setting("tweetRelativeTime",true)) //Display tweet date&time in relative format
        settings.put("tweetSeparateReplies",Setting("tweetSeparateReplies",false)) //Show replies as separate tweets with their own date&time
        settings.put("tweetShowSensitive",Setting("tweetShowSensitive",true)) //Show sensitive content
        settings.put("tweetWebsiteMeta",Setting("tweetWebsiteMeta",true)) //Show website metadata
        settings.put("tweetCircularProfilePicture",Setting("tweetCircularProfilePicture",true)) //Display profile pictures as circles instead of squares
        settings.put("boldName",Setting("boldName",true)) //Display tweet names in bold text
        settings.put("tweetAlignRightAction",Setting("tweetAlignRightAction",true)) //Align action row to the right
        settings.put("tweetStars",Setting("tweetStars",false)) //Show stars instead of hearts and retweets
        settings.put("tweetCounters",Setting("tweetCounters",false)) //Show counters for tweet actions
        settings.put("tweetTrimBigNumbers",Setting("tweetTrimBigNumbers",true)) //Trim action counters
        settings.put("tweetVerifiedIcon",Setting("tweetVerifiedIcon",true)) //Specific verified badge instead of Twitter's default one
        settings.put("emojiSet", Setting("emojiSet",0)) //Emoji set to use (Google, iOS, etc.)
        settings.put("tweetShowQuotes", Setting("tweetShowQuotes",true)) //Display quoted tweets inline
        settings.put("tweetShowSwarm",Setting("tweetShowSwarm",true)) //Display Swarm checkin places
        settings.put("tweetShowSpotify",Setting("tweetShowSpotify",true)) //Display Spotify Radio and Playlist info
        settings.put("tweetShowYoutube",Setting("tweetShowYoutube",true)) //Display Youtube video embeds
        settings.put("homeShowScreenname",Setting("homeShowScreenname",true)) //Display the screen name next to a tweet's name
        settings.put("moduleQuoteProfileColor",Setting("moduleQuoteProfileColor",false)) //Theme quoted tweets based on the profile banner
        settings.put("overlayUserPreview",Setting("overlayUserPreview",true)) //Display link preview-like overlays over user profiles
        settings.put("overlayUserPreviewBlur",Setting("overlayUserPreviewBlur",true)) //Display a blurry background on user preview overlays
        settings.put("overlayChatPreview",Setting("overlayChatPreview",true)) //Display link preview-like overlays over chats
        settings.put("overlayChatPreviewBlur",Setting("overlayChatPreviewBlur",true)) //Display a blurry background on chat preview overlays
        settings.put("overlayMediaPreview",Setting("overlayMediaPreview",true)) //Display link preview-like overlays over media
        settings.put("overlayMediaPreviewBlur",Setting("overlayMediaPreviewBlur",true)) //Display a blurry background on media preview overlays
        settings.put("tweetFullDate",Setting("tweetFullDate",true)) //Display full dates rather than time text
        settings.put("tweetShowSource",Setting("tweetShowSource",true)) //Display the source of a tweet
        settings.put("tweetRepliesSeparator",Setting("tweetRepliesSeparator",true)) //Display a small line that separates each direct reply to a tweet while in a tweet thread
        settings.put("userMediaRetweets",Setting("userMediaRetweets",true)) //Display retweets in the user "Media"tab
        settings.put("hideScroll",Setting("hideScroll",true)) //Hide on tweet list scroll
    }
    fun useLightmode():Boolean {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The setting only allows light mode. It turns on when Wi-Fi is off, or when Wi-Fi is on
        // but networkId is -1 (not connected), and a connected Wi-Fi keeps dark mode.
        return if(settings["tweetLightmode"]!!.value as Boolean) {
            if(wm.isWifiEnabled) {
                wm.connectionInfo.networkId == -1
            } else {
                true
            }
        } else {
            false
        }
    }
    private fun loadSettings(callback:()->Unit) {
        println("[Info] Loading settings")
        try {
            Fluce.storageHandler.database.rawQuery("SELECT * FROM settings",null).use { cursor ->
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast) {
                    val key = cursor.getString(0)
                    val rawValue = cursor.getString(1)
                    // Values are stored as text, so types are inferred back. "true"/"false" become
                    // Boolean, all-digit strings that fit become Int, and anything else stays a String. A
                    // text setting that is all digits comes back as an Int.
                    val value = when(rawValue) {
                        "true" -> //Boolean true
                            true
                        "false" -> //Boolean false
                            false
                        else -> //Integer value or raw string
                            if(isInteger(rawValue)) {
                                rawValue.toIntOrNull() ?: rawValue
                            } else {
                                rawValue
                            }
                    }
                    // Loaded rows replace the defaults with the same key. Keys not in the table
                    // keep their default, and unknown keys are added as they are.
                    settings.put(key,Setting(key,value))
                    cursor.moveToNext()
                }
            }
            }
            callback.invoke()
        } catch(e:Exception) {
            println("[Error] Failed while loading settings")
            callback.invoke()
        }
    }
    fun saveSettings() {
        // The table is rewritten as a whole, so every entry in the map, defaults included, is
        // saved each time; the design row belongs to FluceDesignHandler and stays.
        Fluce.storageHandler.database.execSQL("DELETE FROM settings WHERE skey != 'design'")
        settings.values.filter { it.key != "design" }.forEach {
            // Values are stored through toString(), giving "true", "false" or decimal digits,
            // which loadSettings parses back.
            Fluce.storageHandler.database.execSQL("INSERT INTO settings (skey,svalue) VALUES (?,?)", arrayOf<Any>(it.key, it.value.toString()))
        }
    }
    private fun isInteger(str:String):Boolean {
        // A leading minus sign fails the check, so negative numbers load as strings.
        if(str.isEmpty()) return false
        for(i in str.indices) {
            if(!Character.isDigit(str[i])) {
                return false
            }
        }
        return true
    }
    class Setting(val key:String,val value:Any)
    enum class EmojiSet(val itemName:String,val itemId:Int) {
        IOS("iOS",0),
        GOOGLE("Google",1)
    }
    fun exportEmojiSetNames():Array<String> {
        // Index 0 is Google and index 1 is iOS, matching emojiSetById. Reordering either one
        // changes which set a saved index picks.
        return Array(2) {
            if(it == 0) {
                EmojiSet.GOOGLE.itemName
            } else {
                EmojiSet.IOS.itemName
            }
        }
    }
    private fun emojiSetById(id:Int):EmojiSet {
        return when(id) {
            // Any id other than 1, including negatives and unknown values, falls back to Google.
            0 -> EmojiSet.GOOGLE
            1 -> EmojiSet.IOS
            else -> EmojiSet.GOOGLE
        }
    }
}
