// Stand-in for the LeadBolt ad network that FallbackManager names but this build lacks: a slot that never shows an ad.
package com.SolsaZa.Ilissa;

public final class LeadBoltAdapter extends UnavailableAdNetwork {
}
