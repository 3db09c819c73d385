/*
 * Runs the program's main class in a separate Java process for each test, with a new temporary
 * folder as both user.home and working directory, and returns its exit status together with its
 * stdout and stderr merged into one string. The HTTPS license service is started in this JVM on
 * first use and kept in a static field, so every later run shares the same server until
 * stopService clears it. The child gets this JVM's hosts-file and trust-store properties, so it
 * resolves and trusts hosts as this JVM does.
 */
package com.welbenex.ecc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpsServer;

import licenseservice.LicenseService;

/**
 * Runs HCILicensing's main in a child JVM (main ends with System.exit), in a home folder of its own,
 * against the license service stand-in, which it starts in this JVM.
 */
final class Cli {
    /**
     * Guarded by the class lock in startService and stopService, so repeated starts reuse one
     * server.
     */
    private static HttpsServer service;
    final int exit;
    final String out;

    private Cli(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    static Path newHome() throws IOException {
        return Files.createTempDirectory("hcilicensing-home");
    }

    static synchronized void startService() throws Exception {
        if (service == null) service = LicenseService.start();
    }

    static synchronized void stopService() {
        if (service != null) service.stop(0);
        // Clearing the field lets a later startService or run create a new server.
        service = null;
    }

    /** Runs main with the home folder and the working folder set to home. */
    static Cli run(Path home, String... args) throws Exception {
        startService();
        // Each -D value is copied from this JVM; a property unset here is passed as the literal
        // text null.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home,
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", codeOf(HCILicensing.class) + File.pathSeparator + codeOf(javax.xml.bind.DatatypeConverter.class)));
        cmd.add(HCILicensing.class.getName());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from stalling on a full output
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Cli(p.waitFor(), out);
    }

    /**
     * Gives the jar or classes folder a class was loaded from as a file path for the child's
     * classpath.
     */
    private static String codeOf(Class<?> c) throws Exception {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
