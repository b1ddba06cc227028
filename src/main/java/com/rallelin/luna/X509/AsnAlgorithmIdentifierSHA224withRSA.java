/*
 * Builds or decodes the SHA-224 with RSA signature identifier. The building constructor stores the
 * given parameter without checking it, then encodes. DecodeValue lets the superclass parse, then
 * requires the matching OID and an explicit NULL parameter.
 */
package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierSHA224withRSA class encapsulates an ASN.1
 * AlgorithmIdentifier type for X.509 encryption algorithm SHA224withRSAEncryption
 */
public class AsnAlgorithmIdentifierSHA224withRSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA224withRSA";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA224withRSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * The parameters are stored as passed, including null, and encoded immediately.
	 */
	public AsnAlgorithmIdentifierSHA224withRSA(AsnBase parameters) {
		super();
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.sha224WithRSAEncryption);
		this.mParameters = parameters;
		// Encoding runs last, once the algorithm, OID and parameters all hold their final values.
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA224withRSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA224withRSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA224withRSA()";
	}
	
	/**
	 * After the superclass decodes, the OID must be sha224WithRSAEncryption and the parameters an
	 * explicit NULL. A null mParameters also throws.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		// The checks read the fields this parse just filled. The OID is tested first, so it is the
		// error reported when the parameter is also wrong.
		super.DecodeValue(EncodedData, parent);
		
		// Validate the OID
		if (!this.mOID.Equals(AsnOID.sha224WithRSAEncryption)) throw new AsnDecodingException("Wrong OID for an SHA224withRSA algorithm identifier");
		
		// Validate parameters
		if (!(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA224withRSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
