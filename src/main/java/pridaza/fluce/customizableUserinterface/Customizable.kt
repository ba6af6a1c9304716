/*
 * Contract for views that carry a key and restyle themselves from design values.
 */
package pridaza.fluce.customizableUserinterface

import pridaza.fluce.app.FluceDesignHandler

interface Customizable {

    var key: String

    fun handleDesignUpdate(designValue: FluceDesignHandler.DesignValue?)
}
