/*
 * Shared command flow for answering a pet offer: onCommand checks in order that the sender is a
 * player, holds belrania.use and named someone, resolves that name to an online player, then
 * passes the answering player and the offering player's UUID to the answer callback. Tab
 * completion applies the same player and permission checks and completes only the first argument
 * with online names.
 */
package dev.belrania.command;

import dev.belrania.text.ConfiguredMessages;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The shape shared by /acceptpet <player> and /declinepet <player>: both answer the offer of the
 * online player named, and complete online names.
 */
abstract class OfferAnswerCommand implements CommandExecutor, TabCompleter {

    private final ConfiguredMessages messages;
    /** Called with the answering player and the UUID of the player who offered. */
    private final BiConsumer<Player, UUID> answer;

    OfferAnswerCommand(ConfiguredMessages messages, BiConsumer<Player, UUID> answer) {
        this.messages = messages;
        this.answer = answer;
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
        // With no argument the usage line is built from the label the sender typed, so an alias
        // shows in it; arguments past the first are ignored.
        if (args.length == 0) {
            player.sendMessage("/" + label + " <player>");
            return true;
        }
        // Only online players match, so an offer from a player who has since left cannot be
        // answered through this command.
        Player offering = CommandSupport.matchOnlinePlayer(args[0]);
        if (offering == null) {
            messages.sendPrefixed(player, "recipient-offline");
            return true;
        }
        // Every path returns true, so Bukkit never prints the command's usage text from
        // plugin.yml.
        answer.accept(player, offering.getUniqueId());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A second or later argument gets no suggestions.
        if (!(sender instanceof Player player) || !player.hasPermission("belrania.use") || args.length != 1) {
            return Collections.emptyList();
        }
        return CommandSupport.onlineNameCompletion(args[0]);
    }
}
