/*
 * Takes and returns nothing; a LocalPlayer is cast to this interface to reach the hook.
 */
package com.veldara.mysticmonstrosityfixes.leaks;

/** Implemented on LocalPlayer: drops the player's reference to its packet listener. */
public interface LocalPlayerConnectionClearer {
    void mmf$clearConnection();
}
