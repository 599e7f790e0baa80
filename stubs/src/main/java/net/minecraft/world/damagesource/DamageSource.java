// Stand-in for the host's net.minecraft.world.damagesource.DamageSource (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId) {
        this(msgId, null, null);
    }

    public DamageSource(String msgId, Entity entity) {
        this(msgId, entity, entity);
    }

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    // The entity responsible for the damage (the attacker).
    public Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + ")";
    }
}
