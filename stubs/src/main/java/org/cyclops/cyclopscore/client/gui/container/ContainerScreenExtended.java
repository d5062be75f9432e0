// Stand-in for Cyclops Core's ContainerScreenExtended: the base of the mod's container screens.
package org.cyclops.cyclopscore.client.gui.container;

public abstract class ContainerScreenExtended {
}
