/*
 * Shows a user's lists in a swipe-to-refresh RecyclerView and fetches them page by page from
 * Twitter. create sets up the recycler, adapter and refresh gesture, and must run before
 * loadLists, because loadLists uses the activity, variant and adapter that create stores.
 * loadLists runs the request in the background and converts each returned list into a Serializable
 * ListItem. Back on the UI thread it either replaces the rows (no cursor) or appends them (with a
 * cursor), and keeps the next cursor. The adapter calls back into loadLists when its last row is
 * bound, so scrolling drives paging, and tapping a row opens ListDetailsActivity with that item.
 */
package pridaza.fluce.views

import android.app.Activity
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.asSlimFluceUser
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.items.FluceUser
import pridaza.fluce.ui.ListDetailsActivity
import java.io.Serializable
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync

class ListsView {
    lateinit var relativeLayout: RelativeLayout
    /**
     * Kept so that a new load can cancel the previous one; only one request is tracked at a time.
     */
    var currentRequest: Future<Unit>? = null

    lateinit var listAdapter: ListAdapter
    private lateinit var activity: Activity

    var hostRecyclerView: RecyclerView? = null

    /**
     * Next-page cursor from the last response, and -1 until the first load returns. A value of 0
     * stops further end-of-list loads.
     */
    var currentCursor: Long = -1
    /**
     * Picks the endpoint in loadLists: "subscriptions", "membership", or any other value for owned
     * lists.
     */
    private lateinit var variant: String
    /**
     * When null, loadLists falls back to the current account's own user id.
     */
    private var userid: Long? = null

    constructor(relativeLayout: RelativeLayout) {
        this.relativeLayout = relativeLayout
    }

    fun create(activity: AppCompatActivity, variant: String, userid: Long? = null) {
        this.activity = activity
        this.variant = variant
        this.userid = userid

        val listsRecyclerView = relativeLayout.findViewById<RecyclerView>(R.id.lists_recycler_view)
        listsRecyclerView.layoutManager = LinearLayoutManager(relativeLayout.context)
        // With no item animator, inserted and replaced rows show up without animation.
        listsRecyclerView.itemAnimator = null
        this.hostRecyclerView = listsRecyclerView

        Fluce.designHandler.updateViewGroup(relativeLayout)

        // load the next page whenever the end of the list is reached and more pages remain
        listAdapter = ListAdapter(ArrayList(), {
            if (currentCursor != 0L) loadLists(currentCursor)
        })
        listsRecyclerView.adapter = listAdapter
        relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).setOnRefreshListener {
            loadLists()
        }
        // The first load has no cursor, so it replaces whatever the adapter holds.
        loadLists()
    }

    /*
    load list items
    */

    fun loadLists(cursor: Long? = null) {
        // The spinner is switched on only if it is not already showing, for example after a
        // pull-to-refresh, and post defers the change to the view's message queue.
        if (!relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).isRefreshing) {
            relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).post {
                relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).isRefreshing = true
            }
        }

        // Any earlier request that is still pending is cancelled before the new one is stored.
        currentRequest?.cancel(true)
        // A failed call turns the spinner off again.
        currentRequest = doAsync({ activity.runOnUiThread { relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).isRefreshing = false } }) {
            val twitter = Fluce.accountHandler.currentAccount!!.twitter
            val usedUserId = this@ListsView.userid ?:
                         Fluce.accountHandler.currentAccount!!.userid.toLong()

            // Each variant asks for up to 50 lists. A null cursor becomes -1, which Twitter's
            // cursoring treats as the first page.
            val response = when (variant) {
                "subscriptions" ->
                    twitter.getUserListSubscriptions(usedUserId, 50, cursor ?: -1)
                "membership" ->
                    twitter.getUserListMemberships(usedUserId, 50, cursor ?: -1)
                else ->
                    twitter.getUserListsOwnerships(usedUserId, 50, cursor ?: -1)
            }

            // The element type is nullable to match the adapter, which uses null as its
            // placeholder row.
            val parsedResponse = ArrayList<ListItem?>()
            for (responseItem in response) {
                val listItem = ListItem(
                    responseItem.id, responseItem.name,
                    responseItem.user.asSlimFluceUser(),
                    responseItem.slug,
                    responseItem.subscriberCount, responseItem.memberCount,
                    if (responseItem.isPublic) ListType.PUBLIC else ListType.PRIVATE,
                    responseItem.fullName, responseItem.description,
                    responseItem.isFollowing
                )

                parsedResponse.add(listItem)
            }

            activity.runOnUiThread {
                // The cursor is stored on the UI thread together with the rows; the next
                // end-of-list load passes it to fetch the following page.
                currentCursor = response.nextCursor

                // A null cursor means a fresh load (the first one or a pull-to-refresh), so
                // existing rows are dropped.
                if (cursor == null) {
                    listAdapter.listItems.clear()
                    listAdapter.listItems.addAll(parsedResponse)

                    if (parsedResponse.isEmpty()) {
                        // A single null entry makes the adapter show the no-content row instead of
                        // a blank list.
                        listAdapter.listItems.add(null)
                    }

                    listAdapter.notifyDataSetChanged()
                } else {
                    // Example: with 50 rows shown and 50 new ones, rows 50 to 99 are reported as
                    // inserted.
                    val originalSize = listAdapter.listItems.size
                    listAdapter.listItems.addAll(parsedResponse)
                    listAdapter.notifyItemRangeInserted(originalSize, parsedResponse.size)
                }
                // Posted like the start above, so the spinner stops after the rows have been
                // updated.
                relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).post {
                    relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).isRefreshing = false
                }
            }
        }
    }

    /**
     * Rows are ListItem values, and a null entry is the no-content placeholder. create supplies
     * onReachEnd, which requests the next page.
     */
    inner class ListAdapter(val listItems: ArrayList<ListItem?>,
                            private val onReachEnd: () -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return listItems.size
        }

        override fun getItemViewType(position: Int): Int {
            // View type 0 is the placeholder and 1 is a list row; onCreateViewHolder and
            // onBindViewHolder switch on these same values.
            return if (this.listItems[position] == null) 0 else 1
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> {
                    val v = activity.layoutInflater.inflate(R.layout.view_list_item,
                            parent, false)
                    TrendViewHolder(v)
                }
                else -> {
                    val v = activity.layoutInflater.inflate(R.layout.view_list_no_content,
                            parent, false)
                    EmptyViewHolder(v)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val listItem = this.listItems[position]

            when (getItemViewType(position)) {
                1 -> {
                    // entry reached end!
                    if (itemCount >= 10 && position >= itemCount - 1) onReachEnd()

                    holder as TrendViewHolder

                    // The non-null assertion holds because view type 1 is only given to non-null
                    // entries.
                    holder.title.text = listItem!!.name
                    holder.by.text = activity.resources.getString(R.string.list_by,
                            listItem.fluceUser.name)
                    holder.description.text = listItem.description
                    holder.members.text = activity.resources.getString(R.string.list_members,
                            listItem.memberCount)

                    // The URL's _normal size suffix is swapped for _400x400 to load a larger
                    // picture.
                    holder.profilePicture.placeProfilePicture(activity,
                            listItem.fluceUser.profilePicture.url.replace("_normal", "_400x400"))
                    holder.profilePicture.appendProfileView(activity, listItem.fluceUser)

                    /*
                    open list
                     */

                    holder.itemView.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            val intent = Intent(activity, ListDetailsActivity::class.java)
                            // ListItem is Serializable, which lets the whole item travel as the
                            // "list" extra.
                            intent.putExtra("list", listItem)

                            // Request code 10 identifies this launch when a result comes back to
                            // the activity.
                            activity.startActivityForResult(intent, 10)
                            activity.appendEnterTransition()
                        }
                    })
                }
            }

            // The design handler is applied to every bound row, the placeholder included.
            Fluce.designHandler.updateViewGroup(holder!!.itemView as ViewGroup)
        }

        /**
         * Looks up the row's views once, so binding only has to set their contents.
         */
        inner class TrendViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val title = itemView.findViewById<CustomizableTextView>(R.id.vli_title)
            val by = itemView.findViewById<CustomizableTextView>(R.id.vli_by)
            val description = itemView.findViewById<CustomizableTextView>(R.id.vli_description)
            val members = itemView.findViewById<CustomizableTextView>(R.id.vli_members)

            val profilePicture = itemView.findViewById<ImageView>(R.id.vli_profile_picture)
        }

        inner class EmptyViewHolder(itemView: View) :
                RecyclerView.ViewHolder(itemView)
    }

    /*
    list items
     */

    class ListItem(val id: Long, var name: String, val fluceUser: FluceUser,
                   val slug: String,
                   val subscriberCount: Int, var memberCount: Int,
                   var mode: ListType,
                   val fullName: String, var description: String,
                   var following: Boolean): Serializable

    /**
     * Chosen in loadLists from the response's isPublic flag and stored on each ListItem.
     */
    enum class ListType: Serializable {
        PUBLIC,
        PRIVATE
    }
}
