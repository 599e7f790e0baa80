// Stand-in for the host's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui.screens.worldselection;

import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

/**
 * The Create World screen with its usual layout: the game tab's option buttons as content and
 * the Create/Cancel footer. Only Cancel does something (back to the last screen).
 */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(Screen lastScreen, WorldCreationContext settings) {
        super(Component.literal("Create New World"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(settings);
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    /**
     * Opened for a new world, as from the title screen: the world's dimensions are the vanilla
     * three and, from an enabled datapack, one more noise-based one (datapack:deep_caves).
     * Nothing is decoded before the world is made, so each generator only names its settings and biome.
     */
    public static void openFresh(Minecraft minecraft, Screen lastScreen) {
        MappedRegistry<LevelStem> dimensions = new MappedRegistry<>(Registries.LEVEL_STEM);
        dimensions.register(LevelStem.OVERWORLD, noiseStem(DimensionType.overworld(), "overworld", "plains"));
        dimensions.register(LevelStem.NETHER, noiseStem(DimensionType.nether(), "nether", "nether_wastes"));
        dimensions.register(LevelStem.END, noiseStem(DimensionType.end(), "end", "the_end"));
        dimensions.register(ResourceLocation.fromNamespaceAndPath("datapack", "deep_caves"),
                noiseStem(DimensionType.overworld(), "caves", "dripstone_caves"));
        minecraft.setScreen(new CreateWorldScreen(lastScreen, new WorldCreationContext(dimensions)));
    }

    private static LevelStem noiseStem(DimensionType type, String settings, String biome) {
        Holder<Biome> biomeHolder = new Holder.Reference<>(
                ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(biome)), null);
        return new LevelStem(Holder.direct(type), new NoiseBasedChunkGenerator(
                new MultiNoiseBiomeSource(Map.of(new Climate.ParameterPoint(0, 0, 0, 0, 0, 0), biomeHolder)),
                new Holder.Reference<>(ResourceKey.create(Registries.NOISE_SETTINGS,
                        ResourceLocation.withDefaultNamespace(settings)), null)));
    }

    @Override
    protected void init() {
        int left = width / 2 - 105;
        addRenderableWidget(Button.builder(Component.literal("Game Mode: Survival"), button -> {
        }).bounds(left, 60, 210, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Difficulty: Normal"), button -> {
        }).bounds(left, 84, 210, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Allow Commands: OFF"), button -> {
        }).bounds(left, 108, 210, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Create New World"), button -> {
        }).bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
