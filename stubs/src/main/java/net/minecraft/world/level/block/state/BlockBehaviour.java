// Stand-in for the host's net.minecraft.world.level.block.state.BlockBehaviour (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    // The few block traits the stand-in keeps.
    public static class Properties {
        boolean air;
        boolean hasCollision = true;
        boolean replaceable;
        BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public static Properties of() {
            return new Properties();
        }

        /**
         * Unlike the game, where air() only sets the air flag and the air block asks for no
         * collision and replaceable separately, this also sets both.
         */
        public Properties air() {
            this.air = true;
            this.hasCollision = false;
            this.replaceable = true;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        /**
         * Block entities come from this factory here; in the game a block gets one by implementing
         * EntityBlock.
         */
        public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) {
            this.blockEntity = factory;
            return this;
        }

        public boolean isAir() {
            return air;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public BiFunction<BlockPos, BlockState, BlockEntity> blockEntityFactory() {
            return blockEntity;
        }
    }

    // A block plus its property values; immutable, compared by value.
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return owner.isIn(tag);
        }

        public boolean isAir() {
            return owner.properties.isAir();
        }

        public boolean blocksMotion() {
            return owner.properties.hasCollision();
        }

        /**
         * Solid is the same as having collision here, where the game derives it from the block's
         * shape.
         */
        public boolean isSolid() {
            return owner.properties.hasCollision();
        }

        public boolean canBeReplaced() {
            return owner.properties.isReplaceable();
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean hasBlockEntity() {
            return owner.hasBlockEntity();
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return property.getValueClass().cast(value);
        }

        public Map<Property<?>, Comparable<?>> getValues() {
            return values;
        }

        protected abstract BlockState asState();

        @Override
        public boolean equals(Object o) {
            // States here are new objects compared by owner and values, while the game keeps one
            // shared instance per combination, so == between equal states can be false here.
            return o instanceof BlockStateBase other && other.owner == owner && other.values.equals(values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(owner, values);
        }

        @Override
        public String toString() {
            if (values.isEmpty()) {
                return "Block{" + owner.getId() + "}";
            }
            StringBuilder sb = new StringBuilder("Block{" + owner.getId() + "}[");
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                Object value = e.getValue() instanceof Enum<?> en ? en.name().toLowerCase(Locale.ROOT) : e.getValue();
                sb.append(e.getKey().getName()).append('=').append(value);
                first = false;
            }
            return sb.append(']').toString();
        }
    }
}
