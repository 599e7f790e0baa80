// Stand-in for the host's com.mojang.serialization.Codec (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package com.mojang.serialization;

// A codec reduced to a holder: it can name fields and be registered; no data format is read or written.
public interface Codec<A> {
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    // A codec that stands for one fixed value.
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public String toString() {
                return "Unit[" + value + "]";
            }
        };
    }
}
