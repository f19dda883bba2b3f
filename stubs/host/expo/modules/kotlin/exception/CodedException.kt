// Stand-in for Expo's coded exception: the code and message a rejected JavaScript call sees.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
