/*
 * Routes ownership checks and transfers to one mechanism per entity: foxes through FoxBridge trust
 * lists, Tameable entities through the Bukkit Tameable API, and the remaining horse-like types
 * through HorseBridge reflection. The fox test comes first and returns, so a fox is never handled
 * as Tameable.
 */
package dev.belrania.pet;

import java.util.UUID;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

public final class PetOwnership {
    private PetOwnership() {
    }

    public static boolean isOwnedBy(LivingEntity entity, Player player) {
        if (player == null) {
            return false;
        }
        return isOwnedByUuid(entity, player.getUniqueId());
    }

    /**
     * Unsupported types and a null UUID return false before any dispatch; transferOwnership has no
     * such PetKinds gate.
     */
    public static boolean isOwnedByUuid(LivingEntity entity, UUID playerUniqueId) {
        if (!PetKinds.isSupported(entity) || playerUniqueId == null) {
            return false;
        }
        if (FoxBridge.isFox(entity)) {
            return FoxBridge.trusts(entity, playerUniqueId);
        }
        if (entity instanceof Tameable tameable) {
            if (!tameable.isTamed()) {
                return false;
            }
            final AnimalTamer owner = tameable.getOwner();
            return owner != null && playerUniqueId.equals(owner.getUniqueId());
        }
        if (HorseBridge.isHorseLike(entity)) {
            return HorseBridge.isOwnedByUuid(entity, playerUniqueId);
        }
        return false;
    }

    public static void transferOwnership(LivingEntity entity, Player newOwner) throws ReflectiveOperationException {
        if (FoxBridge.isFox(entity)) {
            FoxBridge.rewriteTrust(newOwner, entity);
            return;
        }
        if (entity instanceof Tameable tameable) {
            // The owner is set before the tamed flag.
            tameable.setOwner(newOwner);
            tameable.setTamed(true);
            return;
        }
        // An entity matching none of the three branches returns without any change or exception.
        if (HorseBridge.isHorseLike(entity)) {
            HorseBridge.transfer(entity, newOwner);
        }
    }
}
