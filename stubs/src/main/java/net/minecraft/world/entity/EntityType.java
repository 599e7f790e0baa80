// Stand-in for the host's net.minecraft.world.entity.EntityType (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER =
            new EntityType<>("minecraft:player", null, Player.class, MobCategory.MISC, 1.8F);
    public static final EntityType<EnderDragon> ENDER_DRAGON =
            new EntityType<>("minecraft:ender_dragon", EnderDragon::new, EnderDragon.class, MobCategory.MONSTER, 8.0F);
    public static final EntityType<EndCrystal> END_CRYSTAL =
            new EntityType<>("minecraft:end_crystal", EndCrystal::new, EndCrystal.class, MobCategory.MISC, 2.0F);
    public static final EntityType<EyeOfEnder> EYE_OF_ENDER =
            new EntityType<>("minecraft:eye_of_ender", EyeOfEnder::new, EyeOfEnder.class, MobCategory.MISC, 0.25F);
    public static final EntityType<PlainMob> ZOMBIFIED_PIGLIN = monster("zombified_piglin", 1.95F);
    public static final EntityType<PlainMob> PIGLIN = monster("piglin", 1.95F);
    public static final EntityType<PlainMob> MAGMA_CUBE = monster("magma_cube", 0.52F);
    public static final EntityType<PlainMob> ENDERMAN = monster("enderman", 2.9F);
    public static final EntityType<PlainMob> BLAZE = monster("blaze", 1.8F);
    public static final EntityType<PlainMob> WITHER_SKELETON = monster("wither_skeleton", 2.4F);
    public static final EntityType<PlainMob> WITHER = monster("wither", 3.5F);
    public static final EntityType<PlainFlyingMob> GHAST =
            new EntityType<>("minecraft:ghast", PlainFlyingMob::new, PlainFlyingMob.class, MobCategory.MONSTER, 4.0F);

    private final String id;
    private final EntityFactory<T> factory;
    private final Class<? extends T> baseClass;
    private final MobCategory category;
    private final float height;

    public EntityType(String id, EntityFactory<T> factory, Class<? extends T> baseClass, MobCategory category, float height) {
        this.id = id;
        this.factory = factory;
        this.baseClass = baseClass;
        this.category = category;
        this.height = height;
    }

    private static EntityType<PlainMob> monster(String name, float height) {
        return new EntityType<>("minecraft:" + name, PlainMob::new, PlainMob.class, MobCategory.MONSTER, height);
    }

    // A new entity of this type in the level (not yet added to it), or null if it cannot be made this way.
    public T create(Level level) {
        // No feature-flag check is made here, unlike the host, which returns null for a type that
        // is not enabled in the level.
        return factory == null ? null : factory.create(this, level);
    }

    // Creates the entity at the block's centre, finalizes a mob's spawn and adds it to the level.
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = create(level);
        if (entity == null) {
            return null;
        }
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), spawnType, null);
        }
        // The host adds the entity together with its passengers and returns it whatever that add
        // gives; this stub returns null when addFreshEntity refuses the entity.
        return level.addFreshEntity(entity) ? entity : null;
    }

    public MobCategory getCategory() {
        return category;
    }

    public Class<? extends T> getBaseClass() {
        return baseClass;
    }

    public float getHeight() {
        return height;
    }

    public String getId() {
        return id;
    }

    public String toShortString() {
        return id.substring(id.indexOf(':') + 1);
    }

    // "minecraft:wither_skeleton" reads "Wither Skeleton".
    public Component getDescription() {
        StringBuilder name = new StringBuilder();
        for (String word : toShortString().split("_")) {
            if (!word.isEmpty()) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        // The host gives a translatable component keyed by the type's description id; this stub
        // builds a fixed English literal from the id.
        return Component.literal(name.toString());
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    // The mobs the stand-in has no own class for: a mob of the given type, nothing more.
    public static class PlainMob extends Mob {
        public PlainMob(EntityType<? extends PlainMob> type, Level level) {
            super(type, level);
        }
    }

    public static class PlainFlyingMob extends FlyingMob {
        public PlainFlyingMob(EntityType<? extends PlainFlyingMob> type, Level level) {
            super(type, level);
        }
    }
}
