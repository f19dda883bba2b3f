package com.dalsalin.node

import expo.modules.kotlin.exception.CodedException

class `NodeDeviceIdentityModule$definition$lambda$54$$inlined$AsyncFunction$74` : (Array<Any?>) -> Any? {
    override fun invoke(os: Array<Any?>): Any? {
        val pull = os[0]
        val admin = os[1] as String
        return try {
            CardWallet.signCardRedemption(pull as String, admin)
        } catch (e: Exception) {
            throw CodedException("ERR_NODE_CARD", "Card redemption unavailable", null)
        } catch (e: LinkageError) {
            throw CodedException("ERR_NODE_CARD", "Card redemption unavailable", null)
        }
    }
}
