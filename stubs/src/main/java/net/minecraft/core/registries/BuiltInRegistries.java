// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: the built-in registries that mods fill through RegisterEvent.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;

public final class BuiltInRegistries {
    public static final Registry<MapCodec<? extends DensityFunction>> DENSITY_FUNCTION_TYPE =
            new MappedRegistry<>(Registries.DENSITY_FUNCTION_TYPE);
    public static final Registry<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATOR =
            new MappedRegistry<>(Registries.CHUNK_GENERATOR);
    /**
     * Only two here; the host lists every built-in registry, blocks and items included.
     */
    public static final List<Registry<?>> REGISTRIES = List.of(DENSITY_FUNCTION_TYPE, CHUNK_GENERATOR);

    private BuiltInRegistries() {
    }
}
