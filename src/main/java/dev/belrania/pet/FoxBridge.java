/*
 * Reads and rewrites a fox's trusted players through reflection, looking up the trust accessors by
 * name at run time. Both trusts and rewriteTrust rely on trustedPlayers, which collects UUIDs from
 * fixed getter names and from any zero-argument public accessor whose return type and name suggest
 * trust. rewriteTrust removes every previously trusted UUID except the new owner's and clears the
 * second slot. It then writes the new owner through the first setter alias that accepts it and
 * re-reads the trust list to confirm the write. Calls go through enumerateNamedMethods, which
 * merges declared, public and interface methods into one entry per signature, and
 * tryInvokeFirstMatch, which invokes the first one-argument overload whose parameter fits.
 */
package dev.belrania.pet;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class FoxBridge {
    // No-arg getters probed for the fox's first and second trust slots.
    private static final String[] TRUST_SLOT_GETTERS = {
            "getFirstTrustedPlayer",
            "getFirstTrustedUuid",
            "getSecondTrustedPlayer",
            "getSecondTrustedUuid",
    };

    private FoxBridge() {
    }

    /**
     * Matches on the name of the entity type's enum constant rather than on a class, so no
     * fox-specific type is referenced; a null entity gives false.
     */
    public static boolean isFox(LivingEntity entity) {
        return entity != null && "FOX".equals(entity.getType().name());
    }

    /**
     * For a fox, playerUuid must be non-null because equals is called on it; the scan is linear
     * over the UUIDs gathered by trustedPlayers.
     */
    public static boolean trusts(LivingEntity fox, UUID playerUuid) {
        if (!isFox(fox)) {
            return false;
        }
        for (UUID trusted : trustedPlayers(fox)) {
            if (trusted != null && playerUuid.equals(trusted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The steps run as remove, clear, write, verify. Verifying with trusts means a setter that
     * returns normally without storing the owner still ends in an exception. Bad input throws
     * before any change is made.
     */
    public static void rewriteTrust(Player newOwner, LivingEntity fox) throws ReflectiveOperationException {
        if (!isFox(fox) || newOwner == null) {
            throw new ReflectiveOperationException("Invalid fox transfer target.");
        }
        final UUID newOwnerUuid = newOwner.getUniqueId();
        // The trust set is snapshotted before any removal, so the loop iterates over a separate
        // copy while the fox's slots are changed.
        final Set<UUID> previous = dedupeTrusted(fox);
        for (UUID oldTrusted : previous) {
            // The new owner's own entry is skipped, so transferring to a player the fox already
            // trusts leaves that trust in place.
            if (oldTrusted == null || newOwnerUuid.equals(oldTrusted)) {
                continue;
            }
            removeTrustEverySignature(fox, oldTrusted);
            // Bukkit.getPlayer returns null for players who are not online, so the Player-typed
            // overloads are attempted only for online players.
            final Player oldOnline = Bukkit.getPlayer(oldTrusted);
            if (oldOnline != null) {
                tryInvokeFirstMatch(fox, "removeTrustedPlayer", oldOnline);
                tryInvokeFirstMatch(fox, "distrustPlayer", oldOnline);
            }
        }
        clearSecondaryTrustSlot(fox);
        // written is true as soon as any alias accepts the arguments; the trusts re-read is what
        // proves the UUID actually landed in a slot.
        boolean written = trustViaEveryAlias(fox, newOwner, newOwnerUuid);
        if (!written || !trusts(fox, newOwnerUuid)) {
            throw new ReflectiveOperationException(
                    "Fox trust helpers did not expose a compatible setter on this server revision.");
        }
        // These run only after a confirmed write; each is optional and a missing method is
        // silently skipped.
        invokeOptionalVoid(fox, "clearAnger");
        invokeOptionalVoid(fox, "clearAngerTarget");
        invokeOptionalVoid(fox, "resetLove");
    }

    /**
     * Copies the collected UUIDs into an unordered set used only for the removal loop.
     */
    private static Set<UUID> dedupeTrusted(LivingEntity fox) {
        return new HashSet<>(trustedPlayers(fox));
    }

    /**
     * For each method name, the AnimalTamer overload is tried before the UUID overload. For
     * example, if only addTrustedPlayer(UUID) exists, the second call succeeds and the six later
     * calls never run.
     */
    private static boolean trustViaEveryAlias(LivingEntity fox, AnimalTamer tamer, UUID uuid) {
        // Stops at the first alias/overload that accepts the new owner.
        return tryInvokeFirstMatch(fox, "addTrustedPlayer", tamer)
                || tryInvokeFirstMatch(fox, "addTrustedPlayer", uuid)
                || tryInvokeFirstMatch(fox, "trustPlayer", tamer)
                || tryInvokeFirstMatch(fox, "trustPlayer", uuid)
                || tryInvokeFirstMatch(fox, "setFirstTrustedPlayer", tamer)
                || tryInvokeFirstMatch(fox, "setFirstTrustedPlayer", uuid)
                || tryInvokeFirstMatch(fox, "setTrustedPlayer", tamer)
                || tryInvokeFirstMatch(fox, "setTrustedPlayer", uuid);
    }

    /**
     * Unlike the write path, all six calls run regardless of which ones succeed, so every matching
     * remove alias and signature gets a chance to drop the UUID.
     */
    private static void removeTrustEverySignature(LivingEntity fox, UUID oldTrusted) {
        final OfflinePlayer off = Bukkit.getOfflinePlayer(oldTrusted);
        tryInvokeFirstMatch(fox, "removeTrustedPlayer", off);
        tryInvokeFirstMatch(fox, "removeTrustedPlayer", oldTrusted);
        tryInvokeFirstMatch(fox, "distrustPlayer", off);
        tryInvokeFirstMatch(fox, "distrustPlayer", oldTrusted);
        tryInvokeFirstMatch(fox, "untrustPlayer", off);
        tryInvokeFirstMatch(fox, "untrustPlayer", oldTrusted);
    }

    /**
     * Typed nulls let the call match either an AnimalTamer or a UUID parameter, since
     * isCompatibleParameter accepts null for any non-primitive type.
     */
    private static void clearSecondaryTrustSlot(LivingEntity fox) {
        tryInvokeFirstMatch(fox, "setSecondTrustedPlayer", (AnimalTamer) null);
        tryInvokeFirstMatch(fox, "setSecondTrustedPlayer", (UUID) null);
    }

    /**
     * The LinkedHashSet keeps first-seen order, fixed getters first and then the wildcard scan,
     * and collapses a player reported by both the UUID and player getters into one entry.
     */
    private static List<UUID> trustedPlayers(LivingEntity fox) {
        final LinkedHashSet<UUID> slots = new LinkedHashSet<>();
        for (String getter : TRUST_SLOT_GETTERS) {
            // A getter that does not exist yields null from invokeNoArgs, and normalizeTrusted
            // then passes the null through, so absent getters add nothing.
            final UUID one = normalizeTrusted(invokeNoArgs(fox, getter));
            if (one != null && !zeroUuid(one)) {
                slots.add(one);
            }
        }
        scanWildcardTrustGetter(fox, slots);
        slots.remove(null);
        return new ArrayList<>(slots);
    }

    /**
     * getMethods lists only public methods, including inherited ones. A method qualifies when it
     * has no parameters, returns an AnimalTamer type or UUID, and its lowercased name contains
     * trust, buddy or partner. The fixed getters usually match too; the set absorbs the repeats.
     */
    private static void scanWildcardTrustGetter(LivingEntity fox, LinkedHashSet<UUID> slots) {
        for (Method m : fox.getClass().getMethods()) {
            if (m.getParameterTypes().length != 0) {
                continue;
            }
            final Class<?> rt = m.getReturnType();
            // The name comparison also accepts a UUID class whose Class object differs from this
            // one, for example one loaded by another class loader.
            final boolean maybeTrust = AnimalTamer.class.isAssignableFrom(rt)
                    || rt.equals(UUID.class)
                    || "java.util.UUID".equals(rt.getName());
            if (!maybeTrust) {
                continue;
            }
            final String n = m.getName().toLowerCase(Locale.ENGLISH);
            if (!(n.contains("trust") || n.contains("buddy") || n.contains("partner"))) {
                continue;
            }
            final UUID one = normalizeTrusted(invokeAccessorQuietly(fox, m));
            if (one != null && !zeroUuid(one)) {
                slots.add(one);
            }
        }
    }

    /**
     * Any reflective failure, including an exception thrown by the accessor itself, becomes null,
     * so one bad accessor does not stop the scan.
     */
    private static Object invokeAccessorQuietly(LivingEntity fox, Method m) {
        try {
            if (!Modifier.isPublic(m.getModifiers())) {
                m.setAccessible(true);
            }
            return m.invoke(fox);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static boolean zeroUuid(UUID uuid) {
        return UUID.fromString("00000000-0000-0000-0000-000000000000").equals(uuid);
    }

    /**
     * Walks from the runtime class up through its superclasses with getDeclaredMethod, so
     * non-public declarations are found. The first class that declares the name is the only one
     * invoked; if that call fails, the result is null without looking further. If no class
     * declares it, getMethod is tried, which can also reach public interface methods.
     */
    private static Object invokeNoArgs(LivingEntity entity, String methodName) {
        Class<?> c = entity.getClass();
        while (c != null) {
            try {
                final Method m = c.getDeclaredMethod(methodName);
                if (!Modifier.isPublic(m.getModifiers())) {
                    m.setAccessible(true);
                }
                return m.invoke(entity);
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            } catch (ReflectiveOperationException ignored) {
                return null;
            }
        }
        try {
            final Method m = entity.getClass().getMethod(methodName);
            return m.invoke(entity);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Candidates are tried in enumerateNamedMethods order and only one-parameter methods whose
     * type fits arg are invoked. An exception thrown by the target arrives as
     * InvocationTargetException, a ReflectiveOperationException, and moves on to the next
     * overload. The result is false only when no candidate completes.
     */
    private static boolean tryInvokeFirstMatch(LivingEntity fox, String methodName, Object arg) {
        for (Method m : enumerateNamedMethods(fox.getClass(), methodName)) {
            final Class<?>[] p = m.getParameterTypes();
            if (p.length != 1 || !isCompatibleParameter(p[0], arg)) {
                continue;
            }
            try {
                // Candidates can be private declared methods, so access is opened before every
                // call.
                m.setAccessible(true);
                m.invoke(fox, arg);
                return true;
            } catch (ReflectiveOperationException ignored) {
                // try next overload
            }
        }
        return false;
    }

    /**
     * Order is declared methods from the runtime class upward, then public methods, then interface
     * methods. Because appendIfMatches keeps only the first method per parameter list, the
     * most-derived declaration wins over an inherited one with the same signature.
     */
    private static List<Method> enumerateNamedMethods(Class<?> root, String name) {
        final List<Method> out = new ArrayList<>();
        final Set<Class<?>> seen = new HashSet<>();
        collectDeclared(root, out, seen, name);
        for (Method m : root.getMethods()) {
            appendIfMatches(out, m, name);
        }
        for (Class<?> iface : root.getInterfaces()) {
            collectInterface(iface, out, name);
        }
        return out;
    }

    private static void collectDeclared(
            Class<?> root, List<Method> out, Set<Class<?>> seen, String name) {
        Class<?> c = root;
        // Stops before Object and at any class already visited; seen is local to a single lookup.
        while (c != null && !Object.class.equals(c) && seen.add(c)) {
            for (Method m : c.getDeclaredMethods()) {
                appendIfMatches(out, m, name);
            }
            c = c.getSuperclass();
        }
    }

    private static void collectInterface(Class<?> iface, List<Method> out, String name) {
        if (iface == null) {
            return;
        }
        for (Method m : iface.getMethods()) {
            appendIfMatches(out, m, name);
        }
        // Superinterfaces are walked recursively without a visited set, so a shared parent can be
        // scanned twice; appendIfMatches discards the repeats.
        for (Class<?> parent : iface.getInterfaces()) {
            collectInterface(parent, out, name);
        }
    }

    /**
     * Two methods count as duplicates when both name and parameter types are equal; return type
     * and declaring class are ignored.
     */
    private static void appendIfMatches(List<Method> out, Method m, String name) {
        if (!name.equals(m.getName())) {
            return;
        }
        for (Method existing : out) {
            if (existing.equals(m)) {
                return;
            }
            if (existing.getName().equals(m.getName())
                    && Arrays.equals(existing.getParameterTypes(), m.getParameterTypes())) {
                return;
            }
        }
        out.add(m);
    }

    /**
     * Null fits any reference parameter but no primitive, since invoke cannot unbox null.
     * Primitives are compared through their wrapper, so an int parameter accepts an Integer
     * argument. For example, an AnimalTamer parameter accepts a Player argument, while a UUID
     * parameter rejects an OfflinePlayer.
     */
    private static boolean isCompatibleParameter(Class<?> param, Object arg) {
        if (param.equals(void.class)) {
            return false;
        }
        if (arg == null) {
            return !param.isPrimitive();
        }
        final Class<?> boxed = boxed(param);
        if (boxed.isAssignableFrom(arg.getClass())) {
            return true;
        }
        if (AnimalTamer.class.isAssignableFrom(boxed) && boxed.isInstance(arg)) {
            return true;
        }
        return UUID.class.equals(boxed) && arg instanceof UUID;
    }

    /**
     * Reference types come back unchanged; void also falls through unchanged, but
     * isCompatibleParameter rejects void before calling this.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type.equals(boolean.class)) {
            return Boolean.class;
        }
        if (type.equals(byte.class)) {
            return Byte.class;
        }
        if (type.equals(char.class)) {
            return Character.class;
        }
        if (type.equals(short.class)) {
            return Short.class;
        }
        if (type.equals(int.class)) {

            return Integer.class;
        }
        if (type.equals(float.class)) {
            return Float.class;
        }
        if (type.equals(long.class)) {
            return Long.class;
        }
        if (type.equals(double.class)) {
            return Double.class;
        }
        return type;
    }

    /**
     * The success flag is discarded, so a missing method is not an error.
     */
    private static void invokeOptionalVoid(LivingEntity fox, String name) {
        tryInvokeNoArgs(fox, name);
    }

    /**
     * Uses the same candidate order and fallthrough-on-exception rule as tryInvokeFirstMatch, but
     * only for zero-parameter methods.
     */
    private static boolean tryInvokeNoArgs(LivingEntity fox, String methodName) {
        for (Method m : enumerateNamedMethods(fox.getClass(), methodName)) {
            if (m.getParameterTypes().length != 0) {
                continue;
            }
            try {
                m.setAccessible(true);
                m.invoke(fox);
                return true;
            } catch (ReflectiveOperationException ignored) {
                // try next
            }
        }
        return false;
    }

    /**
     * Checks run in the order UUID, AnimalTamer, Player, Entity, then a reflective getUniqueId on
     * any other object. A getUniqueId that is missing, throws or returns a non-UUID gives null.
     */
    private static UUID normalizeTrusted(Object trusted) {
        if (trusted == null) {
            return null;
        }
        if (trusted instanceof UUID uuid) {
            return uuid;
        }
        if (trusted instanceof AnimalTamer tamer) {
            return tamer.getUniqueId();
        }
        if (trusted instanceof Player player) {
            return player.getUniqueId();
        }
        if (trusted instanceof Entity entity) {
            return entity.getUniqueId();
        }
        // Fall back to any object exposing getUniqueId().
        try {
            final Method getUniqueId = trusted.getClass().getMethod("getUniqueId");
            final Object uuid = getUniqueId.invoke(trusted);
            return uuid instanceof UUID resolved ? resolved : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
