package com.velvevia.lagupeterpan.lengkapoffline;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
    final AudioPlayerActivity outer;

    AudioPlayerActivity$19(AudioPlayerActivity instance) {
	this.outer = instance;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
