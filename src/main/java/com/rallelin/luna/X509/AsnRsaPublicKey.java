/*
 * Converts between an RSAPublicKey and the BIT STRING of a SubjectPublicKeyInfo. Encoding writes
 * the modulus and the exponent as a SEQUENCE of two INTEGERs and stores that DER as the bit string
 * bytes; AsnBitString then encodes them. Decoding lets the superclass read the bits, parses the
 * bytes as a SEQUENCE and builds the key through the JCA RSA KeyFactory.
 */
package com.rallelin.luna.X509;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * The BIT STRING of an RSA SubjectPublicKeyInfo, holding the PKCS#1 RSAPublicKey
 * SEQUENCE { modulus INTEGER, publicExponent INTEGER }.
 */
public class AsnRsaPublicKey extends AsnBitString {

    // Set by DecodeValue during construction, so it must have no initializer.
    RSAPublicKey mKey;

    public AsnRsaPublicKey() {
        // With mKey null, toString and EncodeValue throw NullPointerException on this instance.
        mKey = null;
    }

    public AsnRsaPublicKey(RSAPublicKey key) {
        mKey = key;
        EncodeValue();
    }

    public AsnRsaPublicKey(byte[] derEncoding, int offset, int len) {
        super(derEncoding, offset, len);
    }

    public PublicKey GetKey() {
        return mKey;
    }

    public String toString() {
        return "AsnRsaPublicKey(N=" + mKey.getModulus() + ",E=" + mKey.getPublicExponent() + ")";
    }

    protected void EncodeValue() {
        AsnBase[] values = {new AsnInteger(mKey.getModulus()), new AsnInteger(mKey.getPublicExponent())};
        mByteString = new AsnSequence(values).getEncoded();
        // mLength counts bits. For example, a 270-byte sequence gives 2160 bits, a whole number of
        // bytes with no unused bits.
        mLength = mByteString.length * 8;

        // The superclass encodes only after mByteString and mLength are set, since it writes them
        // out.
        super.EncodeValue();
    }

    protected void DecodeValue(byte[] derValue, AsnBase parameters) {
        super.DecodeValue(derValue, parameters);

        // A bit length that is not whole bytes cannot hold a DER sequence; for example, 2159 bits
        // is rejected.
        if (mLength % 8 != 0)
            throw new AsnDecodingException(
                "RsaPublicKey bitstring must be a multiple of 8 bits long");

        AsnSequence values = new AsnSequence(mByteString);
        // Exactly two INTEGERs are required, read as the modulus and then the public exponent.
        if (values.GetSequenceSize() != 2 || !(values.GetItem(0) instanceof AsnInteger)
                || !(values.GetItem(1) instanceof AsnInteger))
            throw new AsnDecodingException("RsaPublicKey must hold a modulus and an exponent");

        try {
            // Exceptions from the key factory are rethrown below as AsnDecodingException with the
            // cause attached.
            mKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                ((AsnInteger) values.GetItem(0)).GetBigIntegerValue(),
                ((AsnInteger) values.GetItem(1)).GetBigIntegerValue()));
        } catch (GeneralSecurityException e) {
            throw new AsnDecodingException("Invalid RSA public key", e);
        }
    }
}
