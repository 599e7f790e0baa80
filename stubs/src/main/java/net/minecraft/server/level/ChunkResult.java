// Stand-in for the host's net.minecraft.server.level.ChunkResult (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server.level;

/** The outcome of a chunk request: the chunk, or an error message. */
public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String message) {
        return new Fail<>(message);
    }

    boolean isSuccess();

    T orElse(T other);

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public T orElse(T other) {
            return value;
        }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public T orElse(T other) {
            return other;
        }
    }
}
