// Stand-in for the host's net.minecraft.world.entity.LivingEntity (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Health, hands and dying. A dead entity counts deathTime up each tick and is removed after its death animation.
public abstract class LivingEntity extends Entity {
    private float health;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private DamageSource lastDamageSource;
    public int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    protected boolean isInvulnerableTo(DamageSource source) {
        return isInvulnerable();
    }

    // Lowers health by the amount; false when the hit is not taken.
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || amount <= 0.0F || isInvulnerableTo(source)) {
            return false;
        }
        lastDamageSource = source;
        setHealth(health - amount);
        return true;
    }

    // Ticks a dead entity stays in the level before it is removed.
    protected int deathAnimationTicks() {
        return 20;
    }

    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying() && !isRemoved()) {
            deathTime++;
            if (deathTime >= deathAnimationTicks()) {
                remove(RemovalReason.KILLED);
            }
        }
    }

    // ---- hands

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public void swing(InteractionHand hand) {
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
        deathTime = tag.getInt("DeathTime");
    }
}
