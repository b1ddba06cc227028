package com.rallelin.luna.X509;

import com.rallelin.luna.provider.key.LunaPublicKeyDsa;

import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;

/**
 * DSA-specific BIT STRING encoding for the DSA keys.
 * 
 * <p>
 * This class implements the DSA-specific encoding used for the contents of the
 * X.509 SubjectPublicKeyInfo for DSA keys. The encoding (<code>publicData</code>
 * field) is a BIT STRING embedding an INTEGER (the 'real' value of the public
 * value for the DSA key).
 * 
 * <p>
 * So, inside the <code>publicData</code> BIT STRING, there will be standard
 * INTEGER encoding to represent the DSA public value.
 */
public class AsnDsaPublicKey extends AsnBitString {

    /**
     * Holds the key that EncodeValue writes out or that DecodeValue rebuilds. It stays null only
     * after the default constructor.
     */
    DSAPublicKey mKey;

    /**
     * Default constructor. Result will only be useful as a destination for
     * sub-classes of {@link AsnBase}.
     * 
     * <p>
     * The resulting object can be serialized and this can lead to unexpected
     * results.
     */
    public AsnDsaPublicKey() {
        mKey = null;
    }

    /**
     * Constructor that takes a DSA public key and generates the DER-encoding.
     * 
     * @param key public key object representing a DSA public key.
     */
    public AsnDsaPublicKey(DSAPublicKey key) {
        mKey = key;
        // EncodeValue reads mKey, so mKey must be assigned before this call.
        EncodeValue();
    }

    /**
     * Constructor that takes a byte string that is an ASN.1 DER-encoded DSA
     * public key, parses and prepares for use.
     * 
     * @param derEncoding byte string that is a DER-encoded AsnDSAPublicKey
     *            object.
     * @param offset offset into the byte string where the AsnDSAPublicKey
     *            representation starts.
     * @param len length of the AsnDSAPublicKey representation within the byte
     *            string.
     * @param algIdentifierParameters the parameters from the algorithm
     *            identifier within the SubjectPublicKeyInfo. Used when
     *            deciding which key format to parse from. <code>null</code>
     *            if not wanted.
     */
    public AsnDsaPublicKey(byte[] derEncoding, int offset, int len,
        AsnBase algIdentifierParameters) {
        // The parameters given here must be an AsnSequence of exactly three INTEGERs (p, q, g), or
        // DecodeValue throws AsnDecodingException.
        super(derEncoding, offset, len, algIdentifierParameters);
    }

    /**
     * Constructor that takes a byte string that is an ASN.1 DER-encoded DSA
     * public key, parses and prepares for use.
     * 
     * @param derEncoding byte string that is a DER-encoded AsnDsaPublicKey
     *            object.
     * @param algIdentifierParameters the parameters from the algorithm
     *            identifier within the SubjectPublicKeyInfo. Used when
     *            deciding which key format to parse from. <code>null</code>
     *            if not wanted.
     */
    public AsnDsaPublicKey(byte[] derEncoding, AsnBase algIdentifierParameters) {
        super(derEncoding, 0, derEncoding.length, algIdentifierParameters);
    }

    /**
     * Gets the value as the Java 2 class that represents a DSA public key.
     * 
     * <p>
     * Will return null if no key is represented. This should only be the case
     * if the class is uninitialized.
     * 
     * @return object representing the public DSA key, or null if uninitialized.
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
        return "AsnDsaPublicKey(Y=" + mKey.getY() + ")";
    }

    /**
     * Re-implements the base class to provide the encoding of the stored value
     * into a BIT STRING.
     */
    protected void EncodeValue() {
        // Y is stored as a complete DER INTEGER, not as a bare magnitude, so the BIT STRING
        // contains a nested INTEGER.
        AsnInteger publicValue = new AsnInteger(mKey.getY());
        mByteString = publicValue.getEncoded();
        // The length is in bits and always covers whole bytes. For example, a 129-byte INTEGER
        // encoding gives 1032 bits and no unused bits.
        mLength = mByteString.length * 8;

        // The base class constructs a valid BIT STRING from the mByteString and
        // mLength values we have just set.
        super.EncodeValue();
    }

    /**
     * Replaces the base class implementation to construct a public value from
     * the encoded INTEGER contained within the BIT STRING.
     * 
     * @param derValue byte array that represents DER-encoded value data.
     * @param algIdentifierParameters the parameters from the algorithm
     *            identifier within the SubjectPublicKeyInfo. Used when
     *            deciding which key format to parse from. <code>null</code>
     *            if not wanted.
     */
    protected void DecodeValue(byte[] derValue, AsnBase algIdentifierParameters) {
        // The base class parses the BIT STRING into an array of bytes.
        super.DecodeValue(derValue, algIdentifierParameters);

        // There should be no extra padding bits, essentially if we have
        // captured the DSA public key correctly then it will be encoded within
        // an integer number of bytes and not include any extra padding bits.
        if (mLength % 8 != 0)
            throw new AsnDecodingException(
                "DsaPublicKey bitstring must be a multiple of 8 bits long");

        // We can now decode the real value as a regular INTEGER.
        AsnInteger publicKey = new AsnInteger(mByteString);

        // A null value also fails here, because instanceof is false for null. Without p, q and g
        // the key cannot be rebuilt.
        if (!(algIdentifierParameters instanceof AsnSequence))
            throw new AsnDecodingException(
                "Invalid parameters for DSA algorithm identifier");

        AsnSequence params = (AsnSequence) algIdentifierParameters;

        // DSA parameters are a sequence of three integers - (p, q, g).
        int seqSize = params.GetSequenceSize();
        // Unlike DH, no optional item is allowed. A sequence of two or four items is rejected.
        if (seqSize != 3)
            throw new AsnDecodingException(
                "Wrong sequence length for DSA parameters");

        // The elements in the sequence should be valid.
        for (int i = 0; i < 3; i++)
            if (!(params.GetItem(i) instanceof AsnInteger)) {
                throw new AsnDecodingException(
                    "Wrong sequence element type for DSA parameters");
            }

        // Items are read by position in the order (p, q, g). EncodeAlgorithmParameters must keep
        // writing them in the same order.
        AsnInteger p = (AsnInteger) params.GetItem(0);
        AsnInteger q = (AsnInteger) params.GetItem(1);
        AsnInteger g = (AsnInteger) params.GetItem(2);

        // We have enough information to construct the DSA public key.
        mKey = new LunaPublicKeyDsa(publicKey.GetBigIntegerValue(), p
            .GetBigIntegerValue(), q.GetBigIntegerValue(), g.GetBigIntegerValue());
    }

    /**
     * Magic method used for the <code>AsnSubjectPublicKeyInfo</code> class.
     * 
     * <p>
     * Specifically, for the DSA encoding of the
     * <code>AsnSubjectPublicKeyInfo</code> DER representation, the algorithm
     * identifier parameters needs to be the parameters the comprise the keys
     * group (p, q and g).
     * 
     * @param key the DSA public key that we want the parameters for.
     * @return the parameters that encode the group that this public key is part
     *         of.
     */
    static public AsnBase EncodeAlgorithmParameters(DSAKey key) {
        // Construct a sequence of three integers - (p, q, g)
        AsnInteger p = new AsnInteger(key.getParams().getP());
        AsnInteger q = new AsnInteger(key.getParams().getQ());
        AsnInteger g = new AsnInteger(key.getParams().getG());

        // The order here fixes what DecodeValue reads at indexes 0, 1 and 2.
        AsnBase[] params = {p, q, g};
        return new AsnSequence(params);
    }
}
