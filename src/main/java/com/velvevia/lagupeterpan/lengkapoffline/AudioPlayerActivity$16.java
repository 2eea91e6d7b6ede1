package com.velvevia.lagupeterpan.lengkapoffline;

/**
 * Loading callback for one item. The result goes back to the activity together with that item.
 */
final class AudioPlayerActivity$16 implements TrackLoader.Callback {
    final AudioPlayerActivity outer;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity instance, AudioItem audioItem) {
	this.outer = instance;
	this.item = audioItem;
    }

    @Override
    public final void onResult(LoaderResult loaderResult) {
	AudioPlayerActivity.access$3300(outer, item, loaderResult);
    }

    @Override
    public final void onStatus(String response, int result) {
	int i = result;
	// Only codes -3 and -1 store the response as the status message. All other codes are ignored.
	switch (i) {
	case -3:
	case -1:
	    outer.statusMessage = response;
	    break;
	}
    }
}
