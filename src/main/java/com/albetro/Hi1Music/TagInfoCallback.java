/*
 * Shows the track info dialog for the item that was playing when the callback was made. onResult
 * copies the tags and the item's own title and description into the activity's track info fields,
 * then lets the activity react and opens dialog 2.
 */
package com.albetro.Hi1Music;

final class TagInfoCallback implements TrackInfoCallback {
	
	TagInfoCallback(final Audio525247 activity, final AudioItem itemPlaying) {
		this.activity = activity;
		this.itemPlaying = itemPlaying;
	}
	
	/**
	 * Dialog 3 is removed and the listener unregistered before dialog 2 is shown. A null result
	 * still shows the dialog, with artist, album and year blank; title and description always come
	 * from the playing item.
	 */
	@Override
	public final void onResult(final TrackInfoResult result) {
		this.activity.removeDialog(3);
		this.activity.unregisterTrackInfoListener();
		this.activity.trackInfoTitle = this.itemPlaying.title;
		if (result != null) {
			this.activity.trackInfoArtist = result.artist;
			this.activity.trackInfoAlbum = result.album;
			this.activity.trackInfoYear = result.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.itemPlaying.description;
		// Called once every field is set, so it sees the new values; showingTrackInfo is set and
		// dialog 2 is shown only after this.
		this.activity.onTrackInfoUpdated();
		this.activity.showingTrackInfo = true;
		this.activity.unplayPlaypause();
		this.activity.showDialog(2);
	}
	
	final Audio525247 activity;
	final AudioItem itemPlaying;

}
