/*
 * Switches the activity to a plain track info dialog for the playing item, packaged as a Runnable
 * for whatever schedules it.
 */
package com.albetro.Hi1Music;

final class PlainTrackInfoDialog implements Runnable {
	
	PlainTrackInfoDialog(final Audio525247 activity, final AudioItem itemPlaying) {
		this.activity = activity;
		this.itemPlaying = itemPlaying;
	}
	
	/**
	 * Shows dialog 2 with only the playing item's title and description; every other field is
	 * blanked. unplayPlaypause runs before the fields are filled.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, so the two are not open together.
		this.activity.removeDialog(3);
		this.activity.unregisterTrackInfoListener();
		this.activity.unplayPlaypause();
		this.activity.trackInfoTitle = this.itemPlaying.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.itemPlaying.description;
		this.activity.onTrackInfoUpdated();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
	
	final Audio525247 activity;
	final AudioItem itemPlaying;

}
