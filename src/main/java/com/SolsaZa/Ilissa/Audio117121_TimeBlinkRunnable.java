package com.SolsaZa.Ilissa;

final class Audio117121_TimeBlinkRunnable implements Runnable {
    final Audio117121 owner;

    Audio117121_TimeBlinkRunnable(Audio117121 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        if (this.owner.timeCurrent != null) {
            if (this.owner.timeHidden) {
                this.owner.timeCurrent.setVisibility(0);
            } else {
                this.owner.timeCurrent.setVisibility(4);
            }
            this.owner.timeHidden = !this.owner.timeHidden;
        }
    }
}
