package com.welbenex.ecc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs HCILicensing's main in a child JVM (main ends with System.exit), in a home folder of its own. */
final class Cli {
    final int exit;
    final String out;

    private Cli(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    static Path newHome() throws IOException {
        return Files.createTempDirectory("hcilicensing-home");
    }

    /** Runs main with the home folder and the working folder set to home. */
    static Cli run(Path home, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home,
                "-cp", codeOf(HCILicensing.class) + File.pathSeparator + codeOf(javax.xml.bind.DatatypeConverter.class)));
        cmd.add(HCILicensing.class.getName());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Cli(p.waitFor(), out);
    }

    private static String codeOf(Class<?> c) throws Exception {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
