/*
 * Exercises the slot manager against a token of three slots. Slot 1 holds the token labelled "Luna
 * Slot One", which TestSupport logs into as the default slot. Slot 2 takes the "copin2" and
 * "cupin2" PINs, reports a FIPS setting of 0 and an HA status that is not OK. Slot 3 has no token.
 * Every test starts from TestSupport.login, and the tear-down logs slot 2 out and slot 1 back in,
 * so a test may log into slot 2 or out of slot 1 freely. The LunaTokenManager facade is checked
 * too, and a separate JVM checks that a login made before the manager exists is found when the
 * manager starts.
 */
package com.rallelin.luna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallelin.luna.provider.key.LunaSecretKey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LunaSlotManagerTest {

    /**
     * The singleton returned by TestSupport.login, shared by every test, so state one test leaves
     * on it reaches the next unless the tear-down undoes it.
     */
    private LunaSlotManager slots;

    @BeforeEach
    void setUp() {
        slots = TestSupport.login();
    }

    @AfterEach
    void tearDown() {
        slots.logout(2);
        // Some tests log out of slot 1 (the facade's Login does), and login() logs it back in only
        // when getSlot(1) is null, then makes it the default again.
        TestSupport.login();
    }

    @Test
    void everyLoginFormAndLogout() {
        // A wrong PIN returns false instead of throwing, and it leaves no slot entry behind, so
        // getSlot gives null.
        assertFalse(slots.login(2, UserRole.USER, "wrong"));
        assertNull(slots.getSlot(2));
        assertTrue(slots.login(2, UserRole.CRYPTO_USER, "cupin2"));
        // Logging in as CRYPTO_USER makes the slot answer true for LIMITED_USER but false for
        // CRYPTO_OFFICER until the officer PIN is used.
        assertTrue(slots.getSlot(2).isLoggedIn(UserRole.LIMITED_USER));
        assertFalse(slots.getSlot(2).isLoggedIn(UserRole.CRYPTO_OFFICER));
        // Logs in to the already logged-in slot 2 by its label "fipsslot" with the officer PIN and
        // the default role.
        assertTrue(slots.login("fipsslot", "copin2"));
        // USER and CRYPTO_OFFICER share the PKCS#11 user type
        assertTrue(slots.getSlot(2).isLoggedIn(UserRole.CRYPTO_OFFICER));
        // logout(int) removes the slot entry, and the role-less login(int, String) then logs in
        // again.
        slots.logout(2);
        assertNull(slots.getSlot(2));
        assertTrue(slots.login(2, "copin2"));

        // Both spellings of the label find slot 1, so underscores stand in for spaces. An unknown
        // label gives -1, not an exception, and logging in by it returns false.
        assertEquals(1, slots.findSlotFromLabel("Luna Slot One"));
        assertEquals(1, slots.findSlotFromLabel("Luna_Slot_One"));
        assertEquals(-1, slots.findSlotFromLabel("No Such Token"));
        assertTrue(slots.login("Luna_Slot_One", TestSupport.PIN));
        assertFalse(slots.login("No Such Token", TestSupport.PIN));

        // The PIN-only login returns the slot it logged into, here 1, and a wrong PIN throws
        // LunaException instead of returning a failure value.
        assertEquals(1, slots.login(TestSupport.PIN));
        assertThrows(LunaException.class, () -> slots.login("wrong"));
    }

    @Test
    void defaultSlotGlobalAndThreadLocal() throws Exception {
        // setDefaultSlot accepts slot 2 once it is logged in and refuses slot 3, which is not.
        assertTrue(slots.login(2, "copin2"));
        assertTrue(slots.setDefaultSlot(2));
        assertEquals(2, slots.getDefaultSlot());
        assertFalse(slots.setDefaultSlot(3));

        // With thread-local defaults, a new thread starts with no default slot (-1) and so cannot
        // locate objects by alias, while this thread keeps slot 2. The finally block restores
        // global mode so a failed assertion cannot leak it into later tests.
        slots.setThreadLocalDefaultSlot(true);
        try {
            AtomicInteger otherDefault = new AtomicInteger();
            AtomicReference<Throwable> otherError = new AtomicReference<>();
            Thread other = new Thread(() -> {
                otherDefault.set(slots.getDefaultSlot());
                try {
                    LunaTokenObject.LocateObjectByAlias("anything");
                } catch (Throwable e) {
                    otherError.set(e);
                }
            });
            other.start();
            // join makes sure the other thread has stored both results before they are asserted.
            other.join();
            assertEquals(-1, otherDefault.get());
            assertTrue(otherError.get() instanceof LunaException);
            assertEquals(2, slots.getDefaultSlot());
        } finally {
            slots.setThreadLocalDefaultSlot(false);
        }

        // Logging out of the default slot makes the remaining slot the default
        slots.logout();
        assertNull(slots.getSlot(2));
        assertEquals(1, slots.getDefaultSlot());
    }

    @Test
    void fipsSlotSwapsTheProviderTables() throws Exception {
        Provider provider = Security.getProvider("LunaProvider");
        assertNotNull(provider.getService("MessageDigest", "MD2"));
        assertEquals(1L, slots.getFIPSSetting());

        // Logging into slot 2, whose FIPS setting is 0, removes MD2 from LunaProvider's service
        // table while SHA-256 stays. Logging out restores MD2 and the setting of 1.
        assertTrue(slots.login(2, "copin2"));
        assertNull(provider.getService("MessageDigest", "MD2"));
        // getInstance reads the same table, so it throws NoSuchAlgorithmException rather than
        // returning an engine.
        assertThrows(NoSuchAlgorithmException.class, () -> MessageDigest.getInstance("MD2", "LunaProvider"));
        assertNotNull(MessageDigest.getInstance("SHA-256", "LunaProvider"));
        assertEquals(0L, slots.getFIPSSetting());

        slots.logout(2);
        assertNotNull(provider.getService("MessageDigest", "MD2"));
        assertEquals(1L, slots.getFIPSSetting());
    }

    @Test
    void tokenInformation() throws Exception {
        // Slot 3 exists but is empty, and slot 9 does not exist. isTokenPresent throws
        // LunaCryptokiException for slot 9 where isTokenPresentClean returns false, and reading
        // the label of empty slot 3 throws.
        assertEquals(3, slots.getNumberOfSlots());
        assertTrue(slots.isTokenPresent(1));
        assertFalse(slots.isTokenPresent(3));
        assertThrows(LunaCryptokiException.class, () -> slots.isTokenPresent(9));
        assertFalse(slots.isTokenPresentClean(9));
        assertEquals("Luna Slot One", slots.getTokenLabel(1));
        assertEquals("7000101", slots.getTokenSerialNumber(1));
        assertThrows(LunaCryptokiException.class, () -> slots.getTokenLabel(3));

        // Injecting an AES key adds one object to the default slot 1, so slot 1's count, the
        // default-slot count and the total all rise by one. Slot 2 is not logged in here, so
        // asking for its count throws.
        int before = slots.getCurrentObjectCount(1);
        LunaSecretKey key = LunaSecretKey.InjectSecretKey(new SecretKeySpec(new byte[16], "AES"));
        assertEquals(before + 1, slots.getCurrentObjectCount(1));
        assertEquals(before + 1, slots.getCurrentObjectCount());
        assertEquals(before + 1, slots.getCurrentTotalObjectCount());
        assertThrows(LunaException.class, () -> slots.getCurrentObjectCount(2));
        // The key is destroyed so later tests counting objects start from the same number.
        key.DestroyKey();

        // With no argument the HA status is that of the default slot 1.
        assertTrue(slots.getHAStatus().isOK());
        LunaHAStatus ha = slots.getHAStatus(2);
        assertTrue(ha.isHASlot());
        assertFalse(ha.isOK());

        // A second call returns the same positive handle, and the empty slot 3 gives -1 rather
        // than an exception.
        int wrappingKey = slots.getWrappingKeyHandle(1);
        assertTrue(wrappingKey > 0);
        assertEquals(wrappingKey, slots.getWrappingKeyHandle(1));
        assertEquals(-1, slots.getWrappingKeyHandle(3));
    }

    @Test
    void tokenManagerFacade() {
        // The facade gives the same answers as the slot manager.
        // IsTokenPresentCatchesLunaException turns the error for slot 9 into false.
        LunaTokenManager tokens = LunaTokenManager.getInstance();
        assertEquals(3, tokens.GetNumberOfSlots());
        assertTrue(tokens.IsTokenPresent(1));
        assertFalse(tokens.IsTokenPresentCatchesLunaException(9));
        assertEquals("Luna Slot One", tokens.GetTokenLabel(1));
        assertEquals("7000101", tokens.GetTokenSerialNumber(1));
        assertTrue(tokens.isLoggedIn());
        assertEquals(1, tokens.GetLoginSlot());
        assertEquals(1L, tokens.GetCurrentFIPSSetting());
        assertFalse(tokens.GetHAStatus(2).isOK());
        assertTrue(tokens.getCurrentObjectCount() >= 0);

        // Logs out of the default slot, then into slot 2
        tokens.Login(2, "copin2");
        assertEquals(2, tokens.GetLoginSlot());
        // The facade's Login leaves slot 1 with no entry at all.
        assertNull(slots.getSlot(1));
        assertEquals(0L, tokens.GetCurrentFIPSSetting());
        tokens.Logout();
        assertFalse(tokens.isLoggedIn());
        // With nothing logged in, the FIPS setting reads -1.
        assertEquals(-1L, tokens.GetCurrentFIPSSetting());

        tokens.Login("Luna_Slot_One", TestSupport.PIN);
        assertEquals(1, tokens.GetLoginSlot());
        // Role 1 is accepted by the long overload, but 2 is no known user type, so it throws as
        // UserRole.getRole(2) does.
        tokens.Login(1, 1L, TestSupport.PIN);
        assertEquals(1, tokens.GetLoginSlot());
        assertThrows(LunaException.class, () -> tokens.Login(1, 2, TestSupport.PIN));
        // The int overload reads the role as the unsigned PKCS#11 user type
        tokens.Login(2, 0x80000001, "cupin2");
        assertEquals(2, tokens.GetLoginSlot());
    }

    @Test
    void startupScanFindsSlotsAlreadyLoggedIn() throws Exception {
        // Runs in a fresh JVM because in this one the singleton already exists. runJvm gives the
        // child the same token store, and the output doubles as the failure message.
        String output = TestSupport.runJvm(StartupScan.class);
        assertTrue(output.contains("default=1 loggedIn=true"), output);
    }

    /** Logs in to slot 1 through the device before the slot manager exists. */
    public static class StartupScan {
        public static void main(String[] args) {
            LunaAPI api = new LunaAPI();
            // The login goes straight through LunaAPI on a new session for slot 1, so the slot
            // manager created on the next line can learn of it only by scanning the slots.
            api.Login(api.OpenSession(1), 1L, TestSupport.PIN);
            LunaSlotManager slots = LunaSlotManager.getInstance();
            System.out.println("default=" + slots.getDefaultSlot() + " loggedIn=" + slots.isLoggedIn());
        }
    }
}
