/*
 * Exposes an Expo module through which JavaScript opens one runtime session and forwards check,
 * grant, observation and transfer calls to it. "open" builds one AndroidRuntimeGates and one
 * RuntimeSession under a lock, starts the gates with that session, and returns its snapshot; the
 * session-backed calls need that session to exist already. Most calls run one at a time on a
 * dedicated coroutine thread, while "execute" parses its JSON context and runs the transfer on a
 * separate single-thread worker. Activity lifecycle events pass foreground state to the gates, and
 * destruction tears everything down. Any failure reaches JavaScript as one coded error.
 */
package com.dalsalin.node.runtime

import android.os.SystemClock
import android.util.Base64
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors
import java.util.function.Supplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.json.JSONObject

class NodeTaskRuntimeModule : Module() {
  /**
   * Runs transfers one at a time, apart from the runtimeScope queue that serves the other calls.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val runtimeDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
  private val runtimeScope = CoroutineScope(SupervisorJob() + runtimeDispatcher)
  private val lifecycleLock = Any()
  /**
   * Volatile because the lifecycle handlers read gates without taking lifecycleLock.
   */
  @Volatile private var gates: AndroidRuntimeGates? = null
  @Volatile private var session: RuntimeSession? = null
  /**
   * Read and written only inside lifecycleLock; once true, open fails through check.
   */
  private var destroyed = false
  override fun definition() =
    ModuleDefinition {
      Name("NodeTaskRuntime")
      AsyncFunction("open") {
        safe {
          synchronized(lifecycleLock) {
            check(!destroyed)
            // A repeated open reuses the existing session and only returns a fresh snapshot.
            if (session == null) {
              val context = requireNotNull(appContext.reactContext)
              // The third argument is true only when the context is a ReactContext whose lifecycle
              // state is RESUMED.
              val created =
                AndroidRuntimeGates(
                  context,
                  Supplier { appContext.currentActivity },
                  context is ReactContext && context.lifecycleState == LifecycleState.RESUMED,
                )
              val owner =
                RuntimeSession(
                  created,
                  object : RuntimeSession.Clock {
                    // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do
                    // not move it.
                    override fun millis(): Long = SystemClock.elapsedRealtime()
                  },
                  object : RuntimeSession.Transfers {
                    override fun create(): HttpTransferExecutor = HttpTransferExecutor()
                  },
                )
              // Both fields are set before start, so lifecycle handlers can reach these gates from
              // this point on.
              gates = created
              session = owner
              created.start(owner)
            }
            requireNotNull(session).snapshot()
          }
        }
      }.runOnQueue(runtimeScope)
      AsyncFunction("snapshot") { safe { owner().snapshot() } }.runOnQueue(runtimeScope)
      AsyncFunction("prepareCheck") { trigger: String -> safe { owner().prepareCheck(trigger) } }.runOnQueue(runtimeScope)
      AsyncFunction("applyGrant") { json: String -> safe { owner().applyGrant(json) } }.runOnQueue(runtimeScope)
      AsyncFunction("prepareRuntimeCheck") { trigger: String -> safe { owner().prepareRuntimeCheck(trigger) } }.runOnQueue(runtimeScope)
      AsyncFunction("applyRuntimeGrant") { json: String -> safe { owner().applyRuntimeGrant(json) } }.runOnQueue(runtimeScope)
      AsyncFunction("rejectCheck") { ticket: String -> safe { owner().rejectCheck(ticket) } }.runOnQueue(runtimeScope)
      AsyncFunction("prepareObservation") { safe { owner().prepareObservation() } }.runOnQueue(runtimeScope)
      AsyncFunction("applyObservation") { json: String -> safe { owner().applyObservation(json) } }.runOnQueue(runtimeScope)
      AsyncFunction("pause") { safe { owner().pause() } }.runOnQueue(runtimeScope)
      AsyncFunction("serverStopped") { safe { owner().serverStopped() } }.runOnQueue(runtimeScope)
      AsyncFunction("execute") { manifest: String, commitment: String, json: String, promise: Promise ->
        try {
          // The session is looked up before queueing, so with no open session the outer catch
          // rejects at once.
          val runtime = owner()
          worker.execute {
            try {
              val fields = TransferManifest.`object`(json)
              // Ten fields feed the context, seven text and three numbers, and epoch and
              // keyVersion make twelve; any other count throws and rejects.
              require(fields.size == 12)
              val context =
                HttpTransferExecutor.Context(
                  TransferManifest.text(fields, "challengeId"),
                  TransferManifest.text(fields, "nonce"),
                  TransferManifest.text(fields, "orderId"),
                  TransferManifest.text(fields, "batchId"),
                  TransferManifest.text(fields, "providerId"),
                  TransferManifest.text(fields, "deviceId"),
                  TransferManifest.text(fields, "providerKeyId"),
                  RuntimeSession.number(fields, "sequence", false),
                  RuntimeSession.number(fields, "serverStartMicros", false),
                  RuntimeSession.number(fields, "expiresMicros", false),
                )
              val epoch = RuntimeSession.number(fields, "epoch", false)
              val version = RuntimeSession.number(fields, "keyVersion", false)
              val result =
                runtime.execute(
                  TransferManifest(manifest, commitment),
                  context,
                  epoch,
                  version,
                )
              // Long values are sent as strings because JavaScript numbers lose precision above
              // 2^53.
              val value =
                JSONObject()
                  .put("bytesDownloaded", result.bytesDownloaded.toString())
                  .put("startedMicros", result.startedMicros.toString())
                  .put("endedMicros", result.endedMicros.toString())
                  .put("resultSha256", result.resultSha256)
                  .put("manifestSha256", result.manifestSha256)
                  .put("providerReceipt", Base64.encodeToString(result.providerReceipt(), Base64.NO_WRAP))
                  .toString()
              // The promise is not resolved here directly; the resolve callback goes to the
              // session's deliver together with epoch and key version.
              runtime.deliver(epoch, version) { promise.resolve(value) }
            } catch (e: Exception) {
              // Every failure, including parsing errors, is rejected with the same generic error
              // and the cause is not passed on.
              promise.reject(error())
            }
          }
        } catch (e: Exception) {
          promise.reject(error())
        }
      }
      OnActivityEntersForeground { gates?.foreground(true) }
      OnActivityEntersBackground { gates?.foreground(false) }
      // Leaving or destroying the activity also counts as going to the background.
      OnUserLeavesActivity { gates?.foreground(false) }
      OnActivityDestroys { gates?.foreground(false) }
      // Holds the same lock as open, so no session can be created after teardown starts;
      // shutdownNow also interrupts a running transfer.
      OnDestroy {
        synchronized(lifecycleLock) {
          destroyed = true
          gates?.close()
          session?.close()
          worker.shutdownNow()
          runtimeScope.cancel()
          runtimeDispatcher.close()
        }
      }
    }

  private fun owner(): RuntimeSession = requireNotNull(session)

  private fun error(): CodedException = CodedException("ERR_NODE_RUNTIME", "Node runtime operation unavailable", null)

  /**
   * Turns any Exception from block into the one coded error, so JavaScript sees only
   * ERR_NODE_RUNTIME.
   */
  private fun safe(block: () -> String): String {
    return try {
      block()
    } catch (e: Exception) {
      throw error()
    }
  }
}
