package dev.belrania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Jobs 1 to 9, each from its start as players and admins use them in the stand-in server. */
class JobsTest {

    /**
     * A name in brackets marks the player who received the line; a line without one went to the
     * console.
     */
    private static final String OFFER_TO_BOB = "[Alice] [BelraNia] Offering to Bob. Right-click your pet.";
    private static final String SENT_TO_BOB = "[Alice] [BelraNia] Offer sent to Bob.";
    private static final String OFFER_FROM_ALICE = "[Bob] [BelraNia] Alice: pet offer. /acceptpet Alice | /declinepet Alice";
    private static final String NO_OFFER = "[Bob] [BelraNia] No offer from Alice.";

    @TempDir
    Path dir;

    /** The lines printed after the enable line that pass the filter. */
    private static List<String> after(String output, Predicate<String> keep) {
        // An empty output still splits into one element, so subList(1, 1) gives an empty list
        // rather than failing.
        List<String> lines = Arrays.asList(output.split("\n"));
        return lines.subList(1, lines.size()).stream().filter(keep).toList();
    }

    private List<String> transcript(String... lines) throws Exception {
        return after(StandIn.run(dir, lines), line -> true);
    }

    @Test
    void enableWritesEveryDefaultKeyAndKeepsTheAdminsValues() throws Exception {
        Path config = dir.resolve("plugins/BelraNia/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "messages:\n  prefix: '<gold>[Pets]</gold> '\n");

        // No console lines are given, so the server only enables and stops at the end of its
        // input.
        String output = StandIn.run(dir);

        assertTrue(output.split("\n")[0].matches("\\[INFO] BelraNia enabled \\(build \\d+\\.\\d+\\.\\d+\\)"), output);
        Map<String, Map<String, Object>> saved = new Yaml().load(Files.readString(config));
        // Sums the keys of each top-level section, so 24 is the number of settings across all
        // sections, the admin's prefix among them.
        assertEquals(24, saved.values().stream().mapToInt(Map::size).sum());
        // The prefix written before enable is still there, so the defaults did not overwrite it.
        assertEquals("<gold>[Pets]</gold> ", saved.get("messages").get("prefix"));
    }

    @Test
    void startingAnOfferNamesTheRecipientAndRejectsMistakes() throws Exception {
        // Carol quits before Alice names her, so she is reported offline; aLICE names Alice
        // herself; the bare belrania line comes from the console, whose reply has no player tag;
        // after belrania.use is denied, Alice's retry gives no permission.
        assertEquals(List.of(
                OFFER_TO_BOB,
                "[Alice] /belrania <player|cancel>",
                "[Alice] [BelraNia] They're not online.",
                "[Alice] [BelraNia] Pick someone else.",
                "[BelraNia] In-game only.",
                "[Alice] [BelraNia] No permission."),
                transcript("join Alice", "join Bob", "join Carol", "quit Carol",
                        "as Alice belrania Bob", "as Alice belrania", "as Alice belrania Carol",
                        "as Alice belrania aLICE", "belrania Bob",
                        "deny Alice belrania.use", "as Alice belrania Bob"));
    }

    @Test
    void clickingAPetSendsTheOfferAfterRejectingOtherMobs() throws Exception {
        // Mob numbers follow spawn order: 1 is Alice's wolf, 2 an unowned pig, 3 Bob's wolf. Only
        // the pig's first click prints a rejection, Bob's wolf is refused as not hers, and her own
        // wolf sends the offer to Bob.
        assertEquals(List.of(
                "#1 WOLF", "#2 PIG", "#3 WOLF",
                OFFER_TO_BOB,
                "[Alice] [BelraNia] Can't transfer that mob.",
                "[Alice] [BelraNia] Not your pet.",
                SENT_TO_BOB,
                OFFER_FROM_ALICE),
                // The second click on the pig comes within 250 ms and is ignored.
                transcript("join Alice", "join Bob", "spawn WOLF Alice", "spawn PIG", "spawn WOLF Bob",
                        "as Alice belrania Bob", "click Alice 2", "click Alice 2", "click Alice 3", "click Alice 1"));
    }

    @Test
    void acceptingMovesWolfFoxAndHorseToTheRecipient() throws Exception {
        // Each pet takes one full offer, click and accept round; the last accept types alice in
        // lower case and still finds Alice.
        List<String> lines = transcript("join Alice", "join Bob",
                "spawn WOLF Alice", "spawn FOX Alice", "spawn HORSE Alice",
                "as Alice belrania Bob", "click Alice 1", "as Bob acceptpet Alice",
                "as Alice belrania Bob", "click Alice 2", "as Bob acceptpet Alice",
                "as Alice belrania Bob", "click Alice 3", "as Bob acceptpet alice",
                "owner 1", "owner 2", "owner 3");

        // The three owner commands come last, so the last three lines show each mob now owned by
        // Bob.
        assertEquals(List.of("#1 WOLF: Bob", "#2 FOX: Bob", "#3 HORSE: Bob"), lines.subList(lines.size() - 3, lines.size()));
        assertEquals(3, lines.stream().filter("[Bob] [BelraNia] You got a pet from Alice."::equals).count());
        assertEquals(3, lines.stream().filter("[Alice] [BelraNia] Pet given to Bob."::equals).count());
    }

    @Test
    void acceptFailsWithoutOfferForADeadPetAndKeepsTheOfferOfAPetGivenAway() throws Exception {
        // Carol accepts the wolf first, so both of Bob's accepts fail while his offer stays open;
        // the cat dies before Bob accepts, and after that failure the offer is gone, so his next
        // accept finds none.
        String output = StandIn.run(dir, "join Alice", "join Bob", "join Carol", "spawn WOLF Alice", "spawn CAT Alice",
                "as Bob acceptpet Alice",
                // Five blank lines take five ticks, so the second click on the wolf is not throttled.
                "as Alice belrania Bob", "click Alice 1", "as Alice belrania Carol", "", "", "", "", "", "click Alice 1",
                "as Carol acceptpet Alice", "as Bob acceptpet Alice", "as Bob acceptpet Alice",
                "as Alice belrania Bob", "click Alice 2", "kill 2", "as Bob acceptpet Alice", "as Bob acceptpet Alice",
                "owner 1");

        assertEquals(List.of(NO_OFFER,
                OFFER_FROM_ALICE, "[Bob] [BelraNia] Transfer failed.", "[Bob] [BelraNia] Transfer failed.",
                OFFER_FROM_ALICE, "[Bob] [BelraNia] Transfer failed.", NO_OFFER),
                after(output, line -> line.startsWith("[Bob]")));
        // The wolf ends with Carol, who accepted the second offer.
        assertTrue(output.endsWith("#1 WOLF: Carol\n"), output);
    }

    @Test
    void decliningTellsBothSidesAndLeavesThePet() throws Exception {
        // After the usage line and the unknown Zed, the first real decline tells both players and
        // the second finds the offer gone; the wolf stays Alice's.
        List<String> lines = transcript("join Alice", "join Bob", "spawn WOLF Alice",
                "as Alice belrania Bob", "click Alice 1", "as Bob declinepet", "as Bob declinepet Zed",
                "as Bob declinepet Alice", "as Bob declinepet Alice", "owner 1");

        assertEquals(List.of("[Bob] /declinepet <player>", "[Bob] [BelraNia] They're not online.",
                "[Bob] [BelraNia] You declined.", "[Alice] [BelraNia] Bob declined.", NO_OFFER, "#1 WOLF: Alice"),
                lines.subList(lines.size() - 6, lines.size()));
    }

    @Test
    void cancelDropsTheSelectionAndOutgoingOffers() throws Exception {
        // The first cancel has nothing to drop, the second ends Alice's choosing before any click,
        // and the third withdraws the offer Bob already received, so his accept finds none.
        assertEquals(List.of(
                "#1 WOLF",
                "[Alice] [BelraNia] Nothing to cancel.",
                OFFER_TO_BOB,
                "[Alice] [BelraNia] Cancelled.",
                OFFER_TO_BOB,
                SENT_TO_BOB,
                OFFER_FROM_ALICE,
                "[Alice] [BelraNia] Cancelled.",
                NO_OFFER),
                // The click after the first cancel picks nothing.
                transcript("join Alice", "join Bob", "spawn WOLF Alice", "as Alice belrania cancel",
                        "as Alice belrania Bob", "as Alice belrania cancel", "click Alice 1",
                        "as Alice belrania Bob", "click Alice 1", "as Alice belrania cancel", "as Bob acceptpet Alice"));
    }

    @Test
    void anUnansweredOfferExpiresAfter2400TicksAndAReplacedOneKeepsItsOwnTimer() throws Exception {
        // The first offer is still Alice's at 2000 ticks and expires by 2400. The wolf offer
        // replaces the cat offer 1200 ticks after it, so nothing expires at the cat's 2400, before
        // the owner line at 2500; the single expiry pair comes at 3600, 2400 ticks after the
        // replacement, inside the last wait ending at 3700.
        String output = StandIn.run(dir, "join Alice", "join Bob", "spawn WOLF Alice", "spawn CAT Alice",
                "as Alice belrania Bob", "click Alice 1", "wait 2000", "owner 1", "wait 400",
                "as Alice belrania Bob", "click Alice 2", "wait 1200",
                "as Alice belrania Bob", "click Alice 1", "wait 1300", "owner 2", "wait 1200");

        assertEquals(List.of("#1 WOLF", "#2 CAT",
                "#1 WOLF: Alice", "[Bob] [BelraNia] Offer from Alice expired.", "[Alice] [BelraNia] Your offer expired.",
                "#2 CAT: Alice", "[Bob] [BelraNia] Offer from Alice expired.", "[Alice] [BelraNia] Your offer expired."),
                after(output, line -> line.startsWith("#") || line.contains("expired")));
    }

    @Test
    void tabCompletesCancelThenOnlineNames() throws Exception {
        // Matches ignore case: cancel and Carol for c, only Alice for a, and every online name for
        // an empty token.
        assertEquals(List.of("[cancel, Carol]", "[Alice]", "[Alice, Bob, Carol]"),
                transcript("join Alice", "join Bob", "join Carol",
                        "tab Alice belrania c", "tab Bob acceptpet a", "tab Alice declinepet "));
    }

    @Test
    void anEditedMessageIsRenderedAndSurvivesARestart() throws Exception {
        Path config = dir.resolve("plugins/BelraNia/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "messages:\n  selection-started: '<#ff5555>Give to {recipient}?</#ff5555>'\n");

        // The server's MiniMessage keeps the hex colour, which the stand-in prints as the nearest named one.
        for (int start = 0; start < 2; start++) {
            // Both starts use the same folder, so the second reads the config.yml the first saved;
            // this run keeps colour codes, unlike the static run.
            String output = new StandIn(dir).run("join Alice", "join Bob", "as Alice belrania Bob");
            assertTrue(output.contains("[Alice] §e[BelraNia]§r §cGive to Bob?\n"), output);
        }
    }
}
