/*
 * Builds and checks the AlgorithmIdentifier for the SHA-512 digest. The same rule applies on both
 * paths: the parameters must be an explicit ASN.1 NULL. The parameterized constructor enforces it
 * before setting any field, and DecodeValue enforces it after the superclass has decoded an
 * encoding.
 */
package com.rallelin.luna.X509;

/**
 * Unlike the signature identifiers, this class rejects bad parameters at construction as well as
 * on decoding.
 */
public class AsnAlgorithmIdentifierSHA512 extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA512";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA512() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * Only an AsnNull parameter is accepted. Null also throws, since instanceof is false for null.
	 */
	public AsnAlgorithmIdentifierSHA512(AsnBase parameters) {
		super();
		
		// Validate parameters
		if (!(parameters instanceof AsnNull)) throw new AsnDecodingException("Invalid parameters for SHA512 algorithm identifier");
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.idSHA512);
		this.mParameters = parameters;
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA512(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA512(byte[] EncodedData) {
		// A null array fails with NullPointerException on EncodedData.length.
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA512()";
	}
	
	/**
	 * After the superclass decodes, the OID must be idSHA512 and the parameters an explicit NULL.
	 * Absent parameters fail the same check.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);
		
		// Validate the OID
		if (!this.mOID.Equals(AsnOID.idSHA512)) throw new AsnDecodingException("Wrong OID for an SHA512 algorithm identifier");

		// Validate parameters
		if (!(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA512 AlgorithmIdentifier sequence has wrong parameters");
	}
}
