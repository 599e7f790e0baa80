/*
 * Keeps the mod's layered-world state as world saved data: three long arrays and one End dragon
 * flag. load reads the four values from a tag and hands them straight to TectonicLayersMod.
 * captureCurrentState replaces the held values with fresh snapshots from TectonicLayersMod. save
 * writes whatever values were last loaded or captured, so current state reaches the tag only after
 * a capture.
 */
package com.altetia.tectoniclayers;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public final class LayeredPersistentData extends SavedData {
    static final String DATA_NAME = "tectoniclayers_layers";
    private static final String NETHER_IMPORTED_KEY = "NetherImportedChunks";
    private static final String END_IMPORTED_KEY = "EndImportedChunks";
    private static final String PLAYER_EDITED_KEY = "PlayerEditedDeepChunks";
    private static final String END_DRAGON_BOOTSTRAPPED_KEY = "EndDragonBootstrapped";

    /**
     * The arrays start empty rather than null, so save can write them even when neither load nor
     * captureCurrentState has run.
     */
    private long[] netherImportedChunks = new long[0];
    private long[] endImportedChunks = new long[0];
    private long[] playerEditedDeepChunks = new long[0];
    private boolean endDragonBootstrapped;

    public static LayeredPersistentData load(CompoundTag tag, HolderLookup.Provider provider) {
        LayeredPersistentData data = new LayeredPersistentData();
        // CompoundTag returns an empty array for a missing key, and getBoolean returns false, so a
        // tag that lacks any of these keys still loads.
        data.netherImportedChunks = tag.getLongArray(NETHER_IMPORTED_KEY);
        data.endImportedChunks = tag.getLongArray(END_IMPORTED_KEY);
        data.playerEditedDeepChunks = tag.getLongArray(PLAYER_EDITED_KEY);
        data.endDragonBootstrapped = tag.getBoolean(END_DRAGON_BOOTSTRAPPED_KEY);
        // Restoring happens inside load, so TectonicLayersMod holds the saved state as soon as the
        // data is read, with no separate step.
        TectonicLayersMod.restoreLayeredPersistentState(
                data.netherImportedChunks,
                data.endImportedChunks,
                data.playerEditedDeepChunks,
                data.endDragonBootstrapped);
        return data;
    }

    /**
     * Each snapshot overwrites the matching field, so call this before save or the tag gets stale
     * values.
     */
    void captureCurrentState() {
        this.netherImportedChunks = TectonicLayersMod.snapshotNetherImportedChunks();
        this.endImportedChunks = TectonicLayersMod.snapshotEndImportedChunks();
        this.playerEditedDeepChunks = TectonicLayersMod.snapshotPlayerEditedDeepChunks();
        this.endDragonBootstrapped = TectonicLayersMod.snapshotEndDragonBootstrapped();
    }

    /**
     * The provider is unused here; the tag gets the four fields under fixed keys and is returned
     * to the caller.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putLongArray(NETHER_IMPORTED_KEY, this.netherImportedChunks);
        tag.putLongArray(END_IMPORTED_KEY, this.endImportedChunks);
        tag.putLongArray(PLAYER_EDITED_KEY, this.playerEditedDeepChunks);
        tag.putBoolean(END_DRAGON_BOOTSTRAPPED_KEY, this.endDragonBootstrapped);
        return tag;
    }
}
