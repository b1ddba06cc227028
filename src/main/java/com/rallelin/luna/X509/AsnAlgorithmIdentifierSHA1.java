/*
 * Represents the SHA-1 hash AlgorithmIdentifier, OID idSHA1 with a NULL parameter, either built
 * from a NULL parameter and encoded at once or decoded from bytes and then checked.
 */
package com.rallelin.luna.X509;

public class AsnAlgorithmIdentifierSHA1 extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA1";
	
	public AsnAlgorithmIdentifierSHA1() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * Anything but an AsnNull, null included, is rejected before any field is set.
	 */
	public AsnAlgorithmIdentifierSHA1(AsnBase parameters) {
		super();
		
		// Validate parameters
		if (!(parameters instanceof AsnNull)) throw new AsnDecodingException("Invalid parameters for SHA1withRSA algorithm identifier");
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.idSHA1);
		this.mParameters = parameters;
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA1(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA1(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA1()";
	}
	
	/**
	 * The superclass fills mOID and mParameters first; only then can the OID and the NULL
	 * parameter be checked.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);

		// Validate the OID
		if (!this.mOID.Equals(AsnOID.idSHA1)) throw new AsnDecodingException("Wrong OID for an SHA1withRSA algorithm identifier");
		
		// Validate parameters
		if (!(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA1withRSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
