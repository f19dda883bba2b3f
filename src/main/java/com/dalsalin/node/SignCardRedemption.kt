/*
 * Passes the call's two strings, a signing document and an idempotency value, to
 * CardWallet.signCardRedemption and returns its result; any failure becomes an ERR_NODE_CARD
 * rejection.
 */
package com.dalsalin.node

import expo.modules.kotlin.exception.CodedException

class SignCardRedemption : (Array<Any?>) -> Any? {
    override fun invoke(arguments: Array<Any?>): Any? {
        val signingDocument = arguments[0] as String
        val idempotency = arguments[1] as String
        return try {
            CardWallet.signCardRedemption(signingDocument, idempotency)
        } catch (e: Exception) {
            throw CodedException("ERR_NODE_CARD", "Card redemption unavailable", null)
        } catch (e: LinkageError) {
            throw CodedException("ERR_NODE_CARD", "Card redemption unavailable", null)
        }
    }
}
