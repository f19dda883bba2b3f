package com.dalsalin.node;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class RecoveryVault {
  /**
   * Application context handed to every CardWallet call below.
   */
  private final Context context;
  /**
   * Its account number and device id go into every native seal, open, digest and hash call in this
   * class.
   */
  private final RecoveryScope scope;
  /**
   * Holds every named record this class reads or saves and supplies the per-identity locked call.
   */
  private final RecoveryJournal journal;

  RecoveryVault(Context context, String apiBase, int account, String device)
      throws GeneralSecurityException {
    // Keeps the application context instead of the one passed in, so the vault holds no
    // shorter-lived context.
    this.context = context.getApplicationContext();
    this.scope = new RecoveryScope(apiBase, account, device);
    // The journal is looked up for this scope, and every read and save below goes through it.
    this.journal = KeyRebuildStorage.recoveryJournal(this.context, scope);
  }

  /**
   * Returns the native output unchecked, whereas prepareUnlocked rejects anything that is not 48
   * bytes.
   */
  static byte[] rebuildGenerate() {
    return nativeGenerate();
  }

  /**
   * Offset 0 reads the plain profile layout: credential id in bytes 0..16, key in bytes 16..48.
   */
  static String rebuildDescriptor(byte[] profile) throws GeneralSecurityException {
    return descriptor(profile, 0);
  }

  static String rebuildBackup(byte[] profile, byte[] snapshot, int account, String device)
      throws GeneralSecurityException {
    // For a 48-byte profile this copies the 32-byte key from bytes 16..48, and the credential id
    // in bytes 0..16 is passed as text; the copy is zeroed whether sealing returns or throws.
    byte[] key = Arrays.copyOfRange(profile, 16, 48);
    try {
      return nativeSeal(
          key, uuidAt(profile, 0).toString(), snapshot, account, device);
    } finally {
      Arrays.fill(key, (byte) 0);
    }
  }

  /**
   * The lambdas below run their reads, checks and saves inside this call, keyed by the given
   * identity.
   */
  private <T> T locked(UUID identity, Operation<T> operation) throws GeneralSecurityException {
    return journal.locked(identity, operation);
  }

  private byte[] read(UUID identity, String name) throws GeneralSecurityException {
    return journal.read(identity, name);
  }

  private void save(UUID identity, String name, byte[] payload) throws GeneralSecurityException {
    journal.save(identity, name, payload);
  }

  String prepare(UUID sessionId, UUID succeeds) throws GeneralSecurityException {
    // The predecessor's text form goes through RecoveryScope.uuid before the lock is taken, so a
    // rejection happens with nothing read or written.
    if (succeeds != null) {
      RecoveryScope.uuid(succeeds.toString());
    }
    return locked(sessionId, () -> prepareUnlocked(sessionId, succeeds));
  }

  private String prepareUnlocked(UUID sessionId, UUID succeeds) throws GeneralSecurityException {
    // A stored credential makes the call repeatable: a second prepare for the same session returns
    // the same descriptor instead of generating a new key.
    byte[] pending = read(sessionId, "credential");
    try {
      if (pending == null) {
        byte[] profile = nativeGenerate();
        try {
          if (profile == null || profile.length != 48) {
            throw unavailable();
          }
          // Layout: session id, predecessor id (zero if none), then the 48-byte credential.
          ByteBuffer value = ByteBuffer.allocate(80);
          RecoveryScope.putUuid(value, sessionId);
          // The all-zero UUID stands for "no predecessor" and is compared the same way when the
          // record is read back.
          RecoveryScope.putUuid(value, succeeds == null ? new UUID(0L, 0L) : succeeds);
          value.put(profile);
          pending = value.array();
          save(sessionId, "credential", pending);
        } finally {
          if (profile != null) {
            Arrays.fill(profile, (byte) 0);
          }
        }
      }
      // Applies both to a record built just now and to one read from the journal.
      if (pending.length != 80) {
        throw unavailable();
      }
      ByteBuffer value = ByteBuffer.wrap(pending);
      // Reads the two ids in order; a record for this session made with a different predecessor
      // throws instead of being replaced, so a session stays bound to its first predecessor.
      if (!RecoveryScope.getUuid(value).equals(sessionId)
          || !RecoveryScope.getUuid(value)
              .equals(succeeds == null ? new UUID(0L, 0L) : succeeds)) {
        throw unavailable();
      }
      // Offset 32 skips both ids, so the credential id is bytes 32..48 and the key bytes 48..80.
      return descriptor(pending, 32);
    } finally {
      // Zeroes the newly built array too, after it has been saved.
      if (pending != null) {
        Arrays.fill(pending, (byte) 0);
      }
    }
  }

  String importPrevious(UUID sessionId, String code) throws GeneralSecurityException {
    // 120 characters is the length displayManagement requires of nativeEncode output, so codes
    // exported there have the length accepted here.
    if (code == null || code.length() != 120) {
      throw unavailable();
    }
    return locked(sessionId, () -> {
      byte[] profile = nativeImport(code);
      try {
        if (profile == null || profile.length != 48) {
          throw unavailable();
        }
        // Replaces any earlier "previous" record for the session; restoreWallet reads it later.
        save(sessionId, "previous", profile);
        return descriptor(profile, 0);
      } finally {
        if (profile != null) {
          Arrays.fill(profile, (byte) 0);
        }
      }
    });
  }

  String backupWallet(UUID sessionId) throws GeneralSecurityException {
    return locked(sessionId, () -> backupWalletUnlocked(sessionId));
  }

  private String backupWalletUnlocked(UUID sessionId) throws GeneralSecurityException {
    // Expects the caller to hold the lock for sessionId; backupWallet, prepareManagement and
    // prepareTakeover all call it from inside locked.
    byte[] pending = read(sessionId, "credential");
    if (pending == null || pending.length != 80) {
      if (pending != null) {
        Arrays.fill(pending, (byte) 0);
      }
      throw unavailable();
    }
    // Bytes 48..80 of the 80-byte record are the key of the new credential.
    byte[] key = Arrays.copyOfRange(pending, 48, 80);
    byte[] existingBackup = null;
    try {
      String credential = descriptor(pending, 32);
      String credentialId = uuidAt(pending, 32).toString();
      String wallet = CardWallet.readPublicKey(context);
      // A stored backup is used first, so repeated calls return the identical text instead of
      // sealing the wallet again.
      existingBackup = read(sessionId, "backup");
      String backup =
          existingBackup == null
              ? CardWallet.sealRecoveryBackup(
                  context, key, credentialId, scope.account, scope.device.toString())
              : new String(existingBackup, StandardCharsets.UTF_8);
      // The returned digest is discarded; the call runs before the first save, so if it throws no
      // backup record is written.
      nativeBackupDigest(backup, credential, scope.account, scope.device.toString(), wallet);
      if (existingBackup == null) {
        save(sessionId, "backup", backup.getBytes(StandardCharsets.UTF_8));
      }
      return backup;
    } finally {
      Arrays.fill(pending, (byte) 0);
      Arrays.fill(key, (byte) 0);
      if (existingBackup != null) {
        Arrays.fill(existingBackup, (byte) 0);
      }
    }
  }

  String restoreWallet(UUID sessionId, String backup, String wallet)
      throws GeneralSecurityException {
    return locked(sessionId, () -> {
      // Needs importPrevious or prepareTakeover to have stored a 48-byte "previous" profile for
      // this session.
      byte[] previous = read(sessionId, "previous");
      if (previous == null || previous.length != 48) {
        if (previous != null) {
          Arrays.fill(previous, (byte) 0);
        }
        throw unavailable();
      }
      byte[] key = Arrays.copyOfRange(previous, 16, 48);
      byte[] snapshot = null;
      try {
        // Opens the backup with the previous credential's key and id, bound to this scope's
        // account and device and to the wallet key the caller supplies.
        snapshot =
            nativeOpen(
                key,
                uuidAt(previous, 0).toString(),
                backup,
                scope.account,
                scope.device.toString(),
                wallet);
        return CardWallet.restoreRecoveryWallet(context, snapshot, wallet);
      } finally {
        Arrays.fill(previous, (byte) 0);
        Arrays.fill(key, (byte) 0);
        if (snapshot != null) {
          Arrays.fill(snapshot, (byte) 0);
        }
      }
    });
  }

  String prepareManagement(
      UUID requestId,
      String kind,
      String previousId,
      String sessionId,
      String keyVersion,
      boolean primary,
      String pairedWallet)
      throws GeneralSecurityException {
    // All argument checks happen before locking: session id through RecoveryScope.uuid, key
    // version through RecoveryManagementProof.version, and previousId parsed only when present.
    RecoveryScope.uuid(sessionId);
    RecoveryManagementProof.version(keyVersion);
    UUID previous = previousId == null ? null : RecoveryScope.uuid(previousId);
    // Allowed: REGISTER without a previous id, ROTATE or REVEAL with one; a paired wallet only
    // when primary, and only as 64 lowercase hex characters. Example: REVEAL with previousId null
    // fails the first clause, and primary false with a wallet fails the second.
    if (!("REGISTER".equals(kind) && previous == null
            || ("ROTATE".equals(kind) || "REVEAL".equals(kind)) && previous != null)
        || (!primary && pairedWallet != null)
        || (pairedWallet != null && !pairedWallet.matches("[0-9a-f]{64}"))) {
      throw unavailable();
    }
    return locked(
        requestId,
        () -> {
          byte[] actor = null;
          byte[] stored = null;
          byte[] selected = null;
          byte[] pending = null;
          try {
            // Records every request parameter plus the current device public key in Base64; every
            // later management step checks its input against this record.
            JSONObject actorRecord =
                new JSONObject()
                    .put("requestId", requestId.toString())
                    .put("kind", kind)
                    .put("previousId", previousId == null ? JSONObject.NULL : previousId)
                    .put("sessionId", sessionId)
                    .put("keyVersion", keyVersion)
                    .put(
                        "publicKeySpki",
                        Base64.encodeToString(DeviceIdentity.readPublicKey(), Base64.NO_WRAP))
                    .put("primary", primary)
                    .put(
                        "walletPublicKey",
                        pairedWallet == null ? JSONObject.NULL : pairedWallet);
            actor = actorRecord.toString().getBytes(StandardCharsets.UTF_8);
            // Saved before the intent lookup, so each call replaces the stored actor with this
            // call's parameters.
            save(requestId, "actor", actor);
            // An existing intent means an earlier call got this far; it is returned only if it
            // still matches the new actor, so a retry with the same parameters gets the same
            // intent.
            stored = read(requestId, "intent");
            if (stored != null) {
              String intent = new String(stored, StandardCharsets.UTF_8);
              validateManagementIntent(requestId, actorRecord, intent);
              return intent;
            }
            // REVEAL builds no new key: it takes the "active" profile that acceptManagement or
            // acceptTakeover filed under the credential id given as previousId.
            if ("REVEAL".equals(kind)) {
              selected = read(previous, "active");
              if (selected == null) {
                throw new LocalKeyFailure(
                    LocalKeyFailure.Kind.DATA_MISSING,
                    journal.diagnoseMissingActive(previous));
              }
              // The active profile must be 48 bytes and its first 16 bytes must name the
              // credential it was filed under.
              if (selected.length != 48 || !uuidAt(selected, 0).equals(previous)) {
                throw new LocalKeyFailure(LocalKeyFailure.Kind.RECORD_INVALID);
              }
            } else {
              // REGISTER and ROTATE create a credential under requestId chained to previous (the
              // zero UUID for REGISTER) and select its 48-byte profile from bytes 32..80.
              prepareUnlocked(requestId, previous);
              pending = read(requestId, "credential");
              if (pending == null || pending.length != 80) {
                throw unavailable();
              }
              selected = Arrays.copyOfRange(pending, 32, 80);
            }
            // validateManagementIntent, acceptManagement and displayManagement all read this
            // "selected" record later.
            save(requestId, "selected", selected);
            // Stays empty when no wallet backup is included; validateManagementIntent then
            // requires the intent's wallet_backup_json to be null.
            String walletBackup = "";
            // Same condition validateManagementIntent applies. The recovery wallet is ensured
            // first, then sealed to the credential just prepared under requestId.
            if (primary && !"REVEAL".equals(kind)) {
              CardWallet.ensureRecoveryWallet(context, pairedWallet);
              walletBackup = backupWalletUnlocked(requestId);
            }
            String intent =
                nativeManagementIntent(
                    requestId.toString(),
                    kind,
                    previousId == null ? "" : previousId,
                    descriptor(selected, 0),
                    walletBackup,
                    scope.account,
                    scope.device.toString());
            // The native intent is checked by the same rules before it is saved, so a stored
            // intent has already passed them once.
            validateManagementIntent(requestId, actorRecord, intent);
            save(requestId, "intent", intent.getBytes(StandardCharsets.UTF_8));
            return intent;
          } catch (JSONException ignored) {
            throw unavailable();
          } finally {
            if (actor != null) {
              Arrays.fill(actor, (byte) 0);
            }
            if (stored != null) {
              Arrays.fill(stored, (byte) 0);
            }
            if (selected != null) {
              Arrays.fill(selected, (byte) 0);
            }
            if (pending != null) {
              Arrays.fill(pending, (byte) 0);
            }
          }
        });
  }

  String readManagement(UUID requestId) throws GeneralSecurityException {
    return locked(
        requestId,
        () -> {
          byte[] actor = read(requestId, "actor");
          byte[] intent = read(requestId, "intent");
          try {
            if (actor == null || intent == null) {
              throw unavailable();
            }
            JSONObject actorValue = json(actor);
            JSONObject intentValue = json(intent);
            // Passes the parsed intent serialized again, not the stored text.
            validateManagementIntent(requestId, actorValue, intentValue.toString());
            // Returns an object with "actor" and "intent" keys holding both parsed records.
            return new JSONObject()
                .put("actor", actorValue)
                .put("intent", intentValue)
                .toString();
          } catch (JSONException ignored) {
            throw unavailable();
          } finally {
            if (actor != null) {
              Arrays.fill(actor, (byte) 0);
            }
            if (intent != null) {
              Arrays.fill(intent, (byte) 0);
            }
          }
        });
  }

  byte[] signManagement(UUID requestId, String responseJson) throws GeneralSecurityException {
    // The size cap applies before any lock or record read.
    if (responseJson == null || responseJson.length() > 8192) {
      throw unavailable();
    }
    return locked(
        requestId,
        () -> {
          byte[] actor = null;
          byte[] intent = null;
          byte[] intentDigest = null;
          byte[] payload = null;
          byte[] nonce = null;
          try {
            actor = read(requestId, "actor");
            intent = read(requestId, "intent");
            if (actor == null || intent == null) {
              throw unavailable();
            }
            JSONObject actorRecord = json(actor);
            JSONObject response = new JSONObject(responseJson);
            String intentJson = new String(intent, StandardCharsets.UTF_8);
            validateManagementIntent(requestId, actorRecord, intentJson);
            // The response needs exactly ten keys and must name this request, device, the actor's
            // session and key version, and the fixed commit purpose; the actor's stored public key
            // must still equal the device's current key. A missing key throws JSONException,
            // caught below.
            if (response.length() != 10
                || !requestId.toString().equals(response.getString("requestId"))
                || !scope.device.toString().equals(response.getString("deviceId"))
                || !actorRecord.getString("sessionId").equals(response.getString("sessionId"))
                || !actorRecord.getString("keyVersion").equals(response.getString("keyVersion"))
                || !"POST /api/node/mobile/v1/auth/device-recovery/commit"
                    .equals(response.getString("purpose"))
                || !actorRecord.getString("publicKeySpki")
                    .equals(
                        Base64.encodeToString(
                            DeviceIdentity.readPublicKey(), Base64.NO_WRAP))) {
              throw unavailable();
            }
            // Both digests use the same native hash bound to account and device; the intent in the
            // response must hash to the same bytes as the stored intent.
            intentDigest =
                nativeManagementHash(intentJson, scope.account, scope.device.toString());
            byte[] signedDigest =
                nativeManagementHash(
                    response.getJSONObject("intent").toString(),
                    scope.account,
                    scope.device.toString());
            try {
              // MessageDigest.isEqual compares the whole arrays without stopping at the first
              // differing byte.
              if (!MessageDigest.isEqual(intentDigest, signedDigest)) {
                throw unavailable();
              }
            } finally {
              Arrays.fill(signedDigest, (byte) 0);
            }
            String signingPayload = response.getString("signingPayload");
            String nonceValue = response.getString("nonce");
            // The nonce must be 44 Base64 characters, the padded encoding of 32 bytes; the payload
            // text is capped at 512 characters before decoding. Malformed Base64 throws
            // IllegalArgumentException, caught below.
            if (signingPayload.length() > 512 || nonceValue.length() != 44) {
              throw unavailable();
            }
            payload = Base64.decode(signingPayload, Base64.NO_WRAP);
            nonce = Base64.decode(nonceValue, Base64.NO_WRAP);
            // The decoded payload must match all these fields before anything is saved or signed.
            RecoveryManagementProof.require(
                payload,
                scope.account,
                scope.device.toString(),
                actorRecord.getString("keyVersion"),
                requestId.toString(),
                response.getString("challengeId"),
                nonce,
                actorRecord.getString("kind"),
                intentDigest);
            // acceptManagement requires this record to exist, so a receipt is only accepted after
            // signing has happened.
            save(requestId, "proof", payload);
            // Signs with exactly the fields that require checked just above.
            return DeviceIdentity.signRecoveryManagement(
                payload,
                scope.account,
                scope.device.toString(),
                actorRecord.getString("keyVersion"),
                requestId.toString(),
                response.getString("challengeId"),
                nonce,
                actorRecord.getString("kind"),
                intentDigest);
          } catch (JSONException | IllegalArgumentException ignored) {
            throw unavailable();
          } finally {
            if (actor != null) {
              Arrays.fill(actor, (byte) 0);
            }
            if (intent != null) {
              Arrays.fill(intent, (byte) 0);
            }
            if (intentDigest != null) {
              Arrays.fill(intentDigest, (byte) 0);
            }
            if (payload != null) {
              Arrays.fill(payload, (byte) 0);
            }
            if (nonce != null) {
              Arrays.fill(nonce, (byte) 0);
            }
          }
        });
  }

  byte[] signReconciliation(UUID requestId, String challengeId, String keyVersion)
      throws GeneralSecurityException {
    RecoveryScope.uuid(challengeId);
    RecoveryManagementProof.version(keyVersion);
    return locked(
        requestId,
        () -> {
          byte[] actor = null;
          byte[] intent = null;
          byte[] intentDigest = null;
          try {
            actor = read(requestId, "actor");
            intent = read(requestId, "intent");
            if (actor == null || intent == null) {
              throw unavailable();
            }
            JSONObject actorRecord = json(actor);
            String intentJson = new String(intent, StandardCharsets.UTF_8);
            validateManagementIntent(requestId, actorRecord, intentJson);
            // The requested key version must equal the one in the actor record, and the device key
            // must be unchanged since then.
            if (!actorRecord.getString("keyVersion").equals(keyVersion)
                || !actorRecord.getString("publicKeySpki")
                    .equals(
                        Base64.encodeToString(
                            DeviceIdentity.readPublicKey(), Base64.NO_WRAP))) {
              throw unavailable();
            }
            intentDigest =
                nativeManagementHash(intentJson, scope.account, scope.device.toString());
            // Unlike signManagement there is no server payload; the signature covers the actor's
            // session id, the given challenge id and the intent digest.
            return DeviceIdentity.signRecoveryReconciliation(
                scope.account,
                scope.device.toString(),
                keyVersion,
                requestId.toString(),
                actorRecord.getString("sessionId"),
                challengeId,
                intentDigest);
          } catch (JSONException ignored) {
            throw unavailable();
          } finally {
            if (actor != null) {
              Arrays.fill(actor, (byte) 0);
            }
            if (intent != null) {
              Arrays.fill(intent, (byte) 0);
            }
            if (intentDigest != null) {
              Arrays.fill(intentDigest, (byte) 0);
            }
          }
        });
  }

  void acceptManagement(UUID requestId, String receiptJson) throws GeneralSecurityException {
    if (receiptJson == null || receiptJson.length() > 1024) {
      throw unavailable();
    }
    locked(
        requestId,
        () -> {
          byte[] actor = read(requestId, "actor");
          byte[] intent = read(requestId, "intent");
          // The selected profile is what becomes the "active" record once the receipt checks out.
          byte[] key = read(requestId, "selected");
          // Only its presence is checked.
          byte[] proof = read(requestId, "proof");
          try {
            if (actor == null || intent == null || key == null || key.length != 48
                || proof == null) {
              throw unavailable();
            }
            JSONObject actorRecord = json(actor);
            JSONObject commitIntent = json(intent);
            JSONObject receipt = new JSONObject(receiptJson);
            validateManagementIntent(requestId, actorRecord, commitIntent.toString());
            if (!actorRecord.getString("publicKeySpki")
                .equals(
                    Base64.encodeToString(
                        DeviceIdentity.readPublicKey(), Base64.NO_WRAP))) {
              throw unavailable();
            }
            // The credential id comes from the stored intent, not from the receipt.
            String credentialId =
                commitIntent.getJSONObject("credential").getString("credential_id");
            // The receipt needs exactly seven keys, state COMMITTED, and request, device, kind and
            // credential id equal to local values; the selected profile's first 16 bytes must also
            // give that credential id.
            if (receipt.length() != 7
                || !"COMMITTED".equals(receipt.getString("state"))
                || !requestId.toString().equals(receipt.getString("requestId"))
                || !scope.device.toString().equals(receipt.getString("deviceId"))
                || !actorRecord.getString("kind").equals(receipt.getString("kind"))
                || !credentialId.equals(receipt.getString("credentialId"))
                || !uuidAt(key, 0).toString().equals(credentialId)) {
              throw unavailable();
            }
            // Rebuilt from checked fields so the stored receipt has exactly the seven keys
            // displayManagement compares; committedAt and expiresAt are copied as given and read
            // later by RecoveryDisplayGrant.duration.
            save(
                requestId,
                "receipt",
                new JSONObject()
                    .put("requestId", requestId.toString())
                    .put("deviceId", scope.device.toString())
                    .put("credentialId", credentialId)
                    .put("kind", actorRecord.getString("kind"))
                    .put("state", "COMMITTED")
                    .put("committedAt", receipt.getString("committedAt"))
                    .put("expiresAt", receipt.getString("expiresAt"))
                    .toString()
                    .getBytes(StandardCharsets.UTF_8));
            // Filed under the credential UUID rather than requestId, which is where a later REVEAL
            // naming this credential as previousId looks.
            save(RecoveryScope.uuid(credentialId), "active", key);
            // Operation needs a return value; null stands for none.
            return null;
          } catch (JSONException ignored) {
            throw unavailable();
          } finally {
            if (actor != null) {
              Arrays.fill(actor, (byte) 0);
            }
            if (intent != null) {
              Arrays.fill(intent, (byte) 0);
            }
            if (key != null) {
              Arrays.fill(key, (byte) 0);
            }
            if (proof != null) {
              Arrays.fill(proof, (byte) 0);
            }
          }
        });
  }

  /**
   * Result of displayManagement: the 120-character export code and the duration
   * RecoveryDisplayGrant computed for it.
   */
  static final class Display {
    final String code;
    final long duration;

    private Display(String value, long timeout) {
      code = value;
      duration = timeout;
    }
  }

  Display displayManagement(UUID requestId, String displayJson) throws GeneralSecurityException {
    if (displayJson == null || displayJson.length() > 2048) {
      throw unavailable();
    }
    return locked(
        requestId,
        () -> {
          byte[] actor = read(requestId, "actor");
          byte[] intent = read(requestId, "intent");
          byte[] receipt = read(requestId, "receipt");
          byte[] key = read(requestId, "selected");
          byte[] profile = null;
          try {
            // A stored receipt means acceptManagement completed for this request.
            if (actor == null || intent == null || receipt == null || key == null) {
              throw unavailable();
            }
            if (key.length != 48) {
              throw unavailable();
            }
            JSONObject payload = new JSONObject(displayJson);
            JSONObject actorRecord = json(actor);
            JSONObject commitIntent = json(intent);
            // The payload needs exactly four keys: sessionId and keyVersion equal to the actor's,
            // plus credential and receipt objects checked below, and the device key must be
            // unchanged.
            if (payload.length() != 4
                || !actorRecord.getString("sessionId").equals(payload.getString("sessionId"))
                || !actorRecord.getString("keyVersion").equals(payload.getString("keyVersion"))
                || !actorRecord.getString("publicKeySpki")
                    .equals(
                        Base64.encodeToString(
                            DeviceIdentity.readPublicKey(), Base64.NO_WRAP))) {
              throw unavailable();
            }
            validateManagementIntent(requestId, actorRecord, commitIntent.toString());
            if (!sameDescriptor(commitIntent.getJSONObject("credential"),
                payload.getJSONObject("credential"))) {
              throw unavailable();
            }
            JSONObject committed = json(receipt);
            JSONObject response = payload.getJSONObject("receipt");
            // Both receipts must have seven keys, and each of the seven fields must match as
            // strings.
            if (committed.length() != 7 || response.length() != 7) {
              throw unavailable();
            }
            for (String name
                : new String[] {
                  "requestId", "deviceId", "credentialId", "kind", "state", "committedAt", "expiresAt"
                }) {
              if (!committed.getString(name).equals(response.getString(name))) {
                throw unavailable();
              }
            }
            // Uses the locally stored commit and expiry times with the current wall-clock time.
            long duration =
                RecoveryDisplayGrant.duration(
                    committed.getString("committedAt"),
                    committed.getString("expiresAt"),
                    System.currentTimeMillis());
            // Only the 32-byte key is copied; the credential id goes separately as text, the same
            // split used for nativeDescriptor and nativeSeal.
            profile = Arrays.copyOfRange(key, 16, 48);
            String code = nativeEncode(profile, uuidAt(key, 0).toString());
            // 120 characters is exactly what importPrevious accepts.
            if (code == null || code.length() != 120) {
              throw unavailable();
            }
            return new Display(code, duration);
          } catch (JSONException ignored) {
            throw unavailable();
          } finally {
            if (actor != null) {
              Arrays.fill(actor, (byte) 0);
            }
            if (intent != null) {
              Arrays.fill(intent, (byte) 0);
            }
            if (receipt != null) {
              Arrays.fill(receipt, (byte) 0);
            }
            if (key != null) {
              Arrays.fill(key, (byte) 0);
            }
            if (profile != null) {
              Arrays.fill(profile, (byte) 0);
            }
          }
        });
  }

  /**
   * Shared by every management step once an intent exists. It reads "selected" itself, so it must
   * run under the requestId lock after that record is saved; it returns nothing and throws on any
   * mismatch.
   */
  private void validateManagementIntent(UUID requestId, JSONObject actor, String intentJson)
      throws GeneralSecurityException {
    byte[] key = read(requestId, "selected");
    byte[] digest = null;
    try {
      if (key == null || key.length != 48) {
        throw unavailable();
      }
      JSONObject intent = new JSONObject(intentJson);
      // Checks request_id, kind, previous_id (JSONObject.NULL on both sides when absent) and that
      // the intent's credential matches the descriptor of the selected profile.
      if (!requestId.toString().equals(intent.getString("request_id"))
          || !actor.getString("kind").equals(intent.getString("kind"))
          || !actor.get("previousId").equals(intent.get("previous_id"))
          || !sameDescriptor(new JSONObject(descriptor(key, 0)), intent.getJSONObject("credential"))
          || (actor.getBoolean("primary") && !"REVEAL".equals(actor.getString("kind")))
              != !intent.isNull("wallet_backup_json")) {
        throw unavailable();
      }
      // The intent must also hash natively to exactly 32 bytes; the digest itself is discarded.
      digest = nativeManagementHash(intentJson, scope.account, scope.device.toString());
      if (digest == null || digest.length != 32) {
        throw unavailable();
      }
    } catch (JSONException ignored) {
      throw unavailable();
    } finally {
      if (key != null) {
        Arrays.fill(key, (byte) 0);
      }
      if (digest != null) {
        Arrays.fill(digest, (byte) 0);
      }
    }
  }

  /**
   * Decodes stored record bytes as UTF-8; text that is not a JSON object throws JSONException.
   */
  private static JSONObject json(byte[] value) throws JSONException {
    return new JSONObject(new String(value, StandardCharsets.UTF_8));
  }

  /**
   * Equal only when both have exactly three keys and the three named values match; a missing key
   * throws JSONException instead of returning false.
   */
  static boolean sameDescriptor(JSONObject first, JSONObject second) throws JSONException {
    if (first.length() != 3 || second.length() != 3) {
      return false;
    }
    for (String name : new String[] {
          "credential_id", "signing_public_key", "encryption_public_key"
        }) {
      if (!first.getString(name).equals(second.getString(name))) {
        return false;
      }
    }
    return true;
  }

  /**
   * ByteBuffer.wrap with offset and length 16 places the buffer at offset, and throws
   * IndexOutOfBoundsException when fewer than 16 bytes remain.
   */
  static UUID uuidAt(byte[] value, int offset) {
    return RecoveryScope.getUuid(ByteBuffer.wrap(value, offset, 16));
  }

  /**
   * Credential id from offset..offset+16 and key from offset+16..offset+48: offset 0 for a 48-byte
   * profile, 32 for an 80-byte credential record. copyOfRange pads with zeros past the array's
   * end, so callers check lengths first.
   */
  static String descriptor(byte[] pending, int offset) throws GeneralSecurityException {
    byte[] key = Arrays.copyOfRange(pending, offset + 16, offset + 48);
    try {
      return nativeDescriptor(key, uuidAt(pending, offset).toString());
    } finally {
      Arrays.fill(key, (byte) 0);
    }
  }

  /**
   * Unlike importPrevious there is no length check on code or result; prepareTakeover checks for
   * 48 bytes.
   */
  static byte[] decodeDraft(String code) throws GeneralSecurityException {
    return nativeImport(code);
  }

  String prepareTakeover(
      UUID sessionId, byte[] imported, String credentialJson, String backup)
      throws GeneralSecurityException {
    return locked(sessionId, () -> {
      byte[] pending = null;
      byte[] key = null;
      byte[] snapshot = null;
      try {
        if (imported == null || imported.length != 48) {
          throw unavailable();
        }
        // The imported profile must produce exactly the descriptor the caller passes in
        // credentialJson.
        if (!sameDescriptor(
            new JSONObject(descriptor(imported, 0)), new JSONObject(credentialJson))) {
          throw unavailable();
        }
        // Stored before any wallet work, so restoreWallet can use it for this session as well.
        save(sessionId, "previous", imported);
        if (backup != null) {
          JSONObject backupJson = new JSONObject(backup);
          // The wallet key comes from the backup's own context object, then goes to both the
          // digest and the open call.
          String wallet = backupJson.getJSONObject("context").getString("wallet_public_key");
          nativeBackupDigest(backup, credentialJson, scope.account, scope.device.toString(), wallet);
          key = Arrays.copyOfRange(imported, 16, 48);
          snapshot =
              nativeOpen(
                  key,
                  uuidAt(imported, 0).toString(),
                  backup,
                  scope.account,
                  scope.device.toString(),
                  wallet);
          // The restore's return value is not used here.
          CardWallet.restoreRecoveryWallet(context, snapshot, wallet);
        }
        // Chains the new credential to the imported one, so a retry for the same session with a
        // different imported profile fails in prepareUnlocked.
        prepareUnlocked(sessionId, uuidAt(imported, 0));
        pending = read(sessionId, "credential");
        if (pending == null || pending.length != 80) {
          throw unavailable();
        }
        String nextBackup = null;
        // A new backup is sealed only when an old one was restored; it covers the restored wallet
        // under the new credential.
        if (backup != null) {
          nextBackup = backupWalletUnlocked(sessionId);
        }
        // Returns "nextCredential" as a descriptor object and "nextWalletBackupJson" as text or
        // JSON null.
        return new JSONObject()
            .put("nextCredential", new JSONObject(descriptor(pending, 32)))
            .put("nextWalletBackupJson", nextBackup == null ? JSONObject.NULL : nextBackup)
            .toString();
      } catch (JSONException ignored) {
        throw unavailable();
      } finally {
        if (pending != null) {
          Arrays.fill(pending, (byte) 0);
        }
        if (key != null) {
          Arrays.fill(key, (byte) 0);
        }
        if (snapshot != null) {
          Arrays.fill(snapshot, (byte) 0);
        }
      }
    });
  }

  void acceptTakeover(UUID sessionId, String credentialJson) throws GeneralSecurityException {
    locked(sessionId, () -> {
      byte[] next = null;
      byte[] pending = read(sessionId, "credential");
      try {
        if (pending == null || pending.length != 80) {
          throw unavailable();
        }
        // Bytes 32..80 are the new credential's 48-byte profile.
        next = Arrays.copyOfRange(pending, 32, 80);
        if (!sameDescriptor(new JSONObject(descriptor(next, 0)), new JSONObject(credentialJson))) {
          throw unavailable();
        }
        // Filed under its own credential UUID as "active", the same place acceptManagement stores
        // committed profiles and REVEAL reads them.
        save(uuidAt(next, 0), "active", next);
        return null;
      } catch (JSONException ignored) {
        throw unavailable();
      } finally {
        if (pending != null) {
          Arrays.fill(pending, (byte) 0);
        }
        if (next != null) {
          Arrays.fill(next, (byte) 0);
        }
      }
    });
  }

  /**
   * Passes the bytes as given, whereas rebuildBackup slices the 32-byte key out of a profile
   * first.
   */
  static String seal(
      byte[] profile, String credentialId, byte[] snapshot, int account, String device)
      throws GeneralSecurityException {
    return nativeSeal(profile, credentialId, snapshot, account, device);
  }

  /**
   * Lets lambdas in this class be typed as this Operation while the journal accepts them as its
   * own.
   */
  interface Operation<T> extends RecoveryJournal.Operation<T> {}

  /**
   * Most failures in this class map to this single message; prepareManagement's LocalKeyFailure is
   * the one other kind thrown here.
   */
  private static GeneralSecurityException unavailable() {
    return new GeneralSecurityException("Device recovery storage unavailable");
  }

  private static native byte[] nativeGenerate();

  private static native byte[] nativeImport(String code);

  private static native String nativeDescriptor(byte[] profile, String credentialId);

  private static native String nativeSeal(
      byte[] profile, String credentialId, byte[] snapshot, int account, String device);

  private static native byte[] nativeOpen(
      byte[] profile, String credentialId, String backupJson, int account, String device, String wallet);

  private static native String nativeBackupDigest(
      String backupJson, String credentialJson, int account, String device, String wallet);

  private static native String nativeSign(byte[] profile, String credentialId, String device, long counter);

  private static native String nativeEncode(byte[] profile, String credentialId);

  private static native byte[] nativeManagementHash(String intentJson, int account, String device);

  private static native String nativeManagementIntent(
      String requestId,
      String kind,
      String previousId,
      String credentialJson,
      String walletBackupJson,
      int account,
      String device);

  static {
    // Loaded during class initialization, before any native method can run; if loading fails,
    // initializing the class fails.
    System.loadLibrary("dalsalin_node_p2p_android");
  }
}
