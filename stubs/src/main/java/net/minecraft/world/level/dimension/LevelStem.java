// Stand-in for the host's net.minecraft.world.level.dimension.LevelStem (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension as registered: its type and its chunk generator. */
public final class LevelStem {
    public static final ResourceKey<LevelStem> OVERWORLD = ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<LevelStem> NETHER = ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<LevelStem> END = ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.withDefaultNamespace("the_end"));

    private final Holder<DimensionType> type;
    private final ChunkGenerator generator;

    public LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
        this.type = type;
        this.generator = generator;
    }

    public Holder<DimensionType> type() {
        return type;
    }

    public ChunkGenerator generator() {
        return generator;
    }
}
