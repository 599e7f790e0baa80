// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.function.BiFunction;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

// The kinds of dragon phases; each makes its own phase instance for a dragon.
public class EnderDragonPhase<T> {
    public static final EnderDragonPhase<BasicPhase> HOLDING_PATTERN = new EnderDragonPhase<>(0, "HoldingPattern", BasicPhase::new);
    public static final EnderDragonPhase<DragonStrafePlayerPhase> STRAFE_PLAYER =
            new EnderDragonPhase<>(1, "StrafePlayer", (phase, dragon) -> new DragonStrafePlayerPhase(dragon));
    public static final EnderDragonPhase<BasicPhase> HOVERING = new EnderDragonPhase<>(10, "Hover", BasicPhase::new);

    private final int id;
    private final String name;
    private final BiFunction<EnderDragonPhase<T>, EnderDragon, T> factory;

    private EnderDragonPhase(int id, String name, BiFunction<EnderDragonPhase<T>, EnderDragon, T> factory) {
        this.id = id;
        this.name = name;
        this.factory = factory;
    }

    public T createInstance(EnderDragon dragon) {
        return factory.apply(this, dragon);
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }

    // A phase with no behaviour of its own (the stand-in runs no dragon AI).
    public static final class BasicPhase implements DragonPhaseInstance {
        private final EnderDragonPhase<BasicPhase> phase;
        private final EnderDragon dragon;

        BasicPhase(EnderDragonPhase<BasicPhase> phase, EnderDragon dragon) {
            this.phase = phase;
            this.dragon = dragon;
        }

        public EnderDragon getDragon() {
            return dragon;
        }

        @Override
        public EnderDragonPhase<BasicPhase> getPhase() {
            return phase;
        }
    }
}
