/*
 * Stops two bundled sprite finder node classes from indexing any sprite whose m_118409_ value is
 * 1.0 or more, by cancelling add at its start. @Pseudo lets the mixin load without error when
 * either target class is absent.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.blockatlas;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = {
                "dev.technici4n.moderndynamics.thirdparty.fabric.SpriteFinderImpl$Node",
                "appeng.thirdparty.fabric.SpriteFinderImpl$Node"
        },
        remap = false
)
public class SpriteFinderPageMixin {
    @Inject(method = "add", at = @At("HEAD"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$skipLaterPage(TextureAtlasSprite sprite, CallbackInfo callback) {
        if (sprite.m_118409_() >= 1.0F) {
            callback.cancel();
        }
    }
}
