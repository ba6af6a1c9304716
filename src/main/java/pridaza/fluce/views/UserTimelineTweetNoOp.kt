/*
 * A FluceTweet callback that does nothing with its argument.
 */
package pridaza.fluce.views

import pridaza.fluce.items.FluceTweet

internal object UserTimelineTweetNoOp : (FluceTweet) -> Unit{
	override fun invoke(it: FluceTweet) {
		// 何もしない
	}
}
