/*
 * Shows a ranked list of worldwide trending topics in a RecyclerView found inside the given
 * layout, and opens search results when a topic is tapped. create must run first: it stores the
 * activity, wires up the list and the pull-to-refresh handler, and starts the first load.
 * loadTrends fetches trends off the main thread, builds ranked items, then swaps them into the
 * adapter's list on the UI thread. The same refresh spinner is switched on before the fetch and
 * switched off both on success and in the exception handler.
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
import android.widget.RelativeLayout
import pridaza.fluce.Fluce
import pridaza.fluce.R
import pridaza.fluce.appendEnterTransition
import pridaza.fluce.customizableUserinterface.CustomizableTextView
import pridaza.fluce.ui.SearchResultsActivity
import org.jetbrains.anko.doAsync

/**
 * relativeLayout must contain the views trends_recycler_view and trends_refresh, and create must
 * be called before loadTrends or any binding, because both read the lateinit activity.
 */
class TrendsView(var relativeLayout: RelativeLayout) {

    var hostRecyclerView: RecyclerView? = null
    private lateinit var activity: Activity
    lateinit var trendAdapter: TrendAdapter

    /**
     * count is the 1-based position in the fetched list, so the first trend has count 1 and is
     * shown as "#1".
     */
    inner class TrendItem(val count: Int, val name: String)

    /**
     * trendItems is cleared and refilled in place by loadTrends, always from inside runOnUiThread.
     */
    inner class TrendAdapter(val trendItems: ArrayList<TrendItem>): RecyclerView.Adapter<TrendAdapter.TrendViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrendViewHolder {
            return TrendViewHolder(activity.layoutInflater.inflate(R.layout.view_trend_item, parent, false))
        }

        override fun getItemCount(): Int = trendItems.size

        override fun onBindViewHolder(holder: TrendViewHolder, position: Int) {
            val item = trendItems[position]

            holder.count.text = "#" + item.count.toString()
            holder.name.text = item.name

            // The cast requires the root of view_trend_item to be a ViewGroup.
            Fluce.designHandler.updateViewGroup(holder.itemView as ViewGroup)

            // The listener captures this position's item, so the search opens with that trend's
            // name as the "parameter" extra.
            holder.itemView.setOnClickListener {
                val intent = Intent(activity, SearchResultsActivity::class.java)
                intent.putExtra("parameter", item.name)
                activity.startActivity(intent)
                activity.appendEnterTransition()
            }
        }

        inner class TrendViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val count = itemView.findViewById<CustomizableTextView>(R.id.vti_count)
            val name = itemView.findViewById<CustomizableTextView>(R.id.vti_name)
        }

    }

    fun create(activity: AppCompatActivity) {

        this.activity = activity

        hostRecyclerView = relativeLayout.findViewById<View>(R.id.trends_recycler_view) as RecyclerView
        hostRecyclerView!!.layoutManager = LinearLayoutManager(relativeLayout.context)
        // With no item animator, replacing the whole list redraws the rows without change
        // animations.
        hostRecyclerView!!.itemAnimator = null

        Fluce.designHandler.updateViewGroup(relativeLayout)

        // The adapter starts empty until the first load finishes.
        trendAdapter = TrendAdapter(ArrayList())
        hostRecyclerView!!.adapter = trendAdapter

        val swipeRefreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.trends_refresh)
        swipeRefreshLayout.setOnRefreshListener {
            loadTrends()
        }

        loadTrends()
    }

    fun loadTrends() {
        val swipeRefreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.trends_refresh)
        // When the user pulled to refresh, the spinner is already showing; otherwise it is
        // switched on through post, which queues the change on the view's message queue.
        if (!swipeRefreshLayout.isRefreshing) {
            val swipeRefreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.trends_refresh)
            swipeRefreshLayout.post {
                val swipeRefreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.trends_refresh)
                swipeRefreshLayout.isRefreshing = true
            }
        }
        // On any failure, including a null current account hitting the !! operator, only the
        // spinner is stopped and the list keeps its old items.
        doAsync(exceptionHandler = {
            activity.runOnUiThread {
                val swipeRefreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.trends_refresh)
                swipeRefreshLayout.post {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        }) {
            val twitter = Fluce.accountHandler.currentAccount!!.twitter
            // WOEID 1 is the worldwide trend location
            val trends = twitter.getPlaceTrends(1).trends

            // Rank comes from the order the API returns the trends, so the third trend gets count
            // 3.
            val trendItems = ArrayList<TrendItem>()
            trends.forEachIndexed { index, trendItem ->
                trendItems.add(TrendItem(index + 1, trendItem.name))
            }

            // Clearing, refilling and notifying in one UI-thread block means the adapter never
            // binds a half-filled list.
            activity.runOnUiThread {
                trendAdapter.trendItems.clear()
                trendAdapter.trendItems.addAll(trendItems)
                trendAdapter.notifyDataSetChanged()

                val swipeRefreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.trends_refresh)
                swipeRefreshLayout.post {
                    val swipeRefreshLayout = relativeLayout.findViewById<SwipeRefreshLayout>(R.id.trends_refresh)
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        }
    }

}
