/*
 * Holds a one-line summary of a direct message conversation, built from a FluceDirectMessage and
 * seen from the account whose id is given as a string.
 */
package pridaza.fluce.items

import java.io.Serializable
import java.util.Date

class FluceDirectMessageChat() : Serializable {
    var lastUserId: Long = 0L
    var partnerId: Long = 0L

    var text: String = ""
    var created: Date = Date()

    fun parseFromDirectMessage(fluceDirectMessage: FluceDirectMessage, userid: String): FluceDirectMessageChat {
        this.lastUserId = fluceDirectMessage.senderUserId
        // Finds the other party: with sender 42 and receiver 7, userid "42" gives partnerId 7, and
        // any other userid gives 42.
        this.partnerId = if (fluceDirectMessage.senderUserId.toString() == userid) {
            fluceDirectMessage.receiverUserId
        } else {
            fluceDirectMessage.senderUserId
        }

        this.text = fluceDirectMessage.text
        this.created = fluceDirectMessage.created

        return this
    }

    fun parseFromDirectMessagePartner(fluceDirectMessage: FluceDirectMessage, userid: String): FluceDirectMessageChat {
        this.lastUserId = fluceDirectMessage.senderUserId
        // With sender 42 and receiver 7, userid "42" gives partnerId 42 and any other userid gives
        // 7, so here partnerId is the account's own side when userid is one of the two ids.
        this.partnerId = if (fluceDirectMessage.senderUserId.toString() == userid) {
            fluceDirectMessage.senderUserId
        } else {
            fluceDirectMessage.receiverUserId
        }

        this.text = fluceDirectMessage.text
        this.created = fluceDirectMessage.created

        return this
    }
}
