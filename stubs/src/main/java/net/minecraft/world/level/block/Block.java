// Stand-in for the host's net.minecraft.world.level.block.Block (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Block extends BlockBehaviour {
    private final String id;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private BlockState defaultState;

    public Block(String id, Properties properties) {
        super(properties);
        this.id = id;
        this.defaultState = new BlockState(this, defaults);
    }

    // Declares a state property with its default value (called from subclass constructors).
    protected final <T extends Comparable<T>> void addStateProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
        this.defaultState = new BlockState(this, defaults);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public String getId() {
        return id;
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    void addTag(TagKey<Block> tag) {
        tags.add(tag);
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public boolean hasBlockEntity() {
        return properties.blockEntityFactory() != null;
    }

    // The block entity a newly placed state of this block gets, or null if it has none.
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return hasBlockEntity() ? properties.blockEntityFactory().apply(pos, state) : null;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
