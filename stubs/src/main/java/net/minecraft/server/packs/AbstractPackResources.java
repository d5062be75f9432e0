// Stand-in for Minecraft's AbstractPackResources: the pack id.
package net.minecraft.server.packs;

public abstract class AbstractPackResources implements PackResources {
    private final String name;

    protected AbstractPackResources(String name) {
        this.name = name;
    }

    @Override
    public String m_5542_() {
        return name;
    }
}
