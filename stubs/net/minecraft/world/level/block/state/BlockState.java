// Stand-in for the game's block state: the tags its block carries.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BlockState {
    public static final BlockState AIR = new BlockState(Set.of());
    private final Set<TagKey<Block>> tags;

    public BlockState(Set<TagKey<Block>> tags) {
        this.tags = Set.copyOf(tags);
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }
}
