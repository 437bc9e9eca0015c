package dk.torlatro.rflib.leaderboard.social;

import dk.torlatro.rflib.leaderboard.social.facebook.SessionEventDispatcher;

/*
 * Listener for the Facebook session events: finishes the
 * login flow and the logout
 */
final class SessionStateListener implements SessionEventDispatcher.AuthListener, SessionEventDispatcher.LogoutListener {

	@Override
	public final void onAuthSucceed() {
		// query the user profile; ProfileHandler finishes the login flow
		FacebookSession.requester.request( "me", new ProfileHandler() );
	}

	@Override
	public final void onAuthFail( String error ) {
		// notify that the facebook login flow has failed
		FacebookSession.onLoginResult( false );
	}

	@Override
	public final void onLogoutBegin() {
	}

	@Override
	public final void onLogoutFinish() {
		FacebookSession.logout();
	}
}
