/*
 * The action handed to accessRequest, which loads the latest images into the chat activity.
 */
package pridaza.fluce.ui

class RequestLastImagesAction(private val runnable: CameraFrameRunnable) : () -> Unit{
    override fun invoke() {
        runnable.menu.onClickListener.activity.getLastImages()
    }
}
