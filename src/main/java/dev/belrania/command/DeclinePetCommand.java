package dev.belrania.command;

import dev.belrania.service.PetTransferService;
import dev.belrania.text.ConfiguredMessages;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /declinepet <player>: turns down the pet that player offered and completes online names.
 */
public final class DeclinePetCommand implements CommandExecutor, TabCompleter {

    private final PetTransferService service;
    private final ConfiguredMessages messages;

    public DeclinePetCommand(PetTransferService service, ConfiguredMessages messages) {
        this.service = service;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.notify(sender, "player-only");
            return true;
        }
        if (!player.hasPermission("belrania.use")) {
            messages.sendPrefixed(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            player.sendMessage("/" + label + " <player>");
            return true;
        }
        Player offering = CommandSupport.matchOnlinePlayer(args[0]);
        if (offering == null) {
            messages.sendPrefixed(player, "recipient-offline");
            return true;
        }
        service.decline(player, offering.getUniqueId());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player) || !player.hasPermission("belrania.use") || args.length != 1) {
            return Collections.emptyList();
        }
        return CommandSupport.onlineNameCompletion(args[0]);
    }
}
