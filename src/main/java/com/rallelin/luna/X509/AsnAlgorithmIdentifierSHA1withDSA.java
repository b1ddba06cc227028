/*
 * Builds or decodes the DSA with SHA-1 signature identifier. The building constructor sets the
 * algorithm and OID, refuses any parameter other than null or NULL, then encodes. DecodeValue lets
 * the superclass parse, then checks the OID and the parameter in that order.
 */
package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierSHA1withDSA class encapsulates an ASN.1
 * AlgorithmIdentifier type for X.509 signature algorithm SHA1withDSA (DSA with SHA-1)
 */
public class AsnAlgorithmIdentifierSHA1withDSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA1withDSA";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA1withDSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * The parameter is absent (RFC 3279), so null or NULL leave mParameters unassigned. Anything
	 * else is refused.
	 */
	public AsnAlgorithmIdentifierSHA1withDSA(AsnBase parameters) {
		super();
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.idDSAWithSHA1);
		
		// The check comes after the fields are set but before EncodeValue, so a refused parameter
		// throws out of the constructor before anything is encoded.
		if (parameters != null && !(parameters instanceof AsnNull)) {
			throw new AsnDecodingException("Invalid parameters for SHA1withDSA algorithm identifier");
		}
		
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA1withDSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA1withDSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA1withDSA()";
	}
	
	/**
	 * After the superclass decodes, the OID must be idDSAWithSHA1. The parameter is
	 * absent (RFC 3279) or an explicit NULL.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		// The checks below read fields the superclass just decoded, so that parse must run first.
		// The OID is tested before the parameter, so a wrong OID is the error reported when both
		// are wrong.
		super.DecodeValue(EncodedData, parent);

		// Validate the OID
		if (!this.mOID.Equals(AsnOID.idDSAWithSHA1)) throw new AsnDecodingException("Wrong OID for an SHA1withDSA algorithm identifier");
		
		// Validate parameters
		if (this.mParameters != null && !(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA1withDSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
