// Stand-in for the host's com.mojang.serialization.codecs.RecordCodecBuilder (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

// One field of a record codec (its codec and getter), or, after apply, the whole record:
// its fields in order and the constructor that takes their values in the same order.
public final class RecordCodecBuilder<O, F> {
    private final List<RecordCodecBuilder<O, ?>> fields;
    private final Function<O, F> getter;
    private final MapCodec<F> codec;
    private final Function<Object[], F> constructor;

    private RecordCodecBuilder(List<RecordCodecBuilder<O, ?>> fields, Function<O, F> getter, MapCodec<F> codec,
                               Function<Object[], F> constructor) {
        this.fields = fields;
        this.getter = getter;
        this.codec = codec;
        this.constructor = constructor;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(List.of(), getter, codec, null);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return new RecordMapCodec<>(builder.apply(new Instance<>()));
    }

    public static final class Instance<O> {
        // The host uses this to pin down a constructor reference's type; here it returns it as is.
        public <T> T stable(T function) {
            return function;
        }

        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                                                    RecordCodecBuilder<O, T3> t3) {
            return new P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(
                RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3,
                RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
            return new P6<>(t1, t2, t3, t4, t5, t6);
        }
    }

    public record P3<O, T1, T2, T3>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                                    RecordCodecBuilder<O, T3> t3) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function3<T1, T2, T3, R> function) {
            return new RecordCodecBuilder<>(List.of(t1, t2, t3), null, null,
                    v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public record P6<O, T1, T2, T3, T4, T5, T6>(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                                                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                                                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return new RecordCodecBuilder<>(List.of(t1, t2, t3, t4, t5, t6), null, null,
                    v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }

    // The record codec built by mapCodec: reads the fields of a value through their getters and
    // builds a value from field values through the constructor.
    public static final class RecordMapCodec<O> extends MapCodec<O> {
        private final RecordCodecBuilder<O, O> record;

        RecordMapCodec(RecordCodecBuilder<O, O> record) {
            this.record = record;
        }

        @Override
        public List<String> keys() {
            List<String> keys = new ArrayList<>();
            for (RecordCodecBuilder<O, ?> field : record.fields) {
                keys.addAll(field.codec.keys());
            }
            return keys;
        }

        @Override
        public String toString() {
            return "RecordCodec" + keys();
        }
    }
}
