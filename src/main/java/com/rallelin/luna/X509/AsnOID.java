/*
 * Holds an object identifier as int components and converts them to and from the DER contents
 * octets. Components come from an int array, a dotted string or an encoding. The first two routes
 * validate and encode at once; the byte-array constructors have the base class call DecodeValue.
 * Comparison goes through the two Equals overloads, and GetOID returns a copy, so the stored array
 * cannot be changed from outside.
 */
package com.rallelin.luna.X509;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * ASN.1 OBJECT IDENTIFIER, held as its components. The constants are the public identifiers
 * the package uses.
 */
public class AsnOID extends AsnBase {

	private final static byte[] AsnOIDTag = { 0x06 };

	public static final int[] rsaEncryption = { 1, 2, 840, 113549, 1, 1, 1 };
	public static final int[] md2WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 2 };
	public static final int[] md5WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 4 };
	public static final int[] sha1WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 5 };
	public static final int[] idMGF1 = { 1, 2, 840, 113549, 1, 1, 8 };
	public static final int[] idRSAwithPSS = { 1, 2, 840, 113549, 1, 1, 10 };
	public static final int[] sha256WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 11 };
	public static final int[] sha384WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 12 };
	public static final int[] sha512WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 13 };
	public static final int[] sha224WithRSAEncryption = { 1, 2, 840, 113549, 1, 1, 14 };
	public static final int[] dhKeyAgreement = { 1, 2, 840, 113549, 1, 3, 1 };
	public static final int[] idMd2 = { 1, 2, 840, 113549, 2, 2 };
	public static final int[] idMd5 = { 1, 2, 840, 113549, 2, 5 };
	public static final int[] idDSA = { 1, 2, 840, 10040, 4, 1 };
	public static final int[] idDSAWithSHA1 = { 1, 2, 840, 10040, 4, 3 };
	public static final int[] idECDSA = { 1, 2, 840, 10045, 2, 1 };
	public static final int[] sha1WithECDSAEncryption = { 1, 2, 840, 10045, 4, 1 };
	public static final int[] sha224WithECDSAEncryption = { 1, 2, 840, 10045, 4, 3, 1 };
	public static final int[] sha256WithECDSAEncryption = { 1, 2, 840, 10045, 4, 3, 2 };
	public static final int[] sha384WithECDSAEncryption = { 1, 2, 840, 10045, 4, 3, 3 };
	public static final int[] sha512WithECDSAEncryption = { 1, 2, 840, 10045, 4, 3, 4 };
	public static final int[] idSHA1 = { 1, 3, 14, 3, 2, 26 };
	public static final int[] idSHA256 = { 2, 16, 840, 1, 101, 3, 4, 2, 1 };
	public static final int[] idSHA384 = { 2, 16, 840, 1, 101, 3, 4, 2, 2 };
	public static final int[] idSHA512 = { 2, 16, 840, 1, 101, 3, 4, 2, 3 };
	public static final int[] idSHA224 = { 2, 16, 840, 1, 101, 3, 4, 2, 4 };
	public static final int[] idCeKeyUsage = { 2, 5, 29, 15 };
	public static final int[] idCeBasicConstraints = { 2, 5, 29, 19 };
	public static final int[] idCeExtKeyUsage = { 2, 5, 29, 37 };

	// Set by DecodeValue during construction, so it must have no initializer.
	private int[] mComponents;

	/**
	 * Leaves mComponents null, so GetOID, GetOIDAsString, toString and EncodeValue throw
	 * NullPointerException on this instance until it is set.
	 */
	public AsnOID() {
	}

	public AsnOID(int[] components) {
		// Cloned so that later edits to the caller's array, including the mutable public constants
		// above, do not alter this OID.
		mComponents = components.clone();
		EncodeValue();
	}

	/**
	 * @param dotted the identifier in dotted decimal form, such as "2.5.29.15"
	 */
	public AsnOID(String dotted) {
		// The -1 limit keeps trailing empty parts: "1.2." gives an empty last part that parseInt
		// rejects, instead of silently dropping it.
		String[] parts = dotted.split("\\.", -1);
		// At least two arcs are required because EncodeValue always reads mComponents[1]; "2"
		// alone is rejected.
		if (parts.length < 2)
			throw new AsnEncodingException("Malformed OID " + dotted);
		mComponents = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				mComponents[i] = Integer.parseInt(parts[i]);
				// parseInt accepts a leading minus, so "1.-2" parses and is refused here. Values
				// above Integer.MAX_VALUE raise NumberFormatException instead, which is mapped
				// below.
				if (mComponents[i] < 0)
					throw new AsnEncodingException("Malformed OID " + dotted);
			}
		} catch (NumberFormatException e) {
			throw new AsnEncodingException("Malformed OID " + dotted);
		}
		EncodeValue();
	}

	public AsnOID(byte[] barray, int offset, int length) {
		super(barray, offset, length, new AsnNull());
	}

	public AsnOID(byte[] barray) {
		super(barray, 0, barray.length, new AsnNull());
	}

	public int[] GetOID() {
		return mComponents.clone();
	}

	public String GetOIDAsString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mComponents.length; i++) {
			sb.append(i == 0 ? "" : ".").append(mComponents[i]);
		}
		return sb.toString();
	}

	public boolean Equals(int[] components) {
		// Compares element by element. A null argument matches only when mComponents is also null.
		return Arrays.equals(mComponents, components);
	}

	public boolean Equals(AsnOID oid) {
		return oid != null && Arrays.equals(mComponents, oid.mComponents);
	}

	public byte[] SubclassTag() {
		return AsnOIDTag;
	}

	public String toString() {
		return "AsnOID(" + GetOIDAsString() + ")";
	}

	/**
	 * X.690 8.19: the first two components share one subidentifier (40 * first + second), and each
	 * subidentifier is written base 128, high bit set on all but its last byte.
	 */
	protected void EncodeValue() {
		// The first arc must be 0, 1 or 2, and under 0 or 1 the second must be at most 39.
		// Otherwise 40 * first + second would not decode back to the same pair; for example, 1.40
		// would come back as 2.0.
		if (mComponents[0] > 2 || (mComponents[0] < 2 && mComponents[1] > 39))
			throw new AsnEncodingException("Malformed OID " + GetOIDAsString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < mComponents.length; i++) {
			// Computed as a long so that 40 * 2 plus a second arc near Integer.MAX_VALUE cannot
			// overflow. For example, 1.2.840 gives the subidentifiers 42 and then 840.
			long sub = (i == 1) ? 40L * mComponents[0] + mComponents[1] : mComponents[i];
			int shift = 0;
			// Finds the highest non-empty 7-bit group. For 840 the shift stops at 7, so 0x86 is
			// written and then 0x48; 42 fits in one group and is written as 0x2A.
			while ((sub >>> (shift + 7)) != 0)
				shift += 7;
			for (; shift > 0; shift -= 7)
				out.write((int) (0x80 | ((sub >>> shift) & 0x7f)));
			out.write((int) (sub & 0x7f));
		}
		Initialize(out.toByteArray());
	}

	protected void DecodeValue(byte[] value, AsnBase dummyObj) {
		// Empty contents, or a last byte with the continuation bit set, would leave a
		// subidentifier unfinished, so both are rejected before the loop.
		if (value.length == 0 || (value[value.length - 1] & 0x80) != 0)
			throw new AsnDecodingException("Malformed OID encoding");
		int[] components = null;
		long sub = 0;
		for (byte b : value) {
			sub = (sub << 7) | (b & 0x7f);
			// Checked after every byte, so sub stays within 31 bits before the next 7-bit shift,
			// and the int casts below are exact.
			if (sub > Integer.MAX_VALUE)
				throw new AsnDecodingException("OID component too large");
			if ((b & 0x80) == 0) {
				if (components == null) {
					// The first subidentifier splits into two arcs. Below 80 the first arc is sub
					// / 40; otherwise it is 2 and the rest goes to the second arc. For example, 42
					// gives 1.2 and 120 gives 2.40.
					int first = (int) Math.min(sub / 40, 2);
					components = new int[] { first, (int) (sub - 40L * first) };
				} else {
					// Each later subidentifier becomes the next component.
					components = ExtendIntArray(components, (int) sub);
				}
				// Reset so that the next subidentifier accumulates from zero.
				sub = 0;
			}
		}
		mComponents = components;
	}
}
