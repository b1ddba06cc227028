/*
 * Checks small helpers: hex formatting and parsing, DES parity fixing, looking up user roles by
 * PKCS#11 user type, and the software SHA-1 against the JDK's.
 */
package com.rallelin.luna;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rallelin.luna.provider.digest.SHA;

import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    /**
     * In the parity case, 0x03 has two bits set and becomes 0x02, while 0x07 (three bits) and 0x80
     * (one bit) stay as they are.
     */
    @Test
    void hexAndDesParity() {
        // The boolean puts a space between bytes, and parsing accepts mixed case.
        assertEquals("0a ff", LunaUtils.getHexString(new byte[] {0x0a, (byte) 0xff}, true));
        assertEquals("0aff", LunaUtils.getHexString(new byte[] {0x0a, (byte) 0xff}, false));
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, LunaUtils.hexStringToByteArray("0AfF"));
        // Bit 0 is flipped in every byte with an even number of bits set
        assertArrayEquals(new byte[] {0x07, 0x02, (byte) 0x80}, LunaUtils.FixDESParity(new byte[] {0x07, 0x03, (byte) 0x80}));
    }

    @Test
    void userRoleLookup() {
        // An unknown user type such as 2 is refused with LunaException rather than mapped to a
        // default.
        assertEquals(UserRole.USER, UserRole.getRole(1L));
        assertEquals(UserRole.LIMITED_USER, UserRole.getRole(0x80000001L));
        assertThrows(LunaException.class, () -> UserRole.getRole(2L));
    }

    @Test
    void softwareShaEqualsTheJdks() throws Exception {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Updates of 70 and 130 bytes must match the one-shot JDK digest. digest() resets the
        // object, so a second digest with no input equals the empty-input digest.
        SHA sha = new SHA();
        sha.update(data, 0, 70);
        sha.update(data, 70, 130);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), sha.digest());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(new byte[0]), sha.digest());
    }
}
