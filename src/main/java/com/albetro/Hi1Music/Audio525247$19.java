package com.albetro.Hi1Music;

import android.widget.Toast;

final class Audio525247$19 implements Runnable {
	
	Audio525247$19(final Audio525247 instance) {
		this.this$0 = instance;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast; no track info dialog is opened.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio525247 this$0;

}
