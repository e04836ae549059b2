// Stand-in for the loader's damage event: not the loader.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class LivingDamageEvent extends Event {
    public static final EventBus<LivingDamageEvent> BUS = new EventBus<>();
    private final Entity entity;
    private final DamageSource source;

    /**
     * No damage amount here; the loader's event carries one that listeners can change.
     */
    public LivingDamageEvent(Entity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }
}
