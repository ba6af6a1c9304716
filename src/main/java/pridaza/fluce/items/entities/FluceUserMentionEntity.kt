/*
 * Serializable copy of a twitter4j user mention: the mentioned account's text, name, screen name
 * and id, plus the mention's start and end offsets.
 */
package pridaza.fluce.items.entities

import java.io.Serializable

import twitter4j.UserMentionEntity

class FluceUserMentionEntity : Serializable {

    var text = ""
    var name = ""
    var screenName = ""
    var id: Long = 0

    var start = 0
    var end = 0

    /**
     * Returns this, so a new instance can be created and filled in one expression.
     */
    fun fromUserMentionEntity(userMentionEntity: UserMentionEntity): FluceUserMentionEntity {
        text = userMentionEntity.text
        name = userMentionEntity.name
        screenName = userMentionEntity.screenName
        id = userMentionEntity.id

        start = userMentionEntity.start
        end = userMentionEntity.end

        return this
    }

}
