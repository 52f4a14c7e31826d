// Stand-in for an ad network that FallbackManager names but this build lacks: a slot that never shows an ad.
package com.SolsaZa.Ilissa;

public final class FourthAdNetwork extends UnavailableAdNetwork {
}
