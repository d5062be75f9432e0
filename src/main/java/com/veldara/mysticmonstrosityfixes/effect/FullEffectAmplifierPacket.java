/*
 * Declares one method that returns an effect amplifier as an int.
 */
package com.veldara.mysticmonstrosityfixes.effect;

public interface FullEffectAmplifierPacket {

    int mmf$getEffectAmplifier();
}
