/*
 * Builds or decodes the SHA-256 with RSA signature identifier. The building constructor stores the
 * given parameter without checking it, then encodes. DecodeValue lets the superclass parse, then
 * requires the matching OID and an explicit NULL parameter.
 */
package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierSHA256withRSA class encapsulates an ASN.1
 * AlgorithmIdentifier type for X.509 encryption algorithm SHA256withRSAEncryption
 */
public class AsnAlgorithmIdentifierSHA256withRSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA256withRSA";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA256withRSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * The parameters are stored as passed, including null, and encoded immediately.
	 */
	public AsnAlgorithmIdentifierSHA256withRSA(AsnBase parameters) {
		super();
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.sha256WithRSAEncryption);
		this.mParameters = parameters;
		// Encoding runs last, once the algorithm, OID and parameters all hold their final values.
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA256withRSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA256withRSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA256withRSA()";
	}
	
	/**
	 * After the superclass decodes, the OID must be sha256WithRSAEncryption and the parameters an
	 * explicit NULL. A null mParameters also throws.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		// The checks read the fields this parse just filled. The OID is tested before the
		// parameter, so a wrong OID is the error reported when both are wrong.
		super.DecodeValue(EncodedData, parent);
		
		// Validate the OID
		if (!this.mOID.Equals(AsnOID.sha256WithRSAEncryption)) throw new AsnDecodingException("Wrong OID for an SHA256withRSA algorithm identifier");
		
		// Validate parameters
		if (!(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA256withRSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
