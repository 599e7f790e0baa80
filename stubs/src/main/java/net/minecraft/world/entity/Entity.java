// Stand-in for the host's net.minecraft.world.entity.Entity (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// An entity's level, position, rotation, id, tags and persistent data; no physics.
public abstract class Entity {
    private static final int DEFAULT_PORTAL_COOLDOWN = 300;

    private final EntityType<?> type;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    protected UUID uuid = UUID.randomUUID();
    private RemovalReason removalReason;
    private boolean invulnerable;
    private int portalCooldown;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData = new CompoundTag();
    public int tickCount;
    public float fallDistance;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    /**
     * Only counts ticks and the portal cooldown, while the public tick runs baseTick, which also
     * handles fire, fluid contact and portals.
     */
    public void tick() {
        tickCount++;
        if (portalCooldown > 0) {
            portalCooldown--;
        }
    }

    // ---- position and rotation

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    // Y at a fraction of the entity's height (0.5 = its middle).
    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockY() {
        return Mth.floor(y);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    // True when the block at the entity's feet holds water or is a bubble column.
    public boolean isInWaterOrBubble() {
        // Checks the block at the feet on each call, while the public method uses a water flag
        // refreshed each tick from the fluids the bounding box touches, plus a bubble column
        // check.
        if (level == null) {
            return false;
        }
        BlockState state = level.getBlockState(blockPosition());
        return state.is(Blocks.BUBBLE_COLUMN) || state.getFluidState().is(FluidTags.WATER);
    }

    public void setPortalCooldown() {
        portalCooldown = DEFAULT_PORTAL_COOLDOWN;
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    // ---- identity, name, tags and data

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Component getName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    // Data kept with the entity for mods (NeoForge's persistent data).
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * Writes its own flat keys, while the public method stores position and rotation as lists
     * under Pos and Rotation, the UUID as an int array and the tags as a list, so the two save
     * formats do not match.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("PosX", x);
        tag.putDouble("PosY", y);
        tag.putDouble("PosZ", z);
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putString("UUID", uuid.toString());
        tag.putInt("PortalCooldown", portalCooldown);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putString("Tags", String.join(",", tags));
        tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"));
        setYRot(tag.getFloat("Yaw"));
        setXRot(tag.getFloat("Pitch"));
        if (tag.contains("UUID")) {
            uuid = UUID.fromString(tag.getString("UUID"));
        }
        portalCooldown = tag.getInt("PortalCooldown");
        invulnerable = tag.getBoolean("Invulnerable");
        tags.clear();
        for (String t : tag.getString("Tags").split(",")) {
            if (!t.isEmpty()) {
                tags.add(t);
            }
        }
        persistentData = tag.contains("NeoForgeData") ? tag.getCompound("NeoForgeData").copy() : new CompoundTag();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    // ---- damage and removal

    public DamageSources damageSources() {
        // Builds a new DamageSources on each call, while the public method returns the level's
        // shared one.
        return new DamageSources();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    // Plain entities take no damage; living entities and crystals override this.
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * Does nothing, while the public method plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    // Marks the entity removed; its level drops removed entities from its lists.
    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + type + "'/" + uuid + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
