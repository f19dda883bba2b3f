/*
 * Singleton function returning the reflected KType of non-nullable String on every call.
 */
package com.dalsalin.node

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKTypeProvider137 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
