/*
 * Checks isNewer on cases where text order differs from numeric order or where parts are missing:
 * "1.10" beats "1.9", while "1.2" against "1.2.0" is not newer.
 */
package app.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorTest {
    @Test
    public void comparesDottedNumbersPartByPart() {
        assertTrue(VersionComparator.isNewer("1.10", "1.9"));
        assertTrue(VersionComparator.isNewer("1.2.1", "1.2"));
        assertFalse(VersionComparator.isNewer("1.2", "1.2.0"));
        assertFalse(VersionComparator.isNewer("1.0.9", "1.1"));
        assertTrue(VersionComparator.isNewer("1.0", "?"));
        assertFalse(VersionComparator.isNewer("x.0", "0.0.0"));
    }
}
