/*
 * Exercises the Luna provider end to end through standard JCA calls and prints one line per step.
 * It computes a digest and runs an AES round trip. It then signs a certificate with a fresh RSA
 * key pair, and stores the private key with that certificate in a key store file. The file is read
 * into a second key store to show the entry survives, and the slot is logged out last.
 */
import com.rallelin.luna.LunaSlotManager;
import com.rallelin.luna.provider.LunaCertificateX509;
import com.rallelin.luna.provider.LunaProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Uses the Luna provider as any JCA provider is used: a digest, an AES cipher, a self-signed
 * certificate and a key store, all on slot 1 of the HSM.
 */
public class LunaExample {

    public static void main(String[] args) throws Exception {
        // Lookups by provider name only see registered providers, so this must come before every
        // getInstance that names one.
        Security.addProvider(new LunaProvider());
        LunaSlotManager slots = LunaSlotManager.getInstance();
        if (!slots.login(1, "copin1")) {
            throw new IllegalStateException("Login to slot 1 failed");
        }

        byte[] digest = MessageDigest.getInstance("SHA-256", "LunaProvider").digest("hello".getBytes());
        System.out.println("SHA-256(hello) = " + HexFormat.of().formatHex(digest));

        // No provider is named here, so JCA picks the most-preferred provider that supports AES;
        // addProvider puts Luna last in that order.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey aesKey = generator.generateKey();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "LunaProvider");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        byte[] encrypted = cipher.doFinal("attack at dawn".getBytes());
        // getParameters carries the IV chosen by the encrypting init, and CBC decryption needs
        // that same IV. The 14-byte plaintext pads to one 16-byte block, so 16 is printed.
        cipher.init(Cipher.DECRYPT_MODE, aesKey, cipher.getParameters());
        System.out.println("AES/CBC/PKCS5Padding: " + encrypted.length + " bytes encrypted, decrypted to \""
            + new String(cipher.doFinal(encrypted)) + "\"");

        KeyPairGenerator pairs = KeyPairGenerator.getInstance("RSA");
        pairs.initialize(2048);
        KeyPair keyPair = pairs.generateKeyPair();
        Date now = new Date();
        // The serial is the current time in milliseconds, and validity runs one year: 365L * 24 *
        // 3600 * 1000 = 31,536,000,000 ms. That value exceeds the int range, so the long literal
        // is required.
        LunaCertificateX509 cert = LunaCertificateX509.SelfSign("SHA256withRSA", keyPair, "CN=Example, O=Luna",
            BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 365L * 24 * 3600 * 1000), 0);
        System.out.println("Self-signed certificate subject: " + cert.getSubjectX500Principal());

        String alias = "example-" + now.getTime();
        KeyStore store = KeyStore.getInstance("Luna", "LunaProvider");
        // A KeyStore must be loaded before entries are set; a null stream creates it empty.
        store.load(null, null);
        store.setKeyEntry(alias, keyPair.getPrivate(), null, new Certificate[] {cert});
        // The target directory must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/example.keystore")) {
            store.store(out, null);
        }
        KeyStore reloaded = KeyStore.getInstance("Luna", "LunaProvider");
        try (FileInputStream in = new FileInputStream("target/example.keystore")) {
            reloaded.load(in, null);
        }
        Key key = reloaded.getKey(alias, null);
        System.out.println("Key store entry " + alias + " read back: " + key + ", certificate "
            + ((LunaCertificateX509) reloaded.getCertificate(alias)).getSubjectX500Principal());
        slots.logout();
    }
}
