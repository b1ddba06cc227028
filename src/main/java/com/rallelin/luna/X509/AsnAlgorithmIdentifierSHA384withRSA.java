/*
 * Builds and checks the AlgorithmIdentifier for SHA-384 with RSA encryption. The parameterized
 * constructor stores the name, the OID and the given parameters unchanged and encodes straight
 * away. The byte-array constructors decode through the superclass, which calls back into
 * DecodeValue to require this OID and an explicit NULL parameter.
 */
package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierSHA384withRSA class encapsulates an ASN.1
 * AlgorithmIdentifier type for X.509 encryption algorithm SHA384withRSAEncryption
 */
public class AsnAlgorithmIdentifierSHA384withRSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA384withRSA";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA384withRSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * The parameters are stored as passed, including null, and encoded immediately.
	 */
	public AsnAlgorithmIdentifierSHA384withRSA(AsnBase parameters) {
		super();
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.sha384WithRSAEncryption);
		// Nothing is checked here, unlike DecodeValue: null is stored as null, although decoding
		// accepts only an AsnNull in this position.
		this.mParameters = parameters;
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA384withRSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA384withRSA(byte[] EncodedData) {
		// A null array throws NullPointerException when EncodedData.length is evaluated, before
		// the superclass runs.
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA384withRSA()";
	}
	
	/**
	 * After the superclass decodes, the OID must be sha384WithRSAEncryption and the parameters an
	 * explicit NULL. A null mParameters also throws.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);
		
		// Validate the OID
		if (!this.mOID.Equals(AsnOID.sha384WithRSAEncryption)) throw new AsnDecodingException("Wrong OID for an SHA384withRSA algorithm identifier");
		
		// Validate parameters
		if (!(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA384withRSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
