package com.SolsaZa.Ilissa;

/**
 * Told about an ad that a slot loads into its container.
 */
public interface AdCallback {
}
