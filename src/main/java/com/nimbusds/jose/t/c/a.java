package com.nimbusds.jose.t.c;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

public class a {
    // Checks whether (x, y) satisfies y^2 = x^3 + a*x + b (mod p) for the given prime curve.
    public static boolean a(BigInteger x, BigInteger y, ECParameterSpec eCParameterSpec) {
        EllipticCurve curve = eCParameterSpec.getCurve();
        BigInteger a = curve.getA();
        BigInteger b = curve.getB();
        // Casting to ECFieldFp throws ClassCastException for a curve over a binary field, so only
        // prime-field curves are accepted.
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        return y.pow(2).mod(p).equals(x.pow(3).add(a.multiply(x)).add(b).mod(p));
    }
}
