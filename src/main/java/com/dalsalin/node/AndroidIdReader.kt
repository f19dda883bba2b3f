/*
 * Reads the Android ID through the module's React context, failing with IllegalArgumentException
 * if that context is null.
 */
package com.dalsalin.node

internal class AndroidIdReader(
  private val module: NodeDeviceIdentityModule
) : () -> String {
  override fun invoke(): String {
    val context = requireNotNull(module.appContext.reactContext)
    return DeviceBindingId.readAndroidId(context)
  }
}
