package com.rallelin.luna.X509;

import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This class represent the ASN.1 of credentials in the following format:
 * 
 * <pre>
 * 
 *  SubjectPublicKeyInfo ::= SEQUENCE {
 *    algorithm            AlgorithmIdentifier,
 *    subjectPublicKey     BIT STRING
 *  }
 *  
 *  AlgorithmIdentifier ::= SEQUENCE {
 *    algorithm 				OBJECT IDENTIFIER,
 *    parameters 				ANY DEFINED BY algorithm OPTIONAL
 *  }
 *  
 * </pre>
 * 
 * <br>
 * <br>
 * The parameters of the AlgorithmIdentifier are not retained separately when
 * decoding; they are contained in the encoded AlgorithmIdentifier and can be
 * retrieved from mList[0].GetParameters().
 * 
 */
public class AsnSubjectPublicKeyInfo extends AsnSequence {

	/** The key that this object represents. */
	private PublicKey mKey;
	/** Parameters of the key. */
	private AsnBase mParameters;

	// **************************** Constructors ****************************

	/**
	 * Construct a new AsnSubjectPublicKeyInfo object without any data.
	 */
	public AsnSubjectPublicKeyInfo() {
		mKey = null;
		mParameters = null;
	}

	/**
	 * Construct a new AsnSubjectPublicKeyInfo object from the key value.
	 * 
	 * @param key
	 *            The key.
	 * @param parameters
	 *            An AsnBase object which should be decoded as the parameters.
	 */
	public AsnSubjectPublicKeyInfo(final PublicKey key, final AsnBase parameters) {
		mKey = key;
		mParameters = parameters;
		EncodeValue();
	}

	/**
	 * Construct a new AsnSubjectPublicKeyInfo from the given encoded data array
	 * starting at offset and length bytes. If there are too few bytes then an
	 * AsnDecodingException will be thrown.
	 * 
	 * @param barray
	 *            Array of bytes containing encoded value.
	 * @param offset
	 *            Start of encoded value in array.
	 * @param length
	 *            Length of encoded value within array.
	 * @param parameters
	 *            An AsnBase object which should be decoded as the parameters.
	 * @exception AsnDecodingException
	 *                The array is malformed.
	 */
	public AsnSubjectPublicKeyInfo(final byte barray[], final int offset,
			final int length, final AsnBase parameters) {
		super(barray, offset, length, parameters);
	}

	/**
	 * Construct a new AsnSubjectPublicKeyInfo from the given encoded data array
	 * starting at offset and length bytes. If there are too few bytes then an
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
	public AsnSubjectPublicKeyInfo(final byte barray[], final int offset,
			final int length) {
		super(barray, offset, length);
	}

	public AsnSubjectPublicKeyInfo(final byte barray[]) {
		super(barray, 0, barray.length);
	}

	// ************************* Methods & Overrides ************************

	/**
	 * Returns the key that this object represents.
	 * 
	 * @return the key
	 */
	public PublicKey GetKey() {
		return mKey;
	}

	@Override
	public String toString() {
		return "AsnSubjectPublicKeyInfo(algid=" + mList[0].toString() + ","
				+ "key=" + mList[1].toString() + ")";
	}

	// - Override AsnBase for some special handling -

	/** @inheritDoc */
	@Override
	protected void EncodeValue() {

		// mKey must be set before this runs. The default constructor leaves it null.
		mList = new AsnBase[2];

		// mList[0] is always the algorithm identifier and mList[1] the key, matching the SEQUENCE
		// order in the class comment.
		mList[0] = AsnAlgorithmIdentifier.GetInstance(mKey.getAlgorithm(),
				mParameters);

		// Dispatch uses the key's algorithm name. A key whose name matches but does not implement
		// the matching interface throws ClassCastException at the cast.
		if (mKey.getAlgorithm().equals("RSA")) {
			mList[1] = new AsnRsaPublicKey((RSAPublicKey) mKey);

		} else if (mKey.getAlgorithm().equals("DSA")) {
			mList[1] = new AsnDsaPublicKey((DSAPublicKey) mKey);

		} else if (mKey.getAlgorithm().equals("DiffieHellman")
				|| mKey.getAlgorithm().equals("DH")) {
			mList[1] = new AsnDhPublicKey((DHPublicKey) mKey);

		} else if (mKey.getAlgorithm().equals("ECDSA")
				|| mKey.getAlgorithm().equals("EC")) {
			mList[1] = new AsnEcdsaPublicKey((ECPublicKey) mKey);

		} else {
			throw new AsnEncodingException(
					"Can't encode a SubjectPublicKeyInfo for algorithm "
							+ mKey.getAlgorithm());
		}

		// Runs last, after both elements are in mList.
		super.EncodeValue();
	}

	/** @inheritDoc */
	@Override
	protected void DecodeValue(final byte barray[], AsnBase parameters) {

		// Reset so that a repeated decode starts with an empty list rather than appending to an
		// earlier one.
		mList = null;
		int remaining = barray.length, offset = 0; // remaining is length

		int algsize = TupleLength(barray, offset);
		if (algsize > remaining)
			throw new AsnDecodingException("Overran end of buffer");

		AsnAlgorithmIdentifier algid = AsnAlgorithmIdentifier.DecodeAlgId(
				barray, offset, algsize);
		mList = ExtendAsnBaseArray(mList, algid);
		offset += algsize;
		remaining = remaining - algsize;

		// Each element's size comes from its own tag and length header and is checked against the
		// bytes still unread.
		int keySize = TupleLength(barray, offset);
		if (keySize > remaining)
			throw new AsnDecodingException("Overran end of buffer");

		// RSA needs no algorithm parameters. DSA, DH and ECDSA receive the parameters from the
		// algorithm identifier.
		if (algid.GetAlgorithm().equals("RSA")) {
			AsnRsaPublicKey rsaKey = new AsnRsaPublicKey(barray, offset,
					keySize);
			mList = ExtendAsnBaseArray(mList, rsaKey);
			mKey = rsaKey.GetKey();

		} else if (algid.GetAlgorithm().equals("DSA")) {
			AsnDsaPublicKey dsaKey = new AsnDsaPublicKey(barray, offset,
					keySize, algid.GetParameters());
			mList = ExtendAsnBaseArray(mList, dsaKey);
			mKey = dsaKey.GetKey();

		} else if (algid.GetAlgorithm().equals("DH")) {
			AsnDhPublicKey dhKey = new AsnDhPublicKey(barray, offset, keySize,
					algid.GetParameters());
			mList = ExtendAsnBaseArray(mList, dhKey);
			mKey = dhKey.GetKey();

		} else if (algid.GetAlgorithm().equals("ECDSA")) {
			AsnEcdsaPublicKey ecdsaKey = new AsnEcdsaPublicKey(barray, offset,
					keySize, algid.GetParameters());
			mList = ExtendAsnBaseArray(mList, ecdsaKey);
			mKey = ecdsaKey.GetKey();

		} else {
			throw new AsnDecodingException(
					"SubjectPublicKeyInfo has unknown algorithm: "
							+ algid.GetAlgorithm());
		}
		offset += keySize;
		remaining = remaining - keySize;

		// Exactly two elements are allowed. For example, with 100 bytes, a 15-byte identifier and
		// an 80-byte key, 5 bytes remain and decoding fails.
		if (remaining != 0)
			throw new AsnDecodingException(
					"SubjectPublicKeyInfo sequence has extra elements, "
							+ "offset=" + offset + ", remaining=" + remaining);
	}
}
