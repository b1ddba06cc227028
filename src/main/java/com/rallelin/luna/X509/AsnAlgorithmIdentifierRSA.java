/*
 * Builds or decodes the rsaEncryption key identifier. On both paths the parameter may be absent or
 * an explicit NULL, and anything else throws AsnDecodingException. The building constructor checks
 * before setting fields, then encodes; DecodeValue lets the superclass parse, then checks the OID
 * before the parameter.
 */
package com.rallelin.luna.X509;

/**
 * RSA key algorithm identifier (rsaEncryption). The parameter is an explicit NULL, or absent.
 */
public class AsnAlgorithmIdentifierRSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "RSA";

	public AsnAlgorithmIdentifierRSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}

	public AsnAlgorithmIdentifierRSA(AsnBase parameters) {
		super();

		// null passes the first test and an AsnNull the second, so only other types throw.
		if (parameters != null && !(parameters instanceof AsnNull)) throw new AsnDecodingException("Invalid parameters for RSA algorithm identifier");

		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.rsaEncryption);
		this.mParameters = parameters;
		this.EncodeValue();
	}

	public AsnAlgorithmIdentifierRSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}

	public AsnAlgorithmIdentifierRSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}

	@Override public String toString() {
		return "AsnAlgorithmIdentifierRSA()";
	}

	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);

		if (!this.mOID.Equals(AsnOID.rsaEncryption)) throw new AsnDecodingException("Wrong OID for an RSA algorithm identifier");

		// Both null and AsnNull pass, so a decoded instance holds one of the two.
		if (this.mParameters != null && !(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("RSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
