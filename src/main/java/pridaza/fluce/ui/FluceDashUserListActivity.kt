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

import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.appendLeaveTransition
import pridaza.fluce.placeProfilePicture
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.fluceDash.UnfollowerHandler
import pridaza.fluce.utilities.Utils

import kotlinx.android.synthetic.main.activity_user_list.*
import kotlinx.android.synthetic.main.view_user_item.view.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FluceDashUserListActivity: AppCompatActivity(){

    /**
     * Kept as a named reference so the lambdas and inner classes below can reach the activity,
     * where a bare this would mean the lambda or the adapter.
     */
    val instance = this

    var fluceDashUnfollowerAdapter: FluceDashUnfollowerAdapter? = null;
    var userRecyclerView: RecyclerView? = null;


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_list)

        Utils.prepareView(this, user_list_toolbar, false);

        supportActionBar!!.setDisplayHomeAsUpEnabled(true);

        val currentAccount = Fluce.accountHandler.currentAccount!!;

        // Both the "action" extra and a dash token are required; if either is missing the activity
        // finishes at once without loading anything.
        if(intent.hasExtra("action") && currentAccount.fluceDashToken != null) {

            val action = intent.getStringExtra("action");
            // Any action other than exactly "followers" gets the unfollowers title, though the raw
            // action string is still what is sent to getFluceDashHistory.
            title = getString(if(action == "followers") R.string.fluce_dash_followers else R.string.fluce_dash_unfollowers)

            // The result callback is not assumed to run on the main thread, so every view change
            // inside it is posted through runOnUiThread.
            UnfollowerHandler.getFluceDashHistory(currentAccount.userid, action, { result ->

                runOnUiThread {
                    // The loading indicator stays visible until the history arrives; both
                    // visibilities switch only together with the adapter being attached.
                    user_list_loading.visibility = View.GONE;
                    user_list_recycler_view.visibility = View.VISIBLE;

                    userRecyclerView = user_list_recycler_view;

                    userRecyclerView!!.layoutManager = LinearLayoutManager(instance);
                    // Setting the item animator to null turns off RecyclerView's add, remove and
                    // change animations for this list.
                    userRecyclerView!!.itemAnimator = null;

                    // A new adapter is built around the whole result list each time the callback
                    // fires; the list is used as given, not copied.
                    fluceDashUnfollowerAdapter = FluceDashUnfollowerAdapter(result);

                    userRecyclerView!!.adapter = fluceDashUnfollowerAdapter;
                    fluceDashUnfollowerAdapter!!.notifyDataSetChanged();

                }

            })

        }else finish();


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {

                onBackPressed();

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // super.onBackPressed runs first and finishes the activity, and only then is the leave
        // transition applied.
        super.onBackPressed();

        appendLeaveTransition(this);

    }

    inner class FluceDashUnfollowerAdapter(val results: ArrayList<UnfollowerHandler.FluceDashUnfollower>): RecyclerView.Adapter<ResultUserViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultUserViewHolder {
            return ResultUserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_user_item, parent, false));
        }

        override fun getItemCount(): Int {
            return results.size;
        }

        override fun onBindViewHolder(holder: ResultUserViewHolder, position: Int) {
            val user = results[position];

            // The isDestroyed checks keep design and image work from touching an activity that was
            // destroyed while the list was still scrolling.
            if(!instance.isDestroyed && Fluce.designHandler.currentDesign != null)
                Fluce.designHandler.performLoop(Fluce.designHandler.currentDesign!!, holder.holder);

            // request the larger variant of the profile image
            if(!instance.isDestroyed)
                // If the URL has no "_normal" part, replace returns it unchanged and that image is
                // loaded.
                placeProfilePicture(holder.userProfilePicture, instance, user.profileImage.replace("_normal", "_400x400"));

            holder.holder.setOnClickListener {

                val profileIntent = Intent(instance, UserProfileActivity::class.java);
                // The id is converted to a Long before it is put under the "user" key.
                profileIntent.putExtra("user", user.userid.toLong());

                instance.startActivity(profileIntent);
                appendEnterTransition(this@FluceDashUserListActivity);

            }

            // Names longer than 20 characters are cut. For example, a 25-character name shows its
            // first 20 characters plus "...", which is 23 characters in all.
            holder.userName.text = if(user.name.length > 20) "" + user.name.substring(0, 20) + "..." else user.name;
            holder.userScreenName.text = "@" + user.screenName;
            holder.userDescription.text = user.description;

            val calendar = Calendar.getInstance();
            calendar.time = Date(user.timestamp);

            val month = calendar.get(Calendar.MONTH);
            // Calendar.MONTH counts from 0, so the first month reads index 0 of months_array and
            // the twelfth reads index 11.
            val monthString = instance.resources.getStringArray(R.array.months_array)[month];

            // The month name sits inside single quotes, so SimpleDateFormat prints it as literal
            // text. The rest of the line is day, year, a bullet and a 24-hour time taken from the
            // same timestamp.
            val sdf = SimpleDateFormat("dd. '$monthString' yyy '\u2022' HH:mm", Locale.GERMANY);

            holder.extra.text = sdf.format(Date(user.timestamp));
            holder.extra.visibility = View.VISIBLE;

        }

    }

    /**
     * Looks up the row's child views once when the holder is created, so binding a row does not
     * search the view tree again.
     */
    inner class ResultUserViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        var holder: LinearLayout;
        var userProfilePicture: ImageView;
        var userName: CustomizableTextView;
        var userScreenName: CustomizableTextView;
        var userDescription: CustomizableTextView;
        var extra: CustomizableTextView;

        init {

            holder = itemView.vsru_holder;
            userProfilePicture = itemView.vsru_image;
            userName = itemView.vsru_name;
            userScreenName = itemView.vsru_screen_name;
            userDescription = itemView.vsru_description;
            extra = itemView.vsru_extra;

        }

    }

}
