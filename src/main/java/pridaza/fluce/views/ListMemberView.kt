/*
 * Shows the members or subscribers of one list in a swipe-to-refresh RecyclerView, and lets the
 * owner of the list remove members. create stores the settings, wires up the recycler and refresh
 * layout, and starts the first load, so it must run before loadMembers, which reads the lateinit
 * activity and variant. loadMembers fetches 50 users per page in the background and tags each
 * request with a generation number, so only the newest request's results are applied on the UI
 * thread. The inner adapter draws user rows, or a single null placeholder when the list is empty.
 * It asks for the next page when the last row is bound, and on long-press deletes a member on the
 * server before dropping the row.
 */
package pridaza.fluce.views

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.asSlimFluceUser
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.ui.SearchResultsActivity
import pridaza.fluce.ui.UserProfileActivity
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync

class ListMemberView(var relativeLayout: RelativeLayout) {

    /**
     * Assigned in create; touching it before then throws.
     */
    private lateinit var activity: Activity

    lateinit var listAdapter: ListMemberAdapter

    /**
     * Null until create has run.
     */
    var hostRecyclerView: RecyclerView? = null

    private var listid: Long = -1L

    /**
     * Handle to the in-flight page load, cancelled whenever a new load starts.
     */
    var currentRequest: Future<Unit>? = null

    /**
     * Bumped by every loadMembers call and compared on the worker and UI threads; a response whose
     * captured generation no longer matches is thrown away.
     */
    @Volatile
    private var requestGeneration = 0

    /**
     * -1 before any page arrives, then the nextCursor of the last accepted response; 0 means no
     * further pages, which stops end-of-list paging.
     */
    var currentCursor = -1L

    /**
     * "members" fetches list members; any other value fetches subscribers.
     */
    private lateinit var variant: String

    var ownList: Boolean = false

    /**
     * Run on the UI thread after a member has been removed and the rows updated.
     */
    var userRemoved: (() -> Unit)? = null

    fun create(activity: AppCompatActivity, variant: String, listid: Long, ownList: Boolean = false, userRemoved: (() -> Unit)? = null) {
        this.activity = activity
        this.variant = variant
        this.listid = listid
        this.ownList = ownList
        this.userRemoved = userRemoved

        val recyclerView = relativeLayout.findViewById<RecyclerView>(R.id.lists_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(relativeLayout.context)
        // With no item animator, the notify calls below redraw rows without animation.
        recyclerView.itemAnimator = null
        hostRecyclerView = recyclerView

        // The same design pass is applied to each bound row in onBindViewHolder.
        Fluce.designHandler.updateViewGroup(relativeLayout)

        // The end-of-list callback reads currentCursor each time it fires, so it always pages from
        // the most recently stored cursor, while more pages remain.
        listAdapter = ListMemberAdapter(arrayListOf(), { if (currentCursor != 0L) loadMembers(currentCursor) })
        recyclerView.adapter = listAdapter

        val refreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh)
        refreshLayout.setOnRefreshListener {
            loadMembers(null)
        }

        // A null cursor makes this first load replace the adapter contents.
        loadMembers(null)
    }

    /**
     * A null cursor refreshes, sending -1 (the first page) and replacing all rows; a non-null
     * cursor appends the next page after the existing rows.
     */
    fun loadMembers(cursor: Long? = null) {
        val refreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh)
        // The spinner is switched on through post, and only if it is not already showing.
        if (!refreshLayout.isRefreshing) relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).post { relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).isRefreshing = true }

        currentRequest?.cancel(true)
        // The new generation is taken on the calling thread before the work starts, so any older
        // request still running is already stale.
        val generation = ++requestGeneration
        // A failed call turns the spinner off again.
        currentRequest = doAsync({ activity.runOnUiThread { relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).isRefreshing = false } }) {
            // With no current account, the !! throws inside the task and the error handler hides
            // the spinner.
            val twitter = Fluce.accountHandler.currentAccount!!.twitter
            val users = when (variant) {
                "members" -> twitter.getUserListMembers(listid, 50, cursor ?: -1)
                else -> twitter.getUserListSubscribers(listid, 50, cursor ?: -1)
            }

            val listItems = arrayListOf<FluceUser?>()
            for (user in users) {
                listItems.add(user.asSlimFluceUser())
            }
            // Checked before writing currentCursor, so a superseded request cannot overwrite the
            // cursor of a newer one.
            if (generation != requestGeneration) return@doAsync
            currentCursor = users.nextCursor

            activity.runOnUiThread {
                // Checked again because a newer load can start between posting this block and
                // running it.
                if (generation != requestGeneration) return@runOnUiThread
                if (cursor == null) {
                    listAdapter.listItems.clear()
                    listAdapter.listItems.addAll(listItems)
                    // An empty first page becomes one null entry, which is drawn as the "no
                    // members" row.
                    if (listItems.isEmpty()) listAdapter.listItems.add(null)
                    listAdapter.notifyDataSetChanged()
                } else {
                    // Appending 50 users to 50 existing rows calls notifyItemRangeInserted(50,
                    // 50).
                    val previousCount = listAdapter.listItems.size
                    listAdapter.listItems.addAll(listItems)
                    listAdapter.notifyItemRangeInserted(previousCount, listAdapter.listItems.size - previousCount)
                }

                relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).post { relativeLayout.findViewById<SwipeRefreshLayout>(R.id.lists_refresh).isRefreshing = false }
            }
        }
    }

    inner class ListMemberAdapter(val listItems: ArrayList<FluceUser?>, private val onReachEnd: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * Null entries (the empty placeholder) are view type 0; users are type 1.
         */
        override fun getItemViewType(position: Int): Int {
            return when (listItems[position]) {
                null -> 0
                else -> 1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                val itemLayout = activity.layoutInflater.inflate(R.layout.view_user_item, parent, false)
                SearchResultsActivity.SearchResultAdapter.ResultUserViewHolder(itemLayout)
            } else {
                val itemLayout = activity.layoutInflater.inflate(R.layout.view_list_no_members, parent, false)
                EmptyViewHolder(itemLayout)
            }
        }

        override fun getItemCount(): Int {
            return listItems.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = listItems[position]

            if (getItemViewType(position) == 1) {
                // Paging starts only when at least 10 rows exist and the last one is bound: with
                // 50 rows, binding position 49 calls onReachEnd, while a 9-row list never pages.
                if (this.itemCount >= 10 && position >= this.itemCount - 1) onReachEnd()
                item as FluceUser

                val userHolder = holder as SearchResultsActivity.SearchResultAdapter.ResultUserViewHolder

                if (!activity.isDestroyed) {
                    // The "_normal" size suffix in the picture URL is swapped for "_400x400".
                    // Image loading is skipped once the activity is destroyed.
                    userHolder.userProfilePicture.placeProfilePicture(activity, item.profilePicture.url.replace("_normal", "_400x400"))
                    userHolder.userProfilePicture.appendProfileView(activity, item)
                }

                userHolder.itemView.setOnClickListener {
                    val intent = Intent(activity, UserProfileActivity::class.java)
                    intent.putExtra("user", item.id)
                    intent.putExtra("userItem", item)
                    activity.startActivity(intent)
                    activity.appendEnterTransition()
                }

                // Names longer than 20 characters are cut: a 25-character name shows its first 20
                // characters plus "...", 23 in all.
                userHolder.userName.text = if (item.name.length > 20) "" + item.name.substring(0, 20) + "..." else item.name
                userHolder.userScreenName.text = "@" + item.screenName

                // Each icon is set both ways because recycled holders keep the visibility of the
                // user shown before.
                if (item.isVerified) userHolder.verifiedIcon.visibility = View.VISIBLE else userHolder.verifiedIcon.visibility = View.GONE
                if (item.isProtected) userHolder.protectedIcon.visibility = View.VISIBLE else userHolder.protectedIcon.visibility = View.GONE
                if (item.isTranslator) userHolder.translatorIcon.visibility = View.VISIBLE else userHolder.translatorIcon.visibility = View.GONE

                userHolder.userDescription.text = item.description

                // The remove action is only attached for the owner's own list.
                if (ownList) {
                    userHolder.itemView.setOnLongClickListener {
                        val dialog = AlertDialog.Builder(activity)
                                .setTitle(activity.resources.getString(R.string.list_action_remove_user))
                                .setPositiveButton(android.R.string.yes, { _, _ ->
                                    doAsync {
                                        val twitter = Fluce.accountHandler.currentAccount!!.twitter
                                        twitter.destroyUserListMember(listid, item.id)

                                    // The row is removed locally only after the background API
                                    // call has finished successfully.
                                    activity.runOnUiThread {
                                    try {
                                        // Removes the first entry equal to the bound user; if that
                                        // empties the list, the null placeholder is added back.
                                        listItems.remove(item)
                                        if (listItems.isEmpty()) listItems.add(null)

                                        notifyDataSetChanged()
                                    } catch (ex: Exception) {

                                    }

                                    userRemoved?.invoke()
                                    }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, { _, _ -> })
                                .show()
                        true
                    }
                }
            }

            // Applied to every bound row, the placeholder included.
            Fluce.designHandler.updateViewGroup(holder.itemView as ViewGroup)
        }

    }

}
