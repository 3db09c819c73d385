/*
 * Runs license checks against the HTTPS license service that Cli starts and checks how the program
 * reports the answers. The cases are a refusal with its reason code, an error answer, a service
 * URL with no answer, and getLicense. Tests that call the library in this JVM point user.home at a
 * test home and restore it in finally. The two tests that stop the service restart it in finally,
 * because Cli keeps one shared server for all later tests.
 */
package com.welbenex.ecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

public class LicenseServiceTest {
    private static void assertRefused(Cli r, int reason) {
        // A refusal shows twice: inside the HCI502W line and again as its own HCI902E line with
        // the quoted reason.
        assertTrue(r.out, r.out.contains("HCI502W License not confirmed: HCI902E The license service refused the license, reason " + reason + ": "));
        assertTrue(r.out, r.out.contains("\nHCI902E Quote reason " + reason + " "));
    }

    @Test
    public void aCheckReachesTheServiceAndExitsWithItsRefusal() throws Exception {
        Path home = LicenseFileTest.licensedFile().getParent();
        // No options, -c 5 and -r all end in the same refusal, and the exit status is the reason
        // code 12.
        for (String[] args : new String[][] {{}, {"-c", "5"}, {"-r"}}) {
            Cli r = Cli.run(home, args);
            assertRefused(r, 12);
            // The machine is shown as two-digit uppercase hex pairs joined by hyphens, or as
            // unknown.
            assertTrue(r.out, r.out.matches("(?s).*\\(machine ([0-9A-F]{2}(-[0-9A-F]{2})+|unknown)\\)\\.\n.*"));
            assertEquals(12, r.exit);
        }
        // -c 0 is rejected with HCI601E and exit 999, seen as 231.
        Cli r = Cli.run(home, "-r", "-c", "0");
        assertTrue(r.out, r.out.contains("HCI601E"));
        assertEquals(999 & 0xFF, r.exit);
    }

    @Test
    public void theServiceUrlGivenWithMinusUReplacesTheDefault() throws Exception {
        Cli r = Cli.run(LicenseFileTest.licensedFile().getParent(), "-u", "https://license1.example/elsewhere");
        // The message must name the URL given with -u.
        assertTrue(r.out, r.out.contains("HCI906E No answer from the license service at https://license1.example/elsewhere: "));
    }

    @Test
    public void anErrorAnswerOfTheServiceIsReason11() throws Exception {
        Cli r = Cli.run(LicenseFileTest.licensedFile().getParent(), "-p", "no-such-product");
        // An error answer is reported as reason 11, and the exit is 231 rather than the reason
        // code.
        assertRefused(r, 11);
        assertTrue(r.out, r.out.contains("the request names no product"));
        assertEquals(999 & 0xFF, r.exit);
    }

    @Test
    public void aRefusedLicenseCheckIsKeptAsTheLastCheck() throws Exception {
        Path home = LicenseFileTest.licensedFile().getParent();
        String before = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            String reason = HCILicensing.LicenseCheck(null, 1);
            assertTrue(reason, reason.startsWith("HCI902E The license service refused the license, reason 12"));
            // After a refused check the state code is 2, and the kept message is the same text
            // LicenseCheck returned.
            assertEquals(2, HCILicensing.LastLicenseCheck());
            assertEquals(reason, HCILicensing.LastLicenseMessage());
        } finally {
            System.setProperty("user.home", before);
        }
    }

    @Test
    public void withNoAnswerTheLastServiceTriedIsNamed() throws Exception {
        Path home = LicenseFileTest.licensedFile("-u", "https://license1.example/elsewhere").getParent();
        String before = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        Cli.stopService();
        try {
            // With the service stopped, the message must name one of the two hosts with the check
            // path; the regex allows either one as the last tried.
            String reason = HCILicensing.LicenseCheck(null, 1);
            assertTrue(reason, reason.matches("(?s)HCI906E No answer from the license service at https://license[12]\\.example/rest/2017-01-01/licensecheck: .*"));
        } finally {
            System.setProperty("user.home", before);
            Cli.startService();
        }
    }

    @Test
    public void getLicenseIsRefusedByTheServiceAndFailsWithNoService() throws Exception {
        Cli.startService();
        // getLicense returns "false" and the text of message 912 while the service answers, and
        // message 911 once it is stopped.
        assertArrayEquals(new String[] {"false", HCILicensing.Message(912)}, HCILicensing.getLicense("user", "password"));
        Cli.stopService();
        try {
            assertArrayEquals(new String[] {"false", HCILicensing.Message(911)}, HCILicensing.getLicense("user", "password"));
        } finally {
            Cli.startService();
        }
    }
}
