/*
 * Copies a twitter4j hashtag's text and its start and end offsets into a serializable holder,
 * filled in place by fromHashtagEntity.
 */
package pridaza.fluce.items.entities

import java.io.Serializable

import twitter4j.HashtagEntity

class FluceHashtagEntity : Serializable {

    var text = ""
    var start = 0
    var end = 0

    fun fromHashtagEntity(hashtagEntity: HashtagEntity): FluceHashtagEntity {
        text = hashtagEntity.text
        start = hashtagEntity.start
        end = hashtagEntity.end

        return this
    }

}
