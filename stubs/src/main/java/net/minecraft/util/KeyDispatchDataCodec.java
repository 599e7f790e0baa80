// Stand-in for the host's net.minecraft.util.KeyDispatchDataCodec (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

public final class KeyDispatchDataCodec<A> {
    private final MapCodec<A> codec;

    private KeyDispatchDataCodec(MapCodec<A> codec) {
        this.codec = codec;
    }

    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }

    public MapCodec<A> codec() {
        return codec;
    }
}
