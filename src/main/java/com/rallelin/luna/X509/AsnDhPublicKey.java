package com.rallelin.luna.X509;

import com.rallelin.luna.provider.key.LunaPublicKeyDh;

import java.math.BigInteger;
import java.security.PublicKey;

import javax.crypto.interfaces.DHPublicKey;

/**
 * DH-specific BIT STRING encoding for the DH keys.
 * 
 * <p>
 * This class implements the Diffie-Hellman specific encoding used for the
 * contents of the X.509 SubjectPublicKeyInfo for DH keys. The encoding
 * (<code>publicData</code> field) is a BIT STRING embedding an INTEGER (the
 * 'real' value of the public value for the DH key).
 * 
 * <p>
 * So, inside the <code>publicData</code> BIT STRING, there will be standard
 * INTEGER encoding to represent the DH public value.
 */
public class AsnDhPublicKey extends AsnBitString {

    /**
     * Holds the key that EncodeValue writes out or that DecodeValue rebuilds. It stays null only
     * after the default constructor.
     */
    DHPublicKey mKey;

    /**
     * Default constructor. Result will only be useful as a destination for
     * sub-classes of {@link AsnBase}.
     * 
     * <p>
     * The resulting object can be serialized and this can lead to unexpected
     * results.
     */
    public AsnDhPublicKey() {
        mKey = null;
    }

    /**
     * Constructor that takes a DH public key and generates the DER-encoding.
     * 
     * @param key public key object representing a DH public key.
     */
    public AsnDhPublicKey(DHPublicKey key) {
        mKey = key;
        // EncodeValue reads mKey, so mKey must be assigned before this call.
        EncodeValue();
    }

    /**
     * Constructor that takes a byte string that is an ASN.1 DER-encoded DH
     * public key, parses and prepares for use.
     * 
     * @param derEncoding byte string that is a DER-encoded AsnDHPublicKey
     *            object.
     * @param offset offset into the byte string where the AsnDHPublicKey
     *            representation starts.
     * @param len length of the AsnDHPublicKey representation within the byte
     *            string.
     * @param algIdentifierParameters the parameters from the algorithm
     *            identifier within the SubjectPublicKeyInfo. Used when
     *            deciding which key format to parse from. <code>null</code>
     *            if not wanted.
     */
    public AsnDhPublicKey(byte[] derEncoding, int offset, int len,
        AsnBase algIdentifierParameters) {
        // The parameters given here must be an AsnSequence of two or three INTEGERs (p, g and
        // optionally l), or DecodeValue throws AsnDecodingException.
        super(derEncoding, offset, len, algIdentifierParameters);
    }

    /**
     * Constructor that takes a byte string that is an ASN.1 DER-encoded DH
     * public key, parses and prepares for use.
     * 
     * @param derEncoding byte string that is a DER-encoded AsnDhPublicKey
     *            object.
     * @param algIdentifierParameters the parameters from the algorithm
     *            identifier within the SubjectPublicKeyInfo. Used when
     *            deciding which key format to parse from. <code>null</code>
     *            if not wanted.
     */
    public AsnDhPublicKey(byte[] derEncoding, AsnBase algIdentifierParameters) {
        super(derEncoding, 0, derEncoding.length, algIdentifierParameters);
    }

    /**
     * Gets the value as the Java 2 class that represents a DH public key.
     * 
     * <p>
     * Will return null if no key is represented. This should only be the case
     * if the class is uninitialized.
     * 
     * @return object representing the public DH key, or null if uninitialized.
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
        return "AsnDhPublicKey(Y=" + mKey.getY() + ")";
    }

    /**
     * Re-implements the base class to provide the encoding of the stored value
     * into a BIT STRING.
     */
    protected void EncodeValue() {
        // Y is stored as a complete DER INTEGER (tag, length and value bytes), not as a bare
        // magnitude, so the BIT STRING contains a nested INTEGER.
        AsnInteger publicValue = new AsnInteger(mKey.getY());
        mByteString = publicValue.getEncoded();
        // The length is in bits and always covers whole bytes, so there are no unused bits. For
        // example, a 130-byte INTEGER encoding gives 1040.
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
        // captured the DH public key correctly then it will be encoded within
        // an integer number of bytes and not include any extra padding bits.
        if (mLength % 8 != 0)
            throw new AsnDecodingException(
                "DhPublicKey bitstring must be a multiple of 8 bits long");

        // We can now decode the real value as a regular INTEGER.
        AsnInteger publicKey = new AsnInteger(mByteString);

        // A null value also fails here, because instanceof is false for null. A DH key cannot be
        // rebuilt without its group parameters.
        if (!(algIdentifierParameters instanceof AsnSequence))
            throw new AsnDecodingException(
                "Invalid parameters for DH algorithm identifier");

        AsnSequence params = (AsnSequence) algIdentifierParameters;

        // DH parameters are either a sequence of two or three integers.
        int seqSize = params.GetSequenceSize();
        // Two items mean (p, g). A third item carries the private value length l.
        if ((seqSize != 2) && (seqSize != 3))
            throw new AsnDecodingException(
                "Wrong sequence length for DH parameters");

        // The elements in the sequence should be valid.
        for (int i = 0; i < seqSize; i++)
            if (!(params.GetItem(i) instanceof AsnInteger)) {
                throw new AsnDecodingException(
                    "Wrong sequence element type for DH parameters");
            }

        // Items are read by position: p first, then g, then l. This is the order
        // EncodeAlgorithmParameters writes.
        AsnInteger p = (AsnInteger) params.GetItem(0);
        AsnInteger g = (AsnInteger) params.GetItem(1);
        // When only (p, g) is present, l comes from a freshly constructed AsnInteger rather than
        // from the encoding.
        AsnInteger l = (seqSize == 3) ? ((AsnInteger) params.GetItem(2))
            : new AsnInteger();

        // We have enough information to construct the DH public key.
        mKey = new LunaPublicKeyDh(publicKey.GetBigIntegerValue(), p
            .GetBigIntegerValue(), g.GetBigIntegerValue(), l.GetIntValue());
    }

    /**
     * Magic method used for the <code>AsnSubjectPublicKeyInfo</code> class.
     * 
     * <p>
     * Specifically, for the DH encoding of the
     * <code>AsnSubjectPublicKeyInfo</code> DER representation, the algorithm
     * identifier parameters needs to be the parameters the comprise the keys
     * group (prime, generator and private value length).
     * 
     * @param key the DH public key that we want the parameters for.
     * @return the parameters that encode the group that this public key is part
     *         of.
     */
    static public AsnBase EncodeAlgorithmParameters(DHPublicKey key) {
        // Construct a sequence of three integers - (p, g, l)
        AsnInteger p = new AsnInteger(key.getParams().getP());
        AsnInteger g = new AsnInteger(key.getParams().getG());
        // getL() returns an int, so it goes through BigInteger and is written as an INTEGER like p
        // and g.
        AsnInteger l = new AsnInteger(BigInteger.valueOf(key
            .getParams().getL()));

        // l is always included, so parameters encoded here always have three items, which
        // DecodeValue reads back by index.
        AsnBase[] params = {p, g, l};
        return new AsnSequence(params);
    }
}
