/*
 * Builds or decodes a DH algorithm identifier and enforces the same parameter shape on both paths.
 * The building constructor checks first, then sets fields and encodes. DecodeValue lets the
 * superclass parse, then checks the OID and the parameter shape. The no-argument constructor
 * leaves all fields null.
 */
package com.rallelin.luna.X509;

/**
 * Diffie-Hellman key algorithm identifier (PKCS#3 dhKeyAgreement). The parameter is the
 * DHParameter SEQUENCE { prime INTEGER, base INTEGER, privateValueLength INTEGER OPTIONAL }.
 */
public class AsnAlgorithmIdentifierDH extends AsnAlgorithmIdentifier {
	private final String mSubclassAlgorithm = "DH";

	public AsnAlgorithmIdentifierDH() {
		super();
		this.mAlgorithm = null;
		this.mOID = null;
		this.mParameters = null;
	}

	public AsnAlgorithmIdentifierDH(AsnBase parameters) {
		super();

		// Checking first means a bad argument throws before any field is set or anything is
		// encoded.
		CheckParameters(parameters);

		this.mAlgorithm = this.mSubclassAlgorithm;
		this.mOID = new AsnOID(AsnOID.dhKeyAgreement);
		this.mParameters = parameters;
		this.EncodeValue();
	}

	public AsnAlgorithmIdentifierDH(byte[] EncodedData, int offset, int length) {
		super(EncodedData, offset, length);
	}

	public AsnAlgorithmIdentifierDH(byte[] EncodedData) {
		super(EncodedData, 0, EncodedData.length);
	}

	@Override public String toString() {
		return "AsnAlgorithmIdentifierDH(" + mParameters + ")";
	}

	@Override protected void DecodeValue(byte[] EncodedData, AsnBase parent) {
		super.DecodeValue(EncodedData, parent);

		if (!this.mOID.Equals(AsnOID.dhKeyAgreement)) throw new AsnDecodingException("Wrong OID for a DH algorithm identifier");

		CheckParameters(this.mParameters);
	}

	/**
	 * Accepts a SEQUENCE of 2 or 3 items, each an AsnInteger. A null parameter fails the
	 * instanceof test, and a 4-item sequence or a 2-item one holding a non-integer throws.
	 */
	private static void CheckParameters(AsnBase parameters) {
		if (!(parameters instanceof AsnSequence)) throw new AsnDecodingException("Invalid parameters for DH algorithm identifier");
		AsnSequence params = (AsnSequence) parameters;
		if (params.GetSequenceSize() < 2 || params.GetSequenceSize() > 3) throw new AsnDecodingException("Wrong sequence length for DH parameters");
		for (int i = 0; i < params.GetSequenceSize(); i++) {
			if (!(params.GetItem(i) instanceof AsnInteger)) throw new AsnDecodingException("Wrong sequence element type for DH parameters");
		}
	}
}
