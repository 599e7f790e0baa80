// Stand-in for the host's net.minecraft.world.level.block.state.BlockState (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    // Returns a new state with the property changed; the property must belong to the block.
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + getBlock());
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + getBlock());
        }
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(getValues());
        copy.put(property, value);
        return new BlockState(getBlock(), copy);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
