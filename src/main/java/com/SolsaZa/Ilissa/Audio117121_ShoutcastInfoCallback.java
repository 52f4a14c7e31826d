package com.SolsaZa.Ilissa;

    final class Audio117121_ShoutcastInfoCallback implements ItemListener {
        final Audio117121 owner;
        final AudioItem item;

        Audio117121_ShoutcastInfoCallback(Audio117121 audio, AudioItem AudioItem) {
            this.owner = audio;
            this.item = AudioItem;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            Audio117121.requestTrackInfoDisplay(this.owner, this.item, loadResult);
        }

        @Override
        public final void onError(String str, int i) {
            switch (i) {
                case MetadataLoadTask.ERROR_NO_PAGE:
                case MetadataLoadTask.ERROR_NOT_STATUS_PAGE:
                    this.owner.lastBadHtml = str;
                    return;
                default:
                    return;
            }
        }
    }
