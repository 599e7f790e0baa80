// Stand-in for the host's net.minecraft.nbt.NbtIo (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Reads and writes a CompoundTag as a gzipped stream of (type, key, value) entries, ended by type 0.
public final class NbtIo {
    private static final int END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
            STRING = 8, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Creates missing parent folders; the host method just opens the file and fails when its
        // folder is absent.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file));
             DataOutputStream data = new DataOutputStream(out)) {
            write(tag, data);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file));
             DataInputStream data = new DataInputStream(in)) {
            return read(data);
        }
    }

    /**
     * Writes entries with no root header, unlike host NBT, which puts a type byte and empty name
     * before the root compound, so files differ between the two.
     */
    public static void write(CompoundTag tag, DataOutputStream out) throws IOException {
        for (String key : tag.getAllKeys()) {
            Object v = tag.get(key);
            if (v instanceof Byte b) { out.writeByte(BYTE); out.writeUTF(key); out.writeByte(b); }
            else if (v instanceof Short s) { out.writeByte(SHORT); out.writeUTF(key); out.writeShort(s); }
            else if (v instanceof Integer i) { out.writeByte(INT); out.writeUTF(key); out.writeInt(i); }
            else if (v instanceof Long l) { out.writeByte(LONG); out.writeUTF(key); out.writeLong(l); }
            else if (v instanceof Float f) { out.writeByte(FLOAT); out.writeUTF(key); out.writeFloat(f); }
            else if (v instanceof Double d) { out.writeByte(DOUBLE); out.writeUTF(key); out.writeDouble(d); }
            else if (v instanceof String s) { out.writeByte(STRING); out.writeUTF(key); out.writeUTF(s); }
            else if (v instanceof CompoundTag c) { out.writeByte(COMPOUND); out.writeUTF(key); write(c, out); }
            else if (v instanceof int[] a) {
                out.writeByte(INT_ARRAY); out.writeUTF(key); out.writeInt(a.length);
                for (int x : a) out.writeInt(x);
            } else if (v instanceof long[] a) {
                out.writeByte(LONG_ARRAY); out.writeUTF(key); out.writeInt(a.length);
                for (long x : a) out.writeLong(x);
            }
        }
        out.writeByte(END);
    }

    public static CompoundTag read(DataInputStream in) throws IOException {
        CompoundTag tag = new CompoundTag();
        // No size accounting here; list and byte-array entries, which the host reads, fall to the
        // unknown-type error.
        for (int type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            switch (type) {
                case BYTE -> tag.putByte(key, in.readByte());
                case SHORT -> tag.putShort(key, in.readShort());
                case INT -> tag.putInt(key, in.readInt());
                case LONG -> tag.putLong(key, in.readLong());
                case FLOAT -> tag.putFloat(key, in.readFloat());
                case DOUBLE -> tag.putDouble(key, in.readDouble());
                case STRING -> tag.putString(key, in.readUTF());
                case COMPOUND -> tag.put(key, read(in));
                case INT_ARRAY -> {
                    int[] a = new int[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    tag.putIntArray(key, a);
                }
                case LONG_ARRAY -> {
                    long[] a = new long[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                    tag.putLongArray(key, a);
                }
                default -> throw new IOException("Unknown tag type " + type + " for key " + key);
            }
        }
        return tag;
    }
}
