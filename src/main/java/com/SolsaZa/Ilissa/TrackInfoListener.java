package com.SolsaZa.Ilissa;

/** Receives the tags read by AssetInfoTask or RemoteLoadTask. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
