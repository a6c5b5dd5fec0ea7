// Stand-in for the game server's players: what a player receives prints as "[NAME] text".
package standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** Holds every permission except those the console denied. */
public final class OnlinePlayer extends Mob implements Player {
    private final String name;
    private final PrintStream out;
    final Set<String> denied = new HashSet<>();

    OnlinePlayer(String name, World world, PrintStream out) {
        super(EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), world);
        this.name = name;
        this.out = out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    /** A component prints with section-sign colour codes; a hex colour takes the nearest named one. */
    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return !denied.contains(permission);
    }
}
