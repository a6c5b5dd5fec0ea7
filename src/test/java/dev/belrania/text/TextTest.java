/*
 * Checks ConfiguredMessages.interpolate and MiniMessageTranslator.renderPlain on fixed strings
 * with no server; the messages object is built with a null argument, which interpolate does not
 * need.
 */
package dev.belrania.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** ConfiguredMessages' placeholders and MiniMessageTranslator's legacy rendering. */
class TextTest {

    private final ConfiguredMessages messages = new ConfiguredMessages(null);

    @Test
    void interpolationFillsEveryPlaceholderAndIgnoresAnOddKey() {
        // Arguments pair up as key then value; the trailing recipient has no value and is ignored,
        // so {recipient} stays while both {sender} places are filled.
        assertEquals("Bob, /acceptpet Bob {recipient}",
                messages.interpolate("{sender}, /acceptpet {sender} {recipient}", "sender", "Bob", "recipient"));
        // A null template gives an empty string.
        assertEquals("", messages.interpolate(null, "sender", "Bob"));
    }

    @Test
    void legacyRenderingMapsColoursAndDropsOtherTags() {
        assertEquals("§e[BelraNia] §7Offer to §fBob§l!",
                MiniMessageTranslator.renderPlain("<yellow>[BelraNia]</yellow> <gray>Offer to </gray><white>Bob</white><bold>!</bold>"));
        // Neither the hex colour nor the hover tag leaves a code.
        assertEquals("plain", MiniMessageTranslator.renderPlain("<#ff8800>pla<hover:show_text:'x'>in</hover>"));
    }
}
