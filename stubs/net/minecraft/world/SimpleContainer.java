// Stand-in for a plain item container, such as a chest's.
package net.minecraft.world;

public class SimpleContainer implements Container {}
