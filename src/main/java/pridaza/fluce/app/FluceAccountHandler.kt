/*
 * Loads stored accounts from the "accounts" table into memory at startup, keeps the in-memory list
 * and the table in step as accounts are added, updated, switched or removed, and tracks which one
 * is current. Each row carries URL-encoded JSON in its jsondata column with the extra per-account
 * fields. initialize must run first, since it sets the context and fills the list that the other
 * methods search and change. The active flag lives both in currentAccount and in the table's
 * active column.
 */
package pridaza.fluce.app

import android.content.ContentValues
import android.content.Context

import pridaza.fluce.Fluce
import pridaza.fluce.fluceDash.UnfollowerHandler
import pridaza.fluce.items.FluceUser

import java.net.URLDecoder
import java.net.URLEncoder

import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser

/**
 * Holds every usable account and the current one.
 */
class FluceAccountHandler() {
    /**
     * Set only by initialize, so reading it before that call throws.
     */
    lateinit var context: Context
    val fluceOauthAccounts = ArrayList<FluceOauthAccount>()
    /**
     * Null when no account is selected or none remain.
     */
    var currentAccount: FluceOauthAccount? = null

    fun initialize(context: Context){
        this.context = context
        // Columns are read by position 0 to 5, so this relies on the table's column order being
        // userid, screen_name, active, access_token, access_token_secret, jsondata.
        val cursor = Fluce.storageHandler.database.rawQuery("SELECT * FROM accounts", null)
        val accountIdsForWhichOAuth2AccessTokenIsBeingFetched = ArrayList<String>()
        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast){
                val fluceAccount = FluceOauthAccount()
                fluceAccount.userid = cursor.getString(0)
                fluceAccount.screenName = cursor.getString(1)
                if(cursor.getInt(2) == 1){
                    currentAccount = fluceAccount
                }
                fluceAccount.accessToken = cursor.getString(3)
                fluceAccount.accessSecret = cursor.getString(4)
                // An empty string skips all JSON parsing. Fields then keep their defaults,
                // including accessId.
                var jsondata = cursor.getString(5)
                if(jsondata.isNotEmpty()) {
                    val parser = JSONParser()
                    jsondata = URLDecoder.decode(cursor.getString(5), "utf-8")
                    val data = parser.parse(jsondata) as JSONObject
                    if(data.containsKey("fluceDashToken")){
                        fluceAccount.fluceDashToken = data["fluceDashToken"] as String
                    }
                    if(data.containsKey("fluceUser")){
                        // fluceUser is stored as a Gson JSON string nested inside the outer JSON,
                        // so it is parsed a second time here.
                        fluceAccount.fluceUser = Fluce.gson.fromJson(data["fluceUser"] as String, FluceUser::class.java)
                        Fluce.cache.addUser(fluceAccount.fluceUser!!)
                    }
                    if(data.containsKey("accessId")){
                        fluceAccount.accessId = data["accessId"].toString().toInt()
                    }
                    if(data.containsKey("fluceDashLastRequest")){
                        fluceAccount.fluceDashLastRequest = data["fluceDashLastRequest"].toString().toLong()
                    }
                    if(data.containsKey("fluceDashUnfollowerInfo")){
                        // This field is URL-encoded once more inside the already encoded JSON, so
                        // it needs its own decode before Gson reads it.
                        fluceAccount.fluceDashUnfollowerInfo = Fluce.gson.fromJson(URLDecoder.decode(data["fluceDashUnfollowerInfo"].toString(), "utf-8"), UnfollowerHandler.FluceDashUnfollowerInfo::class.java)
                    }
                }
                // Only accounts with accessId 5 or more enter the list. If the row marked active
                // is dropped here, currentAccount is cleared so it is not left pointing at an
                // account outside the list.
                if(fluceAccount.accessId < 5) {
                    accountIdsForWhichOAuth2AccessTokenIsBeingFetched.add(fluceAccount.userid)
                    if(currentAccount == fluceAccount){
                        currentAccount = null
                    }
                }else{
                    if(android.os.Build.VERSION.SDK_INT >= 26){
                        // userid must parse as a Long here, or toLong throws.
                        Fluce.notificationHandler.prepareNotificationChannels(fluceAccount.userid.toLong(), fluceAccount.screenName)
                    }
                    fluceOauthAccounts.add(fluceAccount)
                    // Starts the user lookup and ignores its result.
                    fluceAccount.getUser {
                    }
                }
                cursor.moveToNext()
            }
        }
        cursor.close()
        // accounts with an accessId below 5 are dropped from the index
        for(userid in accountIdsForWhichOAuth2AccessTokenIsBeingFetched){
            // Deletion waits until the cursor is closed, so rows are not removed while being
            // iterated. Each removal may assign the first remaining account as current, in memory
            // only, before the check below runs.
            removeAccountFromIndex(userid) {
            }
        }
        // Picks the first listed account and writes active=1 for it when nothing is current.
        if(currentAccount == null && fluceOauthAccounts.isNotEmpty()){
            switchActiveAccount(fluceOauthAccounts[0])
        }
    }

    fun getAccount(userid: String): FluceOauthAccount?{
        // Returns the first match, or null if the userid is unknown.
        return fluceOauthAccounts.firstOrNull {
            it.userid == userid
        }
    }

    fun addAccountToIndex(userid: String, screenName: String, accessToken: String, accessTokenSecret: String):FluceOauthAccount{
        val fluceOauthAccount = FluceOauthAccount()
        fluceOauthAccount.userid = userid
        fluceOauthAccount.screenName = screenName
        fluceOauthAccount.accessToken = accessToken
        fluceOauthAccount.accessSecret = accessTokenSecret
        // New accounts get accessId 5, so initialize keeps them on the next load.
        fluceOauthAccount.accessId = 5

        val insertData = ContentValues()
        insertData.put("userid", userid)
        insertData.put("screen_name", screenName)
        // A new account is stored inactive; switchActiveAccount must be called separately to
        // select it.
        insertData.put("active", "0")
        insertData.put("access_token", accessToken)
        insertData.put("access_token_secret", accessTokenSecret)
        insertData.put("jsondata", URLEncoder.encode(fluceOauthAccount.toJSONObject().toJSONString(), "utf-8"))
        Fluce.storageHandler.database.insert("accounts", null, insertData)

        fluceOauthAccount.getUser {
        }

        fluceOauthAccounts.add(fluceOauthAccount)

        if(android.os.Build.VERSION.SDK_INT >= 26){
            Fluce.notificationHandler.prepareNotificationChannels(fluceOauthAccount.userid.toLong(), fluceOauthAccount.screenName)
        }

        Fluce.timelineHandler.getFluceStream(fluceOauthAccount).startStream()
        // The returned provider is not kept here.
        Fluce.customTimelineHandler.getCustomTimelineProvider(fluceOauthAccount)
        return fluceOauthAccount
    }

    fun updateAccount(oauthAccount: FluceOauthAccount){
        // Any exception, for example from encoding or the update, is swallowed, leaving the row
        // unchanged without notice.
        try {
            val updateData = ContentValues()
            updateData.put("userid",oauthAccount.userid)
            updateData.put("screen_name", oauthAccount.screenName)
            // If no account is active, this account is written as inactive.
            updateData.put("active", if(currentAccount?.userid==oauthAccount.userid) 1 else 0)
            updateData.put("access_token", oauthAccount.accessToken)
            updateData.put("access_token_secret", oauthAccount.accessSecret)
            val jsondata = JSONObject()
            if(oauthAccount.fluceDashToken != null) {
                jsondata["fluceDashToken"] = oauthAccount.fluceDashToken
            }
            if(oauthAccount.fluceUser != null){
                jsondata["fluceUser"] = Fluce.gson.toJson(oauthAccount.fluceUser)
            }
            if(oauthAccount.fluceDashUnfollowerInfo != null){
                jsondata["fluceDashUnfollowerInfo"] = URLEncoder.encode(Fluce.gson.toJson(oauthAccount.fluceDashUnfollowerInfo), "utf-8")
            }
            // Written every time, unlike the optional fields above, which are omitted when null.
            jsondata["fluceDashLastRequest"] = oauthAccount.fluceDashLastRequest
            jsondata["accessId"] = oauthAccount.accessId
            updateData.put("jsondata", URLEncoder.encode(jsondata.toJSONString(), "utf-8"))
            Fluce.storageHandler.database.update("accounts", updateData, "userid=?", arrayOf(oauthAccount.userid))
        }catch(ignored: Exception){
        }
    }

    fun switchActiveAccount(oauthAccount: FluceOauthAccount){
        currentAccount = oauthAccount
        // Clearing every row first leaves active=1 only on rows with this userid.
        Fluce.storageHandler.database.execSQL("UPDATE accounts SET active=0")
        Fluce.storageHandler.database.execSQL("UPDATE accounts SET active=1 WHERE userid=?", arrayOf<Any?>(oauthAccount.userid))
    }

    fun removeAccountFromIndex(userid: String, callback: (FluceOauthAccount?) -> Unit){
        // The row is deleted even when no matching account is in memory.
        Fluce.storageHandler.database.execSQL("DELETE FROM accounts WHERE userid=?", arrayOf<Any?>(userid))
        // If several entries share the userid, only the last one is stopped and removed.
        val fluceOauthAccount = fluceOauthAccounts.filter {
            it.userid==userid
        }.lastOrNull()
        if(fluceOauthAccount != null) {
            Fluce.timelineHandler.getFluceStream(fluceOauthAccount).stopStream()
            Fluce.customTimelineHandler.getCustomTimelineProvider(fluceOauthAccount).shutdown()
            fluceOauthAccounts.remove(fluceOauthAccount)
        }

        if(android.os.Build.VERSION.SDK_INT >= 26){
            val notificationManager = Fluce.notificationHandler.notificationManager
            notificationManager.deleteNotificationChannelGroup("fg" + userid)
        }

        // When the account was not in the list, fluceOauthAccount is null. A null currentAccount
        // then also matches, which is harmless.
        if(currentAccount == fluceOauthAccount){
            currentAccount = null
        }
        if(currentAccount == null && fluceOauthAccounts.isNotEmpty()){
            // The replacement is set in memory only; the table's active column is not updated
            // here.
            currentAccount = fluceOauthAccounts[0]
        }
        // Receives the new current account, or null when no accounts remain.
        callback(currentAccount)
    }
}
