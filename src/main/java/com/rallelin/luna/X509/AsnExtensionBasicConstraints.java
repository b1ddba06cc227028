package com.rallelin.luna.X509;

/**
 * Represents an X.509 extension value that indicates the basic constraints of
 * the bearer of this certificate, that indicate whether they have the rights to
 * issue other certificates (and how many levels down the line).
 */
public class AsnExtensionBasicConstraints extends AsnExtensionValue {

    /**
     * -1 means not a CA. Integer.MAX_VALUE means a CA with no path length limit. Any other
     * non-negative value is the path length limit.
     */
    private int mBasicConstraints;
    private static final AsnOID oid =
        new AsnOID(AsnOID.idCeBasicConstraints);

    /**
     * Default constructor to allow sub-classes to be properly initialized.
     */
    public AsnExtensionBasicConstraints() {
        // Until a value is decoded, the object reports "not a CA".
        mBasicConstraints = -1;
    }

    /**
     * Main constructor to use to retrieve the current basic constraints from an
     * extended value field.
     * 
     * @param derValue DER encoding of the basic constraints.
     * @param offset starting point within derValue where the basic
     *            constraints elements starts.
     * @param len length of the data representing the basic constraints within
     *            derValue.
     */
    public AsnExtensionBasicConstraints(byte[] derValue, int offset, int len) {
        super(derValue, offset, len);
    }

    /**
     * Constructor retrieve the basic constraints from the given blob.
     * 
     * @param extendedValue DER encoding of the basic constraints.
     */
    public AsnExtensionBasicConstraints(byte[] extendedValue) {
        super(extendedValue, 0, extendedValue.length);
    }

    /**
     * Access to the value of this constraints extension.
     * 
     * @return the path length constraint of a CA certificate (0 if it may only
     *         issue end-user certificates), Integer.MAX_VALUE for a CA without
     *         a path length limit, or -1 if this is not a CA certificate.
     */
    public int GetBasicConstraints() {
        return mBasicConstraints;
    }

    /**
     * Printable value of the object, for use when debugging.
     * 
     * @return printable string representation of the object.
     */
    public String toString() {
        return "AsnExtensionBasicConstraints(" + mBasicConstraints + ")";
    }

    /**
     * Access to the OID that identifies this extension value.
     * 
     * @return OID that can be used for an X.509 extension.
     */
    public static AsnOID OID() {
        return oid;
    }

    /**
     * Re-implementation of the virtual method in the base class.
     * <p>
     * Results in an OCTETSTRING embedding ASN.1 elements for the basic
     * constraints for this extension value object.
     */
    protected void EncodeValue() {
        AsnBase[] encodingParts = null;

        boolean caAllowed = false;
        // Any non-negative value marks a CA. Integer.MAX_VALUE is written as an explicit path
        // length, not omitted.
        if (mBasicConstraints >= 0) {
            caAllowed = true;
            encodingParts = new AsnBase[2];
        } else
            encodingParts = new AsnBase[1];

        // The cA flag is always written, even when false. A non-CA therefore encodes as a one-item
        // sequence.
        encodingParts[0] = new AsnBoolean(caAllowed);
        if (caAllowed) {
            encodingParts[1] = new AsnInteger(mBasicConstraints);
        }

        AsnSequence constraintsSeq = new AsnSequence(encodingParts);
        mOctetString = constraintsSeq.getEncoded();

        super.EncodeValue();
    }

    /**
     * Re-implementation of the virtual {@link AsnBase#DecodeValue}.
     * <p>
     * Extracts the basic constraints from the extension value.
     * 
     * @param derValue byte array that represents DER-encoded value data.
     * @param parm parameter object. Not used here.
     */
    protected void DecodeValue(byte[] derValue, AsnBase parm) {
        super.DecodeValue(derValue, parm);

        // The extension's OCTET STRING contents are themselves a DER SEQUENCE.
        AsnSequence constraintsSeq =
            new AsnSequence(mOctetString, 0, mOctetString.length);
        // This reset makes an empty sequence, or one whose first item is not a BOOLEAN, decode as
        // "not a CA".
        mBasicConstraints = -1;

        if (constraintsSeq.GetSequenceSize() > 0) {
            // When the first item is not a BOOLEAN, the result stays -1, even if an INTEGER is
            // present.
            if (constraintsSeq.GetItem(0) instanceof AsnBoolean) {
                if (((AsnBoolean) constraintsSeq.GetItem(0))
                    .GetValue()) {
                    // CA basic constraints. see if there is a path length.
                    if (constraintsSeq.GetSequenceSize() > 1) {
                        if (!(constraintsSeq.GetItem(1) instanceof AsnInteger)) {
                            throw new AsnDecodingException(
                                "Invalid sequence element for basic constraints value");
                        }
                        AsnInteger i =
                            (AsnInteger) constraintsSeq.GetItem(1);
                        // The path length is taken as written, with no range check.
                        mBasicConstraints = i.GetIntValue();
                    } else {
                        // No path length, so can have a deep hierarchy.
                        mBasicConstraints = Integer.MAX_VALUE;
                    }
                } else {
                    // Not a CA, so no path length.
                    mBasicConstraints = -1;
                }
            }
        }
    }
}
