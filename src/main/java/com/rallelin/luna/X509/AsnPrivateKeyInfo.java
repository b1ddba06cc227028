package com.rallelin.luna.X509;

import com.rallelin.luna.ec.LunaNamedCurve;
import com.rallelin.luna.provider.key.LunaKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Decode-only PrivateKeyInfo. Elements go into mList in the order version, algorithm identifier,
 * then the key octet string.
 */
public class AsnPrivateKeyInfo extends AsnSequence {
	private PrivateKey key;
	// the algorithm always follows the version
	private AsnAlgorithmIdentifier algorithm;

	/**
	 * Construct a new privateKeyInfo from the given data array starting at
	 * offset and length bytes.
	 * 
	 * @param barray
	 *            Array of bytes containing encoded privateKeyInfo.
	 * @param offset
	 *            Start of encoded privateKeyInfo in array.
	 * @param length
	 *            Length of encoded privateKeyInfo within array.
	 * 
	 * @exception AsnDecodingException
	 *                The array is malformed.
	 */
	public AsnPrivateKeyInfo(byte barray[], int offset, int length) {
		super(barray, offset, length);
	}

	public AsnPrivateKeyInfo(byte barray[]) {
		super(barray, 0, barray.length);
	}

	public PrivateKey GetKey() {
		return key;
	}

	@Override
	public String toString() {
		return "AsnPrivateKeyInfo(algid=" + mList[0].toString() + ","
				+ "key=" + mList[1].toString() + ")";
	}

	// - Override AsnBase for some special handling -

	/** @inheritDoc */
	@Override
	protected void EncodeValue() {
		// Private keys can be decoded but never re-encoded from this object.
		throw new UnsupportedOperationException(
				"Encoding private keys is not permitted");
	}

	/** @inheritDoc */
	@Override
	protected void DecodeValue(byte barray[], AsnBase parameters) {
		int totalSize = barray.length, remaining = totalSize, offset = 0;

		AsnInteger version = AsnInteger.ReadAsInteger(barray, offset,
				remaining);
		// Only version 0 is accepted.
		if (version.GetIntValue() != 0)
			throw new AsnDecodingException("Version in PrivateKeyInfo "
					+ "must be 0");
		mList = ExtendAsnBaseArray(mList, version);
		offset += version.getEncodedLength();
		remaining = totalSize - version.getEncodedLength();

		// The algorithm identifier's length is taken from its own header and must fit in what
		// follows the version.
		int algsize = TupleLength(barray, offset);
		if (algsize > remaining)
			throw new AsnDecodingException("Overran end of buffer");

		algorithm = AsnAlgorithmIdentifier.DecodeAlgId(barray, offset,
				algsize);
		mList = ExtendAsnBaseArray(mList, algorithm);
		offset += algsize;
		remaining = remaining - algsize;

		AsnOctetString octetstring = AsnOctetString
				.ReadAsOctetString(barray, offset, remaining);
		mList = ExtendAsnBaseArray(mList, octetstring);
		offset += version.getEncodedLength();
		remaining = remaining - version.getEncodedLength();

		// ECDSA is the only algorithm accepted. Any other algorithm is rejected here and again in
		// Decode.
		if (algorithm.GetAlgorithm().equals("ECDSA")) {
			AsnCurveParameters params = (AsnCurveParameters) algorithm
					.GetParameters();
			// A named curve is looked up by OID. Explicit parameters are matched against known
			// named curves. Either path returning null rejects the key.
			LunaNamedCurve curve = null;
			if (params.isNamedCurve()) {
				curve = LunaNamedCurve.getECParameterSpec(params
						.getNamedCurve().GetOIDAsString());
			} else {
				curve = LunaNamedCurve.getNamedCurve(params.getEcParameters()
						.getEcParameterSpec());
			}
			if (curve == null) {
				throw new AsnDecodingException(
						"Can't decode private key on an unnamed curve");
			}
		} else {
			throw new AsnDecodingException(
					"AsnPrivateKeyInfo has unknown algorithm: "
							+ algorithm.GetAlgorithm());
		}
	}

	/**
	 * Decode the PrivateKeyInfo as constructed from the given encoded data
	 * array starting at offset and length bytes. This call results in a decode
	 * of the base class, creating an AsnAlgorithmIdentifier and AsnOctetString.
	 * This call then checks the AsnAlgorithmIdentifier to see what type of
	 * algorithm is being used, and possibly decodes the AsnOctetString.
	 * 
	 * 
	 * @param barray
	 *            Array of bytes containing encoded data.
	 * @param offset
	 *            Start of encoded data in array.
	 * @param length
	 *            Length of encoded data within array.
	 * @param parameters
	 *            Optional parameters for certain ASN.1 encodings (such as the
	 *            context within with dates are used, false).
	 * @exception AsnDecodingException
	 *                The array is malformed.
	 */
	@Override
	public void Decode(byte barray[], int offset, int length,
			AsnBase parameters) {
		// Decode the base.
		super.Decode(barray, offset, length, parameters);

		// Throw exception for unsupported OIDs
		if ("ECDSA".equals(algorithm.GetAlgorithm())) {
			try {
				// The full encoding is passed on. If injection fails, the result is
				// AsnDecodingException with the original cause attached.
				key = LunaKey.InjectPrivateKey(getEncoded(), 3L);
			} catch (InvalidKeyException e) {
				throw new AsnDecodingException("Unable to decode private key", e);
			}
		} else {
			throw new AsnDecodingException(
					"AsnPrivateKeyInfo has unknown algorithm: "
							+ algorithm.GetAlgorithm());
		}
	}
}
