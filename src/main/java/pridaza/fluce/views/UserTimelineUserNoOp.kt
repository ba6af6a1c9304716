/*
 * A FluceUser callback that does nothing with its argument.
 */
package pridaza.fluce.views

import pridaza.fluce.items.FluceUser

internal object UserTimelineUserNoOp : (FluceUser) -> Unit{
	override fun invoke(it: FluceUser) {
		// 無処理
	}
}
