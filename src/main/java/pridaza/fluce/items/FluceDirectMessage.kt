/*
 * Converts a twitter4j DirectMessage into the app's own message model. createFromDirectMessage
 * copies the ids, time and text, and it converts each entity list into the matching Fluce entity
 * type. The sending-state fields and mediaItem are never touched by that conversion and keep their
 * defaults.
 */
package pridaza.fluce.items

import pridaza.fluce.items.entities.FluceHashtagEntity
import pridaza.fluce.items.entities.PridaZaEntity
import pridaza.fluce.items.entities.FluceUrlEntity
import pridaza.fluce.items.entities.FluceUserMentionEntity
import pridaza.fluce.ui.NewTweetActivity
import java.util.Date
import java.util.UUID
import twitter4j.DirectMessage

class FluceDirectMessage() {
    var id: Long = 0L
    var senderUserId: Long = 0L
    var receiverUserId: Long = 0L
    var created: Date = Date()
    var text: String = ""
    /**
     * A fresh random UUID is drawn for each new instance, so two messages built separately never
     * share one unless it is assigned afterwards.
     */
    var sendingIdentifier: UUID = UUID.randomUUID()
    var error: Boolean = false
    var sending: Boolean = false
    var mediaItem: NewTweetActivity.MediaItem? = null

    var userMentionEntities: ArrayList<FluceUserMentionEntity> = arrayListOf()
    var hashtagEntities: ArrayList<FluceHashtagEntity> = arrayListOf()
    var urlEntities: ArrayList<FluceUrlEntity> = arrayListOf()
    var mediaEntities: ArrayList<PridaZaEntity> = arrayListOf()

    /**
     * Entities are appended to the existing lists rather than replacing them, so calling this
     * twice on one object lists each entity twice. Returns the same instance so it can be chained
     * after the constructor.
     */
    fun createFromDirectMessage(directMessage: DirectMessage): FluceDirectMessage {
        this.id = directMessage.id
        this.senderUserId = directMessage.senderId
        this.receiverUserId = directMessage.recipientId
        this.created = directMessage.createdAt
        this.text = directMessage.text

        for (entity in directMessage.userMentionEntities) {
            userMentionEntities.add(FluceUserMentionEntity().fromUserMentionEntity(entity))
        }

        for (entity in directMessage.hashtagEntities) {
            hashtagEntities.add(FluceHashtagEntity().fromHashtagEntity(entity))
        }

        for (entity in directMessage.urlEntities) {
            urlEntities.add(FluceUrlEntity().fromUrlEntity(entity))
        }

        for (entity in directMessage.mediaEntities) {
            mediaEntities.add(PridaZaEntity().fromMediaEntity(entity))
        }

        return this
    }
}
