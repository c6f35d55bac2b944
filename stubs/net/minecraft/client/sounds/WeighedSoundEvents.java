// Stand-in for the game's sound event set, carrying its subtitle.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    private final Identifier location;
    private final Component subtitle;

    public WeighedSoundEvents(Identifier location, String subtitle) {
        this.location = location;
        // The text is literal here, whereas the game translates this key.
        this.subtitle = subtitle == null ? null : Component.literal(subtitle);
    }

    public Component getSubtitle() {
        return subtitle;
    }
}
