/*
 * Builds or decodes an RSASSA-PSS signature identifier whose parameter is always held as
 * AsnAlgorithmIdentifierParametersRSAandPSS; the getters read the hash OID and salt from it. The
 * building constructor derives mAlgorithm from the hash OID through HashName, so an unlisted hash
 * throws before encoding. DecodeValue checks the OID, then wraps the decoded parameter.
 */
package com.rallelin.luna.X509;

/**
 * RSASSA-PSS signature algorithm identifier (id-RSASSA-PSS). The parameter is held as
 * AsnAlgorithmIdentifierParametersRSAandPSS; the name follows its hash, e.g. SHA256withRSAandMGF1.
 */
public class AsnAlgorithmIdentifierRSAandPSS extends AsnAlgorithmIdentifier {

	public AsnAlgorithmIdentifierRSAandPSS() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}

	public AsnAlgorithmIdentifierRSAandPSS(AsnBase parameters) {
		super();

		// A value already of the parameter type is used as it is; anything else, including null,
		// is passed to that type's constructor.
		AsnAlgorithmIdentifierParametersRSAandPSS pss = (parameters instanceof AsnAlgorithmIdentifierParametersRSAandPSS)
				? (AsnAlgorithmIdentifierParametersRSAandPSS) parameters
				: new AsnAlgorithmIdentifierParametersRSAandPSS(parameters);

		this.mOID = new AsnOID(AsnOID.idRSAwithPSS);
		this.mParameters = pss;
		// A SHA-256 hash OID, for example, gives SHA256withRSAandMGF1.
		this.mAlgorithm = HashName(pss.getHashAlgorithmOID()) + "withRSAandMGF1";
		this.EncodeValue();
	}

	public AsnAlgorithmIdentifierRSAandPSS(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}

	public AsnAlgorithmIdentifierRSAandPSS(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}

	public AsnOID getHashAlgorithmOID() {
		// The cast holds wherever this class set mParameters. After the no-argument constructor it
		// is null, and this call throws NullPointerException.
		return ((AsnAlgorithmIdentifierParametersRSAandPSS) mParameters).getHashAlgorithmOID();
	}

	public AsnInteger getSaltValue() {
		return ((AsnAlgorithmIdentifierParametersRSAandPSS) mParameters).getSaltValue();
	}

	@Override public String toString() {
		return "AsnAlgorithmIdentifierRSAandPSS(" + mAlgorithm + ")";
	}

	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);

		if (!this.mOID.Equals(AsnOID.idRSAwithPSS)) throw new AsnDecodingException("Wrong OID for an RSAandMGF1 algorithm identifier");

		this.mParameters = new AsnAlgorithmIdentifierParametersRSAandPSS(this.mParameters);
	}

	private static String HashName(AsnOID hash) {
		// names and oids are parallel arrays matched by index; for example, idSHA256 matches at
		// index 2 and yields SHA256.
		String[] names = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
		int[][] oids = { AsnOID.idSHA1, AsnOID.idSHA224, AsnOID.idSHA256, AsnOID.idSHA384, AsnOID.idSHA512 };
		for (int i = 0; i < names.length; i++) {
			if (hash.Equals(oids[i]))
				return names[i];
		}
		throw new AsnDecodingException("Invalid hash algorithm for an RSAandMGF1 algorithm identifier");
	}
}
