/*
 * Decodes and builds the outer certificate SEQUENCE of three elements: the to-be-signed body, the
 * signature algorithm identifier and the signature bit string. Decoding walks the value one
 * element at a time, sizing each with TupleLength and checking it against the bytes left. Building
 * fills mList with the three parts in the same order and passes it to the superclass encoder.
 */
package com.rallelin.luna.X509;

/**
 * Subclass of AsnSequence which implements the most of ASN.1 for certificates
 * 
 */
public class AsnCertificate extends AsnSequence {

	private AsnTBSCertificate 		mTbsCertificate;

	private AsnAlgorithmIdentifier	mSigAlgId;

	private AsnBitString 			mSignature;

	public AsnCertificate() {
		mTbsCertificate = null;
		mSigAlgId = null;
		mSignature = null;
	}

	/**
	 * Constructor, creates a new instance from pre-parsed elements
	 */
	public AsnCertificate(AsnTBSCertificate tbs, AsnAlgorithmIdentifier sigAlgId, AsnBitString signature) {
		// Parts are stored as given and encoded at once, so all three must be set before this
		// call.
		mTbsCertificate = tbs;
		mSigAlgId = sigAlgId;
		mSignature = signature;
		EncodeValue();
	}

	public AsnCertificate(byte[] buf, int offset, int totallen) {
		super(buf, offset, totallen);
	}

	public AsnCertificate(byte[] buf) {
		super(buf, 0, buf.length);
	}

	public AsnTBSCertificate GetTbsCertificate() {
		return mTbsCertificate;
	}

	public AsnAlgorithmIdentifier GetSignatureAlgorithmId() {
		return mSigAlgId;
	}

	public byte[] GetSignature() {
		// Returns a copy made by GetByteString; padding bits in the last byte are zero.
		return mSignature.GetByteString();
	}

	public String toString() {
		return "AsnCertificate(cert=" + mTbsCertificate
		+ ",sigAlgId=" + mSigAlgId
		+ ",sig=" + mSignature
		+ ")";
	}

	protected void EncodeValue() {
		// mList is replaced rather than appended to, so repeated calls do not grow it.
		mList = new AsnBase[3];
		mList[0] = mTbsCertificate;
		mList[1] = mSigAlgId;
		mList[2] = mSignature;
		super.EncodeValue();
	}

	protected void DecodeValue(byte[] buf, AsnBase dummyObj) {
		// Reset so the three decoded parts are appended in order to an empty list.
		mList = null;

		int remaining = buf.length;
		int offset = 0;
		// TupleLength reads only the element header; comparing its result with remaining stops a
		// length that runs past the buffer before the element is decoded.
		int len = TupleLength(buf, offset);
		if (len > remaining) {
			throw new AsnDecodingException("Overran end of buffer");
		}
		mTbsCertificate = new AsnTBSCertificate(buf, offset, len);
		mList = ExtendAsnBaseArray(mList, mTbsCertificate);

		// sigAlgId
		offset += len;
		remaining -= len;
		len = TupleLength(buf, offset);
		if (len > remaining) {
			throw new AsnDecodingException("Overran end of buffer");
		}
		mSigAlgId = AsnAlgorithmIdentifier.DecodeAlgId(buf, offset, len);
		// Only the supported signature algorithms are accepted
		if (!(mSigAlgId instanceof AsnAlgorithmIdentifierSHA1withRSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA224withRSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA256withRSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA384withRSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA512withRSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA1withECDSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA224withECDSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA256withECDSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA384withECDSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA512withECDSA)			
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierMD2withRSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierMD5withRSA)
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierRSAandPSS)				
				&& !(mSigAlgId instanceof AsnAlgorithmIdentifierSHA1withDSA)) {
					throw new AsnDecodingException("Can't handle algid of type " + mSigAlgId.getClass().getName());
		}
		mList = ExtendAsnBaseArray(mList, mSigAlgId);

		offset += len;
		remaining -= len;
		len = TupleLength(buf, offset);
		if (len > remaining) {
			throw new AsnDecodingException("Overran end of buffer");
		}
		mSignature = new AsnBitString(buf, offset, len);
		mList = ExtendAsnBaseArray(mList, mSignature);

		// Example: a 300-byte value holding elements of 250, 15 and 35 bytes leaves remaining at 0
		// and passes; any trailing byte fails below.
		offset += len;
		remaining -= len;

		if (remaining != 0)
			throw new AsnDecodingException(
					"Certificate sequence has extra elements");
	}

}
