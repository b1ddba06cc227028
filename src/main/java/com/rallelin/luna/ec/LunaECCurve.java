/*
 * Lists the supported named curves as enum constants. Each constant carries its alias names, a
 * curve id, a dotted OID, a LunaECType, six domain values stored as hexadecimal text and the
 * integer h. The enum is package-private, and its accessors return the stored values unchanged.
 * The exception is getAllNames, which returns a copy so callers cannot alter the alias list. All
 * three constants use LunaECType.P.
 */
package com.rallelin.luna.ec;

/**
 * The named curves that LunaNamedCurve loads: their names, id, OID, field type and public domain
 * parameters (hexadecimal). These are the prime curves the JDK's own EC support handles.
 */
enum LunaECCurve {

    /**
     * One constant answers to several aliases, kept as written with their spaces and case.
     */
    SECP256R1(new String[] {"secp256r1", "NIST P-256", "X9.62 prime256v1", "prime256v1", "P-256"}, 1,
            "1.2.840.10045.3.1.7", LunaECType.P,
            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF",
            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC",
            "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B",
            "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296",
            "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5",
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 1),

    /**
     * Each constant repeats the same argument order as the constructor: names, id, OID, type,
     * field, a, b, x, y, n, h.
     */
    SECP384R1(new String[] {"secp384r1", "NIST P-384", "P-384"}, 2,
            "1.3.132.0.34", LunaECType.P,
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFF",
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFF0000000000000000FFFFFFFC",
            "B3312FA7E23EE7E4988E056BE3F82D19181D9C6EFE8141120314088F5013875AC656398D8A2ED19D2A85C8EDD3EC2AEF",
            "AA87CA22BE8B05378EB1C71EF320AD746E1D3B628BA79B9859F741E082542A385502F25DBF55296C3A545E3872760AB7",
            "3617DE4A96262C6F5D9E98BF9292DC29F8F41DBD289A147CE9DA3113B5F0B8C00A60B1CE1D7E819D7A431D7C90EA0E5F",
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973", 1),

    SECP521R1(new String[] {"secp521r1", "NIST P-521", "P-521"}, 3,
            "1.3.132.0.35", LunaECType.P,
            "1FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
            "1FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC",
            "51953EB9618E1C9A1F929A21A0B68540EEA2DA725B99B315F3B8B489918EF109E156193951EC7E937B1652C0BD3BB1BF073573DF883D2C34F1EF451FD46B503F00",
            "C6858E06B70404E9CD9E3ECB662395B4429C648139053FB521F828AF606B4D3DBAA14B5E77EFE75928FE1DC127A2FFA8DE3348B3C1856A429BF97E7E31C2E5BD66",
            "11839296A789A3BC0045C8A5FB42C7D1BD998F54449579B446817AFBD17273E662C97EE72995EF42640C550B9013FAD0761353C7086A272C24088BE94769FD16650",
            "1FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409", 1);

    /**
     * The array literal from the constant is stored directly; getAllNames clones it, so no caller
     * receives this instance.
     */
    private final String[] names;
    /**
     * Stored and returned as given. Each constant has a distinct value.
     */
    private final int curveId;
    /**
     * Kept as dotted-decimal text, not as an encoded AsnOID.
     */
    private final String oid;
    private final LunaECType type;
    /**
     * field and the five strings after it are hexadecimal text without a 0x prefix. Turning them
     * into numbers, for example with new BigInteger(getField(), 16), is left to callers.
     */
    private final String field;
    private final String a;
    private final String b;
    private final String x;
    private final String y;
    private final String n;
    /**
     * The only numeric domain value; it is 1 for every constant listed.
     */
    private final int h;

    /**
     * Values are stored with no parsing or validation, so a malformed hexadecimal string fails
     * only when a caller converts it.
     */
    LunaECCurve(String[] names, int curveId, String oid, LunaECType type, String field, String a, String b,
            String x, String y, String n, int h) {
        this.names = names;
        this.curveId = curveId;
        this.oid = oid;
        this.type = type;
        this.field = field;
        this.a = a;
        this.b = b;
        this.x = x;
        this.y = y;
        this.n = n;
        this.h = h;
    }

    /**
     * Returns a fresh copy on each call, so a caller that edits the result cannot change the names
     * other callers see.
     */
    String[] getAllNames() {
        return names.clone();
    }

    int getCurveId() {
        return curveId;
    }

    String getSOid() {
        return oid;
    }

    LunaECType getType() {
        return type;
    }

    String getField() {
        return field;
    }

    String getA() {
        return a;
    }

    String getB() {
        return b;
    }

    String getX() {
        return x;
    }

    String getY() {
        return y;
    }

    String getN() {
        return n;
    }

    int getH() {
        return h;
    }
}
