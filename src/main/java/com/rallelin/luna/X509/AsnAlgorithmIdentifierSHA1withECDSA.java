/*
 * Builds or decodes the ECDSA with SHA-1 signature identifier. The building constructor sets the
 * algorithm and OID, wraps any parameter other than null or NULL in AsnCurveParameters, then
 * encodes. DecodeValue lets the superclass parse, then requires the matching OID and a parameter
 * that is absent or NULL.
 */
package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierSHA1withECDSA class encapsulates an ASN.1
 * AlgorithmIdentifier type for X.509 signature algorithm SHA1withECDSA
 */
public class AsnAlgorithmIdentifierSHA1withECDSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA1withECDSA";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA1withECDSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * Null or NULL parameters leave mParameters unassigned here. Any other value is wrapped in
	 * AsnCurveParameters before encoding.
	 */
	public AsnAlgorithmIdentifierSHA1withECDSA(AsnBase parameters) {
		super();
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.sha1WithECDSAEncryption);
		
		if (parameters != null && !(parameters instanceof AsnNull)) {
			this.mParameters = new AsnCurveParameters(parameters);
		}
		
		// Encoding runs last, once mParameters holds its final value.
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA1withECDSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA1withECDSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA1withECDSA()";
	}
	
	/**
	 * After the superclass decodes, the OID must be sha1WithECDSAEncryption. The parameter is
	 * absent (RFC 5758) or an explicit NULL.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		// The parameter test sees only what the superclass decoded: any decoded value other than
		// NULL throws, so a decoded instance holds null or an AsnNull. The OID is tested first, so
		// it is the error reported when both are wrong.
		super.DecodeValue(EncodedData, parent);

		// Validate the OID
		if (!this.mOID.Equals(AsnOID.sha1WithECDSAEncryption)) throw new AsnDecodingException("Wrong OID for an SHA1withECDSA algorithm identifier");
		
		// Validate parameters
		if (this.mParameters != null && !(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA1withECDSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
