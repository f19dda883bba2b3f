package com.dalsalin.node;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

/** Signs validated challenge frames and payloads with the Android Keystore device key. */
public final class DeviceIdentity {
    static final String ALIAS = "dalsalin.node.device.v1";
    private static final byte[] DOMAIN = "dalsalin-node-device-proof-v1\u0000".getBytes(StandardCharsets.US_ASCII);
    static final int ACTION_OFFSET = DOMAIN.length;
    static final int FRAME_BYTES = DOMAIN.length + 141;

    private DeviceIdentity() {}

    public static synchronized boolean hasIdentity() throws GeneralSecurityException { return load().containsAlias(ALIAS); }

    /** Creates the P-256 device signing key in the Android Keystore and returns its public key. */
    public static synchronized byte[] createIdentity() throws GeneralSecurityException {
        if (load().containsAlias(ALIAS)) throw new GeneralSecurityException("identity already exists");
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        generator.generateKeyPair();
        return readPublicKey();
    }

    public static synchronized byte[] readPublicKey() throws GeneralSecurityException {
        return entry().getCertificate().getPublicKey().getEncoded();
    }

    /** Signs a frame whose action needs no further terms; other actions go through their own signers. */
    public static synchronized byte[] signChallenge(byte[] frame) throws GeneralSecurityException {
        if (frame == null || frame.length != FRAME_BYTES) throw new GeneralSecurityException("action requires exact terms");
        byte action = frame[ACTION_OFFSET];
        if (action == 7 || action == 8 || action == 9 || action == 12 || action == 13 || action == 14
                || action == 15 || action == 16 || action == 17 || action == 18 || action == 19
                || action == 20 || action == 21 || action == 22 || action >= 23) {
            throw new GeneralSecurityException("action requires exact terms");
        }
        return signValidatedFrame(frame);
    }

    /** Signs the login-prepare payload bound to both identifiers and this device's public key. */
    public static synchronized byte[] signMobileLoginPrepare(String requestId, String androidId)
            throws GeneralSecurityException {
        return signMessage(MobileLoginProof.payload(
                requestId, androidId, readPublicKey()));
    }

    public static synchronized byte[] signMobileLoginChallenge(byte[] frame)
            throws GeneralSecurityException {
        MobileLoginProof.requireLoginChallenge(frame);
        return signValidatedFrame(frame);
    }

    public static synchronized byte[] signMobileFinanceChallenge(
            byte[] frame,
            String sessionId,
            String action,
            String amount,
            String address,
            String scaledAmount) throws GeneralSecurityException {
        MobileFinanceProof.requireChallenge(frame, sessionId, action, amount, address, scaledAmount);
        return signValidatedFrame(frame);
    }

    public static synchronized byte[] signMobileWithdrawalChallenge(
            byte[] frame,
            String sessionId,
            String amount,
            String address,
            String scaledAmount,
            String policyId,
            String tier,
            int feeBps,
            int delayHours,
            String feeAmount,
            String netAmount) throws GeneralSecurityException {
        MobileWithdrawalProof.requireChallenge(
                frame,
                sessionId,
                amount,
                address,
                scaledAmount,
                policyId,
                tier,
                feeBps,
                delayHours,
                feeAmount,
                netAmount);
        return signValidatedFrame(frame);
    }

    private static byte[] signValidatedFrame(byte[] frame)
            throws GeneralSecurityException {
        if (frame == null || frame.length != FRAME_BYTES) {
            throw new GeneralSecurityException("invalid challenge frame");
        }
        byte[] signed = frame.clone();
        if (!Arrays.equals(DOMAIN, Arrays.copyOf(signed, DOMAIN.length))
                || signed[ACTION_OFFSET] < 1 || signed[ACTION_OFFSET] > 28) {
            throw new GeneralSecurityException("invalid challenge frame");
        }
        return signMessage(signed);
    }

    public static synchronized byte[] signTaskModeChallenge(
            byte[] frame,
            String mode,
            String revision)
            throws GeneralSecurityException {
        TaskModeProof.requireChallenge(frame, mode, revision);
        return signValidatedFrame(frame);
    }

    /** Signs a key-rebuild frame only after its account, device, credential and hash terms match. */
    static synchronized byte[] signKeyRebuild(
            byte[] frame, int accountId, String deviceId,
            String credentialVersion, String requestId, String credentialId,
            byte[] signingHash, String action, byte[] actionHash)
            throws GeneralSecurityException {
        KeyRebuildProof.require(frame, accountId, deviceId, credentialVersion,
                requestId, credentialId, signingHash, action, actionHash);
        return signValidatedFrame(frame);
    }

    /** Signs a recovery-management frame only after its terms are checked. */
    static synchronized byte[] signRecoveryManagement(
            byte[] frame, int accountId, String deviceId,
            String credentialVersion, String requestId, String credentialId,
            byte[] signingHash, String action, byte[] actionHash)
            throws GeneralSecurityException {
        RecoveryManagementProof.require(frame, accountId, deviceId, credentialVersion,
                requestId, credentialId, signingHash, action, actionHash);
        return signValidatedFrame(frame);
    }

    static synchronized byte[] signRecoveryTakeoverPrepare(
            String request, String credentialId, String email, String androidId)
            throws GeneralSecurityException {
        return signMessage(RecoveryTakeoverProof.prepare(
                request, credentialId, email, androidId, readPublicKey()));
    }

    static synchronized byte[] signRecoveryReconciliation(
            int accountId, String deviceId, String keyVersion,
            String requestId, String staleDevice,
            String activeDevice, byte[] activeIdentity)
            throws GeneralSecurityException {
        return signMessage(RecoveryReconciliationProof.message(accountId,
                deviceId, keyVersion, requestId, staleDevice,
                activeDevice, activeIdentity));
    }

    static synchronized byte[] signRecoveryTakeoverResult(
            String request, String credentialId, String email, String androidId)
            throws GeneralSecurityException {
        return signMessage(RecoveryTakeoverProof.result(
                request, credentialId, email, androidId, readPublicKey()));
    }

    static synchronized byte[] signRecoveryTakeoverCommit(byte[] canonicalProof)
            throws GeneralSecurityException {
        byte[] purpose =
                ("POST /api/node/mobile/v1/auth/device-recovery/takeover/commit\u0000"
                        + "DalsaLin/DeviceRecovery/Replace/v1\n").getBytes(StandardCharsets.US_ASCII);
        if (canonicalProof == null
                || canonicalProof.length <= purpose.length
                || canonicalProof.length > 4096
                || !Arrays.equals(purpose,
                        Arrays.copyOf(canonicalProof, purpose.length))) {
            throw RecoveryScope.invalid();
        }
        return signMessage(canonicalProof);
    }

    public static synchronized byte[] signCardWalletRegisterChallenge(
            byte[] frame, Context context)
            throws GeneralSecurityException {
        CardWalletProof.requireRegistration(frame, CardWallet.readPublicKey(context));
        return signValidatedFrame(frame);
    }

    public static synchronized byte[] signCardWalletRevealChallenge(
            byte[] frame, String sessionId, Context context)
            throws GeneralSecurityException {
        CardWalletProof.requireReveal(frame, CardWallet.readPublicKey(context), sessionId);
        return signValidatedFrame(frame);
    }

    public static synchronized byte[] signCardPointPurchaseChallenge(
            byte[] frame,
            Context context,
            String sessionId,
            String requestId,
            int quantity,
            String revision) throws GeneralSecurityException {
        CardPointProof.requirePurchase(
                frame,
                CardWallet.readPublicKey(context),
                sessionId,
                requestId,
                quantity,
                revision);
        return signValidatedFrame(frame);
    }

    public static synchronized byte[] signPointExchangeChallenge(
            byte[] frame, String sessionId,
            String requestId, String revision,
            String amountPoints) throws GeneralSecurityException {
        PointExchangeProof.requireExchange(frame, sessionId,
                requestId, revision, amountPoints);
        return signValidatedFrame(frame);
    }

    public static synchronized byte[] signPointCollectionChallenge(
            byte[] frame,
            String sessionId,
            String requestId,
            String sourceDigest,
            int sourceCount,
            String totalPoints) throws GeneralSecurityException {
        PointCollectionProof.requireCollection(
                frame,
                sessionId,
                requestId,
                sourceDigest,
                sourceCount,
                totalPoints);
        return signValidatedFrame(frame);
    }

    public static synchronized byte[] signPointTransferChallenge(
            byte[] frame, String sessionId,
            String requestId,
            int userId, String deviceId,
            String keyVersion, String kind,
            String recipientId, int targetUserId,
            String targetDeviceId, String targetAccount,
            String amountPoints, String walletRevision) throws GeneralSecurityException {
        PointTransferProof.requireOperation(frame, sessionId,
                requestId, userId, deviceId,
                keyVersion, kind, recipientId, targetUserId,
                targetDeviceId, targetAccount, amountPoints, walletRevision);
        return signValidatedFrame(frame);
    }

    public static synchronized byte[] signCardRedeemChallenge(
            byte[] frame, String requestId,
            String slotId, String cardId)
            throws GeneralSecurityException {
        CardRedeemProof.requireRedemption(frame, requestId,
                slotId, cardId);
        return signValidatedFrame(frame);
    }

    /** Signs a P2P control payload under the Android Keystore device root. */
    static synchronized byte[] signP2pControl(byte[] payload)
            throws GeneralSecurityException {
        MobileP2pProof.requirePayload(payload);
        return signMessage(payload);
    }

    public static synchronized String readP2pKeyId()
            throws GeneralSecurityException {
        return MobileP2pProof.keyId(readPublicKey());
    }

    public static synchronized byte[] signP2pCommand(String json)
            throws GeneralSecurityException {
        return signP2pControl(MobileP2pProof.payloadForCommand(json));
    }

    private static byte[] signMessage(byte[] payload)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(entry().getPrivateKey());
        signature.update(payload);
        return signature.sign();
    }

    /** Signs a claim frame only when its embedded terms hash matches the given claim, slot and points. */
    public static synchronized byte[] signClaimChallenge(byte[] frame, String claimId, String slotAmount, String totalAmount) throws GeneralSecurityException {
        if (frame == null || frame.length != FRAME_BYTES || frame[ACTION_OFFSET] != 7 || claimId == null || !claimId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || slotAmount == null || !slotAmount.matches("(0|[1-9][0-9]{0,19})(\\.[0-9]{1,8})?") || !slotAmount.matches(".*[1-9].*")
                || totalAmount == null || !totalAmount.matches("0|[1-9][0-9]{0,18}")) throw new GeneralSecurityException("invalid claim terms");
        long points; UUID id;
        try { points = Long.parseLong(totalAmount); id = UUID.fromString(claimId); }
        catch (IllegalArgumentException error) { throw new GeneralSecurityException("invalid claim terms"); }
        byte[] label = "dalsalin-node-claim-slot-points-v1\u0000".getBytes(StandardCharsets.US_ASCII);
        byte[] slot = slotAmount.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer terms = ByteBuffer.allocate(label.length + 16 + slot.length + 9);
        terms.put(label).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).put(slot).put((byte) 0).putLong(points);
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(terms.array());
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(frame, ACTION_OFFSET + 93, ACTION_OFFSET + 125))) throw new GeneralSecurityException("claim terms mismatch");
        return signValidatedFrame(frame);
    }

    private static KeyStore.PrivateKeyEntry entry() throws GeneralSecurityException {
        KeyStore.Entry entry = load().getEntry(ALIAS, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) throw new GeneralSecurityException("identity missing or unavailable");
        return (KeyStore.PrivateKeyEntry) entry;
    }

    private static KeyStore load() throws GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        try { store.load(null); } catch (IOException error) { throw new GeneralSecurityException("identity store unavailable"); }
        return store;
    }
}
