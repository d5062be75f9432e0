/*
 * The mixin implementation sets the listener's Connection field to null, so later reads of that
 * field see null.
 */
package com.veldara.mysticmonstrosityfixes.leaks;

/** Implemented on ClientPacketListener: drops the listener's reference to its connection. */
public interface ClientNetworkConnectionClearer {
    void mmf$clearNetworkConnection();
}
