// Stand-in for the custom model data component: its strings.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<String> strings) {}
