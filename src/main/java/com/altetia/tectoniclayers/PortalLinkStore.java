package com.altetia.tectoniclayers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Links between vertical Nether portals inside the stacked world: a portal's anchor leads to the
 * arrival next to its partner portal. Kept with the world in the Overworld's data storage.
 */
public final class PortalLinkStore extends SavedData {
    static final String DATA_NAME = "tectoniclayers_portal_links";
    private static final String ANCHORS_KEY = "Anchors";
    private static final String ARRIVALS_KEY = "Arrivals";

    private final Long2LongMap links = new Long2LongOpenHashMap();

    public static PortalLinkStore get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PortalLinkStore::new, PortalLinkStore::load),
                DATA_NAME);
    }

    /** Anchors and arrivals are stored as two parallel arrays of packed block positions. */
    public static PortalLinkStore load(CompoundTag tag, HolderLookup.Provider provider) {
        PortalLinkStore store = new PortalLinkStore();
        long[] anchors = tag.getLongArray(ANCHORS_KEY);
        long[] arrivals = tag.getLongArray(ARRIVALS_KEY);
        for (int i = 0; i < Math.min(anchors.length, arrivals.length); i++) {
            store.links.put(anchors[i], arrivals[i]);
        }
        return store;
    }

    /** The arrival linked to this portal anchor, or null when the portal has no link. */
    public BlockPos getLinkedTarget(BlockPos anchor) {
        long key = anchor.asLong();
        return links.containsKey(key) ? BlockPos.of(links.get(key)) : null;
    }

    public void link(BlockPos anchor, BlockPos arrival) {
        links.put(anchor.asLong(), arrival.asLong());
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        long[] anchors = links.keySet().toLongArray();
        long[] arrivals = new long[anchors.length];
        for (int i = 0; i < anchors.length; i++) {
            arrivals[i] = links.get(anchors[i]);
        }
        tag.putLongArray(ANCHORS_KEY, anchors);
        tag.putLongArray(ARRIVALS_KEY, arrivals);
        return tag;
    }
}
