/*
 * Encodes EC domain parameters only when they match a curve known to LunaNamedCurve. Parameters of
 * any other curve are refused with LunaException rather than encoded.
 */
package com.rallelin.luna.provider.param;

import com.rallelin.luna.LunaException;
import com.rallelin.luna.ec.LunaNamedCurve;

import java.security.spec.ECParameterSpec;

/**
 * Encoding of EC domain parameters as a named curve.
 */
public class LunaParametersEC {

    private LunaParametersEC() {
    }

    /**
     * @return the DER encoding of the OID of the named curve that the parameters describe
     */
    public static byte[] encodeParameters(final ECParameterSpec spec) {
        final LunaNamedCurve curve = LunaNamedCurve.getNamedCurve(spec);
        if (curve == null) {
            throw new LunaException("Not a named curve: " + spec);
        }
        return curve.getEncoded();
    }
}
