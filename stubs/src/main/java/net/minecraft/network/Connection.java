// Stand-in for Minecraft's network Connection: the mod only holds and drops references to it.
package net.minecraft.network;

/**
 * Empty here, unlike Minecraft's Connection, a Netty channel handler that sends and receives
 * packets.
 */
public class Connection {
}
