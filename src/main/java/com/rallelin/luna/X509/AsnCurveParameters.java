/*
 * Holds elliptic curve parameters either as a named-curve OID or as explicit parameters, recording
 * which one in namedCurve. Tag, encoding, decoding and text are all passed on to the held object.
 */
package com.rallelin.luna.X509;

public class AsnCurveParameters extends AsnBase {

	private boolean namedCurve;

	private AsnBase curveParams;

	public AsnCurveParameters(AsnBase curveParams) {

		if (curveParams instanceof AsnEcParameters) {
			namedCurve = false;
			this.curveParams = curveParams;
		} else if (curveParams instanceof AsnSequence) {
			namedCurve = false;
			// A plain sequence is converted into AsnEcParameters, while the value stored below
			// still comes from the sequence passed in.
			this.curveParams = new AsnEcParameters((AsnSequence) curveParams);
		} else if (curveParams instanceof AsnOID) {
			namedCurve = true;
			this.curveParams = curveParams;
		} else {
			throw new AsnEncodingException("Unknown EC parameter type "
					+ curveParams.getClass());
		}

		// The field must be set first, because Initialize takes the tag from SubclassTag, which
		// reads curveParams.
		Initialize(curveParams.getValue());
	}

	public boolean isNamedCurve() {
		return namedCurve;
	}

	/**
	 * Callers should check isNamedCurve first; otherwise the cast throws ClassCastException.
	 */
	public AsnOID getNamedCurve() {
		// Return the EC parameters as an OID
		return (AsnOID) curveParams;
	}

	public AsnEcParameters getEcParameters() {
		// Return the EC parameters as explicit curve parameters
		return (AsnEcParameters) curveParams;
	}

	protected void DecodeValue(byte[] buf, AsnBase dummyObj) {
		curveParams.DecodeValue(buf,dummyObj);
	}


	protected void EncodeValue() {
		curveParams.EncodeValue();
	}

	public byte[] SubclassTag() {
	return curveParams.SubclassTag();
	}

	public String toString() {
		return curveParams.toString();
	}
}
