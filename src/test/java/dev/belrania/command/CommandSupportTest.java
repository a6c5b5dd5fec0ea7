package dev.belrania.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.belrania.StandIn;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandSupportTest {

    @Test
    void matchPrefersTheWholeNameThenItsStart(@TempDir Path dir) throws Exception {
        StandIn standIn = new StandIn(dir);
        for (String name : List.of("Alice", "Al", "Bob")) {
            standIn.server.console("join " + name);
        }

        // al equals Al's whole name ignoring case, so Al wins over Alice, which only starts with
        // al; ALI matches only Alice, by its start.
        assertEquals("Al", CommandSupport.matchOnlinePlayer("al").getName());
        assertEquals("Alice", CommandSupport.matchOnlinePlayer("ALI").getName());
        assertNull(CommandSupport.matchOnlinePlayer("Zed"));
        // Empty, null and unknown names all give null rather than an exception.
        assertNull(CommandSupport.matchOnlinePlayer(""));
        assertNull(CommandSupport.matchOnlinePlayer(null));
    }

    @Test
    void filterKeepsValuesStartingWithTheTokenIgnoringCase() {
        List<String> values = Arrays.asList("Steve", null, "stan", "Bob");

        // The null element is skipped without failing; an empty token keeps the whole list, null
        // included.
        assertEquals(List.of("Steve", "stan"), CommandSupport.filterPrefix(values, "sT"));
        assertEquals(values, CommandSupport.filterPrefix(values, ""));
    }
}
