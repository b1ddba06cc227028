package com.rallelin.luna.ec;

import com.rallelin.luna.LunaException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;

/**
 * This class maps the curve name, its domain parameters (curve oid, prime) and
 * its ECDSA Parameters. It extends ECParameterSpec for the KeyGenerator, and
 * also contains the semantics for correctly comparing curve parameters.
 */
public final class LunaNamedCurve extends ECParameterSpec {

    /**
     * Curve name.
     */
    private final String name;

    /**
     * Curve oid.
     */
    private final ObjectIdentifier oid;

    /**
     * Encoded form.
     */
    private final byte[] encoded;

    /**
     * oid map.
     */
    private static final Map<String, LunaNamedCurve> oidMap
            = new LinkedHashMap<String, LunaNamedCurve>();

    /**
     * name map.
     */
    private static final Map<String, LunaNamedCurve> nameMap
            = new HashMap<String, LunaNamedCurve>();

    /**
     * lengthMap.
     */
    private static final Map<Integer, LunaNamedCurve> lengthMap =
            new HashMap<Integer, LunaNamedCurve>();

    /**
     * idMap.
     */
    private static final Map<Integer, LunaNamedCurve> idMap =
            new HashMap<Integer, LunaNamedCurve>();

/**
 * Setup map to store all parameters and attributes we will later build and
 * store.
 */
static {
    // Static initializers run in textual order, so the maps must stay declared above this block or
    // setupmaps would find them null.
    setupmaps();
}

    /**
     * Create a named curve and the DER encoding of its OID.
     *
     * @param name the name
     * @param oid the oid
     * @param curve the curve
     * @param g the g
     * @param n the n
     * @param h the h
     * @throws IOException the iO exception
     */
    private LunaNamedCurve(String name, ObjectIdentifier oid,
            EllipticCurve curve, ECPoint g, BigInteger n, int h)
            throws IOException {
        super(curve, g, n, h);
        this.name = name;
        this.oid = oid;
        DerOutputStream out = new DerOutputStream();
        out.putOID(oid);
        encoded = out.toByteArray();
    }

    /**
     * Return ASN.1 encoding of curve OID.
     *
     * @return the byte array
     */
    public byte[] getEncoded() {
        // A copy is returned so callers cannot change the cached encoding.
        return encoded.clone();
    }

    /**
     * Return the curve OID.
     *
     * @return the object identifier
     */
    public ObjectIdentifier getObjectIdentifier() {
        return oid;
    }

    /**
     * Return the curve name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Return printable curve name and OID.
     *
     * @return the string
     */
    @Override
    public String toString() {
        return name + " (" + oid + ")";
    }

    /**
     * Returns true if equal parameters.
     *
     * @param params the parameters
     *
     * @return true, if successful
     */
    public boolean matches(ECParameterSpec params) {
        // This compares field, coefficients, generator, order and cofactor. Seed and name play no
        // part, so every curve with equal parameters matches.
        if (((this.getCurve().getA().equals(params.getCurve().getA()))
                && (this.getCurve().getB().equals(params.getCurve().getB())))
                && (this.getCurve().getField().equals
                (params.getCurve().getField()))
                && (this.getGenerator().equals(params.getGenerator()))
                && (this.getOrder().equals(params.getOrder()))
                && (this.getCofactor() == params.getCofactor())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the nameCurve.
     *
     * @param oid the oid
     * @return the LunaNamedCurve
     */
    public static LunaNamedCurve getECParameterSpec(ObjectIdentifier oid) {
        return getECParameterSpec(oid.toString());
    }

    /**
     * Returns the NamedCurve.
     *
     * @param name the name
     * @return the LunaNamedCurve
     */
    public static LunaNamedCurve getECParameterSpec(String name) {
        // The OID map is tried first; a name is looked up only when the string is not a known OID.
        LunaNamedCurve namedCurve = oidMap.get(name);
        return namedCurve != null ? namedCurve : nameMap.get(name);
    }

    /**
     * Returns the nameCurve.
     *
     * @param length the field length
     * @return the LunaNamedCurve
     */
    public static LunaNamedCurve getECParameterSpec(int length) {
        // Returns the curve that add() kept for this field size in bits.
        return lengthMap.get(length);
    }

    /**
     * Returns the nameCurve.
     *
     * @param id the id to return
     * @return the LunaNamedCurve
     */
    public static LunaNamedCurve getECParameterSpecById(int id) {
        return idMap.get(id);
    }

    /**
     * Returns the nameCurve.
     *
     * @param spec the spec
     * @return the LunaNamedCurve
     */
    public static LunaNamedCurve getNamedCurve(ECParameterSpec spec) {
        // A LunaNamedCurve is returned as is and null yields null, with no search.
        if (spec instanceof LunaNamedCurve || spec == null) {
            return (LunaNamedCurve) spec;
        }

        // Curves are visited in the order they were added, so the first curve with equal
        // parameters wins.
        for (LunaNamedCurve namedCurve : knownECParameterSpecs()) {
            if (namedCurve.matches(spec)) {
                return namedCurve;
            }
        }
        return null;
    }

    /**
     * Returns a collection of ECPrameterSpecs for all the curves supported by
     * the Provider, one per curve OID.
     *
     * @return the collection
     */
    public static Collection<LunaNamedCurve> knownECParameterSpecs() {
        // This is a read-only view of the OID map, one entry per OID, so a curve with several
        // names appears once.
        return Collections.unmodifiableCollection(oidMap.values());
    }

    /**
     * Add ECC details to map for retrieval.
     *
     * @param names the names
     * @param curveId the curve id
     * @param oid the oid
     * @param curveType the curve type
     * @param p the p
     * @param a the a
     * @param b the b
     * @param gx the gx
     * @param gy the gy
     * @param n the n
     * @param h the h
     */
    private static void add(String[] names, int curveId, String oid,
        LunaECType curveType, String p, String a, String b,
            String gx, String gy, String n, int h) {

        BigInteger pb = LunaECUtils.bi(p);
        ECField f;
        // PD and BD build the same field kinds as P and B; only the lengthMap rule below treats
        // them differently.
        if ((curveType == LunaECType.P) || (curveType == LunaECType.PD)) {
            f = new ECFieldFp(pb);
        } else if ((curveType == LunaECType.B)
                || (curveType == LunaECType.BD)) {
            // A binary field's reduction polynomial has degree bitLength - 1, so a polynomial with
            // bitLength 164 gives m = 163.
            int mb = pb.bitLength() - 1;
            f = new ECFieldF2m(mb, pb);
        } else {
            throw new LunaException("Invalid type: " + curveType.getId());
        }
        EllipticCurve curve = new EllipticCurve(f, LunaECUtils.bi(a), LunaECUtils.bi(b), null);
        ECPoint g = new ECPoint(LunaECUtils.bi(gx), LunaECUtils.bi(gy));

        try {
            // construct the OID
            ObjectIdentifier o = ObjectIdentifier.of(oid);

            // The first name is the one getName returns; the other names are only keys in nameMap.
            LunaNamedCurve ecNamedCurve = new LunaNamedCurve(names[0],
                    o, curve, g, LunaECUtils.bi(n), h);

            // Now store different attributes of the curve in the various maps
            // which, in their turn, will be used to match attributes during
            // looked up and retrieval.
            oidMap.put(oid, ecNamedCurve);
            // A later curve with the same ID, OID or name replaces the earlier entry.
            idMap.put(curveId, ecNamedCurve);
            for (String name : names) {
                nameMap.put(name, ecNamedCurve);
            }

            // construct the field length map
            int len = f.getFieldSize();
            boolean storeCurve = (curveType == LunaECType.PD)
                    || (curveType == LunaECType.BD);
            // Deprecated curve types always take the length slot; otherwise
            // only the first curve of a given length is kept.
            if (storeCurve || lengthMap.get(len) == null) {
                // Among deprecated types, the last one added for a given length keeps the slot.
                lengthMap.put(len, ecNamedCurve);
            }
        } catch (IOException e) {
            throw new LunaException("Internal error", e);
        }
    }

    /**
     * Initialise curve definitions from LunaECCurve.
     */
    private static void setupmaps() {
        for (LunaECCurve curve : LunaECCurve.values()) {
            try {
                // A curve that fails to build is left out of every map, and the remaining curves
                // still load.
                add(curve.getAllNames(), curve.getCurveId(),
                        curve.getSOid(), curve.getType(), curve.getField(),
                        curve.getA(), curve.getB(), curve.getX(),
                        curve.getY(), curve.getN(), curve.getH());
            } catch (Exception e) {
                // Do nothing intentionally.
            }
        }
    }
}
