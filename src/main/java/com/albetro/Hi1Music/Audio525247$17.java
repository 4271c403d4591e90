package com.albetro.Hi1Music;

final class Audio525247$17 implements TrackInfoCallback {
	
	Audio525247$17(final Audio525247 instance, final AudioItem itemPlaying) {
		this.this$0 = instance;
		this.val$itemPlaying = itemPlaying;
	}
	
	/**
	 * Dialog 3 is removed and the listener unregistered before dialog 2 is shown. A null result
	 * still shows the dialog, with artist, album and year blank; title and description always come
	 * from the playing item.
	 */
	@Override
	public final void onResult(final TrackInfoResult result) {
		this.this$0.removeDialog(3);
		this.this$0.unregisterTrackInfoListener();
		this.this$0.trackInfoTitle = this.val$itemPlaying.title;
		if (result != null) {
			this.this$0.trackInfoArtist = result.artist;
			this.this$0.trackInfoAlbum = result.album;
			this.this$0.trackInfoYear = result.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$itemPlaying.description;
		this.this$0.onTrackInfoUpdated();
		this.this$0.showingTrackInfo = true;
		this.this$0.unplayPlaypause();
		this.this$0.showDialog(2);
	}
	
	final Audio525247 this$0;
	final AudioItem val$itemPlaying;

}
