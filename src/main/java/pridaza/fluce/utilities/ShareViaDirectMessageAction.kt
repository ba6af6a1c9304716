/*
 * Opens a dialog for sending a link to a tweet as a direct message, either to the partner of an
 * existing chat of the current account or to a user found by typing a search. invoke shows the
 * dialog and fills one list from the account's direct message chats. It then attaches a text
 * watcher that searches users in the background and rebuilds a second list on the UI thread. Rows
 * in both lists call the shared sendMessage lambda and dismiss the shown dialog. The alert passed
 * in is closed once the new dialog is up, and a current account must be set before invoke runs.
 */
package pridaza.fluce.utilities

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.StringSignature

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.customizableUserinterface.CustomizableEditText
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceDirectMessageChat
import pridaza.fluce.items.FluceTweet

import org.jetbrains.anko.doAsync

import twitter4j.TwitterException
import twitter4j.User

import java.util.concurrent.Future

/**
 * Implements (View)->Unit, so an instance can be passed wherever such a click handler is expected;
 * the activity is used for inflating, strings, toasts and UI-thread posts.
 */
internal class ShareViaDirectMessageAction(private val activity: Activity,private val fluceTweet:FluceTweet,private val alert:AlertDialog):(View)->Unit{
    override fun invoke(v: View) {
        val builder = AlertDialog.Builder(activity)
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_share_via_direct_message,null) as ViewGroup
        // Pending user search, cancelled when the search text changes again
        var pendingSearch:Future<Unit>? = null
        builder.setView(dialogView)
        // show() returns the live dialog, which the callbacks below need in order to check
        // isShowing and to dismiss it after a row is tapped.
        val dialog = builder.show()
        Fluce.designHandler.updateDialog(dialog)

        // Sending runs in the background. A TwitterException is reported to the user with a short
        // toast if the send fails. The dialog is dismissed straight after the call, without
        // waiting for the result.
        val sendMessage = {userId:Long->
            doAsync{
                try{
                    // The account is read inside the background block, so the message goes from
                    // whichever account is current when the send runs.
                    val account = Fluce.accountHandler.currentAccount!!
                    val tweetUrl = "https://twitter.com/${fluceTweet.originalUser.screenName}/status/${fluceTweet.originalId}"
                    account.twitter.sendDirectMessage(userId,tweetUrl)
                }catch(te:TwitterException){
                    activity.runOnUiThread{
                        Toast.makeText(activity,te.message,Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // Each chat adds one row to the suggestion list; with no chats, that list stays empty and
        // only search can pick a recipient.
        val directMessageCenter= Fluce.directMessageHandler.getDirectMessageCenter(Fluce.accountHandler.currentAccount!!)
        for(chat:FluceDirectMessageChat in directMessageCenter.getDirectMessageChats()){
            val currentDirectMessageSuggestionView = activity.layoutInflater.inflate(R.layout.view_direct_message_suggestion,null)
            // The partner id is captured per iteration, so each row's click sends to its own chat
            // partner.
            val chatUserId = chat.partnerId
            val nameTextView = currentDirectMessageSuggestionView.findViewById(R.id.dms_name) as CustomizableTextView
            // The name shows a loading text and the screen name stays blank until the user cache
            // callback supplies the user.
            nameTextView.text = activity.getString(R.string.direct_message_chat_last_seen_loading)
            val screenNameTextView = currentDirectMessageSuggestionView.findViewById(R.id.dms_screen_name) as CustomizableTextView
            screenNameTextView.text = ""
            Fluce.directMessageHandler.addUserCacheCallback(chatUserId){
                // The callback can arrive after the dialog is gone, so the row is only filled and
                // its picture only loaded while the dialog is still showing.
                if(dialog.isShowing){
                    val nameTextView = currentDirectMessageSuggestionView.findViewById(R.id.dms_name) as CustomizableTextView
                    nameTextView.text = it.name
                    val screenNameTextView = currentDirectMessageSuggestionView.findViewById(R.id.dms_screen_name) as CustomizableTextView
                    screenNameTextView.text = "@${it.screenName}"
                    Glide.with(activity)
                    .load(it.profilePicture.biggerUrl)
                    .placeholder(R.drawable.profile_placeholder)
                    .signature(StringSignature(if(Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean)"circle" else "square"))
                    .transform(CircleTransform.Glide(activity))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(currentDirectMessageSuggestionView.findViewById(R.id.dms_image) as ImageView)
                }
            }
            (dialogView.findViewById(R.id.dsvdm_suggestion_list) as LinearLayout).addView(currentDirectMessageSuggestionView)
            currentDirectMessageSuggestionView.setOnClickListener{
                sendMessage(chatUserId)
                dialog.dismiss()
            }
        }
        // Styling runs after all chat rows are added so it covers them; rows added later by a
        // search are styled separately.
        Fluce.designHandler.updateViewGroup(dialogView)
        (dialogView.findViewById(R.id.dsvdm_search) as CustomizableEditText).addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Runs on every edit, so each keystroke with non-empty text starts a new search.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val name = s.toString()
                if(name.length>0){
                    // cancel(true) may interrupt the previous search task, so an earlier query is
                    // less likely to replace the results of the latest one.
                    pendingSearch?.cancel(true)
                    pendingSearch = doAsync{
                        try{
                            val account = Fluce.accountHandler.currentAccount!!
                            val userList= account.twitter.searchUsers(name,0)
                            activity.runOnUiThread{
                                (dialogView.findViewById(R.id.dsvdm_search_suggestion) as LinearLayout).removeAllViews()
                                for(currentUser:User in userList){
                                    val currentUserSuggestionView = activity.layoutInflater.inflate(R.layout.view_user_suggestion,null)
                                    // The id is captured per user, so each search row sends to its
                                    // own user.
                                    val currentUserId = currentUser.id
                                    Glide.with(activity)
                                    .load(currentUser.profileImageURLHttps)
                                    .placeholder(R.drawable.profile_placeholder)
                                    .signature(StringSignature(if(Fluce.settings.settings["tweetCircularProfilePicture"]!!.value as Boolean)"circle" else "square"))
                                    .transform(CircleTransform.Glide(activity))
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .into(currentUserSuggestionView.findViewById(R.id.view_user_profile_picture) as ImageView)
                                    val nameTextView = currentUserSuggestionView.findViewById(R.id.view_user_name) as CustomizableTextView
                                    nameTextView.text = currentUser.name
                                    val screenNameTextView = currentUserSuggestionView.findViewById(R.id.view_user_screen_name) as CustomizableTextView
                                    screenNameTextView.text = "@"+currentUser.screenName
                                    (dialogView.findViewById(R.id.dsvdm_search_suggestion) as LinearLayout).addView(currentUserSuggestionView)
                                    currentUserSuggestionView.setOnClickListener{
                                        sendMessage(currentUserId)
                                        dialog.dismiss()
                                    }
                                }
                                // Styles the freshly built rows, then shows the scroll view that
                                // holds them.
                                Fluce.designHandler.updateViewGroup(dialogView.findViewById(R.id.dsvdm_search_suggestion) as LinearLayout)
                                (dialogView.findViewById(R.id.dsvdm_search_suggestion_scroll_view) as ScrollView).visibility = ScrollView.VISIBLE
                            }
                        }catch(te:TwitterException){

                        }
                    }
                }else{
                    // Clearing the text cancels any pending search and hides the search results,
                    // while the chat suggestions stay visible.
                    pendingSearch?.cancel(true)
                    activity.runOnUiThread{
                        (dialogView.findViewById(R.id.dsvdm_search_suggestion_scroll_view) as ScrollView).visibility = ScrollView.GONE
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
        // The alert that opened this action is dismissed only after the new dialog has been shown.
        alert.dismiss()
    }
}
