/*
 * Shows a paged list of the accounts a user follows or is followed by, chosen from the "action"
 * and "userid" intent extras. onCreate fetches the first page of up to 200 users off the main
 * thread through twitter4j and converts each one to a FluceUser. It then builds the RecyclerView
 * and SearchResultAdapter on the UI thread. The adapter calls back into the activity when its last
 * row binds, and that callback fetches the next page from nextCursor and appends the rows. The
 * callback and the background fetches share nextCursor, hasNext and canLoad, and canLoad keeps
 * only one page request running at a time.
 */
package pridaza.fluce.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.appendProfileView
import pridaza.fluce.asFluceUser
import pridaza.fluce.customizableUserinterface.CustomizableImageView
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.customizableUserinterface.CustomizableToolbar
import pridaza.fluce.items.FluceUser
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.utilities.Utils

import org.jetbrains.anko.doAsync

import twitter4j.TwitterException

class UserListActivity : AppCompatActivity() {
    val instance = this
    var userRecyclerView: RecyclerView? = null
    var userResultAdapter: SearchResultAdapter? = null
    /**
     * Cursor for the next page request. It starts at -1, the first-page cursor, and each response
     * replaces it with the cursor that response returns.
     */
    var nextCursor = -1L
    /**
     * Starts false, so the bottom callback requests nothing until the first response has said
     * whether more pages exist.
     */
    var hasNext = false
    /**
     * Set to false while a next-page request runs. It is set back to true when that request ends,
     * on success or on error.
     */
    var canLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)
        Utils.prepareView(
            instance,
            findViewById<CustomizableToolbar>(R.id.user_list_toolbar),
            false
        )

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Both extras are required. If either is missing, the else branch closes the activity at
        // once.
        if (intent.hasExtra("action") && intent.hasExtra("userid")) {
            val action = intent.getStringExtra("action")
            // Only the exact string "friends" selects the following list. Any other action value
            // is treated as followers, both for the title and for the fetch.
            this.title = getString(if (action == "friends") R.string.following else R.string.followers)
            val userId = intent.getLongExtra("userid", -1)

            // The network calls run here, off the main thread. All view changes are posted back
            // through runOnUiThread.
            doAsync {
                try {
                    val followSearchResult = if (action == "friends") {
                        Fluce.accountHandler.currentAccount!!.twitter.getFriendsList(userId, -1, 200)
                    } else {
                        Fluce.accountHandler.currentAccount!!.twitter.getFollowersList(userId, -1, 200)
                    }

                    // The paging state is stored before the views exist, so the first bottom
                    // callback already sees the right cursor.
                    hasNext = followSearchResult.hasNext()
                    nextCursor = followSearchResult.nextCursor

                    val searchResults = ArrayList<FluceUser>()
                    for (status in followSearchResult) {
                        searchResults.add(status.asFluceUser())
                    }
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.user_list_loading).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.user_list_recycler_view).visibility = View.VISIBLE

                        this@UserListActivity.userRecyclerView = findViewById(R.id.user_list_recycler_view)
                        userRecyclerView!!.layoutManager = LinearLayoutManager(this@UserListActivity)
                        // With no item animator, rows appended by later pages appear without
                        // animation.
                        userRecyclerView!!.itemAnimator = null

                        // Set the adapter for the search results
                        userResultAdapter = SearchResultAdapter(searchResults) {
                            // This callback runs inside onBindViewHolder on the UI thread. Because
                            // it is guarded, repeated binds of the last row while a page is
                            // loading start no second request.
                            if (canLoad && hasNext) {
                                // Block further page requests until this one is done
                                canLoad = false
                                doAsync {
                                    try {
                                        val nextPosts = if (action == "friends") {
                                            Fluce.accountHandler.currentAccount!!.twitter.getFriendsList(userId, nextCursor, 200)
                                        } else {
                                            Fluce.accountHandler.currentAccount!!.twitter.getFollowersList(userId, nextCursor, 200)
                                        }
                                        val additionalSearchResults = ArrayList<FluceUser>()
                                        for (status in nextPosts) {
                                            additionalSearchResults.add(status.asFluceUser())
                                        }
                                        runOnUiThread {
                                            // The cursor and hasNext are updated before canLoad
                                            // reopens, so the next request uses the new cursor.
                                            hasNext = nextPosts.hasNext()
                                            nextCursor = nextPosts.nextCursor
                                            userResultAdapter!!.results.addAll(additionalSearchResults)
                                            // The insert range starts at the old size. For
                                            // example, 200 existing rows plus 200 new ones give
                                            // size 400, so the range starts at 400 - 200 = 200 and
                                            // covers 200 rows.
                                            userResultAdapter!!.notifyItemRangeInserted(
                                                userResultAdapter!!.results.size - additionalSearchResults.size,
                                                additionalSearchResults.size
                                            )
                                            canLoad = true
                                        }
                                    } catch (twitterException: Exception) {
                                        // On failure the cursor stays as it was, so a later bind
                                        // of the last row retries the same page.
                                        runOnUiThread { canLoad = true }
                                    }
                                }
                            }

                        }
                        userRecyclerView!!.adapter = userResultAdapter

                        userResultAdapter!!.notifyDataSetChanged()
                    }
                } catch (twitterException: TwitterException) {
                    // If the first page fails, the user sees a short toast and the activity closes
                    // with its leave transition.
                    runOnUiThread {
                        Toast.makeText(this@UserListActivity, getString(R.string.user_list_load_error), Toast.LENGTH_SHORT)
                            .show()
                        finish()
                        appendLeaveTransition(this@UserListActivity)
                    }

                }
            }
        } else {
            finish()
            appendLeaveTransition(this)
        }
    }

    /**
     * onOptionsItemSelected
     * Description: On select of the toolbar item (back)
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up button goes through onBackPressed, so it plays the same leave
            // transition as the system back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * onBackPressed
     * Description: On back pressed (back)
     * Side effects:
     * - append leave transition
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // The leave transition is applied after the activity starts finishing.
        appendLeaveTransition(this)
    }

    /**
     * Binds FluceUser rows. The activity appends to results and then notifies the adapter itself.
     * reachBottom is called when the last row binds.
     */
    inner class SearchResultAdapter(
        val results: ArrayList<FluceUser>,
        private val reachBottom: () -> Unit
    ) :
        RecyclerView.Adapter<ResultUserViewHolder>() {
        /**
         * onCreateViewHolder
         * Description: Makes a view for each item
         * @param parent: ViewGroup
         * @param viewType: Int
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultUserViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return ResultUserViewHolder(inflater.inflate(R.layout.view_user_item, parent, false))
        }

        /**
         * getItemCount
         * Description: Gets the amount of users
         */
        override fun getItemCount(): Int {
            return results.size
        }

        /**
         * onBindViewHolder
         * Description: Binds necessary functionalities to each view
         * @param holder: ResultUserViewHolder
         * @param position: Int
         */
        override fun onBindViewHolder(holder: ResultUserViewHolder, position: Int) {
            val user = results[position]
            // reach bottom
            if (itemCount >= 10) {
                if (position >= itemCount - 1) {
                    reachBottom()
                }
            }

            // The current design is applied to the row's holder layout only if the activity is
            // still alive and a design is set.
            if (!instance.isDestroyed && Fluce.designHandler.currentDesign != null) {
                Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, holder.holder)
            }

            if (!instance.isDestroyed) {
                // The "_normal" part of the picture URL is replaced with "_400x400" before the
                // picture is loaded.
                holder.userProfilePicture.placeProfilePicture(
                    instance,
                    user.profilePicture.url.replace("_normal", "_400x400")
                )
                holder.userProfilePicture.appendProfileView(
                    instance,
                    user,
                    findViewById<RecyclerView>(R.id.user_list_recycler_view)
                )
            }
            // The listener is set again on every bind. Recycled holders therefore open the profile
            // of the user now shown in that row.
            holder.holder.setOnClickListener {
                val intent = Intent(this@UserListActivity, UserProfileActivity::class.java)
                intent.putExtra("user", user.id)
                // Both the id and the whole FluceUser are passed on to UserProfileActivity.
                intent.putExtra("userItem", user)
                startActivity(intent)
                appendEnterTransition(this@UserListActivity)
            }
            // Names longer than 20 characters are cut. For example, a 25-character name shows its
            // first 20 characters followed by "...".
            holder.userName.text = if (user.name.length > 20) "${user.name.substring(0, 20)}..." else user.name
            holder.userScreenName.text = "@${user.screenName}"
            // Each badge is set both visible and gone in its branches. A recycled holder would
            // otherwise keep the badge state of the user it showed before.
            if (user.isVerified) {
                holder.verifiedIcon.visibility = View.VISIBLE
            } else {
                holder.verifiedIcon.visibility = View.GONE
            }
            if (user.isProtected) {
                holder.protectedIcon.visibility = View.VISIBLE
            } else {
                holder.protectedIcon.visibility = View.GONE
            }
            if (user.isTranslator) {
                holder.translatorIcon.visibility = View.VISIBLE
            } else {
                holder.translatorIcon.visibility = View.GONE
            }
            holder.userDescription.text = user.description
        }
    }

    /**
     * Each view is looked up once when the holder is created. The !! means a missing id in
     * view_user_item throws at creation time.
     */
    inner class ResultUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var holder: LinearLayout = itemView.findViewById<LinearLayout>(R.id.vsru_holder)!!
        var userProfilePicture: ImageView = itemView.findViewById<ImageView>(R.id.vsru_image)!!
        var userName: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.vsru_name)!!
        var userScreenName: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.vsru_screen_name)!!
        var userDescription: CustomizableTextView = itemView.findViewById<CustomizableTextView>(R.id.vsru_description)!!
        var verifiedIcon: ImageView = itemView.findViewById<ImageView>(R.id.vsru_verified)!!
        /**
         * This view is looked up as a CustomizableImageView but stored as a plain ImageView.
         */
        var protectedIcon: ImageView = itemView.findViewById<CustomizableImageView>(R.id.vsru_protected)!!
        var translatorIcon: ImageView = itemView.findViewById<ImageView>(R.id.vsru_translator)!!
    }
}
