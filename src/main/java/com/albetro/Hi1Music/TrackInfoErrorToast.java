/*
 * A Runnable that holds its activity, so it fits where a lookup takes an onError action, such as
 * TagInfoTask's; it reports the failure instead of showing info.
 */
package com.albetro.Hi1Music;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	TrackInfoErrorToast(final Audio525247 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast; no track info dialog is opened.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio525247 activity;

}
