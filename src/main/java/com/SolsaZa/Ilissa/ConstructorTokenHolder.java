/*
 * Keeps one shared ConstructorToken, created once when this class is initialised.
 */
package com.SolsaZa.Ilissa;

final class ConstructorTokenHolder {
    public static final ConstructorToken token = new ConstructorToken((byte) 0);
}
