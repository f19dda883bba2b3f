/*
 * Stateless singleton function whose invoke returns the non-nullable String KType via typeOf.
 */
package com.dalsalin.node

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object `NodeDeviceIdentityModule$definition$lambda$54$$inlined$AsyncFunction$60` : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
