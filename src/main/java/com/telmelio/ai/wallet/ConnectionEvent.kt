/*
 * Models wallet connection outcomes as a sealed hierarchy, so a when that covers every subtype
 * needs no else branch.
 */
package com.telmelio.ai.wallet

import com.valtatix.appkit.client.Modal

sealed class ConnectionEvent {
    data class Connected(val session: Modal.Model.ApprovedSession) : ConnectionEvent()
    /**
     * A single shared instance is used, since this event carries no data.
     */
    object Disconnected : ConnectionEvent()
    data class Error(val message: String) : ConnectionEvent()
    data class Rejected(val reason: String) : ConnectionEvent()
    data class SignatureReceived(val signature: String, val method: String) : ConnectionEvent()
}
