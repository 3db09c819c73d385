/*
 * Checks the usage text and the exit codes for -h and for an unknown option.
 */
package com.welbenex.ecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandLineTest {
    @Test
    public void helpPrintsTheUsageWithTheDefaultLicenseFileAndExitsZero() throws Exception {
        Cli r = Cli.run(Cli.newHome(), "-h");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.matches("(?s).*-f FILE [^\n]*\\(default: \\w+\\.properties\\).*"));
        assertTrue(r.out, !r.out.contains("HCI901E"));
    }

    @Test
    public void anUnknownOptionPrintsTheUsageAndExits999() throws Exception {
        Cli r = Cli.run(Cli.newHome(), "-z");
        // A process passes only the low 8 bits of its exit status, so 999 (0x3E7) arrives as 231
        // (0xE7).
        assertEquals(999 & 0xFF, r.exit);
        assertTrue(r.out, r.out.contains("Usage:"));
    }
}
