/*
 * Holds no state; outside code creates it through the package-private byte constructor, which
 * delegates to the private one.
 */
package com.SolsaZa.Ilissa;

public final class ConstructorToken {
    private ConstructorToken() {
    }

    ConstructorToken(byte b) {
        this();
    }
}
