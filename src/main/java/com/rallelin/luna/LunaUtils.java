package com.rallelin.luna;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class LunaUtils {

    /**
     * Lowercase hex digits.
     */
    private static final byte[] HEX_CHAR_TABLE = {(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
        (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
        (byte) 'f'};

    /**
     * Public and mutable. Keys are mechanism types and values are key types.
     */
    public static final Map<Long, Long> CKM2CKK_MAP = new HashMap<>();

    // Maps key generation mechanisms to key types
    static {
        CKM2CKK_MAP.put(4224L, 31L);
        CKM2CKK_MAP.put(1376L, 38L);
        CKM2CKK_MAP.put(288L, 19L);
        CKM2CKK_MAP.put(304L, 20L);
        CKM2CKK_MAP.put(305L, 21L);
        CKM2CKK_MAP.put(256L, 17L);
        CKM2CKK_MAP.put(272L, 18L);
        CKM2CKK_MAP.put(816L, 25L);
        CKM2CKK_MAP.put(848L, 16L);
    }

    /**
     * Converts a <tt>byte</tt> array to the corresponding string hex value in ASCII.
     *
     * @param rawData byte array
     *
     * @param spacesBetweenHex flag indicating whether a space should be inserted between hex values
     *
     * @return a <tt>String</tt> representing the hex bytes, or an error message if
     *         hex conversion fails
     */
    public static String getHexString(byte[] rawData, boolean spacesBetweenHex) {

        String strHex;

        if ((rawData == null) || (rawData.length == 0)) {

            strHex = "";

        } else {
            int bytes;
            int strLength;
            byte[] hex;
            int byteTmp;

            if (spacesBetweenHex) {
                // With spaces, n bytes need 3n-1 characters because no space follows the last
                // byte. For example, {0x0a, 0xff} gives "0a ff", five characters.
                strLength = rawData.length * 3;
                --strLength;
                hex = new byte[strLength];
            } else {
                strLength = rawData.length * 2;
                hex = new byte[strLength];
            }

            bytes = 0;

            for (byte b : rawData) {

                // The mask turns negative bytes into 0..255 so the table index is never negative.
                byteTmp = (b & 0x000000ff);

                hex[bytes++] = HEX_CHAR_TABLE[(byteTmp >>> 4)];
                hex[bytes++] = HEX_CHAR_TABLE[(byteTmp & 0x0f)];

                if (spacesBetweenHex && bytes < strLength) {
                    hex[bytes++] = (byte) ' ';
                }
            }

            try {
                strHex = new String(hex, "ASCII");
            } catch (UnsupportedEncodingException e) {
                strHex = "Hex encoding failed!";
            }
        }

        return strHex;
    }


    /**
     * Returns the byte array representation of a String of hex digits.
     * Each pair of hex digits yields one byte.
     * @param hex String of hex digits
     * @return byte array equivalent of the String param
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Expects an even length: with an odd length, charAt(i + 1) runs past the end and throws.
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Fix the parity bit of a DES key. The provided byte array will be modified!
     *
     * @param key the key bytes
     * @return the same, modified array
     */
    public static byte[] FixDESParity(byte[] key) {

        for (int i = 0; i < key.length; ++i) {

            // Flipping bit 0 makes an even parity odd. For example, 0x03 becomes 0x02.
            if (isParityOdd(key[i]) == 0x00) {
                key[i] ^= 0x01;
            }
        }

        return key;
    }


    /**
     * XOR-folds the byte so bit 0 holds its parity: 1 when an odd number of bits is set. For
     * example, 0x07 gives 1 and 0x03 gives 0.
     */
    private static int isParityOdd(byte b) {
        b ^= (b >> 4);
        b ^= (b >> 2);
        b ^= (b >> 1);
        b &= 1;
        return b;
    }
}
