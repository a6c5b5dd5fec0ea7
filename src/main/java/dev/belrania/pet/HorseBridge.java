/*
 * Checks and transfers ownership of horse-family mounts, identified by entity type name, by
 * calling isTamed, getOwner, setTamed and setOwner reflectively. The ownership check reads isTamed
 * and then getOwner through public lookups and turns any reflective failure into "not owned". A
 * transfer first sets the tamed flag, then locates a one-argument setOwner and converts the new
 * owner to whatever parameter type that setter takes.
 */
package dev.belrania.pet;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Reflection-based ownership helpers for horse-like mounts, using {@code setOwner} / {@code isTamed}.
 */
public final class HorseBridge {
    /**
     * These are matched against the entity type's enum name; every name here also appears in
     * PetKinds' supported set.
     */
    private static final Set<String> TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "HORSE",
            "DONKEY",
            "MULE",
            "LLAMA",
            "CAMEL",
            "SKELETON_HORSE",
            "ZOMBIE_HORSE")));

    private HorseBridge() {
    }

    public static boolean isHorseLike(LivingEntity entity) {
        return entity != null && TYPES.contains(entity.getType().name());
    }

    public static boolean isOwnedBy(LivingEntity entity, Player player) {
        if (!isHorseLike(entity) || player == null) {
            return false;
        }
        return isOwnedByUuid(entity, player.getUniqueId());
    }

    /**
     * An untamed mount returns false before its owner is read. A missing isTamed or getOwner
     * throws NoSuchMethodException, which is caught and reported as not owned.
     */
    public static boolean isOwnedByUuid(LivingEntity entity, UUID playerUuid) {
        if (!isHorseLike(entity) || playerUuid == null) {
            return false;
        }
        try {
            final Boolean tamed = invokeBoolean(entity, "isTamed");
            if (tamed == null || !tamed) {
                return false;
            }
            final Object owner = invokeNoArgs(entity, "getOwner");
            return matchesPlayer(owner, playerUuid);
        } catch (ReflectiveOperationException unused) {
            return false;
        }
    }

    /**
     * Neither the entity type nor null arguments are checked here. A missing setTamed or setOwner
     * is skipped without error, while an exception inside either call propagates to the caller.
     */
    public static void transfer(LivingEntity entity, Player newOwner) throws ReflectiveOperationException {
        final Method setTamed = findDeclaredOrPublic(entity.getClass(), "setTamed", boolean.class);
        if (setTamed != null) {
            setTamed.invoke(entity, Boolean.TRUE);
        }
        final Method setOwner = locateSetOwner(entity);
        if (setOwner != null) {
            setOwner.invoke(entity, resolveOwnerArgument(setOwner, newOwner));
        }
    }

    /**
     * Returns the first single-argument {@code setOwner} declared along the entity's class chain,
     * falling back to the public {@code Player}, {@code AnimalTamer} and {@code UUID} overloads.
     */
    private static Method locateSetOwner(LivingEntity entity) {
        // The walk stops at the first class not assignable to LivingEntity. The first one-argument
        // setOwner found wins whatever its parameter type, and resolveOwnerArgument adapts to that
        // type.
        Class<?> c = entity.getClass();
        while (c != null && LivingEntity.class.isAssignableFrom(c)) {
            for (Method m : c.getDeclaredMethods()) {
                if ("setOwner".equals(m.getName()) && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    return m;
                }
            }
            c = c.getSuperclass();
        }
        try {
            return entity.getClass().getMethod("setOwner", Player.class);
        } catch (NoSuchMethodException unused) {
            try {
                return entity.getClass().getMethod("setOwner", AnimalTamer.class);
            } catch (NoSuchMethodException unused2) {
                try {
                    return entity.getClass().getMethod("setOwner", UUID.class);
                } catch (NoSuchMethodException unused3) {
                    return null;
                }
            }
        }
    }

    /**
     * An AnimalTamer or Object parameter already passes the first check, because Player is
     * assignable to both. A UUID parameter receives the player's UUID, and any other type, such as
     * String, throws to the caller of transfer.
     */
    private static Object resolveOwnerArgument(Method setOwner, Player recipient)
            throws ReflectiveOperationException {
        final Class<?> param = setOwner.getParameterTypes()[0];
        if (param.isAssignableFrom(Player.class)) {
            return recipient;
        }
        if (param.isAssignableFrom(AnimalTamer.class)) {
            return recipient;
        }
        if (param == UUID.class) {
            return recipient.getUniqueId();
        }
        throw new ReflectiveOperationException("Unsupported owner setter parameter: " + param.getName());
    }

    /**
     * Parameter types must match exactly, so looking up setTamed with boolean.class does not find
     * a setTamed(Boolean). After the class walk, getMethod is tried as a public fallback.
     */
    private static Method findDeclaredOrPublic(Class<?> root, String name, Class<?>... params) {
        Class<?> c = root;
        while (c != null && LivingEntity.class.isAssignableFrom(c)) {
            try {
                final Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
                // continue
            }
            c = c.getSuperclass();
        }
        try {
            return root.getMethod(name, params);
        } catch (NoSuchMethodException unused) {
            return null;
        }
    }

    /**
     * Only public methods are found here, unlike the declared-method walk used for the setters.
     */
    private static Object invokeNoArgs(LivingEntity entity, String name) throws ReflectiveOperationException {
        final Method m = entity.getClass().getMethod(name);
        return m.invoke(entity);
    }

    /**
     * Any non-Boolean result, including null, is reported as false.
     */
    private static Boolean invokeBoolean(LivingEntity entity, String name) throws ReflectiveOperationException {
        final Object v = invokeNoArgs(entity, name);
        if (v instanceof Boolean b) {
            return b;
        }
        return Boolean.FALSE;
    }

    /**
     * Ownership is matched via AnimalTamer, then Entity, then a raw UUID, and finally through a
     * reflective getUniqueId on any other owner object.
     */
    private static boolean matchesPlayer(Object owner, UUID playerUuid) {
        if (owner == null || playerUuid == null) {
            return false;
        }
        if (owner instanceof AnimalTamer tamer) {
            return tamer.getUniqueId() != null && tamer.getUniqueId().equals(playerUuid);
        }
        if (owner instanceof Entity entity) {
            return entity.getUniqueId().equals(playerUuid);
        }
        if (owner instanceof UUID uuid) {
            return playerUuid.equals(uuid);
        }
        try {
            final Method m = owner.getClass().getMethod("getUniqueId");
            final Object uuid = m.invoke(owner);
            return uuid instanceof UUID ownerUuid && playerUuid.equals(ownerUuid);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
