package com.velvevia.lagupeterpan.lengkapoffline;

final class AudioPlayerActivity$17 implements TrackInfoCallback {
    final AudioPlayerActivity outer;
    final AudioItem item;


    AudioPlayerActivity$17(AudioPlayerActivity instance, AudioItem audioItem) {
	this.outer = instance;
	this.item = audioItem;
    }

    /**
     * Closes dialog 3, fills the activity's track fields and then opens dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
	outer.removeDialog(3);
	AudioPlayerActivity.access$5300(outer);
	outer.trackTitle = item.title;

	// With no info, artist, album and genre are blanked so values from an earlier track are not
	// shown.
	if (info != null) {
	    outer.trackArtist = info.artist;
	    outer.trackAlbum = info.album;
	    outer.trackGenre = info.genre;

	} else {
	    outer.trackArtist = "";
	    outer.trackAlbum = "";
	    outer.trackGenre = "";

	}
	outer.trackComment = "";
	outer.trackDescription = item.description;

	AudioPlayerActivity.access$5100(outer);

	outer.showingTrackInfo = true;
	AudioPlayerActivity.access$5500(outer);
	outer.showDialog(2);
    }
}
