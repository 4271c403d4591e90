package com.albetro.Hi1Music;

final class Audio525247$18 implements Runnable {
	
	Audio525247$18(final Audio525247 instance, final AudioItem itemPlaying) {
		this.this$0 = instance;
		this.val$itemPlaying = itemPlaying;
	}
	
	/**
	 * Shows dialog 2 with only the playing item's title and description; every other field is
	 * blanked. unplayPlaypause runs before the fields are filled.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.unregisterTrackInfoListener();
		this.this$0.unplayPlaypause();
		this.this$0.trackInfoTitle = this.val$itemPlaying.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$itemPlaying.description;
		this.this$0.onTrackInfoUpdated();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
	
	final Audio525247 this$0;
	final AudioItem val$itemPlaying;

}
