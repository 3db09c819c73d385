/*
 * Tests how the program creates, lists, exports and imports the license file. Each test starts
 * from licensedFile, which runs the create job in a new temporary home and returns the path it
 * reports. Assertions match the program's message codes and read files back as Java properties
 * through load. Some tests change a file between runs, such as blanking it, editing a field or
 * replacing a count, to see how the program treats it. One test calls the library methods in this
 * JVM with user.home pointed at the test home and restores it afterwards.
 */
package com.welbenex.ecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

public class LicenseFileTest {
    /**
     * Also the key that stored counts are XORed with, see xor.
     */
    static final String SUBSCRIPTION = "SUB-0001";
    /**
     * Passed with -p to every create run; it is compared with product_id and prefixes the count
     * key.
     */
    static final String PRODUCT = "0123abcd-0000-4000-8000-00000000c0de";

    /** A fresh license file, made by the create job in a home folder of its own. */
    static Path licensedFile(String... more) throws Exception {
        Path home = Cli.newHome();
        String[] args = {"-s", SUBSCRIPTION, "-e", "a@b.example", "-p", PRODUCT};
        // The fixed create options come first and more follows, so a test can add -d, -u and the
        // like.
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        Cli r = Cli.run(home, all);
        assertTrue(r.out, r.out.contains("HCI516I Fresh license file created: "));
        // Greedy leading .* makes the last "created: " win; the first token after it replaces the
        // whole output.
        Path file = Path.of(r.out.replaceAll("(?s).*created: (\\S+).*", "$1"));
        assertEquals(home, file.getParent());
        assertTrue(Files.isRegularFile(file));
        return file;
    }

    static Properties load(Path file) throws Exception {
        Properties p = new Properties();
        // Files.newBufferedReader decodes UTF-8; a missing file throws and fails the test.
        try (Reader in = Files.newBufferedReader(file)) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void createWritesAFreshLicenseFileAndNeedsSubscriptionAndEmail() throws Exception {
        // -d and -u are written to the file as license_domain and check_service.
        Properties p = load(licensedFile("-d", "dom", "-u", "https://license2.example/elsewhere"));
        assertEquals(SUBSCRIPTION, p.getProperty("subscription_id"));
        assertEquals(PRODUCT, p.getProperty("product_id"));
        assertEquals("dom", p.getProperty("license_domain"));
        assertEquals("https://license2.example/elsewhere", p.getProperty("check_service"));
        // Only the presence of the count is checked, since its value is stored XORed.
        assertTrue(p.containsKey(PRODUCT + ".count") && !p.getProperty("checksum").isEmpty());

        Path bare = Cli.newHome();
        // Without -s, create fails with HCI103E and the new home stays empty, so nothing partial
        // is written.
        Cli r = Cli.run(bare, "-e", "a@b.example", "-p", PRODUCT);
        assertTrue(r.out, r.out.contains("HCI103E"));
        assertEquals(0, bare.toFile().list().length);
    }

    @Test
    public void listShowsTheStateWithoutContactingTheService() throws Exception {
        Path file = licensedFile();
        Cli r = Cli.run(file.getParent(), "-l");
        assertTrue(r.out, r.out.startsWith("License client"));
        assertTrue(r.out, r.out.contains("HCI507I License file: " + file.getFileName() + "\n"));
        assertTrue(r.out, r.out.contains("HCI515I") && r.out.contains("HCI508I Product: " + PRODUCT));
        assertTrue(r.out, r.out.contains("HCI511I Uses queued for the next check: 0\n"));
        // Either code is accepted; the test does not require one of them.
        assertTrue(r.out, r.out.contains("HCI512I") || r.out.contains("HCI509I"));
        // No HCI9xx message may appear; that range holds the codes other tests expect from the
        // service, such as HCI902E and HCI906E.
        assertFalse(r.out, r.out.contains("HCI9"));
    }

    @Test
    public void exportWritesTheLicenseWithThisMachinesProxyButNotOverTheLicenseFile() throws Exception {
        Path license = licensedFile();
        Path home = license.getParent();
        Cli r = Cli.run(home, "-x", "exported.properties");
        assertTrue(r.out, r.out.contains("HCI503I"));
        Properties exported = load(home.resolve("exported.properties"));
        assertEquals(PRODUCT, exported.getProperty("product_id"));
        // The exported file gains a proxy entry and keeps a checksum.
        assertTrue(exported.containsKey("proxy") && exported.containsKey("checksum"));

        // Exporting onto the license file's own name is refused with HCI201E and exit 100.
        r = Cli.run(home, "-x", license.getFileName().toString());
        assertTrue(r.out, r.out.contains("HCI201E"));
        assertEquals(100, r.exit);

        Files.createDirectory(home.resolve("folder"));
        String before = Files.readString(license);
        // A folder as target gives HCI207E, and the license file's text must stay unchanged.
        r = Cli.run(home, "-x", "folder");
        assertTrue(r.out, r.out.contains("HCI207E"));
        assertEquals(100, r.exit);
        assertEquals(before, Files.readString(license));
    }

    @Test
    public void importMergesTheCountsOfAnExportedFile() throws Exception {
        Path home = licensedFile().getParent();
        Cli.run(home, "-x", "exported.properties");
        // Importing an untouched export succeeds.
        assertTrue(Cli.run(home, "-i", "exported.properties").out.contains("HCI505I"));

        // the exported file comes back from its other machine with 3 uses counted and no checksum
        Path file = home.resolve("exported.properties");
        Properties used = load(file);
        used.remove("checksum");
        // Counts are stored XORed with the subscription id; "3" uses only the key's first char, so
        // 0x33 ^ 0x53 gives 0x60, a backtick.
        used.setProperty(PRODUCT + ".count", xor("3", SUBSCRIPTION));
        try (Writer out = Files.newBufferedWriter(file)) {
            used.store(out, null);
        }
        // A file without checksum is still accepted, unlike one with a checksum that no longer
        // matches.
        Cli r = Cli.run(home, "-i", "exported.properties");
        assertTrue(r.out, r.out.contains("HCI505I"));
        r = Cli.run(home, "-l");
        // The 3 imported uses are added to the queue, which held 0 after create.
        assertTrue(r.out, r.out.contains("HCI511I Uses queued for the next check: 3\n"));
        // HCI105E is what the last test gets for a license file whose contents were edited.
        assertFalse(r.out, r.out.contains("HCI105E"));
    }

    @Test
    public void importRefusesAMissingOrHandEditedFile() throws Exception {
        Path home = licensedFile().getParent();
        assertTrue(Cli.run(home, "-i", "missing.properties").out.contains("HCI302E"));
        Cli.run(home, "-x", "exported.properties");
        Path file = home.resolve("exported.properties");
        // Changing the e-mail address while leaving the checksum as it is makes import refuse with
        // HCI304E.
        Files.writeString(file, Files.readString(file).replace("a@b.example", "c@b.example"));
        Cli r = Cli.run(home, "-i", "exported.properties");
        assertTrue(r.out, r.out.contains("HCI304E"));
    }

    @Test
    public void withNoLicenseFileExportIsRefusedAndImportSetsTheLicense() throws Exception {
        Path license = licensedFile();
        Path home = license.getParent();
        Cli.run(home, "-x", "exported.properties");
        Files.delete(license);
        // With the license file deleted, export has nothing to write and fails with HCI203E and
        // exit 100.
        Cli r = Cli.run(home, "-x", "again.properties");
        assertTrue(r.out, r.out.contains("HCI203E"));
        assertEquals(100, r.exit);
        // Import then writes the license file again at the same path, taken from the export.
        r = Cli.run(home, "-i", "exported.properties");
        assertTrue(r.out, r.out.contains("HCI505I"));
        assertEquals(PRODUCT, load(license).getProperty("product_id"));
        r = Cli.run(home, "-l");
        assertTrue(r.out, r.out.contains("HCI508I Product: " + PRODUCT) && !r.out.contains("HCI105E"));
    }

    @Test
    public void aLicenseFileWithNoProductIsRefused() throws Exception {
        Path file = licensedFile();
        // An empty file has no product_id, so the default run reports HCI502W wrapping HCI101E.
        Files.writeString(file, "");
        Cli r = Cli.run(file.getParent());
        assertTrue(r.out, r.out.contains("HCI502W License not confirmed: HCI101E"));
    }

    @Test
    public void theLibraryChecksAgainAfterExportImportAndCreate() throws Exception {
        Path home = licensedFile().getParent();
        String exported = home.resolve("exported.properties").toString();
        String before = System.getProperty("user.home");
        // The library reads user.home from this JVM's properties, so it must be restored in
        // finally for later tests.
        System.setProperty("user.home", home.toString());
        try {
            // An empty string means success for these library calls.
            assertEquals("", HCILicensing.LicenseExport(exported));
            // After the export, the next LicenseCheck reaches the service again and is refused
            // with reason 12.
            assertRefused(HCILicensing.LicenseCheck(null, 1));
            assertEquals("", HCILicensing.LicenseImport(null, exported));
            assertEquals("", HCILicensing.LicenseImport(null, exported));
            // A folder in place of a file gives HCI306E.
            assertTrue(HCILicensing.LicenseImport(null, home.toString()).startsWith("HCI306E"));
            assertRefused(HCILicensing.LicenseCheck(null, 1));

            // the license file is gone: the library creates a fresh one with the subscription it read
            System.setProperty("user.home", Cli.newHome().toString());
            // A fresh home has no license file; LicenseCheck with a product creates one and
            // reports HCI516I.
            assertTrue(HCILicensing.LicenseCheck(PRODUCT, 1).startsWith("HCI516I"));
            assertRefused(HCILicensing.LicenseCheck(null, 1));
        } finally {
            System.setProperty("user.home", before);
        }
    }

    private static void assertRefused(String reason) {
        // Reason 12 is the code the service sends for a subscription it does not hold.
        assertTrue(reason, reason.startsWith("HCI902E The license service refused the license, reason 12"));
    }

    @Test
    public void aHandEditedLicenseFileLosesItsCountsAndGetsAValidChecksum() throws Exception {
        Path file = licensedFile();
        Path home = file.getParent();
        // Editing the e-mail address invalidates the checksum: the next run reports HCI105E and
        // drops the product's count entry.
        Files.writeString(file, Files.readString(file).replace("a@b.example", "c@b.example"));
        Cli r = Cli.run(home);
        assertTrue(r.out, r.out.contains("HCI105E"));
        assertFalse(load(file).containsKey(PRODUCT + ".count"));
        r = Cli.run(home, "-l");
        // The run rewrote the file with a valid checksum, so list no longer reports it.
        assertFalse(r.out, r.out.contains("HCI105E"));
    }

    /** The license file keeps counts XORed with the subscription id. */
    static String xor(String s, String key) {
        StringBuilder b = new StringBuilder(s);
        // Key chars repeat every key.length() chars, so for SUB-0001 the ninth char is XORed with
        // 'S' again; XOR is its own inverse, so the same call decodes.
        for (int i = 0; i < s.length(); i++) b.setCharAt(i, (char) (s.charAt(i) ^ key.charAt(i % key.length())));
        return b.toString();
    }
}
