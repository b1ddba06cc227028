package com.rallelin.luna.ec;

import com.rallelin.luna.LunaException;
import com.rallelin.luna.X509.AsnBase;
import com.rallelin.luna.X509.AsnUtils;

import java.math.BigInteger;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * General ECC J2SE ammendments.
 *
 */
public class LunaECUtils {

    /**
     * Create ECPoint using J2SE implementation.
     *
     * @param encoded encoded octet array
     * @param curve the curve
     * @return the ECPoint
     */
    public static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) {
        // Three bytes is the shortest accepted input: two header bytes plus one point octet for
        // the point at infinity.
        if (encoded == null || encoded.length < 3) {
            throw new LunaException("Invalid encoded point");
        }

        // Try sort of check if this looks like an ASN.1 encoding or a raw
        // octet sequence as per X9.62.
        // Not using thorough ASN.1 verification here.
        int offset;
        // A leading 4 whose second byte equals the remaining length is read as a short-form
        // header. Otherwise the length octets are decoded and must exactly cover the rest of the
        // input.
        if (encoded[0] == 4 && encoded[1] + 2 == encoded.length) {
            offset = 2;
        } else {
            byte[] lengthArray = AsnUtils.extractLength(encoded, 0);
            offset = 1 + lengthArray.length;
            int length = AsnUtils.decodeLength(lengthArray);

            if (length != encoded.length - offset) {
                throw new LunaException("Encoded point returned "
                    + "in bad ASN.1 encoding");
            }
        }
        // This is the number of point octets after the header, e.g. 65 for an uncompressed point
        // on a 256-bit curve.
        int pointLength = encoded.length - offset;

        // check special octer string containing single null octet, which
        // encodes point at infinity
        if (pointLength == 1) {
            if (encoded[0 + offset] == 0) {
                return ECPoint.POINT_INFINITY;
            }
            throw new LunaException(
                    "Encoded point contains single octet not at inifinty");
        }

        // We only support uncompressed
        int fieldSize = curve.getField().getFieldSize();
        // Bytes per coordinate with the bit count rounded up: a 256-bit field gives 32 and a
        // 521-bit field gives 66.
        int fieldLength = (fieldSize + 7) >> 3;
        int compressedPointLength = fieldLength + 1;

        // A compressed point is header plus X only, 33 bytes for a 256-bit field. Even a valid
        // header ends in the unsupported error.
        if (pointLength == compressedPointLength) {
            if (encoded[0 + offset] != 2 && encoded[0 + offset] != 3) {
                throw new LunaException(
                        "Compressed point representation has invalid header "
                        + encoded[0 + offset]);
            }
            throw new LunaException(
                    "Compressed point representation unsupported");
        }

        // Header plus X plus Y comes to 65 bytes for a 256-bit field and 133 for a 521-bit field.
        int uncompressedPointLength = 2 * fieldLength + 1;
        if (pointLength != uncompressedPointLength) {
            throw new LunaException("Encoded point data length "
                    + pointLength + " does not match field size " + fieldSize);
        }

        if (encoded[0 + offset] != 4) {
            throw new LunaException(
                    "Uncompressed point representation has invalid header "
                    + encoded[0 + offset]);
        }

        // our uncompressed format is X || Y
        byte[] xb = new byte[fieldLength];
        byte[] yb = new byte[fieldLength];
        System.arraycopy(encoded, 1 + offset, xb, 0, fieldLength);
        System.arraycopy(encoded, 1 + offset + fieldLength, yb, 0, fieldLength);
        // Signum 1 reads the coordinate bytes as unsigned, so a set top bit does not make a
        // coordinate negative.
        return new ECPoint(new BigInteger(1, xb), new BigInteger(1, yb));
    }

    /**
     * Create encoded octet array without ASN encoding.
     *
     * @param point the point
     * @param curve the curve
     * @return raw octet array
     */
    public static byte[] encodePointNoAsn(ECPoint point, EllipticCurve curve) {
        byte[] result = null;
        // Only the POINT_INFINITY instance itself is recognized, by reference, and it encodes as a
        // single zero octet.
        if (point == ECPoint.POINT_INFINITY) {
            result = new byte[1];
            result[0] = 0;
        } else {
            // always pre-pend 0x04 for uncompressed format
            int fieldSize = curve.getField().getFieldSize();
            int fieldLength = (fieldSize + 7) >> 3;
            int uncompressedPointLength = 2 * fieldLength + 1;
            // toByteArray may add a leading sign byte, giving 33 bytes for a 256-bit coordinate
            // with its top bit set; findActualSize strips it.
            byte[] xb = point.getAffineX().toByteArray();
            byte[] yb = point.getAffineY().toByteArray();
            int xLength = findActualSize(xb);
            if (xLength > fieldLength) {
                throw new LunaException("Point " +
                        "coordinate sizes do not match field size");
            }
            int yLength = findActualSize(yb);
            if (yLength > fieldLength) {
                throw new LunaException("Point " +
                        "coordinate sizes do not match field size");
            }
            // The new array starts zeroed, so copying shorter coordinates right-aligned left-pads
            // them with zeros.
            byte[] newPoint = new byte[uncompressedPointLength];
            newPoint[0] = 0x04;
            System.arraycopy(xb, xb.length - xLength, newPoint,
                    1 + (fieldLength - xLength), xLength);
            System.arraycopy(yb, yb.length - yLength, newPoint,
                    newPoint.length - yLength, yLength);
            result = newPoint;
        }
        return result;
    }

    /**
     * Create encoded octet array using ASN encoding.
     *
     * @param point the point
     * @param curve the curve
     * @return encoded octet array
     */
    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        byte[] pointOctets = encodePointNoAsn(point, curve);
        // The result is the tag byte, then the length octets, then the raw point, which is the
        // form decodePoint accepts.
        byte[] length = AsnBase.encodeLength(pointOctets);
        byte[] result = new byte[1 + length.length + pointOctets.length];
        result[0] = 0x04;
        System.arraycopy(length, 0, result, 1, length.length);
        System.arraycopy(pointOctets, 0, result, 1 + length.length,
                pointOctets.length);
        return result;
    }

    /**
     * Calculate actual size of the octet array, ignoring leading zero octets.
     *
     * @param b the b
     * @return the size
     */
    private static int findActualSize(byte[] b) {
        int i = 0;
        // The loop stops one short of the end so at least one byte remains; an all-zero array
        // gives size 1.
        while (i < (b.length - 1) && b[i] == 0) {
            i++;
        }
        return b.length - i;
    }

    /**
     * Check if EC point is compressed by looking at header.
     *
     * @param encodedPoint the encoded point
     * @return true for compressed point
     */
    public static boolean isCompressed(byte[] encodedPoint) {
        // Only the first byte is read, so a null or empty array throws.
        return (encodedPoint[0] == 2 || encodedPoint[0] == 3);
    }

    /**
     * Get the curve's name.
     *
     * @param spec the spec
     * @return the OID of the curve
     */
    public static String getCurveName(ECParameterSpec spec) {
        LunaNamedCurve ecNamedCurve = LunaNamedCurve.getNamedCurve(spec);
        return ecNamedCurve == null ? null : ecNamedCurve.
                getObjectIdentifier().toString();
    }

    /**
     * Get the curve's common name.
     *
     * @param spec the spec
     * @return the name
     */
    public static String getCurveCommonName(ECParameterSpec spec) {
        LunaNamedCurve ecNamedCurve = LunaNamedCurve.getNamedCurve(spec);
        return ecNamedCurve == null ? null : ecNamedCurve.getName();
    }

    /**
     * Create BigInteger from a hexadecimal string literal.
     *
     * @param hex numeric literal in big-endian.
     * @return a BigInteger representation
     */
    public static BigInteger bi(String hex) {
        return new BigInteger(hex, 16);
    }

    /**
     * Get curve field size.
     *
     * @param spec the curve spec
     * @return the field size
     */
    public static int getFieldSize(ECParameterSpec spec) {
        return spec.getCurve().getField().getFieldSize();
    }

    /**
     * Get raw signature size (r || s).
     *
     * @param privateKey the key
     * @return the signature size
     */
    public static int getRawSignatureSize(ECKey privateKey) {
        byte[] orderBytes = privateKey.getParams().getOrder().toByteArray();
        // toByteArray adds a zero sign byte when the order's top bit is set. Dropping it gives the
        // byte length, e.g. 33 becomes 32 and the raw size is 64.
        int n = orderBytes[0] == 0 ? orderBytes.length - 1 : orderBytes.length;
        return 2 * n;
    }

    /**
     * computeFailure sets these fields, and it must run before kmpSearch or
     * transcodeChar2Encoding.
     */
    private int[] failure;
    private byte[] basisOid;

    /**
     * Fixes up a Char2 parameter encoding in place if the basis OID is found.
     *
     * @param encoded the public key
     */
    private void transcodeChar2Encoding(byte[] encoded) {
        // Locate the basis OID, then search backwards for the m parameter
        // (an INTEGER directly following a SEQUENCE header) and shift the
        // bytes in between by one octet.
        int basisIndex = kmpSearch(encoded, basisOid);
        if (basisIndex == -1) {
            return;
        }
        int paramOffset = -1;
        // Stopping at 2 keeps encoded[i - 2] in range while walking backwards from the OID.
        for (int i = basisIndex; i >= 2; i--) {
            if (encoded[i] == 0x02 && encoded[i - 2] == 0x30) {
                paramOffset = i;
                break;
            }
        }
        if (paramOffset == -1) {
            throw new LunaException("Bad ASN encoding of public key; no m parameter found");
        }
        // One octet moves from the OID's length to the INTEGER's, so the total length and any
        // enclosing lengths stay unchanged.
        encoded[basisIndex + 1]--;
        encoded[paramOffset + 1]++;
        // The bytes from the INTEGER's value start through the end of the ten-byte OID shift right
        // by one, freeing paramOffset + 2 for a leading zero.
        for (int i = basisIndex + 9; i >= paramOffset + 2; i--) {
            encoded[i] = encoded[i - 1];
        }
        encoded[paramOffset + 2] = 0x00;
    }

    /**
     * KMP matching algorithm. Returns index of pattern in text.
     *
     * @param text the text
     * @param pattern the pattern
     * @return the index
     */
    private int kmpSearch(byte[] text, byte[] pattern) {
        int q = 0;
        for (int i = 0; i < text.length; i++) {
            // On a mismatch this falls back to the longest prefix that is still a suffix of what
            // matched, so no text byte is rescanned.
            while (q > 0 && pattern[q] != text[i]) {
                q = failure[q - 1];
            }
            if (pattern[q] == text[i]) {
                q++;
            }
            if (q == pattern.length) {
                // Returns the start index of the first occurrence, or -1 when the pattern is
                // absent.
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Computes the failure function using a boot-strapping process, where the
     * pattern is matched against itself.
     */
    private void computeFailure() {
        // DER encoding of OID 1.2.840.10045.1.2.3
        basisOid = new byte[] {
            0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x01,
            0x02, 0x03
        };
        // failure[i] is the length of the longest proper prefix of basisOid that also ends at
        // position i. failure[0] stays 0.
        failure = new int[basisOid.length];
        int j = 0;
        for (int i = 1; i < basisOid.length; i++) {
            while (j > 0 && basisOid[j] != basisOid[i]) {
                j = failure[j - 1];
            }
            if (basisOid[j] == basisOid[i]) {
                j++;
            }
            failure[i] = j;
        }
    }
}
