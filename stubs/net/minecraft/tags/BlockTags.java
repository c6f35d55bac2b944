// Stand-in for the game's block tags: the one the mod reads.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> OCCLUDES_VIBRATION_SIGNALS =
            new TagKey<>(Identifier.withDefaultNamespace("occludes_vibration_signals"));

    private BlockTags() {}
}
