/*
 * Shared helpers for the tests. login registers LunaProvider once per JVM and leaves slot 1 logged
 * in as the global default. jdkCert loads a PEM certificate from the test resources. runJvm starts
 * a child JVM from the same Java installation with this JVM's class path and token store setting,
 * and returns everything it printed.
 */
package com.rallelin.luna;

import com.rallelin.luna.provider.LunaProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared test set-up: the provider registered and slot 1 logged in as the default slot.
 */
public final class TestSupport {

    /**
     * Slot 1's PIN, the one every test logs in with.
     */
    public static final String PIN = "copin1";

    private TestSupport() {
    }

    public static LunaSlotManager login() {
        // The provider is added only when absent, so repeated calls never register it twice.
        if (Security.getProvider("LunaProvider") == null) {
            Security.addProvider(new LunaProvider());
        }
        LunaSlotManager slots = LunaSlotManager.getInstance();
        // Thread-local defaults are turned off first, so the default set below applies to all
        // threads.
        slots.setThreadLocalDefaultSlot(false);
        if (slots.getSlot(1) == null) {
            // Logs in only when slot 1 has no entry, and the result is not checked.
            slots.login(1, PIN);
        }
        slots.setDefaultSlot(1);
        return slots;
    }

    /**
     * A certificate made by the JDK's keytool (RSA, DSA or EC key; key usage, extended key usage
     * and basic constraints; valid until after 2050).
     */
    public static X509Certificate jdkCert(String algorithm) throws Exception {
        // The resource name is built from the algorithm, for example "/jdk-RSA.pem", and
        // try-with-resources closes the stream.
        try (InputStream in = TestSupport.class.getResourceAsStream("/jdk-" + algorithm + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Runs a main class in a new JVM that shares this one's class path and token object store.
     *
     * @return what it printed
     */
    public static String runJvm(Class<?> main, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The child gets the same export of sun.security.util to unnamed modules.
        command.add("--add-exports=java.base/sun.security.util=ALL-UNNAMED");
        // Passes this JVM's luna.hsm.store value so the child sees the same token objects.
        command.add("-Dluna.hsm.store=" + System.getProperty("luna.hsm.store"));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(List.of(args));
        // stderr is merged into stdout so errors appear in the returned text. Everything is read
        // before waitFor so a full pipe cannot stall the child.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}
