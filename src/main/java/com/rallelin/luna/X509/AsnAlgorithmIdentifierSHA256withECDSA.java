package com.rallelin.luna.X509;

/**
 * The AsnAlgorithmIdentifierSHA256withECDSA class encapsulates an ASN.1
 * AlgorithmIdentifier type for X.509 signature algorithm SHA256withECDSA
 */
public class AsnAlgorithmIdentifierSHA256withECDSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "SHA256withECDSA";
	
	/**
	 * Leaves algorithm, OID and parameters null, so the instance carries no identifier until
	 * populated.
	 */
	public AsnAlgorithmIdentifierSHA256withECDSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}
	
	/**
	 * Null or NULL parameters leave mParameters unassigned here. Any other value is wrapped in
	 * AsnCurveParameters before encoding.
	 */
	public AsnAlgorithmIdentifierSHA256withECDSA(AsnBase parameters) {
		super();
		
		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.sha256WithECDSAEncryption);
		
		if (parameters != null && !(parameters instanceof AsnNull)) {
			this.mParameters = new AsnCurveParameters(parameters);
		}
		
		this.EncodeValue();
	}
	
	public AsnAlgorithmIdentifierSHA256withECDSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}
	
	public AsnAlgorithmIdentifierSHA256withECDSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}
	
	@Override public String toString() {
		return "AsnAlgorithmIdentifierSHA256withECDSA()";
	}
	
	/**
	 * After the superclass decodes, the OID must be sha256WithECDSAEncryption. The parameter is
	 * absent (RFC 5758) or an explicit NULL.
	 */
	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);

		// Validate the OID
		if (!this.mOID.Equals(AsnOID.sha256WithECDSAEncryption)) throw new AsnDecodingException("Wrong OID for an SHA256withECDSA algorithm identifier");
		
		// Validate parameters
		if (this.mParameters != null && !(this.mParameters instanceof AsnNull)) throw new AsnDecodingException("SHA256withECDSA AlgorithmIdentifier sequence has wrong parameters");
	}
}
