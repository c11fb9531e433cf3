/*
 * Keeps an optional security provider given to the constructor and returns it unchanged; the
 * no-argument constructor leaves it null.
 */
package com.nimbusds.jose.u;

import java.security.Provider;
import java.security.SecureRandom;

public class a {

    private Provider a;

    public a() {
        this(null, null);
    }

    public a(Provider provider, SecureRandom secureRandom) {
        this.a = provider;
    }

    public Provider a() {
        return a;
    }

}
