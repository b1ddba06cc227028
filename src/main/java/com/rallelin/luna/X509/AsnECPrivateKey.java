package com.rallelin.luna.X509;

/**
 * Represents an ECPrivateKey structure: a sequence holding a version (which
 * must be 1) and an octet string containing the private value.
 */
public class AsnECPrivateKey extends AsnSequence {
    /**
     * Constructor that takes a byte string that is an ASN.1 DER-encoded key
     * value, parses and prepares for use.
     * 
     * @param derEncoding byte string that is a DER-encoded AsnECPrivateKey
     *            object.
     */
    public AsnECPrivateKey(byte[] derEncoding) {
        super(derEncoding, 0, derEncoding.length);
    }

    /**
     * Brief printable string representation of the value.
     * 
     * @return printable string representation of the object for debugging.
     */
    public String toString() {
        // This reads the first two items directly, so it is only meaningful once decoding has
        // filled mList.
        return "AsnECPrivateKey(version=" + mList[0].toString() + ",key="
            + mList[1].toString() + ")";
    }

    /**
     * Extracts the version field and private key from the list of ASN.1
     * elements.
     * 
     * @param derValue contents of the ASN.1 sequence.
     * @param parm parameter object. Not used here.
     */
    protected void DecodeValue(byte[] derValue, AsnBase parm) {
        super.DecodeValue(derValue, parm);
        // Both the version and the key must be present before they are indexed. Items past the
        // second are accepted without checks.
        if (mList.length < 2)
            throw new AsnDecodingException("ECPrivateKey could not be decoded");
        if (((AsnInteger) mList[0]).GetIntValue() != 1) {
            throw new AsnDecodingException("Version in ECPrivateKey must be 1");
        }
        // Only the tag of the second item is checked here. Its contents are left as they are.
        if (!TagsMatch(mList[1].getTag(), AsnOctetString.AsnOctetStringTag)) {
            throw new AsnDecodingException(
                "PrivateKey in ECPrivateKey is invalid");
        }
    }
}
