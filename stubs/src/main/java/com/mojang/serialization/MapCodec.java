// Stand-in for the host's com.mojang.serialization.MapCodec (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.Function;

// The codec of a group of named fields. keys() lists them in order.
public abstract class MapCodec<A> {
    public abstract List<String> keys();

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    // A codec with no fields that stands for one fixed value.
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public List<String> keys() {
                return List.of();
            }

            @Override
            public String toString() {
                return "UnitMapCodec[" + value + "]";
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> elementCodec) {
        return new FieldCodec<>(name, elementCodec);
    }

    // One named field holding a value of the element codec.
    public static final class FieldCodec<A> extends MapCodec<A> {
        private final String name;
        private final Codec<A> elementCodec;

        FieldCodec(String name, Codec<A> elementCodec) {
            this.name = name;
            this.elementCodec = elementCodec;
        }

        public Codec<A> elementCodec() {
            return elementCodec;
        }

        @Override
        public List<String> keys() {
            return List.of(name);
        }

        @Override
        public String toString() {
            return "Field[" + name + ": " + elementCodec + "]";
        }
    }
}
