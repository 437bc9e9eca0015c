/*
 * Completion listener for the background logout in FacebookSession.authorize; it closes the logout
 * event that authorize opened with onLogoutBegin.
 */
package dk.torlatro.rflib.leaderboard.social;

import dk.torlatro.rflib.leaderboard.social.facebook.ResponseListener;
import dk.torlatro.rflib.leaderboard.social.facebook.SessionEventDispatcher;

final class AuthorizeHandler extends ResponseListener {

	@Override
	public final void onComplete( String response ) {
		SessionEventDispatcher.onLogoutFinish();
	}
}
