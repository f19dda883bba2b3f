/*
 * All state is static and guarded by the class lock, so at most one of capacity work and a peer
 * holds the gate.
 */
package com.dalsalin.node;

/** One network transfer owner at a time; a waiting peer cancels capacity work. */
public final class NodeNetworkTransferGate {
    private static Runnable capacityCancel;
    private static boolean peerWaiting;
    private static boolean peerActive;

    private NodeNetworkTransferGate() {}

    public static synchronized boolean beginCapacity(Runnable cancel) {
        // Capacity is refused while a peer is active or waiting, so a waiting peer cannot be
        // overtaken by new capacity work.
        if (capacityCancel != null || peerActive || peerWaiting) return false;
        capacityCancel = cancel; return true;
    }

    public static synchronized void endCapacity() { capacityCancel = null; }

    public static boolean beginPeer() {
        Runnable cancelOwner;
        synchronized (NodeNetworkTransferGate.class) {
            peerWaiting = true;
            cancelOwner = capacityCancel;
            if (cancelOwner == null && !peerActive) { peerActive = true; peerWaiting = false; return true; }
        }
        // The cancel callback runs outside the lock, so it can call endCapacity. peerWaiting stays
        // set and blocks new capacity work, and a later beginPeer can succeed once endCapacity
        // clears the owner.
        if (cancelOwner != null) cancelOwner.run();
        return false;
    }

    public static synchronized void endPeer() {
        peerActive = false; peerWaiting = false;
    }
}
