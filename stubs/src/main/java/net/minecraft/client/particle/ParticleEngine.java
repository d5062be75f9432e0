// Stand-in for Minecraft's ParticleEngine: only the members the mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class ParticleEngine {
    protected ClientLevel f_107287_;

    /** setLevel */
    public void m_107342_(ClientLevel level) {
        // Unlike Minecraft, the particles already alive are not cleared.
        this.f_107287_ = level;
    }
}
