package com.albetro.Hi1Music;

final class Audio525247$16 implements TrackInfoLoader.OnLoadListener {
	
	Audio525247$16(final Audio525247 instance, final AudioItem itemPlaying) {
		this.this$0 = instance;
		this.val$itemPlaying = itemPlaying;
	}
	
	@Override
	public final void onTrackInfoLoaded(final StreamMetadata trackInfo) {
		this.this$0.showTrackInfo(this.val$itemPlaying, trackInfo);
	}
	
	@Override
	public final void onProgress(final String page, final int progress) {
		// Only progress -1 and -3 keep the page as lastBadHtml; every other progress value is
		// ignored.
		switch (progress) {
		case -1:
		case -3:
			this.this$0.lastBadHtml = page;
		}
	}
	
	final Audio525247 this$0;
	final AudioItem val$itemPlaying;

}
