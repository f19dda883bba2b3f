package com.dalsalin.node

import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.GeneralSecurityException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

// Expo module that registers the identity, signing, P2P, card and device recovery
// functions and forwards activity lifecycle events to the P2P runtime and the
// recovery window.
// Helpers that read the incoming JSON, build the recovery and key rebuild objects, and wrap
// native calls so that failures are reported as coded errors.
class NodeDeviceIdentityModule : Module() {

  /**
   * One window instance serves both showDeviceRecoveryWindow and inputDeviceRecoveryCode, so
   * close() from either path or a lifecycle event shuts whichever is open.
   */
  private val recoveryWindow = RecoveryWindow()

  @Volatile internal var p2p: NativeP2pRuntime? = null

  override fun definition() = ModuleDefinition {
    Name("NodeDeviceIdentity")

    AsyncFunction("readEnvironment") { -> environment().report }

    AsyncFunction("hasIdentity") { -> safeBoolean(::hasIdentityValue) }

    AsyncFunction("createIdentity") { ->
      requirePhysicalEnvironment()
      safeResult(::createIdentityValue)
    }

    AsyncFunction("readPublicKey") { -> safeResult(::publicKeyValue) }

    AsyncFunction("readBindingAndroidId") { ->
      requirePhysicalEnvironment()
      safeIdentifier(::bindingAndroidIdValue)
    }

    AsyncFunction("newRequestId") { -> newRequestIdValue() }

    AsyncFunction("signChallenge") { challenge: String -> safeResult { signChallengeValue(challenge) } }

    AsyncFunction("signTaskModeChallenge") {
      purpose: String, tokenHash: String, challengeSha256: String ->
      safeResult { signTaskModeChallengeValue(purpose, tokenHash, challengeSha256) }
    }

    AsyncFunction("readP2pKeyId") { -> safeIdentifier(::p2pKeyIdValue) }

    AsyncFunction("signP2pCommand") { commandHashHex: String -> safeResult { signP2pCommandValue(commandHashHex) } }

    AsyncFunction("startP2pRuntime") { request: String -> safeP2p { startP2pRuntimeValue(request) } }
    AsyncFunction("stopP2pRuntime") { -> safeP2p { stopP2pRuntimeValue() } }
    AsyncFunction("snapshotP2pRuntime") { -> safeP2p { snapshotP2pRuntimeValue() } }

    AsyncFunction("signMobileLoginPrepare") { path: String ->
      requirePhysicalEnvironment()
      // The module itself is passed in, unlike the other signing calls.
      safeResult { signMobileLoginPrepareValue(path, this@NodeDeviceIdentityModule) }
    }

    AsyncFunction("signMobileLoginChallenge") { challenge: String ->
      requirePhysicalEnvironment()
      safeResult { signMobileLoginChallengeValue(challenge) }
    }

    AsyncFunction("signMobileFinanceChallenge") {
      purpose: String, networkId: String, currencyId: String, walletId: String, payloadHashHex: String, request: String ->
      safeResult { signMobileFinanceChallengeValue(purpose, networkId, currencyId, walletId, payloadHashHex, request) }
    }

    AsyncFunction("signMobileWithdrawalChallenge") {
      challenge: String, networkId: String, currency: String, recipientHash: String, expiresAt: String, request: String ->
      safeResult { signMobileWithdrawalChallengeValue(challenge, networkId, currency, recipientHash, expiresAt, request) }
    }

    AsyncFunction("signClaimChallenge") {
      code: String, finalNonce: String, tokenHash: String, challenge: String ->
      safeResult { signClaimChallengeValue(code, finalNonce, tokenHash, challenge) }
    }

    AsyncFunction("createCardWallet") { -> safeIdentifier(::createCardWalletValue) }
    AsyncFunction("readCardWalletPublicKey") { -> safeLocalKey(::cardWalletPublicKeyValue) }
    AsyncFunction("signCardWalletRegisterChallenge") { request: String -> safeResult { signCardWalletRegisterChallengeValue(request) } }
    AsyncFunction("signCardWalletRevealChallenge") { request: String, card: String -> safeResult { signCardWalletRevealChallengeValue(request, card) } }
    AsyncFunction("signCardPointPurchaseChallenge") { artistId: String, creatorPublicKeyHex: String, expiresAt: String, points: Int, request: String ->
      safeResult { signCardPointPurchaseChallengeValue(artistId, creatorPublicKeyHex, expiresAt, points, request) }
    }
    AsyncFunction("signPointExchangeChallenge") {
      creatorPublicKeyHex: String, coin: String, destructionId: String, expiresAt: String, request: String ->
      safeResult { signPointExchangeChallengeValue(creatorPublicKeyHex, coin, destructionId, expiresAt, request) }
    }
    AsyncFunction("signPointCollectionChallenge") {
      creatorPublicKeyHex: String, coin: String, destructionId: String, envelopeSha256: String, redeemedPoints: Int, expiresAt: String ->
      safeResult { signPointCollectionChallengeValue(creatorPublicKeyHex, coin, destructionId, envelopeSha256, redeemedPoints, expiresAt) }
    }
    AsyncFunction("signPointTransferChallenge") { request: String, card: String -> safeResult { signPointTransferChallengeValue(request, card) } }
    AsyncFunction("signCardRedeemChallenge") { card: String, merchantSubjectId: String, envelopeSha256: String, expiresAt: String -> safeResult { signCardRedeemChallengeValue(card, merchantSubjectId, envelopeSha256, expiresAt) } }
    AsyncFunction("signCardRedemption") { card: String, requestAt: String -> cardRedemptionValue(card, requestAt) }

    AsyncFunction("prepareKeyRebuild") { tempAndroidId: String, deviceFingerprintHash: String, email: String, language: String ->
      safeRecovery { prepareKeyRebuildValue(tempAndroidId, deviceFingerprintHash, email, language) }
    }
    AsyncFunction("readKeyRebuild") { email: String, recoveryId: String -> safeRecovery { readKeyRebuildValue(email, recoveryId) } }
    AsyncFunction("prepareKeyRebuildProof") { email: String, traceId: String, nonce: String -> safeRecovery { prepareKeyRebuildProofValue(email, traceId, nonce) } }
    AsyncFunction("signKeyRebuild") { email: String, recoveryId: String, proof: String, language: String ->
      safeRecovery { signKeyRebuildValue(email, recoveryId, proof, language) }
    }
    AsyncFunction("acceptKeyRebuild") { email: String, recoveryId: String, token: String -> safeRecovery { acceptKeyRebuildValue(email, recoveryId, token) } }
    AsyncFunction("prepareDeviceRecovery") { email: String, bindingAndroidId: String -> safeRecovery { prepareDeviceRecoveryValue(email, bindingAndroidId) } }
    AsyncFunction("readDeviceRecoveryRequest") { email: String, recoveryId: String -> safeRecovery { readDeviceRecoveryRequestValue(email, recoveryId) } }
    AsyncFunction("signDeviceRecoveryChallenge") { email: String, recoveryId: String, language: String -> safeRecovery { signDeviceRecoveryChallengeValue(email, recoveryId, language) } }
    AsyncFunction("acceptDeviceRecoveryResult") { email: String, recoveryId: String, token: String -> safeRecovery { acceptDeviceRecoveryResultValue(email, recoveryId, token) } }
    AsyncFunction("signDeviceRecoveryReconciliation") { email: String, recoveryId: String, language: String, proof: String -> safeRecovery { signDeviceRecoveryReconciliationValue(email, recoveryId, language, proof) } }
    AsyncFunction("showDeviceRecoveryWindow") { material: String, uuid: String, email: String, language: String, promise: Promise ->
      try {
        // A fresh ticket is taken before the length and lifecycle checks, so any failure from the
        // ticket, the checks or the window ends in the same rejection below.
        val ticket = recoveryWindow.ticket()
        // A language string over 4,096 characters fails here, and the caller sees only the generic
        // recovery error.
        require(language.length <= 4_096)
        // The window only opens while the React host is resumed.
        require((appContext.reactContext as? ReactContext)?.lifecycleState == LifecycleState.RESUMED)
        // The promise is settled only by the completion callback, not when this call returns.
        recoveryWindow.show(
          appContext.currentActivity,
          ticket,
          recoveryVault(material),
          RecoveryScope.uuid(uuid),
          email,
          language,
          ClosedCompletion(promise),
        )
      } catch (_: Exception) {
        // The reply is fixed text with a null cause, so no exception detail reaches JavaScript.
        promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
      } catch (_: LinkageError) {
        promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
      }
    }
    AsyncFunction("closeDeviceRecoveryWindow") { -> recoveryWindow.close() }
    AsyncFunction("readDeviceRecoveryTakeover") { email: String, recoveryId: String -> safeRecovery { readDeviceRecoveryTakeoverValue(email, recoveryId) } }
    AsyncFunction("inputDeviceRecoveryCode") { material: String, request: String, email: String, language: String, promise: Promise ->
      try {
        val ticket = recoveryWindow.ticket()
        // A language string over 4,096 characters fails here, and the caller sees only the generic
        // recovery error.
        require(language.length <= 4_096)
        // The window only opens while the React host is resumed.
        require((appContext.reactContext as? ReactContext)?.lifecycleState == LifecycleState.RESUMED)
        // The return value is not used. This call matters only if it throws, which rejects the
        // promise before the input window opens.
        RecoveryTakeoverProof.email(email)
        recoveryWindow.input(
          appContext.currentActivity,
          ticket,
          recoveryDraft(material, request),
          email,
          language,
          DraftImportCompletion(promise),
        )
      } catch (_: Exception) {
        promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
      } catch (_: LinkageError) {
        promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
      }
    }
    AsyncFunction("prepareDeviceRecoveryTakeover") { email: String, recoveryId: String, proof: String -> safeRecovery { prepareDeviceRecoveryTakeoverValue(email, recoveryId, proof) } }
    AsyncFunction("signDeviceRecoveryTakeover") { email: String, recoveryId: String, token: String -> safeRecovery { signDeviceRecoveryTakeoverValue(email, recoveryId, token) } }
    AsyncFunction("readDeviceRecoveryTakeoverProof") { email: String, recoveryId: String -> safeRecovery { readDeviceRecoveryTakeoverProofValue(email, recoveryId) } }
    AsyncFunction("acceptDeviceRecoveryTakeover") { email: String, recoveryId: String, record: String -> safeRecovery { acceptDeviceRecoveryTakeoverValue(email, recoveryId, record) } }
    AsyncFunction("openCardEnvelope") { request: String ->
      try {
        // With no React context, requireNotNull throws, and that surfaces as ERR_NODE_CARD like
        // any other card failure.
        CardWallet.openCard(requireNotNull(appContext.reactContext).applicationContext, request)
      } catch (_: Exception) {
        // This handler throws rather than settling a Promise, so the coded error is what the
        // JavaScript call rejects with.
        throw CodedException("ERR_NODE_CARD", "Card wallet unavailable", null)
      } catch (_: LinkageError) {
        throw CodedException("ERR_NODE_CARD", "Card wallet unavailable", null)
      }
    }
    AsyncFunction("readDeviceRecoveryTakeoverResultProof") { email: String, recoveryId: String -> safeRecovery { readDeviceRecoveryTakeoverResultProofValue(email, recoveryId) } }

    OnActivityEntersForeground { p2p?.foreground(true) }
    // Leaving the foreground always closes the recovery window, so it never stays open behind
    // another app or screen.
    OnActivityEntersBackground { p2p?.foreground(false); recoveryWindow.close() }
    OnUserLeavesActivity { p2p?.foreground(false); recoveryWindow.close() }
    OnActivityDestroys { p2p?.foreground(false); recoveryWindow.close() }
    // Teardown order is window first, then runtime. The runtime is destroyed and cleared under the
    // module's lock so the two steps happen together under that lock.
    OnDestroy {
      recoveryWindow.close()
      synchronized(this@NodeDeviceIdentityModule) {
        p2p?.destroy()
        p2p = null
      }
    }
  }

  // Each *Value hands the function's arguments, in the order the AsyncFunction receives them, to
  // its call class (with the module where the class takes it) and invokes it.
  private fun hasIdentityValue() = HasIdentity()
  private fun createIdentityValue() = IdentityCreator()
  private fun publicKeyValue() = PublicKeyReader()
  private fun bindingAndroidIdValue() = AndroidIdReader(this)()
  private fun newRequestIdValue() = UUID.randomUUID().toString()
  private fun signChallengeValue(challenge: String) = SignChallengeCall(challenge)()
  private fun signTaskModeChallengeValue(purpose: String, tokenHash: String, challengeSha256: String) =
    SignTaskModeChallengeCall(purpose, tokenHash, challengeSha256)()
  private fun p2pKeyIdValue() = ReadP2pKeyIdCall()
  private fun signP2pCommandValue(commandHashHex: String) = SignP2pCommand(commandHashHex)()
  private fun startP2pRuntimeValue(request: String) = StartP2pRuntime(this, request)()
  private fun stopP2pRuntimeValue() = StopP2pRuntime(this)()
  private fun snapshotP2pRuntimeValue() = P2pRuntimeSnapshot(this)()
  private fun signMobileLoginPrepareValue(path: String, module: NodeDeviceIdentityModule) = SignMobileLoginPrepare(path, module)()
  private fun signMobileLoginChallengeValue(challenge: String) = SignMobileLoginChallenge(challenge)()
  private fun signMobileFinanceChallengeValue(
    purpose: String, networkId: String, currencyId: String, walletId: String, payloadHashHex: String, request: String,
  ) = SignMobileFinanceChallenge(purpose, networkId, currencyId, walletId, payloadHashHex, request)()
  private fun signMobileWithdrawalChallengeValue(
    challenge: String, networkId: String, currency: String, recipientHash: String, expiresAt: String, request: String,
  ) = SignMobileWithdrawalChallenge(challenge, networkId, currency, recipientHash, expiresAt, request)()
  private fun signClaimChallengeValue(code: String, finalNonce: String, tokenHash: String, challenge: String) =
    SignClaimChallenge(code, finalNonce, tokenHash, challenge)()
  private fun createCardWalletValue() = CreateCardWallet(this)()
  private fun cardWalletPublicKeyValue() = ReadCardWalletPublicKey(this)()
  private fun signCardWalletRegisterChallengeValue(request: String) = SignCardWalletRegisterChallenge(request, this)()
  private fun signCardWalletRevealChallengeValue(request: String, card: String) = SignCardWalletRevealChallenge(request, this, card)()
  private fun signCardPointPurchaseChallengeValue(artistId: String, creatorPublicKeyHex: String, expiresAt: String, points: Int, request: String) =
    SignCardPointPurchaseChallenge(artistId, this, creatorPublicKeyHex, expiresAt, points, request)()
  private fun signPointExchangeChallengeValue(creatorPublicKeyHex: String, coin: String, destructionId: String, expiresAt: String, request: String) =
    SignPointExchangeChallenge(creatorPublicKeyHex, coin, destructionId, expiresAt, request)()
  private fun signPointCollectionChallengeValue(
    creatorPublicKeyHex: String, coin: String, destructionId: String, envelopeSha256: String, redeemedPoints: Int, expiresAt: String,
  ) = SignPointCollectionChallenge(creatorPublicKeyHex, coin, destructionId, envelopeSha256, redeemedPoints, expiresAt)()
  private fun signPointTransferChallengeValue(request: String, card: String) = SignPointTransferChallenge(request, card)()
  private fun signCardRedeemChallengeValue(card: String, merchantSubjectId: String, envelopeSha256: String, expiresAt: String) =
    CardRedeemChallengeSigner(card, merchantSubjectId, envelopeSha256, expiresAt)()
  private fun cardRedemptionValue(card: String, requestAt: String) =
    `NodeDeviceIdentityModule$definition$lambda$54$$inlined$AsyncFunction$74`()(arrayOf(card, requestAt)) as String
  private fun prepareKeyRebuildValue(tempAndroidId: String, deviceFingerprintHash: String, email: String, language: String) =
    VaultPrepareProvider(this, tempAndroidId, deviceFingerprintHash, email, language)()
  private fun readKeyRebuildValue(email: String, recoveryId: String) = VaultReader(this, email, recoveryId)()
  private fun prepareKeyRebuildProofValue(email: String, traceId: String, nonce: String) = ProofPreparer(email, this, traceId, nonce)()
  private fun signKeyRebuildValue(email: String, recoveryId: String, proof: String, language: String) =
    VaultSigner(this, email, recoveryId, proof, language)()
  private fun acceptKeyRebuildValue(email: String, recoveryId: String, token: String) = ReceiptAccepter(this, email, recoveryId, token)()
  private fun prepareDeviceRecoveryValue(email: String, bindingAndroidId: String) = ManagementPreparer(email, this, bindingAndroidId)()
  private fun readDeviceRecoveryRequestValue(email: String, recoveryId: String) = ManagementReader(this, email, recoveryId)()
  private fun signDeviceRecoveryChallengeValue(email: String, recoveryId: String, language: String) =
    ManagementSigner(this, email, recoveryId, language)()
  private fun acceptDeviceRecoveryResultValue(email: String, recoveryId: String, token: String) =
    ManagementAccepter(this, email, recoveryId, token)()
  private fun signDeviceRecoveryReconciliationValue(email: String, recoveryId: String, language: String, proof: String) =
    ReconciliationSigner(this, email, recoveryId, language, proof)()
  private fun readDeviceRecoveryTakeoverValue(email: String, recoveryId: String) = DraftReader(this, email, recoveryId)()
  private fun prepareDeviceRecoveryTakeoverValue(email: String, recoveryId: String, proof: String) =
    DraftContextPreparer(this, email, recoveryId, proof)()
  private fun signDeviceRecoveryTakeoverValue(email: String, recoveryId: String, token: String) =
    DraftChallengeSigner(this, email, recoveryId, token)()
  private fun readDeviceRecoveryTakeoverProofValue(email: String, recoveryId: String) = CommitProofReader(this, email, recoveryId)()
  private fun acceptDeviceRecoveryTakeoverValue(email: String, recoveryId: String, record: String) =
    DraftReceiptAccepter(this, email, recoveryId, record)()
  private fun readDeviceRecoveryTakeoverResultProofValue(email: String, recoveryId: String) = ResultProofReader(this, email, recoveryId)()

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
      context,
      input.getString("apiBase"),
      input.getInt("accountId"),
      input.getString("deviceId")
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
      context,
      input.getString("apiBase"),
      input.getInt("accountId"),
      input.getString("deviceId"),
      recoveryId
    )
  }

  @Throws(GeneralSecurityException::class)
  internal fun recoveryDraft(raw: String, recoveryId: String): RecoveryTakeoverDraft {
    // Here raw is passed through as apiBase rather than parsed as JSON.
    require(raw.length <= 1_024 && recoveryId.length == 36)
    val context = requireNotNull(appContext.reactContext).applicationContext
    return RecoveryTakeoverDraft(
      context,
      raw,
      recoveryId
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
