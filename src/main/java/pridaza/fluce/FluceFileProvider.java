/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package pridaza.fluce;

import android.support.v4.content.FileProvider;

public class FluceFileProvider extends FileProvider {

}
