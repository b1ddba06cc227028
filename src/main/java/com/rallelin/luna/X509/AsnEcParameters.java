/*
 * Converts between a Java ECParameterSpec and the ASN.1 SEQUENCE of explicit elliptic-curve
 * parameters: version, field ID, curve coefficients, encoded base point, order and an optional
 * cofactor. Encoding builds the six-element list from the spec and hands it to the sequence base
 * class for DER output. Decoding takes an element list, either parsed by the base class or cloned
 * from an existing sequence, and rebuilds the spec in parseEcData. Field IDs are chosen by OID:
 * prime fields carry the modulus, and characteristic-two fields carry the degree, a basis OID and
 * its reduction terms.
 */
package com.rallelin.luna.X509;

import com.rallelin.luna.ec.LunaECUtils;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class AsnEcParameters extends AsnSequence {
    /**
     * OID strings are compared with the field and basis OIDs while decoding and written while
     * encoding; GN_BASIS is only matched so that normal bases can be rejected.
     */
    private static final String PRIME_FIELD = "1.2.840.10045.1.1";
    private static final String CHARACTERISTIC_TWO_FIELD = "1.2.840.10045.1.2";
    private static final String GN_BASIS = "1.2.840.10045.1.2.3.1";
    private static final String TP_BASIS = "1.2.840.10045.1.2.3.2";
    private static final String PP_BASIS = "1.2.840.10045.1.2.3.3";

    /**
     * Set directly by the spec constructor or rebuilt by parseEcData. EncodeValue reads it, so in
     * the constructor the assignment must come before the EncodeValue call.
     */
    private ECParameterSpec ecParms;

    public AsnEcParameters(ECParameterSpec spec) {
        ecParms = spec;
        EncodeValue();
    }

    public AsnEcParameters(AsnSequence parmSequence) {
        // Only the array is copied: later changes to slots in parmSequence's list do not affect
        // this one, but the element objects are shared. No DER parsing happens here, so the items
        // must already be decoded objects of the types parseEcData casts to.
        mList = parmSequence.mList.clone();
        parseEcData();
    }

    @Override
    protected void EncodeValue() {
        // The index order is 0 version, 1 field ID, 2 curve, 3 base point, 4 order, 5 cofactor.
        // parseEcData reads the same indices and never checks index 0.
        mList = new AsnBase[6];

        mList[0] = new AsnVersion(1);

        mList[1] = new AsnSequence(encodeField(ecParms.getCurve().getField()));
        mList[2] = new AsnSequence(encodeCurve(ecParms.getCurve()));

        ECPoint point = ecParms.getGenerator();
        byte[] encodedPoint =
            LunaECUtils.encodePoint(point, ecParms.getCurve());
        mList[3] = new AsnOctetString(encodedPoint);

        mList[4] = new AsnInteger(ecParms.getOrder());
        mList[5] = new AsnInteger(ecParms.getCofactor());

        super.EncodeValue();
    }

    @Override
    protected void DecodeValue(byte[] derValue, AsnBase algIdentifierParameters) {
        super.DecodeValue(derValue, algIdentifierParameters);
        parseEcData();
    }

    private void parseEcData() {
        // Each cast throws ClassCastException if an element has another ASN.1 type. The field must
        // be parsed before the curve, and the curve before the generator, because point decoding
        // needs the curve.
        ECField field = parseFieldId((AsnSequence)GetItem(1));
        EllipticCurve curve = parseCurve((AsnSequence)GetItem(2), field);
        ECPoint generator =
            LunaECUtils.decodePoint(((AsnOctetString)GetItem(3)).getEncoded(),
                curve);
        AsnInteger order = (AsnInteger)GetItem(4);
        // The cofactor is read only when a sixth element exists; with five elements, 0 is passed
        // to the spec.
        AsnInteger coFactor =
            GetSequenceSize() < 6 ? null : (AsnInteger)GetItem(5);
        ecParms =
            new ECParameterSpec(curve, generator, order.GetBigIntegerValue(),
                coFactor == null ? 0 : coFactor.GetIntValue());
    }

    private ECField parseFieldId(AsnSequence data) {
        String type = ((AsnOID)data.GetItem(0)).GetOIDAsString();
        if (PRIME_FIELD.equals(type))
            return decodePrimeField((AsnInteger)data.GetItem(1));
        if (CHARACTERISTIC_TWO_FIELD.equals(type))
            return decodeChar2Field((AsnSequence)data.GetItem(1));
        throw new AsnDecodingException("Unknown field type " + type);
    }

    /**
     * @param p from the ASN decoder
     * @return Java object to specify field parameters
     */
    private ECField decodePrimeField(AsnInteger p) {
        return new ECFieldFp(p.GetBigIntegerValue());
    }

    private ECField decodeChar2Field(AsnSequence char2) {
        AsnInteger m = (AsnInteger)char2.GetItem(0);
        String basis = ((AsnOID)char2.GetItem(1)).GetOIDAsString();
        int[] intermediates;
        // Only polynomial bases can be built here, because ECFieldF2m is constructed from
        // reduction-polynomial middle terms.
        if (GN_BASIS.equals(basis)) { // Gnb
            throw new AsnDecodingException("Normal bases not supported");
        } else if (TP_BASIS.equals(basis)) { // Tpb
            // A trinomial basis has a single middle term k, which gives the one-element array {k}.
            AsnInteger intermediate = (AsnInteger)char2.GetItem(2);
            intermediates = new int[] {intermediate.GetIntValue()};
        } else if (PP_BASIS.equals(basis)) { // Ppb
            AsnSequence composite = (AsnSequence)char2.GetItem(2);
            if (composite.GetSequenceSize() != 3) {
                throw new AsnDecodingException(
                    "Pentanomial bases must have exactly three co-efficients");
            }
            // The three coefficients are stored in reverse of the Java array order, so a, b, c
            // become {c, b, a}. encodeChar2Field reverses them again, so {10,5,2} encodes as
            // (2,5,10) and decodes back to {10,5,2}.
            try {
                AsnInteger a, b, c;
                c = (AsnInteger)composite.GetItem(2);
                b = (AsnInteger)composite.GetItem(1);
                a = (AsnInteger)composite.GetItem(0);
                intermediates =
                    new int[] {c.GetIntValue(), b.GetIntValue(), a.GetIntValue()};
            } catch (ClassCastException ex) {
                throw new AsnDecodingException(
                    "Pentanomial bases not encoded as integers");
            }
        } else {
            throw new AsnDecodingException("Unknown basis type " + basis);
        }
        return new ECFieldF2m(m.GetIntValue(), intermediates);
    }

    private AsnBase[] encodeField(ECField field) {
        if (field instanceof ECFieldFp)
            return encodePrimaryField((ECFieldFp)field);
        if (field instanceof ECFieldF2m)
            return encodeChar2Field((ECFieldF2m)field);
        throw new AsnEncodingException("Unsupported field type " +
            field.getClass());
    }

    private AsnBase[] encodePrimaryField(ECFieldFp field) {
        AsnBase[] asnField = new AsnBase[2];
        asnField[0] = new AsnOID(PRIME_FIELD);
        asnField[1] = new AsnInteger(field.getP());
        return asnField;
    }

    private AsnBase[] encodeChar2Field(ECFieldF2m field) {
        AsnBase[] seqFields = new AsnBase[3];
        seqFields[0] = new AsnInteger(field.getM());

        int[] reductions = field.getMidTermsOfReductionPolynomial();
        // ECFieldF2m returns null middle terms for a normal-basis field, so this encoder cannot
        // represent that case.
        if (reductions == null) { // normal basis
            throw new AsnEncodingException("Normal bases not supported");
        } else if (reductions.length == 1) { // Tpb
            seqFields[1] = new AsnOID(TP_BASIS);
            seqFields[2] = new AsnInteger(reductions[0]);
        } else if (reductions.length == 3) { // Ppb
            AsnBase[] c = new AsnBase[3];

            c[0] = new AsnInteger(reductions[2]);
            c[1] = new AsnInteger(reductions[1]);
            c[2] = new AsnInteger(reductions[0]);

            seqFields[1] = new AsnOID(PP_BASIS);
            seqFields[2] = new AsnSequence(c);
        } else {
            throw new AsnEncodingException("Unsupported number of " +
                "coefficients in reduction: " + reductions.length);
        }

        AsnBase[] asnField = new AsnBase[2];
        asnField[0] = new AsnOID(CHARACTERISTIC_TWO_FIELD);
        asnField[1] = new AsnSequence(seqFields);
        return asnField;
    }

    /**
     * @param curve from the ASN decoder
     * @param field from the parseFieldId method
     * @return Java object to specify the elliptic curve
     */
    private EllipticCurve parseCurve(AsnSequence curve, ECField field) {
        // Coefficients are read as unsigned big-endian magnitudes (signum 1), so a leading byte
        // with the high bit set is not taken as negative. The seed element is ignored.
        BigInteger a =
            new BigInteger(1, ((AsnOctetString)curve.GetItem(0)).GetOctetString());
        BigInteger b =
            new BigInteger(1, ((AsnOctetString)curve.GetItem(1)).GetOctetString());
        return new EllipticCurve(field, a, b, null/*seed*/);
    }

    private AsnBase[] encodeCurve(EllipticCurve curve) {
        AsnBase[] asnCurve = new AsnBase[3];
        // toByteArray gives two's-complement bytes and may prepend a zero byte; the decoder's
        // unsigned read accepts both forms.
        asnCurve[0] =
            AsnOctetString.ConstructOctetString(curve.getA().toByteArray());
        asnCurve[1] =
            AsnOctetString.ConstructOctetString(curve.getB().toByteArray());
        byte[] seed = curve.getSeed();
        // A BIT STRING is written even without a seed, so the curve sequence always has three
        // elements.
        if (seed == null) {
            asnCurve[2] = new AsnBitString(null, 0);
        } else {
            asnCurve[2] = new AsnBitString(seed, seed.length);
        }
        return asnCurve;
    }

    public ECParameterSpec getEcParameterSpec() {
        return ecParms;
    }
}
