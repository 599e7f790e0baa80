/*
 * Edits a stored dimension stack: the top-to-bottom order of dimensions, the connection mode at
 * each boundary between neighbours, the spawn dimension and optional Overworld floor and ceiling
 * overrides. The constructor loads the data from StackConfigStore and keeps it as mutable fields.
 * Every edit changes those fields and calls rebuildWidgets, which throws away all widgets and row
 * previews and lays them out again from the current state. The nested picker screens hand their
 * choice back through a callback. Saving writes the fields back through StackConfigStore and
 * refreshes the height config, while cancelling returns to the parent without writing anything.
 */
package com.altetia.tectoniclayers.client;

import com.altetia.tectoniclayers.TectonicLayersConfig;
import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.stack.StackConfigStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

public final class TectonicLayersConfigScreen extends Screen {
    /**
     * Grid that slider heights snap to. For example, -100 becomes round(-6.25) * 16 = -96.
     */
    private static final int HEIGHT_STEP = 16;

    private final Screen parent;
    /**
     * Null when the screen was opened from a parent that is not a CreateWorldScreen. In that case
     * resolveAvailableDimensions only offers the End and the Nether.
     */
    private final CreateWorldScreen createWorldScreen;
    private final List<ResourceKey<LevelStem>> stackTopToBottom;
    /**
     * Keyed by StackConfigStore.connectionKey(upper id, lower id). A pair with no entry is treated
     * as AUTO.
     */
    private final Map<String, StackConnectionMode> boundaryModes;

    private ResourceKey<LevelStem> spawnStem;
    /**
     * Null means no override, and the effective value falls back to the configured natural height
     * from TectonicLayersConfig.
     */
    private Integer overworldMinYOverride;
    private Integer overworldMaxYOverride;
    private Button spawnButton;
    private Button addButton;
    /**
     * Filled during each rebuildWidgets and read by render to draw one colour swatch per stack
     * row, so it must be cleared together with the widgets.
     */
    private final List<RowPreview> rowPreviews = new ArrayList<>();

    TectonicLayersConfigScreen(Screen parent) {
        // Reuses the parent as the world-creation screen when it is one, so the
        // available-dimension lookup can read its datapack registry.
        this(parent, parent instanceof CreateWorldScreen createWorldScreen ? createWorldScreen : null);
    }

    TectonicLayersConfigScreen(Screen parent, CreateWorldScreen createWorldScreen) {
        super(Component.literal("Tectonic Layers"));
        this.parent = parent;
        this.createWorldScreen = createWorldScreen;

        StackConfigStore.StackConfigData data = StackConfigStore.load();
        this.stackTopToBottom = new ArrayList<>();
        for (String id : data.stackTopToBottom()) {
            // Stored ids are turned back into stem keys in the same top-to-bottom order.
            stackTopToBottom.add(StackConfigStore.toStem(id));
        }

        this.boundaryModes = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : data.boundaryModes().entrySet()) {
            // A stored mode name that is not a StackConnectionMode constant is dropped here, so
            // that boundary falls back to AUTO instead of failing the load.
            try {
                boundaryModes.put(entry.getKey(), StackConnectionMode.valueOf(entry.getValue()));
            } catch (IllegalArgumentException ignored) {
            }
        }

        this.spawnStem = StackConfigStore.toStem(data.spawnDimensionId());
        // The spawn must be a member of the stack. A stored spawn outside it falls back to the
        // Overworld when present, otherwise to the top entry.
        if (!stackTopToBottom.contains(this.spawnStem)) {
            this.spawnStem = stackTopToBottom.contains(LevelStem.OVERWORLD)
                    ? LevelStem.OVERWORLD : stackTopToBottom.get(0);
        }

        this.overworldMinYOverride = data.overworldMinYOverride();
        this.overworldMaxYOverride = data.overworldMaxYOverride();
    }

    @Override
    protected void init() {
        rebuildWidgets();
    }

    /**
     * Rebuilds the whole layout from state. Because y accumulates downward, every row and boundary
     * button after an insert or removal shifts automatically.
     */
    protected void rebuildWidgets() {
        clearWidgets();
        rowPreviews.clear();
        int left = panelLeft();
        int width = panelWidth();
        int y = 52;

        addRenderableOnly(new StringWidget(left, y, width, 12,
                Component.literal("Orden de arriba hacia abajo: asi se apilan las dimensiones en el mundo."),
                this.font).alignLeft());
        y += 14;
        addRenderableOnly(new StringWidget(left, y, width, 12,
                Component.literal("El Overworld es el ancla jugable; podes mover Nether/End, quitar capas y elegir fronteras."),
                this.font).alignLeft());
        y += 26;

        addRenderableOnly(new StringWidget(left, y, width, 12, Component.literal("Spawn y altura"), this.font).alignLeft());
        y += 16;

        this.spawnButton = addRenderableWidget(Button.builder(
                        Component.literal("Spawn inicial: " + displayName(spawnStem)),
                        button -> Minecraft.getInstance().setScreen(new StemPickerScreen(
                                this,
                                Component.literal("Elegir spawn"),
                                new ArrayList<>(stackTopToBottom),
                                picked -> {
                                    // Rebuilding is needed so the spawn button label shows the
                                    // newly picked dimension.
                                    spawnStem = picked;
                                    rebuildWidgets();
                                })))
                .bounds(left, y, width, 20)
                .build());
        y += 28;

        // Floor slider. It starts at the override when one is set, otherwise at the natural floor.
        addRenderableWidget(new HeightSlider(
                left, y, width - 42, 20,
                "Piso Overworld", -2048, -16,
                overworldMinYOverride, naturalOverworldMinY(),
                value -> {
                    // Keeps the floor at least 64 blocks below the effective ceiling. For example,
                    // with a ceiling of 320 a slider value of 300 is stored as 256.
                    overworldMinYOverride = Math.min(value, effectiveOverworldMaxY() - 64);
                }));
        addRenderableWidget(Button.builder(Component.literal("R"), button -> {
            // Clearing the override and rebuilding recreates the slider at the natural value,
            // showing the Auto label.
            overworldMinYOverride = null;
            rebuildWidgets();
        }).bounds(left + width - 36, y, 32, 20).build());
        y += 24;

        addRenderableWidget(new HeightSlider(
                left, y, width - 42, 20,
                "Techo Overworld", 128, 2048,
                overworldMaxYOverride, naturalOverworldMaxY(),
                value -> {
                    // Mirror of the floor rule: the ceiling stays at least 64 above the effective
                    // floor, so a floor of -64 forces any ceiling of 0 or below up to 0.
                    overworldMaxYOverride = Math.max(value, effectiveOverworldMinY() + 64);
                }));
        addRenderableWidget(Button.builder(Component.literal("R"), button -> {
            overworldMaxYOverride = null;
            rebuildWidgets();
        }).bounds(left + width - 36, y, 32, 20).build());
        y += 28;

        addRenderableOnly(new StringWidget(left, y, width, 12, Component.literal("Capas activas"), this.font).alignLeft());
        y += 16;

        for (int i = 0; i < stackTopToBottom.size(); i++) {
            ResourceKey<LevelStem> stem = stackTopToBottom.get(i);
            boolean isOverworld = stem == LevelStem.OVERWORLD;
            int rowY = y;
            // The index is copied into a local so the button lambdas can capture it for move and
            // remove.
            int index = i;

            rowPreviews.add(new RowPreview(stem, left + 4, rowY + 3));

            // Disabled button that serves only as a numbered label. Its action is empty.
            Button nameButton = addRenderableWidget(Button.builder(
                            Component.literal((index + 1) + ". " + displayName(stem) + (isOverworld ? "  [ancla]" : "")),
                            button -> {
                            })
                    .bounds(left + 22, rowY, width - 192, 20)
                    .build());
            nameButton.active = false;

            Button up = addRenderableWidget(Button.builder(Component.literal("Subir"), button -> move(index, -1))
                    .bounds(left + width - 164, rowY, 50, 20)
                    .build());
            // The top row cannot move up and the bottom row cannot move down, matching the bounds
            // check in move.
            up.active = index > 0;

            Button down = addRenderableWidget(Button.builder(Component.literal("Bajar"), button -> move(index, 1))
                    .bounds(left + width - 110, rowY, 50, 20)
                    .build());
            down.active = index < stackTopToBottom.size() - 1;

            Button remove = addRenderableWidget(Button.builder(Component.literal("Quitar"), button -> remove(index))
                    .bounds(left + width - 56, rowY, 56, 20)
                    .build());
            // The Overworld row's remove button is disabled, and remove also refuses it.
            remove.active = !isOverworld;

            y += 24;

            // One boundary button between each adjacent pair, so a stack of n rows gets n-1
            // boundary buttons.
            if (i < stackTopToBottom.size() - 1) {
                ResourceKey<LevelStem> upper = stackTopToBottom.get(i);
                ResourceKey<LevelStem> lower = stackTopToBottom.get(i + 1);
                String key = boundaryKey(upper, lower);
                StackConnectionMode mode = boundaryModes.getOrDefault(key, StackConnectionMode.AUTO);
                // The label shows both the stored mode and what it resolves to. AUTO resolves
                // through autoModeFor, so for example Overworld above End reads "AUTO-label /
                // ISLANDS-label".
                String resolved = mode == StackConnectionMode.AUTO ? autoModeFor(upper, lower).label() : mode.label();
                addRenderableWidget(Button.builder(
                                Component.literal("Frontera " + shortName(upper) + " -> " + shortName(lower) + ": " + mode.label() + " / " + resolved),
                                button -> {
                                    // Stores the next mode in the cycle after the one captured at
                                    // build time, then rebuilds so the label and captured mode are
                                    // refreshed.
                                    boundaryModes.put(key, mode.next());
                                    rebuildWidgets();
                                })
                        .bounds(left + 16, y, width - 16, 20)
                        .build());
                y += 24;
            }
        }

        // The add button sits 8 below the last row but never lower than 30 above the screen
        // bottom, which keeps it clear of the Save and Cancel row at height - 28.
        int footerY = Math.min(this.height - 30, y + 8);
        addButton = addRenderableWidget(Button.builder(
                        Component.literal("+ Agregar dimension"),
                        button -> Minecraft.getInstance().setScreen(new StemPickerScreen(
                                this,
                                Component.literal("Agregar dimension"),
                                resolveAvailableDimensions(),
                                picked -> {
                                    // Prevents a duplicate entry if the same dimension is already
                                    // in the stack.
                                    if (!stackTopToBottom.contains(picked)) {
                                        stackTopToBottom.add(picked);
                                        rebuildWidgets();
                                    }
                                })))
                .bounds(left, footerY, 180, 20)
                .build());
        // Disabled when no dimension is left to add. The list is computed again here, separately
        // from the one the button passes to the picker.
        addButton.active = !resolveAvailableDimensions().isEmpty();

        addRenderableWidget(Button.builder(Component.literal("Guardar"), button -> saveAndClose())
                .bounds(left + width - 160, this.height - 28, 75, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancelar"), button -> onClose())
                .bounds(left + width - 80, this.height - 28, 75, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = panelLeft() - 12;
        int right = panelLeft() + panelWidth() + 12;
        int top = 34;
        int bottom = this.height - 36;
        // Translucent panel behind the content, with a two-pixel accent strip along its top edge.
        graphics.fill(left, top, right, bottom, 0xCC101217);
        graphics.fill(left, top, right, top + 2, 0xFF5AA889);
        graphics.drawCenteredString(this.font, "Tectonic Layers: Stack del mundo", this.width / 2, 15, 0xF5F1E8);
        graphics.drawCenteredString(this.font, "Configura capas, spawn y fronteras antes de crear el mundo.", this.width / 2, 28, 0xB7C4BD);

        for (RowPreview preview : rowPreviews) {
            // The colour helpers return plain RGB, so OR-ing in 0xFF000000 makes each swatch fully
            // opaque. The inner square is inset by 2 on each side of the 14-pixel square.
            graphics.fill(preview.x(), preview.y(), preview.x() + 14, preview.y() + 14, 0xFF000000 | previewColor(preview.stem()));
            graphics.fill(preview.x() + 2, preview.y() + 2, preview.x() + 12, preview.y() + 12, 0xFF000000 | innerPreviewColor(preview.stem()));
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    private void saveAndClose() {
        // Stems are saved as their full location strings, for example "minecraft:the_nether", in
        // stack order.
        List<String> ids = stackTopToBottom.stream().map(stem -> stem.location().toString()).toList();

        Map<String, String> serializedModes = new LinkedHashMap<>();
        for (Map.Entry<String, StackConnectionMode> entry : boundaryModes.entrySet()) {
            // Modes are stored by enum name, the same form the constructor reads back with
            // valueOf.
            serializedModes.put(entry.getKey(), entry.getValue().name());
        }

        StackConfigStore.StackConfigData saved = new StackConfigStore.StackConfigData(
                ids,
                spawnStem.location().toString(),
                serializedModes,
                overworldMinYOverride,
                overworldMaxYOverride);
        StackConfigStore.save(saved);
        TectonicLayersMod.LOGGER.info("Saved stack config from UI: stack={} spawn={} overworldMinOverride={} overworldMaxOverride={}",
                saved.stackTopToBottom(), saved.spawnDimensionId(), saved.overworldMinYOverride(), saved.overworldMaxYOverride());
        // Refreshes the height config after the file is written, so the new overrides take effect
        // without a restart.
        TectonicLayersMod.refreshTectonicHeightConfig();
        onClose();
    }

    private void move(int index, int delta) {
        // Removing the element and inserting it at target swaps it with its neighbour when delta
        // is ±1. For example, [A, B, C] with move(2, -1) gives [A, C, B].
        int target = index + delta;
        if (index < 0 || index >= stackTopToBottom.size() || target < 0 || target >= stackTopToBottom.size()) {
            return;
        }
        ResourceKey<LevelStem> stem = stackTopToBottom.remove(index);
        stackTopToBottom.add(target, stem);
        rebuildWidgets();
    }

    private void remove(int index) {
        if (index < 0 || index >= stackTopToBottom.size()) {
            return;
        }
        ResourceKey<LevelStem> stem = stackTopToBottom.get(index);
        // The Overworld is the anchor and cannot leave the stack, even if called directly.
        if (stem == LevelStem.OVERWORLD) {
            return;
        }
        stackTopToBottom.remove(index);
        // Removing the spawn dimension moves spawn back to the Overworld, or to the top entry.
        if (!stackTopToBottom.contains(spawnStem)) {
            spawnStem = stackTopToBottom.contains(LevelStem.OVERWORLD)
                    ? LevelStem.OVERWORLD : stackTopToBottom.get(0);
        }
        pruneBoundaryModes();
        rebuildWidgets();
    }

    /**
     * Keeps only the mode entries whose key still names a currently adjacent pair. For example,
     * removing B from [A, B, C] drops the keys for A/B and B/C and leaves only A/C valid.
     */
    private void pruneBoundaryModes() {
        Set<String> valid = new LinkedHashSet<>();
        for (int i = 0; i < stackTopToBottom.size() - 1; i++) {
            valid.add(boundaryKey(stackTopToBottom.get(i), stackTopToBottom.get(i + 1)));
        }
        boundaryModes.keySet().removeIf(key -> !valid.contains(key));
    }

    private List<ResourceKey<LevelStem>> resolveAvailableDimensions() {
        Set<ResourceKey<LevelStem>> result = new LinkedHashSet<>();
        // The datapack dimensions come from the world-creation settings. Only stems using a
        // noise-based generator that are not yet in the stack qualify.
        if (createWorldScreen != null) {
            WorldCreationContext settings = createWorldScreen.getUiState().getSettings();
            Registry<LevelStem> stemRegistry = settings.datapackDimensions();
            for (ResourceKey<LevelStem> key : stemRegistry.registryKeySet()) {
                LevelStem stem = stemRegistry.get(key);
                if (stem == null || stackTopToBottom.contains(key)) {
                    continue;
                }
                if (stem.generator() instanceof NoiseBasedChunkGenerator) {
                    result.add(key);
                }
            }
        }
        // The End and the Nether are always offered unless already present. removeAll strips them
        // when they are already in the stack.
        result.add(LevelStem.END);
        result.add(LevelStem.NETHER);
        result.removeAll(stackTopToBottom);
        // Sorted by full id string, so the picker order is stable regardless of registry order.
        return result.stream()
                .sorted(Comparator.comparing(key -> key.location().toString()))
                .toList();
    }

    private static String boundaryKey(ResourceKey<LevelStem> upper, ResourceKey<LevelStem> lower) {
        return StackConfigStore.connectionKey(upper.location().toString(), lower.location().toString());
    }

    private int panelLeft() {
        // Centres a panel of up to 500 pixels, keeping at least 20 pixels of margin on narrow
        // screens. For example, at width 400 it gives left 20 and width 360.
        return Math.max(20, this.width / 2 - 250);
    }

    private int panelWidth() {
        return Math.min(500, this.width - 40);
    }

    private int naturalOverworldMinY() {
        return TectonicLayersConfig.configuredOverworldMinY();
    }

    private int naturalOverworldMaxY() {
        return TectonicLayersConfig.configuredOverworldMaxY();
    }

    private int effectiveOverworldMinY() {
        return overworldMinYOverride != null ? overworldMinYOverride : naturalOverworldMinY();
    }

    private int effectiveOverworldMaxY() {
        return overworldMaxYOverride != null ? overworldMaxYOverride : naturalOverworldMaxY();
    }

    private static String heightLabel(Integer override, int natural) {
        return override == null ? "Auto (" + natural + ")" : Integer.toString(override);
    }

    private static int previewColor(ResourceKey<LevelStem> stem) {
        if (stem == LevelStem.NETHER) return 0x5B1B16;
        if (stem == LevelStem.END) return 0xCFC8A1;
        if (stem == LevelStem.OVERWORLD) return 0x3E8A3B;
        return looksLikeVoidDimension(stem) ? 0x6B5A8A : 0x5D6467;
    }

    private static int innerPreviewColor(ResourceKey<LevelStem> stem) {
        if (stem == LevelStem.NETHER) return 0xA33A24;
        if (stem == LevelStem.END) return 0xEEE8BF;
        if (stem == LevelStem.OVERWORLD) return 0x7AB85F;
        return looksLikeVoidDimension(stem) ? 0x9D86C9 : 0x9BA3A6;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * AUTO chooses ISLANDS when either side looks like a void dimension, and CAVES otherwise.
     */
    private static StackConnectionMode autoModeFor(ResourceKey<LevelStem> upper, ResourceKey<LevelStem> lower) {
        if (looksLikeVoidDimension(upper) || looksLikeVoidDimension(lower)) {
            return StackConnectionMode.ISLANDS;
        }
        return StackConnectionMode.CAVES;
    }

    /**
     * Substring heuristic on the lowercased id. For example, "mymod:skylands" matches through
     * "sky", and any id containing "end" also matches.
     */
    private static boolean looksLikeVoidDimension(ResourceKey<LevelStem> stem) {
        if (stem == LevelStem.END) {
            return true;
        }
        String id = stem.location().toString().toLowerCase(Locale.ROOT);
        return id.contains("end") || id.contains("aether") || id.contains("void") || id.contains("sky");
    }

    /**
     * The three vanilla ids get short names. Every other id goes through prettify.
     */
    private static String displayName(ResourceKey<LevelStem> stem) {
        String id = stem.location().toString();
        return switch (id) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> prettify(stem.location());
        };
    }

    private static String shortName(ResourceKey<LevelStem> stem) {
        String name = displayName(stem);
        // Cuts the label to 14 characters so boundary labels stay short. Modded names, which
        // include their id in parentheses, are usually cut inside it.
        return name.length() > 14 ? name.substring(0, 14) : name;
    }

    private static String prettify(ResourceLocation location) {
        // Splits the path on underscores and hyphens and capitalises each word. For example,
        // "mymod:deep_dark" becomes "Deep Dark (mymod:deep_dark)". Empty pieces from repeated
        // separators are skipped.
        String value = location.getPath().replace('_', ' ').replace('-', ' ');
        String[] words = value.split(" ");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
            builder.append(word.substring(1));
        }
        return builder + " (" + location + ")";
    }

    private record RowPreview(ResourceKey<LevelStem> stem, int x, int y) {
    }

    /**
     * Slider whose 0..1 position maps linearly onto [min, max] and is snapped to HEIGHT_STEP. Each
     * change is reported through onChange.
     */
    private static final class HeightSlider extends AbstractSliderButton {
        private final String label;
        private final int min;
        private final int max;
        private final int natural;
        private final IntConsumer onChange;
        private int current;

        private HeightSlider(int x, int y, int width, int height, String label, int min, int max,
                Integer override, int natural, IntConsumer onChange) {
            super(x, y, width, height, Component.empty(),
                    sliderValue(override != null ? override : natural, min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.natural = natural;
            this.onChange = onChange;
            // The initial value is the override when present, otherwise the natural height,
            // clamped and snapped to the grid.
            this.current = snap(override != null ? override : natural);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shows Auto whenever the current value equals the natural height, even if that value
            // was set as an override.
            String suffix = current == natural ? "Auto (" + natural + ")" : Integer.toString(current);
            setMessage(Component.literal(label + ": " + suffix));
        }

        @Override
        protected void applyValue() {
            // Maps the position to a height, snaps it, then moves the thumb to the snapped
            // position. For example, with min -2048, max -16 and value 0.5 the raw height is
            // -1032, which snaps to -1024.
            current = snap((int) Math.round(min + value * (max - min)));
            value = sliderValue(current, min, max);
            onChange.accept(current);
            updateMessage();
        }

        private int snap(int raw) {
            int clamped = clamp(raw, min, max);
            return Math.round(clamped / (float) HEIGHT_STEP) * HEIGHT_STEP;
        }

        private static double sliderValue(int value, int min, int max) {
            // Guards against division by zero when the range is empty.
            if (max <= min) {
                return 0.0;
            }
            return (clamp(value, min, max) - min) / (double) (max - min);
        }
    }

    /**
     * Lists each choice as a button. Clicking one passes it to onPick and then returns to the
     * parent, and Back returns without picking.
     */
    private static final class StemPickerScreen extends Screen {
        private final Screen parent;
        private final List<ResourceKey<LevelStem>> choices;
        private final Consumer<ResourceKey<LevelStem>> onPick;

        private StemPickerScreen(Screen parent, Component title, List<ResourceKey<LevelStem>> choices,
                Consumer<ResourceKey<LevelStem>> onPick) {
            super(title);
            this.parent = parent;
            // Takes its own immutable copy, so later edits to the caller's list do not change the
            // buttons.
            this.choices = List.copyOf(choices);
            this.onPick = onPick;
        }

        @Override
        protected void init() {
            int left = Math.max(24, this.width / 2 - 180);
            int y = 46;
            for (ResourceKey<LevelStem> choice : choices) {
                addRenderableWidget(Button.builder(Component.literal(displayName(choice)), button -> {
                    // The callback runs before the parent is shown again, so the parent's state
                    // already holds the pick when it comes back.
                    onPick.accept(choice);
                    Minecraft.getInstance().setScreen(parent);
                }).bounds(left, y, 360, 20).build());
                y += 24;
            }
            addRenderableWidget(Button.builder(Component.literal("Volver"), button -> onClose())
                    .bounds(this.width / 2 - 50, Math.min(this.height - 28, y + 8), 100, 20)
                    .build());
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            renderBackground(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(this.font, title, this.width / 2, 18, 0xFFFFFF);
            // With no choices the only button is Back, so this message explains the empty list.
            if (choices.isEmpty()) {
                graphics.drawCenteredString(this.font, "No hay mas dimensiones disponibles en este preset.", this.width / 2, 46, 0xA0A0A0);
            }
            super.render(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public void onClose() {
            Minecraft.getInstance().setScreen(parent);
        }
    }
}
