package com.dalsalin.node

import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Expo module that registers the identity, signing, P2P, card and device recovery
// functions and forwards activity lifecycle events to the P2P runtime and the
// recovery window.
class NodeDeviceIdentityModule : Module() {

  /**
   * One window instance serves both showDeviceRecoveryWindow and inputDeviceRecoveryCode, so
   * close() from either path or a lifecycle event shuts whichever is open.
   */
  private val recoveryWindow = RecoveryWindow()

  @Volatile private var p2p: NativeP2pRuntime? = null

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
          RecoveryWindow.Completion { result -> promise.resolve(result) },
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
          RecoveryWindow.InputCompletion { result -> promise.resolve(result) },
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
}
