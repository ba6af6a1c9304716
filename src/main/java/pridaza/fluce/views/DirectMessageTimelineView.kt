/*
 * Shows the list of direct-message conversations in a RecyclerView inside the given
 * RelativeLayout, keeps that list in step with a DirectMessageCenter, and gives each row a
 * long-press preview overlay. create must run first: it stores the activity and center, builds the
 * adapter over the supplied list, and wires pull-to-refresh and scroll forwarding. The adapter's
 * startListener registers callbacks on the center; its init callback sets isReady, which the
 * refresh listener checks before reloading, and onDestroyActivity removes the callbacks again.
 * Binding a row resolves the partner's user asynchronously, then calls showPreviewDialog, which
 * fills the overlay from up to five cached messages.
 */
package pridaza.fluce.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.TransitionDrawable
import android.os.Vibrator
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.peekandpop.shalskar.peekandpop.PeekAndPop

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.toRelativeTime
import pridaza.fluce.app.FluceDirectMessageHandler.DirectMessageCenter
import pridaza.fluce.app.FluceOauthAccount
import pridaza.fluce.customizableUserinterface.CustomizableLinearLayout
import pridaza.fluce.customizableUserinterface.CustomizableScrollView
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceDirectMessage
import pridaza.fluce.items.FluceDirectMessageChat
import pridaza.fluce.items.FluceUser
import pridaza.fluce.ui.DirectMessageChatActivity
import pridaza.fluce.ui.UserProfileActivity
import pridaza.fluce.utilities.Utils

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * relativeLayout is the root in which every child view (list, refresh layout, loading indicator)
 * is found by id.
 */
class DirectMessageTimelineView(var relativeLayout: RelativeLayout)
{
    /**
     * Set only by create; calling showPreviewDialog before create throws because the lateinit is
     * still unset.
     */
    lateinit var activity: AppCompatActivity
    private lateinit var directMessageCenter: DirectMessageCenter
    /**
     * Stays false until the adapter's init callback runs; while false, a pull-to-refresh only
     * stops the spinner and loads nothing.
     */
    var isReady: Boolean = false

    /**
     * Both stay null until create runs, and later code dereferences them with !!, so create must
     * come first.
     */
    var directMessageTimelineAdapter: DirectMessageTimelineAdapter? = null
    var recyclerView: RecyclerView? = null

    /**
     * directMessageList is handed to the adapter as its own backing list, so later in-place
     * changes to it are what the list shows. onScrollEvent receives the vertical delta dy of every
     * scroll.
     */
    fun create(activity: AppCompatActivity, oauthAccount: FluceOauthAccount, directMessageCenter: DirectMessageCenter, directMessageList: ArrayList<FluceDirectMessageChat>, onScrollEvent: (Int) -> Unit)
    {
        this.activity = activity
        this.directMessageCenter = directMessageCenter

        relativeLayout.findViewById<RecyclerView>(R.id.direct_message_recycler_view).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(relativeLayout.context)
            directMessageTimelineAdapter = DirectMessageTimelineAdapter(activity, oauthAccount, directMessageCenter, directMessageList).also {
                recyclerView.adapter = it
            }
            this.recyclerView = recyclerView
            directMessageTimelineAdapter!!.notifyDataSetChanged()
        }

        // Pull-to-refresh either stops the spinner at once (not ready yet) or reloads the chats
        // from the center and then stops it.
        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.direct_message_timeline_refresh).setOnRefreshListener {
            if(!isReady) {
                // The reset is posted so it runs after the current refresh dispatch rather than
                // inside it.
                relativeLayout.findViewById<SwipeRefreshLayout>(R.id.direct_message_timeline_refresh).post {
                    relativeLayout.findViewById<SwipeRefreshLayout>(R.id.direct_message_timeline_refresh).isRefreshing = false
                }
            } else {
                // When loading finishes, the chat list is refilled on the UI thread, and the
                // spinner reset is queued with View.post, which also runs on the UI thread.
                directMessageCenter.loadDirectMessages(2) {
                    activity.runOnUiThread {
                        // Clearing and refilling in place keeps the same list object the adapter
                        // reads from.
                        directMessageTimelineAdapter!!.directMessageList.clear()
                        directMessageTimelineAdapter!!.directMessageList.addAll(directMessageCenter.getDirectMessageChats())
                        directMessageTimelineAdapter!!.notifyDataSetChanged()
                    }

                    relativeLayout.findViewById<SwipeRefreshLayout>(R.id.direct_message_timeline_refresh).post {
                        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.direct_message_timeline_refresh).isRefreshing = false
                    }
                }
            }
        }
        // dy is positive when the content scrolls down and negative when it scrolls up; the caller
        // receives it unchanged.
        this.recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                onScrollEvent.invoke(dy)
                super.onScrolled(recyclerView, dx, dy)
            }
        })
    }

    /**
     * Returns at once when the overlayChatPreview setting is off; a missing setting key throws
     * because of the !!. Otherwise it builds an overlay that opens on long-press of view and
     * blocks touch on the list while open.
     */
    fun showPreviewDialog(partner: FluceUser, view: View)
    {
        if(!(Fluce.settings.settings["overlayChatPreview"]!!.value as Boolean)) return
        val dialogPop = PeekAndPop.Builder(activity)
            .peekLayout(R.layout.dialog_direct_message_preview)
            .longClickViews(view)
            .parentViewGroupToDisallowTouchEvents(recyclerView!!)
            .blurBackground(Fluce.settings.settings["overlayChatPreviewBlur"]!!.value as Boolean)
            .build()

        dialogPop.setOnGeneralActionListener(object : PeekAndPop.OnGeneralActionListener {
            override fun onPop(targetView: View?, position: Int)
            { }

            override fun onPeek(targetView: View?, position: Int)
            {
                // The container is emptied on each peek so repeated peeks don't stack copies of
                // the same messages.
                dialogPop.peekView.findViewById<CustomizableLinearLayout>(R.id.ddmp_view).removeAllViews()

                // Takes the first five entries and reverses them, so the first entry ends up at
                // the bottom where the later scroll lands. Example: [a,b,c,d,e,f] becomes
                // [e,d,c,b,a].
                val messages = directMessageCenter.getChatMessages(partner.id).take(5).toMutableList()
                messages.reverse()

                for(message in messages)
                {
                    with(message) {
                        val messageLayout: ViewGroup
                        var text: CharSequence? = message.text
                        // The colour key depends on who sent the message: chat_text_other for the
                        // partner, chat_text_own otherwise, with black when there is no design or
                        // property.
                        val styledText = Utils.styleDirectMessageText(activity, message, Fluce.designHandler.currentDesign?.designProperties?.get(if(message.senderUserId == partner.id) "chat_text_other" else "chat_text_own")?.color ?: ContextCompat.getColor(activity, android.R.color.black))
                        // The styled text replaces the raw text only when styling produced
                        // something non-empty.
                        if(!styledText.isNullOrEmpty()) text = styledText!!

                        // Partner messages use the "other" bubble layout; every other sender uses
                        // the "own" one.
                        if (message.senderUserId == partner.id) {
                            messageLayout = activity.layoutInflater.inflate(R.layout.view_chat_message_other, null) as ViewGroup
                            messageLayout.findViewById<CustomizableTextView>(R.id.message_other_text).visibility = View.VISIBLE
                            messageLayout.findViewById<CustomizableTextView>(R.id.message_other_text).text = text
                            messageLayout.findViewById<CustomizableTextView>(R.id.message_other_text).movementMethod = LinkMovementMethod.getInstance()

                            // The text stays visible only when styling produced text; raw text
                            // "hi" with an empty styledText is still hidden, as is an empty text.
                            with(messageLayout.findViewById<CustomizableTextView>(R.id.message_other_text).text) {
                                if(this.isNotEmpty()) {
                                    if(styledText.isNullOrEmpty()) messageLayout.findViewById<CustomizableTextView>(R.id.message_other_text).visibility = View.GONE
                                } else {
                                    messageLayout.findViewById<CustomizableTextView>(R.id.message_other_text).visibility = View.GONE
                                }
                            }

                            // 24-hour hours and minutes, e.g. a message at 2:05 pm shows "14:05".
                            val date = SimpleDateFormat("HH:mm", Locale.GERMANY)
                            messageLayout.findViewById<CustomizableTextView>(R.id.message_other_date).text = date.format(message.created)
                            // The preview shows text only, so the media area is always hidden.
                            messageLayout.findViewById<RelativeLayout>(R.id.message_other_media).visibility = View.GONE


                        } else {
                            messageLayout = activity.layoutInflater.inflate(R.layout.view_chat_message_own, null) as ViewGroup
                            messageLayout.findViewById<CustomizableTextView>(R.id.message_own_text).visibility = View.VISIBLE
                            messageLayout.findViewById<CustomizableTextView>(R.id.message_own_text).text = text
                            messageLayout.findViewById<CustomizableTextView>(R.id.message_own_text).movementMethod = LinkMovementMethod.getInstance()

                            with(messageLayout.findViewById<CustomizableTextView>(R.id.message_own_text).text) {
                                if(this.isNotEmpty()) {
                                    if(styledText.isNullOrEmpty()) messageLayout.findViewById<CustomizableTextView>(R.id.message_own_text).visibility = View.GONE
                                } else {
                                    messageLayout.findViewById<CustomizableTextView>(R.id.message_own_text).visibility = View.GONE
                                }
                            }

                            val date = SimpleDateFormat("HH:mm", Locale.GERMANY)
                            messageLayout.findViewById<CustomizableTextView>(R.id.message_own_date).text = date.format(message.created)
                            messageLayout.findViewById<RelativeLayout>(R.id.message_own_media).visibility = View.GONE
                        }

                        dialogPop.peekView.findViewById<CustomizableLinearLayout>(R.id.ddmp_view).addView(messageLayout)
                        // The design is reapplied to the whole container after each message is
                        // added, so it runs once per message.
                        Fluce.designHandler.updateViewGroup(dialogPop.peekView.findViewById(R.id.ddmp_view))
                    }
                }

                // Posted so the scroll happens after layout has measured the new children;
                // scrolling by the child's full height lands at the bottom.
                dialogPop.peekView.findViewById<CustomizableScrollView>(R.id.ddmp_scroll_view).post {
                    dialogPop.peekView.findViewById<CustomizableScrollView>(R.id.ddmp_scroll_view).scrollTo(0, dialogPop.peekView.findViewById<CustomizableScrollView>(R.id.ddmp_scroll_view).getChildAt(0).height)
                }
            }
        })

        // These two views react to a finger held over them and then released while the overlay is
        // open.
        dialogPop.addHoldAndReleaseView(R.id.ddmp_chat)
        dialogPop.addHoldAndReleaseView(R.id.ddmp_user)

        dialogPop.setOnHoldAndReleaseListener(object : PeekAndPop.OnHoldAndReleaseListener {
            // Gives a 50 ms vibration; the view's background must be a TransitionDrawable, or the
            // cast throws.
            override fun onHold(holdView: View?, position: Int) {
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(50)

                val holdDrawable = holdView!!.background as TransitionDrawable
                holdDrawable.startTransition(100)
            }

            // Reverses the hold highlight over the same 100 ms.
            override fun onLeave(leaveView: View?, position: Int) {
                val leaveDrawable = leaveView!!.background as TransitionDrawable
                leaveDrawable.reverseTransition(100)
            }

            // Release over the chat view opens the conversation; release over the user view opens
            // the profile, passing the FluceUser object under both "user" and "userItem".
            override fun onRelease(releaseView: View, position: Int) {
                when(releaseView.id)
                {
                    R.id.ddmp_chat -> {
                        val intent = Intent(activity, DirectMessageChatActivity::class.java)
                        intent.putExtra("partner", partner)
                        activity.startActivity(intent)
                        appendEnterTransition(activity)
                    }
                    R.id.ddmp_user -> {
                        val intent = Intent(activity, UserProfileActivity::class.java)
                        intent.putExtra("user", partner)
                        intent.putExtra("userItem", partner)
                        activity.startActivity(intent)
                        appendEnterTransition(activity)
                    }
                }
            }
        })

        // Applies the current design to the whole overlay once, when it is built.
        Fluce.designHandler.updateViewGroup(dialogPop.peekView as ViewGroup)
    }

    /**
     * Inner class, so it uses the outer relativeLayout, isReady, recyclerView and
     * showPreviewDialog directly. directMessageList is changed in place by the callbacks below.
     */
    inner class DirectMessageTimelineAdapter(var activity: Activity, var oauthAccount: FluceOauthAccount, private var directMessageCenter: DirectMessageCenter, var directMessageList: ArrayList<FluceDirectMessageChat>): RecyclerView.Adapter<DirectMessageTimelineAdapter.DirectMessageViewHolder>()
    {
        override fun getItemCount(): Int = directMessageList.size

        // The two callbacks startListener adds to the direct message center, which
        // onDestroyActivity removes.
        private var initCallback: (() -> Unit)? = null
        private var chatListCallback: ((FluceDirectMessageChat) -> Unit)? = null

        /**
         * Must be called for isReady ever to become true. The init callback marks the view ready,
         * hides the loading indicator, refills the list from the center and stops the refresh
         * spinner.
         */
        fun startListener()
        {
            initCallback = {
                activity.runOnUiThread {
                    isReady = true
                    relativeLayout.findViewById<LinearLayout>(R.id.direct_message_timeline_loading).visibility = View.GONE
                    this.directMessageList.clear()
                    this.directMessageList.addAll(directMessageCenter.getDirectMessageChats())
                    notifyDataSetChanged()
                    relativeLayout.findViewById<SwipeRefreshLayout>(R.id.direct_message_timeline_refresh).post {
                        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.direct_message_timeline_refresh).isRefreshing = false
                    }
                }
            }
            this.directMessageCenter.addInitCallback(initCallback!!)

            // Ignores updates until the center's cache is loaded, then moves the updated chat to
            // the top. Example: [A,B,C] with an update for C becomes [C',A,B]; an update for a new
            // partner D gives [D,A,B,C].
            chatListCallback = { directMessageChat ->
                activity.runOnUiThread {
                    if(this.directMessageCenter.cacheLoaded) {
                        // Holds the index of the last entry with the same partner; -1 means none,
                        // so nothing is removed.
                        var same = -1
                        for(i in 0 until directMessageList.size)
                        {
                            if(directMessageList[i].partnerId == directMessageChat.partnerId) {
                                same = i
                            }
                        }
                        if(same >= 0) directMessageList.removeAt(same)
                        this.directMessageList.add(0, directMessageChat)
                        notifyDataSetChanged()
                    }
                }
            }
            this.directMessageCenter.addChatListCallback(chatListCallback!!)
        }

        /**
         * Must be called when the activity ends, so the direct message center stops calling this
         * adapter and the activity.
         */
        fun onDestroyActivity() {
            // Does nothing if startListener never ran; otherwise both stored callbacks are removed
            // in one call.
            if (initCallback != null) directMessageCenter.removeChatListCallbacks(initCallback!!, chatListCallback!!)
        }

        /**
         * attachToRoot is false because the RecyclerView attaches the row itself; the parent only
         * supplies layout params.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectMessageViewHolder = DirectMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_direct_message_chat, parent, false))

        override fun onBindViewHolder(holder: DirectMessageViewHolder, position: Int)
        {
            val chat = directMessageList[position]

            // Applies the current design to the row before its texts are set.
            if(Fluce.designHandler.currentDesign != null) {
                Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, holder.view)
            }

            // Name colour comes from the design's primary_text_color, with black when there is no
            // design or no such key.
            val mainTextColor: Int = if(Fluce.designHandler.currentDesign != null)
                if(Fluce.designHandler.currentDesign!!.designProperties.containsKey("primary_text_color")) Fluce.designHandler.currentDesign!!.designProperties["primary_text_color"]!!.color else ContextCompat.getColor(activity, android.R.color.black)
            else ContextCompat.getColor(activity, android.R.color.black)

            // Placeholder shown until the partner's user object arrives in the callback below.
            holder.actionText.text = activity.getString(R.string.direct_message_chat_last_seen_loading)
            // The callback can fire after the holder has been recycled for another chat.
            Fluce.directMessageHandler.addUserCacheCallback(chat.partnerId) { user ->
                activity.runOnUiThread {
                    // Drops a late result for a row that now shows another chat. Example: a holder
                    // bound for A is rebound for B; when A's user arrives, the partner ids differ
                    // and nothing changes. A holder with no position (-1) gives null and also
                    // returns.
                    if(directMessageList.getOrNull(holder.adapterPosition)?.partnerId != chat.partnerId) return@runOnUiThread
                    // The preview overlay is rebuilt each time the user resolves for this row.
                    showPreviewDialog(user, holder.view)
                    // A destroyed activity skips image loading and the name update; the row click
                    // listener below is still set.
                    if(!activity.isDestroyed) {
                        // load the larger variant of the profile picture
                        placeProfilePicture(holder.userPicture, activity, user.profilePicture.url.replace("_normal", "_400x400"))
                        holder.userPicture.appendProfileView(activity, user, recyclerView!!)
                        // The colour span covers the whole name.
                        SpannableString(user.name).apply {
                            setSpan(ForegroundColorSpan(mainTextColor), 0, user.name.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        }.also {
                            holder.actionText.text = it
                        }
                    }

                    holder.view.setOnClickListener {
                        val intent = Intent(activity, DirectMessageChatActivity::class.java)
                        intent.putExtra("partner", user)
                        activity.startActivity(intent)
                        appendEnterTransition(activity)
                    }
                }
            }

            // The picture opens the profile with only the partner id under "user", unlike the
            // overlay, which passes the user object.
            holder.userPicture.setOnClickListener {
                val intent = Intent(activity, UserProfileActivity::class.java)
                intent.putExtra("user", chat.partnerId)
                activity.startActivity(intent)
                appendEnterTransition(activity)
            }

            // The tweetRelativeTime setting chooses relative time; otherwise a 24-hour "HH:mm"
            // time is shown.
            if(Fluce.settings.settings["tweetRelativeTime"]!!.value as Boolean) {
                holder.date.text = chat.created.toRelativeTime()
            } else {
                val date = SimpleDateFormat("HH:mm", Locale.GERMANY)
                holder.date.text = date.format(chat.created)
            }

            // First cached message of this chat, used only for its entities; null when nothing is
            // cached, and the chat text is then shown as is.
            val message: FluceDirectMessage? = directMessageCenter.getChatMessages(chat.partnerId).firstOrNull()

            // Replaces the first occurrence of each link entity's url with its displayUrl, then
            // each media entity's url with its mediaUrl. Example: "look u1" with a link entity
            // u1→d1 gives "look d1"; an url not found in the text leaves it unchanged.
            fun getContentText(): String
            {
                var text: String = chat.text
                if(message != null)
                {
                    for(url in message.urlEntities)
                    {
                        text = text.replaceFirst(url.url, url.displayUrl)
                    }
                    for(media in message.mediaEntities)
                    {
                        text = text.replaceFirst(media.url, media.mediaUrl)
                    }
                }
                return text
            }

            // When the partner did not send the last message, the text gets the localized "me"
            // prefix in bold. Example: "Me" and "ok" give "Me ok", with bold over characters 0 to
            // 2.
            if(chat.lastUserId != chat.partnerId) {
                val meText: String = activity.resources.getString(R.string.direct_message_chat_me)
                SpannableString(meText + " " + getContentText()).also {
                    it.setSpan(StyleSpan(Typeface.BOLD), 0, meText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    holder.content.text = it
                }
            } else {
                holder.content.text = getContentText()
            }
        }

        /**
         * Looks up each row's child views once per inflated row, so binding reuses them.
         */
        inner class DirectMessageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
        {
            val view: LinearLayout = itemView.findViewById(R.id.direct_message_view)
            val userPicture: ImageView = itemView.findViewById(R.id.direct_message_user_picture)
            val actionText: TextView = itemView.findViewById(R.id.direct_message_action_text)
            val content: TextView = itemView.findViewById(R.id.direct_message_content)
            val date: TextView = itemView.findViewById(R.id.direct_message_date)
        }
    }
}
