/*
 * Calls the noise-cancelling handler of SoundEngineMixin directly through Harness.callHandler,
 * with an anonymous subclass as the instance, and reads its answer from a CallbackInfoReturnable
 * named calculateVolume. With headphones on and noise cancelling enabled, the handler returns 0
 * for an ambient sound. After the client leaves the server, the same kind of sound leaves the
 * callback uncancelled.
 */
package com.prineto.navidromecraft.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.prineto.navidromecraft.client.Harness;
import com.prineto.navidromecraft.protocol.Message;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.Host;
import standin.Server;

/** The mixins' handlers need no target instance, so they are called here as Mixin would. */
class MixinHandlersTest {
    @Test
    void soundEngineHandlerAnswersZeroForSilencedSounds() throws Exception {
        Server server = Harness.joinServer();
        try {
            Harness.player(0, 64, 0, "navidromecraft:headphones");
            Harness.send(server, new Message.NoiseCancel(true));
            Host.tick(1);
            SoundInstance sound = new SimpleSoundInstance(Identifier.parse("minecraft:ambient.cave"), SoundSource.AMBIENT,
                    1F, 1F, RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, 5, 64, 0, false);
            // The true argument makes the callback cancellable, which it must be for the handler
            // to set a return value.
            CallbackInfoReturnable<Float> result = new CallbackInfoReturnable<>("calculateVolume", true);
            Harness.callHandler(SoundEngineMixin.class, new SoundEngineMixin() {}, "navidromecraft$noiseCancelling", sound, result);
            assertEquals(0F, result.getReturnValue());
        } finally {
            // The client leaves even if an assertion fails, and the second call depends on this:
            // it runs with no server and must not cancel.
            Harness.leave();
        }
        CallbackInfoReturnable<Float> result = new CallbackInfoReturnable<>("calculateVolume", true);
        Harness.callHandler(SoundEngineMixin.class, new SoundEngineMixin() {}, "navidromecraft$noiseCancelling",
                new SimpleSoundInstance(Identifier.parse("minecraft:ambient.cave"), SoundSource.AMBIENT, 1F, 1F,
                        RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, 5, 64, 0, false), result);
        assertFalse(result.isCancelled());
    }
}
