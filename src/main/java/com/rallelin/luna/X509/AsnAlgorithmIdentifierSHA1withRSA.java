/*
 * Builds or decodes the SHA-1 with RSA signature identifier. The building constructor stores the
 * given parameter without checking it, then encodes. DecodeValue lets the superclass parse, then
 * requires the matching OID and an explicit NULL parameter.
 */
package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierSHA1withRSA class encapsulates an ASN.1
 * AlgorithmIdentifier type for X.509 encryption algorithm SHA1withRSAEncryption
 */
public class AsnAlgorithmIdentifierSHA1withRSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA1withRSA";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA1withRSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * The parameters are stored as passed, including null, and encoded immediately.
	 */
	public AsnAlgorithmIdentifierSHA1withRSA(AsnBase parameters) {
		super();
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.sha1WithRSAEncryption);
		this.mParameters = parameters;
		// Encoding runs last, once the algorithm, OID and parameters all hold their final values.
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA1withRSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA1withRSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA1withRSA()";
	}
	
	/**
	 * After the superclass decodes, the OID must be sha1WithRSAEncryption and the parameters an
	 * explicit NULL. A null mParameters also throws.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		// The checks read the freshly decoded fields. The OID is tested first, so it is the error
		// reported when the parameter is also wrong.
		super.DecodeValue(EncodedData, parent);
		
		// Validate the OID
		if (!this.mOID.Equals(AsnOID.sha1WithRSAEncryption)) throw new AsnDecodingException("Wrong OID for an SHA1withRSA algorithm identifier");
		
		// Validate parameters
		if (!(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA1withRSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
