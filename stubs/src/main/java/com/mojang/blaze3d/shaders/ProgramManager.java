// Stand-in for Mojang's ProgramManager: only the members the mod calls.
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;

public final class ProgramManager {
    /**
     * The game asserts the render thread first; this stub calls straight through.
     */
    public static void glUseProgram(int program) {
        GlStateManager._glUseProgram(program);
    }
}
