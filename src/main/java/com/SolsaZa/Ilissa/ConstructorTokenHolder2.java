/*
 * Keeps one shared ConstructorToken2, created once when this class is initialised.
 */
package com.SolsaZa.Ilissa;

final class ConstructorTokenHolder2 {
    public static final ConstructorToken2 token = new ConstructorToken2((byte) 0);
}
