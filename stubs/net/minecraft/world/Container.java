// Stand-in for an item container.
package net.minecraft.world;

public interface Container {}
