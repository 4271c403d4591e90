/*
 * Routes a stream lookup's outcome to the activity: metadata is shown for the item that was
 * playing when the listener was made.
 */
package com.albetro.Hi1Music;

final class StreamInfoListener implements TrackInfoLoader.OnLoadListener {
	
	StreamInfoListener(final Audio525247 activity, final AudioItem itemPlaying) {
		this.activity = activity;
		this.itemPlaying = itemPlaying;
	}
	
	@Override
	public final void onTrackInfoLoaded(final StreamMetadata trackInfo) {
		this.activity.showTrackInfo(this.itemPlaying, trackInfo);
	}
	
	@Override
	public final void onProgress(final String page, final int progress) {
		// Only progress -1 and -3 keep the page as lastBadHtml; every other progress value is
		// ignored.
		switch (progress) {
		case -1:
		case -3:
			// This runs on the lookup's thread, so the field is written off the main thread; page
			// is the stream address the task was given.
			this.activity.lastBadHtml = page;
		}
	}
	
	final Audio525247 activity;
	final AudioItem itemPlaying;

}
