package com.rallelin.luna.X509;

import com.rallelin.luna.ec.LunaECUtils;
import com.rallelin.luna.provider.key.LunaPublicKeyECDsa;
import com.rallelin.luna.provider.param.LunaParametersEC;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

/**
 * ECDSA-specific BIT STRING encoding for the ECDSA keys.
 * 
 * <p>
 * This class implements the ECDSA-specific encoding used for the contents of
 * the X.509 SubjectPublicKeyInfo for ECDSA keys. The encoding
 * (<code>publicData</code> field) is a BIT STRING embedding the encoded
 * public point of the ECDSA key.
 */
public class AsnEcdsaPublicKey extends AsnBitString {

    /**
     * Holds the key that EncodeValue writes out or that DecodeValue rebuilds. It stays null only
     * after the default constructor.
     */
    ECPublicKey mKey;

    /**
     * Default constructor. Result will only be useful as a destination for
     * sub-classes of {@link AsnBase}.
     * 
     * <p>
     * The resulting object can be serialized and this can lead to unexpected
     * results.
     */
    public AsnEcdsaPublicKey() {
        mKey = null;
    }

    /**
     * Constructor that takes an ECDSA public key and generates the
     * DER-encoding.
     * 
     * @param key public key object representing a ECDSA public key.
     */
    public AsnEcdsaPublicKey(ECPublicKey key) {
        mKey = key;
        // EncodeValue reads mKey and its curve, so mKey must be assigned first.
        EncodeValue();
    }

    /**
     * Constructor that takes a byte string that is an ASN.1 DER-encoded ECDSA
     * public key, parses and prepares for use.
     * 
     * @param derEncoding byte string that is a DER-encoded AsnEcdsaPublicKey
     *            object.
     * @param offset offset into the byte string where the AsnEcdsaPublicKey
     *            representation starts.
     * @param len length of the AsnEcdsaPublicKey representation within the byte
     *            string.
     * @param algIdentifierParameters the parameters from the algorithm
     *            identifier within the SubjectPublicKeyInfo. Used when
     *            deciding which key format to parse from. <code>null</code>
     *            if not wanted.
     */
    public AsnEcdsaPublicKey(byte[] derEncoding, int offset, int len,
        AsnBase algIdentifierParameters) {
        super(derEncoding, offset, len, algIdentifierParameters);
    }

    /**
     * Constructor that takes a byte string that is an ASN.1 DER-encoded ECDSA
     * public key, parses and prepares for use.
     * 
     * @param derEncoding byte string that is a DER-encoded AsnEcdsaPublicKey
     *            object.
     * @param algIdentifierParameters the parameters from the algorithm
     *            identifier within the SubjectPublicKeyInfo. Used when
     *            deciding which key format to parse from. <code>null</code>
     *            if not wanted.
     */
    public AsnEcdsaPublicKey(byte[] derEncoding, AsnBase algIdentifierParameters) {
        super(derEncoding, 0, derEncoding.length, algIdentifierParameters);
    }

    /**
     * Gets the value as the Java 2 class that represents an ECDSA public key.
     * 
     * <p>
     * Will return null if no key is represented. This should only be the case
     * if the class is uninitialized.
     * 
     * @return object representing the public ECDSA key, or null if
     *         uninitialized.
     */
    public PublicKey GetKey() {
        return mKey;
    }

    /**
     * Brief printable string representation of the value.
     * 
     * @return printable string representation of the object for debugging.
     */
    public String toString() {
        return "AsnEcdsaPublicKey(W=" + mKey.getW() + ")";
    }

    /**
     * Re-implements the base class to provide the encoding of the stored value
     * into a BIT STRING.
     */
    protected void EncodeValue() {
        // These are the raw point bytes with no ASN.1 header. AsnEcParameters, by contrast, wraps
        // the generator in an OCTET STRING.
        mByteString =
            LunaECUtils.encodePointNoAsn(mKey.getW(), mKey.getParams()
                .getCurve());
        // The length is the byte count times eight. For example, a 65-byte uncompressed point
        // gives 520 bits and no unused bits.
        mLength = mByteString.length * 8;

        // The base class constructs a valid BIT STRING from the mByteString and
        // mLength values we have just set.
        super.EncodeValue();
    }

    /**
     * Replaces the base class implementation to construct a public value from
     * the encoded point contained within the BIT STRING.
     * 
     * @param derValue byte array that represents DER-encoded value data.
     * @param algIdentifierParameters the parameters from the algorithm
     *            identifier within the SubjectPublicKeyInfo. Used when
     *            deciding which key format to parse from. <code>null</code>
     *            if not wanted.
     */
    protected void DecodeValue(byte[] derValue, AsnBase algIdentifierParameters) {
        // The algorithm identifier must indicate curve parameters
        if (!(algIdentifierParameters instanceof AsnCurveParameters))
            throw new AsnDecodingException(
                "Invalid parameters for ECDSA algorithm identifier");

        // The base class parses the BIT STRING into an array of bytes.
        super.DecodeValue(derValue, algIdentifierParameters);

        // There should be no extra padding bits, essentially if we have
        // captured the ECDSA public key correctly then it will be encoded within
        // an integer number of bytes and not include any extra padding bits.
        if (mLength % 8 != 0) {
            throw new AsnDecodingException(
                "EcdsaPublicKey bitstring must be a multiple of 8 bits long");
        }
        // Only uncompressed points are accepted. Compressed input is rejected, not expanded.
        if (LunaECUtils.isCompressed(mByteString)) {
            throw new AsnDecodingException(
                "Compressed point representation unsupported");
        }

        // Wrap the uncompressed point in an OCTET STRING header (tag 4) so we
        // can use existing code to ASN.1 encode the point.
        byte[] lengthEnc = encodeLength(mByteString);
        // The size is one tag byte, plus the length bytes, plus the point. For example, a 65-byte
        // point with a one-byte short-form length gives 1 + 1 + 65 = 67 bytes.
        byte[] encPoint =
            new byte[1 + lengthEnc.length + mByteString.length];
        // 4 is the universal OCTET STRING tag.
        encPoint[0] = 4;
        System.arraycopy(lengthEnc, 0, encPoint, 1, lengthEnc.length);
        System.arraycopy(mByteString, 0, encPoint,
            1 + lengthEnc.length, mByteString.length);

        // The wrapped TLV is what getEncoded() hands to LunaPublicKeyECDsa, so the key receives
        // the point inside an OCTET STRING.
        AsnOctetString point = new AsnOctetString(encPoint);

        AsnCurveParameters parms =
            (AsnCurveParameters)algIdentifierParameters;
        // A named curve passes its OID encoding to the key. Explicit parameters are turned into an
        // ECParameterSpec instead.
        if (parms.isNamedCurve()) {
            mKey =
                new LunaPublicKeyECDsa(point.getEncoded(), parms
                    .getNamedCurve().getEncoded());
        } else {
            ECParameterSpec ecparams =
                parms.getEcParameters().getEcParameterSpec();
            mKey = new LunaPublicKeyECDsa(point.getEncoded(), ecparams);
        }
    }

    /**
     * Magic method used for the <code>AsnSubjectPublicKeyInfo</code> class.
     * 
     * <p>
     * Specifically, for the ECDSA encoding of the
     * <code>AsnSubjectPublicKeyInfo</code> DER representation, the algorithm
     * identifier parameters are encoded as an OID identifying the curve.
     * 
     * @param spec the EC parameters that we want the algorithm parameters for.
     * @return the OID built from the encoded EC parameters.
     */
    static public AsnBase EncodeAlgorithmParameters(ECParameterSpec spec) {
        // This writes the curve as an OID. EncodeEcParameters is the counterpart that writes the
        // full explicit parameters.
        return new AsnOID(LunaParametersEC.encodeParameters(spec));
    }

    /**
     * This produces the explicit six-item domain parameter sequence rather than a curve OID.
     */
    static public AsnBase EncodeEcParameters(ECParameterSpec spec) {
        return new AsnEcParameters(spec);
    }
}
