package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierSHA512withECDSA class encapsulates an ASN.1
 * AlgorithmIdentifier type for X.509 signature algorithm SHA512withECDSA
 */
public class AsnAlgorithmIdentifierSHA512withECDSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA512withECDSA";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA512withECDSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * Null or NULL parameters leave mParameters unassigned here. Any other value is wrapped in
	 * AsnCurveParameters before encoding.
	 */
	public AsnAlgorithmIdentifierSHA512withECDSA(AsnBase parameters) {
		super();
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.sha512WithECDSAEncryption);
		
		if (parameters != null && !(parameters instanceof AsnNull)) {
			this.mParameters = new AsnCurveParameters(parameters);
		}
		
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA512withECDSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA512withECDSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA512withECDSA()";
	}
	
	/**
	 * After the superclass decodes, the OID must be sha512WithECDSAEncryption. The parameter is
	 * absent (RFC 5758) or an explicit NULL.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);

		// Validate the OID
		if (!this.mOID.Equals(AsnOID.sha512WithECDSAEncryption)) throw new AsnDecodingException("Wrong OID for an SHA512withECDSA algorithm identifier");
		
		// Validate parameters
		if (this.mParameters != null && !(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA512withECDSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
