package com.rallelin.luna.X509;

import com.rallelin.luna.LunaUtils;

/**
 * Extension value kept as raw octet-string content; the factory below returns subclasses for the
 * extensions it recognizes.
 */
public class AsnExtensionValue extends AsnOctetString {
	private static final AsnOID oid = new AsnOID();

	public AsnExtensionValue() {
		super();
	}

	/**
	 * Construct a new ExtensionValue from the given data array starting at
	 * offset and length bytes. If there are too few bytes then an
	 * AsnDecodingException will be thrown.
	 * 
	 * @param barray
	 *            Array of bytes containing encoded value.
	 * @param offset
	 *            Start of encoded value in array.
	 * @param length
	 *            Length of encoded value within array.
	 * @exception AsnDecodingException
	 *                The array is malformed.
	 */
	public AsnExtensionValue(byte barray[], int offset, int length) {
		super(barray, offset, length);
	}

	public AsnExtensionValue(byte barray[]) {
		super(barray, 0, barray.length);
	}

	/**
	 * Factory for returning object specific extension values.
	 * 
	 * @param oid
	 *            An OID indicating the extension.
	 * @param barray
	 *            Array of bytes containing encoded value.
	 * @param offset
	 *            Start of encoded value in array.
	 * @param length
	 *            Length of encoded value within array.
	 * @exception AsnDecodingException
	 *                The array is malformed.
	 */
	public static AsnExtensionValue DecodeExtensionValue(AsnOID oid,
			byte barray[], int offset, int length) {
		// Known OIDs map to typed subclasses. Any other OID falls through to this generic class,
		// so an unrecognized extension still decodes instead of failing.
		if (oid.Equals(AsnExtensionKeyUsage.OID())) {
			return new AsnExtensionKeyUsage(barray, offset, length);
		} else if (oid.Equals(AsnExtensionExtKeyUsage.OID())) {
			return new AsnExtensionExtKeyUsage(barray, offset, length);
		} else if (oid.Equals(AsnExtensionBasicConstraints.OID())) {
			return new AsnExtensionBasicConstraints(barray, offset, length);
		} else {
			return new AsnExtensionValue(barray, offset, length);
		}
	}

	/**
	 * Returns the octet-string content as decoded, without the outer tag and length.
	 */
	public byte[] GetValue() {
		return GetOctetString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AsnExtensionValue({")
				.append(LunaUtils.getHexString(
						mOctetString, true)).append("})");
		return sb.toString();
	}

	/**
	 * Every caller shares this single static instance.
	 */
	public static AsnOID OID() {
		return oid;
	}
}
