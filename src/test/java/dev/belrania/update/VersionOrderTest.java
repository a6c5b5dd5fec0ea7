/*
 * Checks remoteLooksNewer: versions compare part by part as numbers, missing parts count as zero,
 * text around the numbers is ignored, and blank or null input is never newer.
 */
package dev.belrania.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionOrderTest {

    @Test
    void comparesNumericPartsInOrder() {
        assertTrue(VersionOrder.remoteLooksNewer("1.10.0", "1.9.9"));
        assertTrue(VersionOrder.remoteLooksNewer("2", "1.5"));
        // The second part decides, 2 below 3, before the third is reached.
        assertFalse(VersionOrder.remoteLooksNewer("1.2.3", "1.3"));
    }

    @Test
    void equalVersionsAreNotNewerWhateverTheirSpelling() {
        assertFalse(VersionOrder.remoteLooksNewer("2.0.0", "2"));
        assertFalse(VersionOrder.remoteLooksNewer("v2.1.0-beta", "2.1.0"));
        assertFalse(VersionOrder.remoteLooksNewer("BelraNia 1.4.2 (build 7)", "1.4.2"));
    }

    @Test
    void blankOrMissingVersionsAreNeverNewer() {
        assertFalse(VersionOrder.remoteLooksNewer(" ", "1.0"));
        assertFalse(VersionOrder.remoteLooksNewer("2.0", null));
    }
}
