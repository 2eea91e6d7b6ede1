package com.velvevia.lagupeterpan.lengkapoffline;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity outer;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity instance, AudioItem audioItem) {
	this.outer = instance;
	this.item = audioItem;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	AudioPlayerActivity.access$5300(outer);
	AudioPlayerActivity.access$5500(outer);

	outer.trackTitle = item.title;
	outer.trackArtist = "";
	outer.trackAlbum = "";
	outer.trackGenre = "";
	outer.trackComment = "";
	outer.trackDescription = item.description;

	AudioPlayerActivity.access$5100(outer);

	outer.showingTrackInfo = true;
	outer.showDialog(2);
    }
}
