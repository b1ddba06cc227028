/*
 * Builds or decodes an EC key algorithm identifier whose parameter is always held as
 * AsnCurveParameters. The building constructor wraps a raw value unless it already has that type,
 * then encodes. DecodeValue checks the OID, refuses an absent parameter, and wraps what the
 * superclass decoded.
 */
package com.rallelin.luna.X509;

/**
 * EC public key algorithm identifier (id-ecPublicKey). The parameter is the curve: a named
 * curve OID or explicit EC parameters, held as AsnCurveParameters.
 */
public class AsnAlgorithmIdentifierECDSA extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "ECDSA";

	public AsnAlgorithmIdentifierECDSA() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}

	public AsnAlgorithmIdentifierECDSA(AsnBase parameters) {
		super();

		if (parameters == null) throw new AsnDecodingException("ECDSA algorithm identifier needs curve parameters");

		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.idECDSA);
		// Wrapping only other types keeps an AsnCurveParameters from being nested inside another.
		this.mParameters = (parameters instanceof AsnCurveParameters) ? parameters : new AsnCurveParameters(parameters);
		this.EncodeValue();
	}

	public AsnAlgorithmIdentifierECDSA(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}

	public AsnAlgorithmIdentifierECDSA(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}

	@Override public String toString() {
		return "AsnAlgorithmIdentifierECDSA(" + mParameters + ")";
	}

	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);

		if (!this.mOID.Equals(AsnOID.idECDSA)) throw new AsnDecodingException("Wrong OID for an ECDSA algorithm identifier");

		if (this.mParameters == null) throw new AsnDecodingException("ECDSA AlgorithmIdentifier sequence has no curve parameters");
		// Wrapping happens after the null check above, so the wrapped value is never null.
		this.mParameters = new AsnCurveParameters(this.mParameters);
	}
}
