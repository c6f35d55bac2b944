/*
 * Decides which game sounds are muted: either everything except the player's own damage sounds, or
 * only the music category. The two flags are static and volatile because they are set from the
 * client side through apply and read wherever silences is called. apply refreshes category volumes
 * after a change so sounds already playing pick up the new state.
 */
package com.prineto.navidromecraft.client.audio;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Local noise cancelling: silences game sounds, or only the game's music. */
public final class NoiseCancelling {
  /** A damage sound this close to the player counts as the player's own. */
  private static final double OWN_SOUND_BLOCKS = 1.5;

  /**
   * Full cancelling takes priority: while it is on, musicSilenced is not consulted.
   */
  private static volatile boolean active;

  /** Silences only the game's music. */
  private static volatile boolean musicSilenced;

  private NoiseCancelling() {}

  /** Whether a sound of the given category should be muted. */
  public static boolean silences(SoundSource source, SoundInstance sound) {
    if (active) return !getsThrough(sound);
    return musicSilenced && source == SoundSource.MUSIC;
  }

  /**
   * The player still needs to hear that they are being attacked: damage sounds right at
   * the player's position get through; everything else is muted.
   */
  private static boolean getsThrough(SoundInstance sound) {
    // Sounds relative to the listener have no world position to compare, so they are muted too.
    if (sound == null || sound.isRelative()) return false;
    Identifier id = sound.getIdentifier();
    String path = id.getPath();
    boolean damage =
        id.getNamespace().equals("minecraft")
            && (path.startsWith("entity.player.hurt")
                || path.equals("entity.player.death")
                || path.equals("enchant.thorns.hit"));
    if (!damage) return false;
    LocalPlayer player = Minecraft.getInstance().player;
    // The check uses squared distance, so the 1.5 block limit becomes 2.25. A hurt sound 1 block
    // away gets through; one 2 blocks away does not. With no local player, nothing gets through.
    return player != null
        && player.position().distanceToSqr(sound.getX(), sound.getY(), sound.getZ())
            <= OWN_SOUND_BLOCKS * OWN_SOUND_BLOCKS;
  }

  /**
   * Apply the local flags and refresh the volume of the categories affected by the
   * change, so that sounds already playing follow it.
   */
  static void apply(Minecraft client, boolean cancelAll, boolean silenceMusic) {
    // The old values are compared before they are overwritten, so only a real change triggers a
    // volume refresh.
    boolean allChanged = active != cancelAll;
    boolean musicChanged = musicSilenced != silenceMusic;
    active = cancelAll;
    musicSilenced = silenceMusic;
    // Toggling full cancelling can affect every category, so all of them are refreshed. A change
    // to music alone refreshes only MUSIC.
    if (allChanged) {
      for (SoundSource source : SoundSource.values()) {
        client.getSoundManager().refreshCategoryVolume(source);
      }
    } else if (musicChanged) {
      client.getSoundManager().refreshCategoryVolume(SoundSource.MUSIC);
    }
  }
}
