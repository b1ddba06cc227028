package com.rallelin.luna.X509;

/**
 * Represents an X.509 extension value that indicates the type of usage that the
 * certificate is intended for.
 * 
 * <p/>
 * For example, the certificate may indicate that its key is for any of
 * encryption, digital signatures and key agreement/exchange. A CA that doesn't
 * want to allow encryption can tag its certificates to indicate that only
 * signed transactions should be allowed.
 * 
 * <p/>
 * The usages are held as a BIT STRING, one flag per usage.
 */
public class AsnExtensionKeyUsage extends AsnExtensionValue {
    /**
     * The key usages that the cert is for.
     */
    private boolean[] mKeyUsage;

    /**
     * The OID that identifies this extension.
     */
    private static final AsnOID oid = new AsnOID(AsnOID.idCeKeyUsage);

    /**
     * Default constructor to allow sub-classes to be properly initialized.
     */
    public AsnExtensionKeyUsage() {
        // This stays null until decoding or a subclass fills it.
        mKeyUsage = null;
    }

    /**
     * Main constructor - retrieves the key usage extension.
     * 
     * @param derValue DER encoding of the extension value for the key usages.
     * @param offset starting point within derValue where the key usage elements
     *            starts.
     * @param len length of the data representing the key usage within derValue.
     */
    public AsnExtensionKeyUsage(byte[] derValue, int offset, int len) {
        super(derValue, offset, len);
    }

    /**
     * Constructor - retrieves the key usage extension.
     * 
     * @param extendedValue DER encoding of the extension value for the key
     *            usages.
     */
    public AsnExtensionKeyUsage(byte[] extendedValue) {
        super(extendedValue, 0, extendedValue.length);
    }

    /**
     * Access to the values of this extension.
     * 
     * @return an array of boolean values, each representing whether the
     *         particular usage is suggested/allowed for use with the public key
     *         in the certificate.
     */
    public boolean[] GetKeyUsage() {
        // This returns the internal array itself, so a caller's changes to it change this object.
        return mKeyUsage;
    }

    /**
     * Printable string value of this class, for use when debugging.
     * 
     * @return printable string representation of the object.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AsnExtensionKeyUsage(");
        for (int i = 0; i < mKeyUsage.length; ++i) {
            if (i != 0)
                buffer.append(",");
            buffer.append(mKeyUsage[i]);
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Access to the OID that identifies this extension value.
     * 
     * @return OID to associate with X.509 key usage extension values.
     */
    public static AsnOID OID() {
        return oid;
    }

    /**
     * Re-implementation of virtual method in the base class to create the
     * DER-encoded extension value.
     */
    protected void EncodeValue() {
        // The flags are packed into a BIT STRING, and its DER encoding becomes the extension's
        // OCTET STRING contents.
        AsnBitString keyUsageBits = new AsnBitString(mKeyUsage);
        mOctetString = keyUsageBits.getEncoded();

        super.EncodeValue();
    }

    /**
     * Re-implementation of the virtual {@link AsnBase#DecodeValue}.
     * <p>
     * Extracts the key usage from the extension value.
     * 
     * @param derValue byte array that represents DER-encoded value data.
     * @param parm parameter object. Not used here.
     */
    protected void DecodeValue(byte[] derValue, AsnBase parm) {
        super.DecodeValue(derValue, parm);

        // The OCTET STRING contents must parse as a BIT STRING.
        AsnBitString keyUsageBits = new AsnBitString(mOctetString, 0,
            mOctetString.length);
        // The array length follows the decoded BIT STRING, not a fixed count of usages.
        mKeyUsage = keyUsageBits.GetBitString();
    }
}
