/*
 * Exposes device key, signing, peer-to-peer, card and recovery operations to JavaScript, each as a
 * native async call. Each AsyncFunction forwards its arguments to a private *Value helper. The
 * result passes through a safe* wrapper that turns any thrown Exception or LinkageError into a
 * CodedException with a fixed code and message, so the caller never sees the original error text.
 * Two pieces of state are shared across calls: the single recoveryWindow and the p2p runtime
 * reference. Lifecycle hooks pause or close both, and module teardown destroys the runtime under
 * the module's lock. Creating an identity, reading the binding id and signing a mobile login first
 * pass an emulator check that runs outside those wrappers.
 */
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
   * One window instance serves showDeviceRecoveryWindow, inputDeviceRecoveryCode and
   * closeDeviceRecoveryWindow, and the lifecycle hooks below close it whenever the activity goes
   * to the background, is left by the user or is destroyed.
   */
  private val recoveryWindow = RecoveryWindow()

  @Volatile internal var p2p: NativeP2pRuntime? = null

  override fun definition() = ModuleDefinition {
    Name("NodeDeviceIdentity")

    // Returns the report field of a fresh DeviceEnvironment read. If the read throws, the caller
    // gets MOBILE_ENVIRONMENT_UNAVAILABLE instead.
    AsyncFunction("readEnvironment") { -> environment().report }

    AsyncFunction("hasIdentity") { -> safeBoolean(::hasIdentityValue) }

    // The emulator check runs before safeResult, so a blocked environment reaches the caller as
    // MOBILE_EMULATOR_UNSUPPORTED rather than the generic ERR_NODE_IDENTITY.
    AsyncFunction("createIdentity") { ->
      requirePhysicalEnvironment()
      safeResult(::createIdentityValue)
    }

    AsyncFunction("readPublicKey") { -> safeResult(::publicKeyValue) }

    AsyncFunction("readBindingAndroidId") { ->
      requirePhysicalEnvironment()
      safeIdentifier(::bindingAndroidIdValue)
    }

    // Not wrapped. A random UUID string has 32 hex digits plus 4 hyphens, which makes 36
    // characters. That is the exact recovery id length that rebuildVault and recoveryDraft
    // require.
    AsyncFunction("newRequestId") { -> newRequestIdValue() }

    // Signing calls produce raw bytes, and safeResult returns them to JavaScript as one unwrapped
    // Base64 string.
    AsyncFunction("signChallenge") { challenge: String -> safeResult { signChallengeValue(challenge) } }

    AsyncFunction("signTaskModeChallenge") {
      challenge: String, mode: String, revision: String ->
      safeResult { signTaskModeChallengeValue(challenge, mode, revision) }
    }

    AsyncFunction("readP2pKeyId") { -> safeIdentifier(::p2pKeyIdValue) }

    AsyncFunction("signP2pCommand") { commandJson: String -> safeResult { signP2pCommandValue(commandJson) } }

    // The three runtime calls share safeP2p, so a failure in starting, stopping or snapshotting
    // the runtime reports the same ERR_NODE_P2P code.
    AsyncFunction("startP2pRuntime") { sessionJson: String -> safeP2p { startP2pRuntimeValue(sessionJson) } }
    AsyncFunction("stopP2pRuntime") { -> safeP2p { stopP2pRuntimeValue() } }
    AsyncFunction("snapshotP2pRuntime") { -> safeP2p { snapshotP2pRuntimeValue() } }

    AsyncFunction("signMobileLoginPrepare") { requestId: String ->
      requirePhysicalEnvironment()
      // This is the only signing call that passes the module itself into its call class, via the
      // labelled this.
      safeResult { signMobileLoginPrepareValue(requestId, this@NodeDeviceIdentityModule) }
    }

    AsyncFunction("signMobileLoginChallenge") { challenge: String ->
      requirePhysicalEnvironment()
      safeResult { signMobileLoginChallengeValue(challenge) }
    }

    AsyncFunction("signMobileFinanceChallenge") {
      challenge: String, sessionId: String, action: String, amount: String, address: String, scaledAmount: String ->
      safeResult { signMobileFinanceChallengeValue(challenge, sessionId, action, amount, address, scaledAmount) }
    }

    AsyncFunction("signMobileWithdrawalChallenge") {
      challenge: String, termsJson: String, sessionId: String, amount: String, address: String, scaledAmount: String ->
      safeResult { signMobileWithdrawalChallengeValue(challenge, termsJson, sessionId, amount, address, scaledAmount) }
    }

    AsyncFunction("signClaimChallenge") {
      challenge: String, poolId: String, amountPoints: String, poolRevision: String ->
      safeResult { signClaimChallengeValue(challenge, poolId, amountPoints, poolRevision) }
    }

    // Creation goes through safeIdentifier, so it fails with ERR_NODE_BINDING_ID. Reading the key
    // goes through safeLocalKey, whose code comes from LocalKeyFailure.code for the specific
    // error.
    AsyncFunction("createCardWallet") { -> safeIdentifier(::createCardWalletValue) }
    AsyncFunction("readCardWalletPublicKey") { -> safeLocalKey(::cardWalletPublicKeyValue) }
    AsyncFunction("signCardWalletRegisterChallenge") { challenge: String -> safeResult { signCardWalletRegisterChallengeValue(challenge) } }
    AsyncFunction("signCardWalletRevealChallenge") { challenge: String, sessionId: String -> safeResult { signCardWalletRevealChallengeValue(challenge, sessionId) } }
    // quantity is declared Int, so Expo converts the JavaScript number before the call, unlike the
    // string amounts used elsewhere.
    AsyncFunction("signCardPointPurchaseChallenge") { challenge: String, sessionId: String, requestId: String, quantity: Int, revision: String ->
      safeResult { signCardPointPurchaseChallengeValue(challenge, sessionId, requestId, quantity, revision) }
    }
    AsyncFunction("signPointExchangeChallenge") {
      challenge: String, sessionId: String, requestId: String, revision: String, amountPoints: String ->
      safeResult { signPointExchangeChallengeValue(challenge, sessionId, requestId, revision, amountPoints) }
    }
    AsyncFunction("signPointCollectionChallenge") {
      challenge: String, sessionId: String, requestId: String, sourceDigest: String, sourceCount: Int, totalPoints: String ->
      safeResult { signPointCollectionChallengeValue(challenge, sessionId, requestId, sourceDigest, sourceCount, totalPoints) }
    }
    AsyncFunction("signPointTransferChallenge") { challenge: String, termsJson: String -> safeResult { signPointTransferChallengeValue(challenge, termsJson) } }
    AsyncFunction("signCardRedeemChallenge") { challenge: String, requestId: String, slotId: String, cardId: String -> safeResult { signCardRedeemChallengeValue(challenge, requestId, slotId, cardId) } }
    // No wrapper here, so an exception from SignCardRedemption, or from the cast to String in
    // cardRedemptionValue, reaches the caller as thrown.
    AsyncFunction("signCardRedemption") { signingDocument: String, idempotency: String -> cardRedemptionValue(signingDocument, idempotency) }

    // Every key rebuild and device recovery call goes through safeRecovery, which logs app stack
    // sites before failing with the code from LocalKeyFailure.
    AsyncFunction("prepareKeyRebuild") { scope: String, request: String, kind: String, context: String ->
      safeRecovery { prepareKeyRebuildValue(scope, request, kind, context) }
    }
    AsyncFunction("readKeyRebuild") { scope: String, request: String -> safeRecovery { readKeyRebuildValue(scope, request) } }
    AsyncFunction("prepareKeyRebuildProof") { actor: String, scope: String, request: String -> safeRecovery { prepareKeyRebuildProofValue(actor, scope, request) } }
    AsyncFunction("signKeyRebuild") { scope: String, request: String, proof: String, issued: String ->
      safeRecovery { signKeyRebuildValue(scope, request, proof, issued) }
    }
    AsyncFunction("acceptKeyRebuild") { scope: String, request: String, receipt: String -> safeRecovery { acceptKeyRebuildValue(scope, request, receipt) } }
    AsyncFunction("prepareDeviceRecovery") { requestJson: String, scopeJson: String -> safeRecovery { prepareDeviceRecoveryValue(requestJson, scopeJson) } }
    AsyncFunction("readDeviceRecoveryRequest") { scopeJson: String, requestId: String -> safeRecovery { readDeviceRecoveryRequestValue(scopeJson, requestId) } }
    AsyncFunction("signDeviceRecoveryChallenge") { scopeJson: String, requestId: String, issuedJson: String -> safeRecovery { signDeviceRecoveryChallengeValue(scopeJson, requestId, issuedJson) } }
    AsyncFunction("acceptDeviceRecoveryResult") { scopeJson: String, requestId: String, receiptJson: String -> safeRecovery { acceptDeviceRecoveryResultValue(scopeJson, requestId, receiptJson) } }
    AsyncFunction("signDeviceRecoveryReconciliation") { scopeJson: String, requestId: String, sessionId: String, keyVersion: String -> safeRecovery { signDeviceRecoveryReconciliationValue(scopeJson, requestId, sessionId, keyVersion) } }
    // This call receives the Promise directly instead of returning a value. The ClosedCompletion
    // built from it settles the promise later, while any failure before the window opens rejects
    // it here.
    AsyncFunction("showDeviceRecoveryWindow") { scopeJson: String, requestId: String, displayJson: String, localizedJson: String, promise: Promise ->
      try {
        val ticket = recoveryWindow.ticket()
        // Window texts over 4,096 characters fail here, and the caller sees only the generic
        // recovery error.
        require(localizedJson.length <= 4_096)
        // The window only opens while the React host is resumed.
        require((appContext.reactContext as? ReactContext)?.lifecycleState == LifecycleState.RESUMED)
        // currentActivity is handed over as is, including when no activity is attached.
        recoveryWindow.show(
          appContext.currentActivity,
          ticket,
          recoveryVault(scopeJson),
          RecoveryScope.uuid(requestId),
          displayJson,
          localizedJson,
          ClosedCompletion(promise),
        )
      } catch (_: Exception) {
        // The require checks above throw IllegalArgumentException, an Exception, so a failed check
        // also lands here, as does a scope rejected by recoveryVault or a request id rejected by
        // RecoveryScope.uuid.
        promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
      } catch (_: LinkageError) {
        promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
      }
    }
    // Not wrapped: whatever close throws reaches the caller unchanged.
    AsyncFunction("closeDeviceRecoveryWindow") { -> recoveryWindow.close() }
    AsyncFunction("readDeviceRecoveryTakeover") { apiBase: String, requestId: String -> safeRecovery { readDeviceRecoveryTakeoverValue(apiBase, requestId) } }
    AsyncFunction("inputDeviceRecoveryCode") { apiBase: String, requestId: String, email: String, localizedJson: String, promise: Promise ->
      try {
        val ticket = recoveryWindow.ticket()
        // Window texts over 4,096 characters fail here, and the caller sees only the generic
        // recovery error.
        require(localizedJson.length <= 4_096)
        // The window only opens while the React host is resumed.
        require((appContext.reactContext as? ReactContext)?.lifecycleState == LifecycleState.RESUMED)
        // The return value is not used. If this throws for the given email, the promise is
        // rejected before any window opens.
        RecoveryTakeoverProof.email(email)
        // recoveryDraft treats apiBase as its raw argument, so apiBase must be at most 1,024
        // characters and requestId exactly 36.
        recoveryWindow.input(
          appContext.currentActivity,
          ticket,
          recoveryDraft(apiBase, requestId),
          email,
          localizedJson,
          DraftImportCompletion(promise),
        )
      } catch (_: Exception) {
        promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
      } catch (_: LinkageError) {
        promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
      }
    }
    AsyncFunction("prepareDeviceRecoveryTakeover") { apiBase: String, requestId: String, contextJson: String -> safeRecovery { prepareDeviceRecoveryTakeoverValue(apiBase, requestId, contextJson) } }
    AsyncFunction("signDeviceRecoveryTakeover") { apiBase: String, requestId: String, issuedJson: String -> safeRecovery { signDeviceRecoveryTakeoverValue(apiBase, requestId, issuedJson) } }
    AsyncFunction("readDeviceRecoveryTakeoverProof") { apiBase: String, requestId: String -> safeRecovery { readDeviceRecoveryTakeoverProofValue(apiBase, requestId) } }
    AsyncFunction("acceptDeviceRecoveryTakeover") { apiBase: String, requestId: String, receiptJson: String -> safeRecovery { acceptDeviceRecoveryTakeoverValue(apiBase, requestId, receiptJson) } }
    AsyncFunction("openCardEnvelope") { envelope: String ->
      try {
        // A missing React context makes requireNotNull throw, and that case is reported as
        // ERR_NODE_CARD like any card failure.
        CardWallet.openCard(requireNotNull(appContext.reactContext).applicationContext, envelope)
      } catch (_: Exception) {
        throw CodedException("ERR_NODE_CARD", "Card wallet unavailable", null)
      } catch (_: LinkageError) {
        throw CodedException("ERR_NODE_CARD", "Card wallet unavailable", null)
      }
    }
    AsyncFunction("readDeviceRecoveryTakeoverResultProof") { apiBase: String, requestId: String -> safeRecovery { readDeviceRecoveryTakeoverResultProofValue(apiBase, requestId) } }

    // Entering the foreground only resumes the runtime; a recovery window closed on the way out is
    // not reopened.
    OnActivityEntersForeground { p2p?.foreground(true) }
    // Background, leave and destroy events all mark the runtime as not foreground and close any
    // open recovery window.
    OnActivityEntersBackground { p2p?.foreground(false); recoveryWindow.close() }
    OnUserLeavesActivity { p2p?.foreground(false); recoveryWindow.close() }
    OnActivityDestroys { p2p?.foreground(false); recoveryWindow.close() }
    // The window is closed first. The runtime is then destroyed and cleared while holding the
    // module's monitor, so other code that synchronizes on the module cannot run in between.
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
  private fun signTaskModeChallengeValue(challenge: String, mode: String, revision: String) =
    SignTaskModeChallengeCall(challenge, mode, revision)()
  private fun p2pKeyIdValue() = ReadP2pKeyIdCall()
  private fun signP2pCommandValue(commandJson: String) = SignP2pCommand(commandJson)()
  private fun startP2pRuntimeValue(sessionJson: String) = StartP2pRuntime(this, sessionJson)()
  private fun stopP2pRuntimeValue() = StopP2pRuntime(this)()
  private fun snapshotP2pRuntimeValue() = P2pRuntimeSnapshot(this)()
  private fun signMobileLoginPrepareValue(requestId: String, module: NodeDeviceIdentityModule) = SignMobileLoginPrepare(requestId, module)()
  private fun signMobileLoginChallengeValue(challenge: String) = SignMobileLoginChallenge(challenge)()
  private fun signMobileFinanceChallengeValue(
    challenge: String, sessionId: String, action: String, amount: String, address: String, scaledAmount: String,
  ) = SignMobileFinanceChallenge(challenge, sessionId, action, amount, address, scaledAmount)()
  private fun signMobileWithdrawalChallengeValue(
    challenge: String, termsJson: String, sessionId: String, amount: String, address: String, scaledAmount: String,
  ) = SignMobileWithdrawalChallenge(challenge, termsJson, sessionId, amount, address, scaledAmount)()
  private fun signClaimChallengeValue(challenge: String, poolId: String, amountPoints: String, poolRevision: String) =
    SignClaimChallenge(challenge, poolId, amountPoints, poolRevision)()
  private fun createCardWalletValue() = CreateCardWallet(this)()
  private fun cardWalletPublicKeyValue() = ReadCardWalletPublicKey(this)()
  private fun signCardWalletRegisterChallengeValue(challenge: String) = SignCardWalletRegisterChallenge(challenge, this)()
  private fun signCardWalletRevealChallengeValue(challenge: String, sessionId: String) = SignCardWalletRevealChallenge(challenge, this, sessionId)()
  private fun signCardPointPurchaseChallengeValue(challenge: String, sessionId: String, requestId: String, quantity: Int, revision: String) =
    SignCardPointPurchaseChallenge(challenge, this, sessionId, requestId, quantity, revision)()
  private fun signPointExchangeChallengeValue(challenge: String, sessionId: String, requestId: String, revision: String, amountPoints: String) =
    SignPointExchangeChallenge(challenge, sessionId, requestId, revision, amountPoints)()
  private fun signPointCollectionChallengeValue(
    challenge: String, sessionId: String, requestId: String, sourceDigest: String, sourceCount: Int, totalPoints: String,
  ) = SignPointCollectionChallenge(challenge, sessionId, requestId, sourceDigest, sourceCount, totalPoints)()
  private fun signPointTransferChallengeValue(challenge: String, termsJson: String) = SignPointTransferChallenge(challenge, termsJson)()
  private fun signCardRedeemChallengeValue(challenge: String, requestId: String, slotId: String, cardId: String) =
    CardRedeemChallengeSigner(challenge, requestId, slotId, cardId)()
  /**
   * SignCardRedemption is invoked with a two-element array, the signing document first and then
   * the idempotency value, and its result is cast to String.
   */
  private fun cardRedemptionValue(signingDocument: String, idempotency: String) =
    SignCardRedemption()(arrayOf(signingDocument, idempotency)) as String
  private fun prepareKeyRebuildValue(scope: String, request: String, kind: String, context: String) =
    VaultPrepareProvider(this, scope, request, kind, context)()
  private fun readKeyRebuildValue(scope: String, request: String) = VaultReader(this, scope, request)()
  private fun prepareKeyRebuildProofValue(actor: String, scope: String, request: String) = ProofPreparer(actor, this, scope, request)()
  private fun signKeyRebuildValue(scope: String, request: String, proof: String, issued: String) =
    VaultSigner(this, scope, request, proof, issued)()
  private fun acceptKeyRebuildValue(scope: String, request: String, receipt: String) = ReceiptAccepter(this, scope, request, receipt)()
  private fun prepareDeviceRecoveryValue(requestJson: String, scopeJson: String) = ManagementPreparer(requestJson, this, scopeJson)()
  private fun readDeviceRecoveryRequestValue(scopeJson: String, requestId: String) = ManagementReader(this, scopeJson, requestId)()
  private fun signDeviceRecoveryChallengeValue(scopeJson: String, requestId: String, issuedJson: String) =
    ManagementSigner(this, scopeJson, requestId, issuedJson)()
  private fun acceptDeviceRecoveryResultValue(scopeJson: String, requestId: String, receiptJson: String) =
    ManagementAccepter(this, scopeJson, requestId, receiptJson)()
  private fun signDeviceRecoveryReconciliationValue(scopeJson: String, requestId: String, sessionId: String, keyVersion: String) =
    ReconciliationSigner(this, scopeJson, requestId, sessionId, keyVersion)()
  private fun readDeviceRecoveryTakeoverValue(apiBase: String, requestId: String) = DraftReader(this, apiBase, requestId)()
  private fun prepareDeviceRecoveryTakeoverValue(apiBase: String, requestId: String, contextJson: String) =
    DraftContextPreparer(this, apiBase, requestId, contextJson)()
  private fun signDeviceRecoveryTakeoverValue(apiBase: String, requestId: String, issuedJson: String) =
    DraftChallengeSigner(this, apiBase, requestId, issuedJson)()
  private fun readDeviceRecoveryTakeoverProofValue(apiBase: String, requestId: String) = CommitProofReader(this, apiBase, requestId)()
  private fun acceptDeviceRecoveryTakeoverValue(apiBase: String, requestId: String, receiptJson: String) =
    DraftReceiptAccepter(this, apiBase, requestId, receiptJson)()
  private fun readDeviceRecoveryTakeoverResultProofValue(apiBase: String, requestId: String) = ResultProofReader(this, apiBase, requestId)()

  /**
   * Android's isNull is true both for a missing key and for a JSON null value, and either case
   * gives null. Otherwise getString coerces scalars, so {"n":5} yields "5".
   */
  @Throws(JSONException::class)
  internal fun nullable(input: JSONObject, key: String): String? =
    if (input.isNull(key)) null else input.getString(key)

  /**
   * Builds a RecoveryVault from a scope object of at most 1,024 characters with exactly three
   * keys: apiBase, accountId and deviceId.
   */
  @Throws(GeneralSecurityException::class, JSONException::class)
  internal fun recoveryVault(raw: String): RecoveryVault {
    require(raw.length <= 1_024)
    val input = JSONObject(raw)
    // length() counts keys. An object with a fourth key, or with only two, fails here with
    // IllegalArgumentException before any key is read. With exactly three keys, a misspelled name
    // fails in getString or getInt with JSONException.
    require(input.length() == 3)
    // The application context is used, not the activity, so the vault does not hold on to an
    // activity.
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
    require(raw.length <= 1_024 && recoveryId.length == 36)
    val context = requireNotNull(appContext.reactContext).applicationContext
    return RecoveryTakeoverDraft(
      context,
      raw,
      recoveryId
    )
  }

  /**
   * recoveryFailure has return type Nothing, so each catch branch type-checks as String without a
   * return value.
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
    // Frames are kept only if the class is in com.dalsalin.node and its simple name is in this
    // set. A nested or lambda class such as NodeDeviceIdentityModule$definition$1 has a different
    // simple name and is skipped.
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
    val sites = error.stackTrace
      .filter { it.className.startsWith("com.dalsalin.node.") && it.className.substringAfterLast('.') in appClasses }
      .take(4)
      .joinToString(",") { "${it.className.substringAfterLast('.')}:${it.lineNumber}" }
    // Only the failure kind, class names and line numbers are logged, never the error message.
    // With no matching frame the sites field reads "unavailable".
    Log.w("NodeDeviceRecovery", "native_failure kind=$kind sites=${sites.ifEmpty { "unavailable" }}")
    // The code depends on the error through LocalKeyFailure.code, while the message is fixed, so
    // callers can tell failures apart only by code.
    throw CodedException(
      LocalKeyFailure.code(error),
      "Device recovery unavailable",
      null
    )
  }

  /**
   * Used for reading the card wallet public key. Both Exception and LinkageError map to a code
   * from LocalKeyFailure.code.
   */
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
   * The environment is read again on every call, so readEnvironment and each emulator check see
   * the device state at call time rather than a cached result.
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

  /**
   * The CodedException is thrown outside any safe* wrapper, so callers see
   * MOBILE_EMULATOR_UNSUPPORTED unchanged. An error while reading the environment surfaces as
   * MOBILE_ENVIRONMENT_UNAVAILABLE instead.
   */
  private fun requirePhysicalEnvironment() {
    if (environment().blocked) {
      throw CodedException(
        "MOBILE_EMULATOR_UNSUPPORTED",
        "Android emulators are not supported",
        null
      )
    }
  }

  /**
   * NO_WRAP keeps the output on one line. A 64-byte signature becomes 22 groups of 4 characters,
   * so 88 characters.
   */
  private fun safeResult(operation: () -> ByteArray): String {
    return try {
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

  /**
   * Unlike the other wrappers, this one catches only Exception, so a LinkageError reaches the
   * caller as thrown.
   */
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

  /**
   * Shared by the binding id, the P2P key id and card wallet creation, so all three report failure
   * as ERR_NODE_BINDING_ID.
   */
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
