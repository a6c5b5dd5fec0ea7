/*
 * Lists the entity type names the pet code handles, covering tameable animals, horse-family mounts
 * and foxes, and matches an entity by its type's enum name; a null entity is unsupported.
 */
package dev.belrania.pet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.LivingEntity;

public final class PetKinds {
    private static final Set<String> SUPPORTED_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "WOLF",
            "CAT",
            "OCELOT",
            "PARROT",
            "HORSE",
            "DONKEY",
            "MULE",
            "LLAMA",
            "CAMEL",
            "SKELETON_HORSE",
            "ZOMBIE_HORSE",
            "FOX")));

    private PetKinds() {
    }

    public static boolean isSupported(LivingEntity entity) {
        return entity != null && SUPPORTED_TYPES.contains(entity.getType().name());
    }
}
