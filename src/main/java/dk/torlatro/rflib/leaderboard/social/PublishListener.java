/*
 * Dialog listener for a feed-story publish: each outcome (cancel, success, dialog error or
 * Facebook error) marks the task's CompletionFlag, so isCompleted tells only that the dialog has
 * ended, not whether the story was posted.
 */
package dk.torlatro.rflib.leaderboard.social;

import android.os.Bundle;

import dk.torlatro.rflib.leaderboard.social.facebook.DialogCallbackAdapter;
import dk.torlatro.rflib.leaderboard.social.facebook.DialogFailure;
import dk.torlatro.rflib.leaderboard.social.facebook.FacebookApiError;

/**
 * Listener for fire-and-forget publishing functionality
 * 
 */
final class PublishListener extends DialogCallbackAdapter {

	private PublishTask task;

	PublishListener( PublishTask task ) {
		super();

		this.task = task;
	}

	@Override
	public final void onCancel() {
		// The flag may be null when publishFeedStory was given none, so each handler checks first.
		if ( task.callback != null )
			task.callback.markCompleted();
	}

	@Override
	public final void onComplete( Bundle bundle ) {
		if ( task.callback != null )
			task.callback.markCompleted();
	}

	@Override
	public final void onError( DialogFailure exception ) {
		// Errors are only printed, then treated as completion like any other outcome.
		exception.printStackTrace();

		if ( task.callback != null )
			task.callback.markCompleted();
	}

	@Override
	public final void onFacebookError( FacebookApiError exception ) {
		exception.printStackTrace();

		if ( task.callback != null )
			task.callback.markCompleted();
	}
}
