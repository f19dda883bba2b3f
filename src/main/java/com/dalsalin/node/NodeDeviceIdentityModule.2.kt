package com.dalsalin.node

import android.util.Base64
import android.util.Log
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.GeneralSecurityException
import org.json.JSONException
import org.json.JSONObject

// Helpers that read the incoming JSON, build the recovery and key rebuild objects, and wrap
// native calls so that failures are reported as coded errors.
class NodeDeviceIdentityModule : Module() {
  override fun definition() = ModuleDefinition {
  }

  /**
   * isNull is true both for a missing key and for an explicit JSON null, so both become Kotlin
   * null.
   */
  @Throws(JSONException::class)
  internal fun nullable(input: JSONObject, key: String): String? =
    if (input.isNull(key)) null else input.getString(key)

  @Throws(GeneralSecurityException::class, JSONException::class)
  internal fun recoveryVault(raw: String): RecoveryVault {
    // The size check runs before parsing, which bounds the cost of JSONObject on oversized input.
    require(raw.length <= 1_024)
    val input = JSONObject(raw)
    // The object must have exactly three keys, so any extra or missing field is rejected before a
    // vault is built.
    require(input.length() == 3)
    // requireNotNull throws IllegalArgumentException when no React context is attached.
    val context = requireNotNull(appContext.reactContext).applicationContext
    return RecoveryVault(
      context = context,
      apiBase = input.getString("apiBase"),
      accountId = input.getInt("accountId"),
      deviceId = input.getString("deviceId")
    )
  }

  @Throws(GeneralSecurityException::class, JSONException::class)
  internal fun rebuildVault(raw: String, recoveryId: String): KeyRebuildVault {
    // Only the length of recoveryId is checked, not its format.
    require(raw.length <= 1_024 && recoveryId.length == 36)
    val input = JSONObject(raw)
    require(input.length() == 3)
    val context = requireNotNull(appContext.reactContext).applicationContext
    return KeyRebuildVault(
      context = context,
      apiBase = input.getString("apiBase"),
      accountId = input.getInt("accountId"),
      deviceId = input.getString("deviceId"),
      recoveryId = recoveryId
    )
  }

  @Throws(GeneralSecurityException::class)
  internal fun recoveryDraft(raw: String, recoveryId: String): RecoveryTakeoverDraft {
    // Here raw is passed through as apiBase rather than parsed as JSON.
    require(raw.length <= 1_024 && recoveryId.length == 36)
    val context = requireNotNull(appContext.reactContext).applicationContext
    return RecoveryTakeoverDraft(
      context = context,
      apiBase = raw,
      flowId = recoveryId
    )
  }

  /**
   * LinkageError is caught as well because it is not an Exception, so a failed native library load
   * would otherwise escape the coded error.
   */
  private fun safeRecovery(operation: () -> String): String {
    return try {
      operation()
    } catch (error: Exception) {
      recoveryFailure(error, "exception")
    } catch (error: LinkageError) {
      recoveryFailure(error, "linkage")
    }
  }

  // Logs up to four stack sites from this module's own classes, then fails with a coded error.
  private fun recoveryFailure(error: Throwable, kind: String): Nothing {
    val appClasses = setOf(
      "RecoveryVault",
      "RecoveryJournal",
      "RecoveryStorage",
      "RecoveryScope",
      "CardWallet",
      "KeyRebuildVault",
      "KeyRebuildStorage",
      "KeyRebuildProof",
      "RecoveryManagementProof",
      "RecoveryTakeoverDraft",
      "RecoveryDraftScope",
      "NodeDeviceIdentityModule"
    )
    // Only frames from this package whose simple class name is in the set are kept, innermost
    // first and capped at four. Only class:line is logged, never the exception message, and
    // "unavailable" stands in when no frame matches.
    val sites = error.stackTrace
      .filter { it.className.startsWith("com.dalsalin.node.") && it.className.substringAfterLast('.') in appClasses }
      .take(4)
      .joinToString(",") { "${it.className.substringAfterLast('.')}:${it.lineNumber}" }
    Log.w("NodeDeviceRecovery", "native_failure kind=$kind sites=${sites.ifEmpty { "unavailable" }}")
    throw CodedException(
      LocalKeyFailure.code(error),
      "Device recovery unavailable",
      null
    )
  }

  private fun safeLocalKey(operation: () -> String): String {
    return try {
      operation()
    } catch (error: Exception) {
      throw CodedException(
        LocalKeyFailure.code(error),
        "Local key operation unavailable",
        null
      )
    } catch (error: LinkageError) {
      throw CodedException(
        LocalKeyFailure.code(error),
        "Local key operation unavailable",
        null
      )
    }
  }

  private fun safeP2p(operation: () -> String): String {
    return try {
      operation()
    } catch (_: Exception) {
      throw CodedException("ERR_NODE_P2P", "Node P2P unavailable", null)
    } catch (_: LinkageError) {
      throw CodedException("ERR_NODE_P2P", "Node P2P unavailable", null)
    }
  }

  /**
   * A failure to read the environment gets its own code, separate from the emulator rejection
   * below.
   */
  private fun environment(): DeviceEnvironment.Result =
    try {
      DeviceEnvironment.read(requireNotNull(appContext.reactContext).applicationContext)
    } catch (_: Exception) {
      throw CodedException(
        "MOBILE_ENVIRONMENT_UNAVAILABLE",
        "Device environment check unavailable",
        null
      )
    } catch (_: LinkageError) {
      throw CodedException(
        "MOBILE_ENVIRONMENT_UNAVAILABLE",
        "Device environment check unavailable",
        null
      )
    }

  private fun requirePhysicalEnvironment() {
    if (environment().blocked) {
      throw CodedException(
        "MOBILE_EMULATOR_UNSUPPORTED",
        "Android emulators are not supported",
        null
      )
    }
  }

  private fun safeResult(operation: () -> ByteArray): String {
    return try {
      // NO_WRAP gives one line with no trailing newline.
      Base64.encodeToString(operation(), Base64.NO_WRAP)
    } catch (_: Exception) {
      throw CodedException(
        "ERR_NODE_IDENTITY",
        "Device identity operation unavailable",
        null
      )
    } catch (_: LinkageError) {
      throw CodedException(
        "ERR_NODE_IDENTITY",
        "Device identity operation unavailable",
        null
      )
    }
  }

  private fun safeBoolean(operation: () -> Boolean): Boolean {
    return try {
      operation()
    } catch (_: Exception) {
      throw CodedException(
        "ERR_NODE_IDENTITY",
        "Device identity operation unavailable",
        null
      )
    }
  }

  private fun safeIdentifier(operation: () -> String): String {
    return try {
      operation()
    } catch (_: Exception) {
      throw CodedException("ERR_NODE_BINDING_ID", "Device identifier unavailable", null)
    } catch (_: LinkageError) {
      throw CodedException("ERR_NODE_BINDING_ID", "Device identifier unavailable", null)
    }
  }
}
