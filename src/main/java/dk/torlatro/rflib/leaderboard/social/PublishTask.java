/*
 * Runnable that publishFeedStory posts to the UI thread; it opens the stream.publish dialog with
 * the attachment bundle and passes itself to PublishListener.
 */
package dk.torlatro.rflib.leaderboard.social;

import android.os.Bundle;

import dk.torlatro.puzzleislandsfree.PMActivity;
import dk.torlatro.rflib.leaderboard.CompletionFlag;

final class PublishTask implements Runnable {

	private Bundle params;
	/**
	 * Package-private so PublishListener can mark it; may be null.
	 */
	final CompletionFlag callback;

	PublishTask( Bundle _params, CompletionFlag _callback ) {
		this.params = _params;
		this.callback = _callback;
	}

	@Override
	public final void run() {
		FacebookSession.session.dialog( PMActivity.instance, "stream.publish", params, new PublishListener( this ) );
	}
}
