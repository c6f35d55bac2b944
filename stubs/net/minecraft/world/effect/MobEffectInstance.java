// Stand-in for an active status effect.
package net.minecraft.world.effect;

public record MobEffectInstance(String effect) {}
