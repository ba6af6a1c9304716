/*
 * Serializable copy of a twitter4j URL entity's four link strings, filled in place by
 * fromUrlEntity and returned for chaining, as in FluceUrlEntity().fromUrlEntity(e).
 */
package pridaza.fluce.items.entities

import java.io.Serializable

import twitter4j.URLEntity

class FluceUrlEntity : Serializable {

    var text = ""
    var url = ""
    var expandedUrl = ""
    var displayUrl = ""

    fun fromUrlEntity(urlEntity: URLEntity): FluceUrlEntity {
        text = urlEntity.text
        url = urlEntity.url
        expandedUrl = urlEntity.expandedURL
        displayUrl = urlEntity.displayURL

        return this
    }

}
