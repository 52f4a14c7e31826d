package com.SolsaZa.Ilissa;

/** Receives what MetadataLoadTask read from a live stream's status page. */
interface ItemListener {
    void onLoaded(LoadResult result);

    void onError(String url, int error);
}
