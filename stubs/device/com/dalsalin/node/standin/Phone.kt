// Stand-in for the phone and the app around the two modules, on Robolectric: it installs the
// device stand-ins, gives the device its ANDROID_ID, a validated network, an on screen and an
// unlocked keyguard, builds a resumed, focused Activity and a RESUMED ReactContext over the
// Robolectric application, and registers both modules with the Expo host stand-in.
package com.dalsalin.node.standin

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.ViewGroup
import com.dalsalin.node.DeviceEnvironment
import com.dalsalin.node.NodeDeviceIdentityModule
import com.dalsalin.node.runtime.NodeTaskRuntimeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ExpoHost
import expo.modules.kotlin.modules.LifecycleEvent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

class Phone private constructor(
  val host: ExpoHost,
  val activity: ActivityController<Activity>,
  /** Keeps Android's virtual clock at the wall clock while calls are awaited, as a device's runs. */
  private val realTime: Boolean,
) {
  val application = RuntimeEnvironment.getApplication()
  val connectivity: ConnectivityManager = application.getSystemService(ConnectivityManager::class.java)!!

  /** Calls `module.function(args)` as the app's JavaScript does and waits for it to settle. */
  fun call(module: String, function: String, vararg args: Any?): ExpoHost.Call =
    await(host.call(module, function, args.toList()))

  fun identity(function: String, vararg args: Any?) = call("NodeDeviceIdentity", function, *args)

  fun runtime(function: String, vararg args: Any?) = call("NodeTaskRuntime", function, *args)

  fun post(event: LifecycleEvent) {
    host.post(event)
    idle()
  }

  /** Runs the main looper's due work, first moving the virtual clock up to the wall clock when it keeps real time. */
  fun idle() {
    if (realTime) SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    shadowOf(Looper.getMainLooper()).idle()
  }

  fun await(call: ExpoHost.Call, timeoutMs: Long = 30_000): ExpoHost.Call {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!call.settled) {
      check(System.nanoTime() < end) { "call did not settle in $timeoutMs ms" }
      idle()
      Thread.sleep(2)
    }
    idle()
    return call
  }

  /**
   * Gives the active network INTERNET and, when validated, VALIDATED, and tells the network
   * callbacks: its capabilities changed, or (not validated) it was lost.
   */
  fun network(validated: Boolean) {
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    val network = connectivity.activeNetwork!!
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    shadowOf(connectivity).networkCallbacks.forEach {
      if (validated) it.onCapabilitiesChanged(network, capabilities) else it.onLost(network)
    }
    idle()
  }

  /** Turns the screen on or off: the interactive state, then its broadcast. */
  fun screen(on: Boolean) {
    shadowOf(application.getSystemService(PowerManager::class.java)).setIsInteractive(on)
    application.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
    idle()
  }

  /** The views of the window on screen (the showing dialog's content), or null when none shows. */
  fun window(): ViewGroup? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    ?.let { it.window!!.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup }

  companion object {
    const val ANDROID_ID = "5f3c9a7e21b04d68"

    /** A new phone: an empty key store and no-backup storage, a new app process. */
    fun start(realTime: Boolean = false, androidId: String = ANDROID_ID): Phone {
      AndroidKeyStoreStandIn.install()
      // The environment scan that DeviceEnvironment keeps for the process runs again.
      ReflectionHelpers.setStaticField(DeviceEnvironment::class.java, "cached", null)
      val application = RuntimeEnvironment.getApplication()
      application.noBackupFilesDir.listFiles()?.forEach { it.deleteRecursively() }
      Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, androidId)
      shadowOf(application.getSystemService(PowerManager::class.java)).setIsInteractive(true)
      SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
      val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true)
      val react = ReactContext(application).apply { lifecycleState = LifecycleState.RESUMED }
      val host = ExpoHost(AppContext(react, activity.get()))
      host.register(NodeDeviceIdentityModule())
      host.register(NodeTaskRuntimeModule())
      return Phone(host, activity, realTime).apply { network(validated = true) }
    }
  }
}
