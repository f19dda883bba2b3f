/*
 * Declares the JNI calls of the P2P peer; the native library loads when the class initializes. The
 * long returned by nativeCreate is the handle passed to the per-peer calls until nativeClose.
 */
package com.dalsalin.node;

final class NativeP2pPeer {
    static { System.loadLibrary("dalsalin_node_p2p_android"); }
    private NativeP2pPeer() {}
    static native long nativeCreate(String user, String device, long expires, String key);
    static native void nativeClose(long id);
    static native void nativeUpdate(long id, String hash, String inventory, long speed);
    static native String nativeExchange(long id);
    static native String nativeLocal(long id);
    static native String nativeSpeedSnapshot(long id);
    static native String nativeReplySummary(String local, String response);
    static native byte[] nativeSigningPayload(String command);
}
