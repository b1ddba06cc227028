package com.rallelin.luna.X509;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an extended X.509 extension value that indicates the certificate
 * is to be used for a non-default purpose.
 * 
 * <p/>
 * This is essential because a certificate can be used in many different
 * applications that may need only specific keys within the certificate to be
 * used in the way that they were intended. The default purpose for a
 * certificate therefore is already deemed to be essentially a substitute for
 * any (or all) of the 'suggested' key usage under the
 * {@link AsnExtensionKeyUsage} class.
 * 
 * <p/>
 * When specific extended usages are tagged against the certificate, it
 * indicates that it may not be used for any but the specified purposes. It is
 * rather like a <i>whitelisting</i> capability that one would associate with
 * role-based security, where access is only granted to named 'actions',
 * allowing more restricted access than one would get given the default
 * roles.
 */
public class AsnExtensionExtKeyUsage extends AsnExtensionValue {
    /**
     * The extended key usages that the cert is for.
     */
    private AsnOID[] mExtKeyUsage;

    /**
     * The OID that identifies this extension.
     */
    private static final AsnOID oid =
        new AsnOID(AsnOID.idCeExtKeyUsage);

    /**
     * Default constructor to allow sub-classes to be properly initialized.
     */
    public AsnExtensionExtKeyUsage() {
        // This stays null until decoding or a subclass fills it.
        mExtKeyUsage = null;
    }

    /**
     * Main constructor - retrieves the extended key usage extension.
     * 
     * @param derValue DER encoding of the extension value for the extended key
     *            usages.
     * @param offset starting point within derValue where the extended key usage
     *            elements starts.
     * @param len length of the data representing the extended key usage within
     *            derValue.
     */
    public AsnExtensionExtKeyUsage(byte[] derValue, int offset, int len) {
        super(derValue, offset, len);
    }

    /**
     * Constructor - retrieves the key usage extension.
     * 
     * @param extendedValue DER encoding of the extension value for the extended
     *            key usages.
     */
    public AsnExtensionExtKeyUsage(byte[] extendedValue) {
        super(extendedValue, 0, extendedValue.length);
    }

    /**
     * Access to the values of this extension, which gives all of the
     * non-default purposes that this certificate has.
     * 
     * @return a list of OID strings, each representing one of the different
     *         key usages for this certificate.
     */
    public List<String> GetExtKeyUsage() {
        // One dotted OID string is produced per usage, in the order the sequence held them.
        List<String> result = new ArrayList<String>(mExtKeyUsage.length);
        for (AsnOID oid : mExtKeyUsage) result.add(oid.GetOIDAsString());
        return result;
    }

    /**
     * Printable string value of this class, for use when debugging.
     * 
     * @return printable string representation of the object.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("AsnExtensionExtKeyUsage(");
        for (int i = 0; i < mExtKeyUsage.length; ++i) {
            if (i != 0)
                buffer.append(",");
            buffer.append(mExtKeyUsage[i].toString());
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Access to the OID that identifies this extension value.
     * 
     * @return OID to associate with X.509 extended key usage extension values.
     */
    public static AsnOID OID() {
        return oid;
    }

    /**
     * Re-implementation of virtual method in the base class to create the
     * DER-encoded extension value.
     */
    protected void EncodeValue() {
        // The usages go out as a SEQUENCE of OIDs, and its DER encoding becomes the extension's
        // OCTET STRING contents.
        AsnSequence keyUsageSeq = new AsnSequence(mExtKeyUsage);
        mOctetString = keyUsageSeq.getEncoded();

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

        // The OCTET STRING contents must parse as a SEQUENCE.
        AsnSequence sequence = new AsnSequence(mOctetString, 0,
            mOctetString.length);
        AsnBase[] values = sequence.GetSequence();
        // A single non-OID item fails the whole extension. An empty sequence is accepted and
        // yields no usages.
        for (int i = 0; i < values.length; ++i)
            if (!(values[i] instanceof AsnOID)) {
                throw new AsnDecodingException(
                    "Element of ExtendedKeyUsage sequence not an OID");
            }
        // The items are copied into a typed AsnOID[] so the rest of the class can use them without
        // casts.
        mExtKeyUsage = new AsnOID[values.length];
        System.arraycopy(values, 0, mExtKeyUsage, 0, values.length);
    }
}
