/*
 * Stand-in for the social network SDK (not part of the game): the session events of
 * the SDK sample. Passes sign-in and sign-out events on to the registered listeners.
 */
package dk.torlatro.rflib.leaderboard.social.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionEventDispatcher {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail( String error );
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final CopyOnWriteArrayList<AuthListener> authListeners = new CopyOnWriteArrayList<AuthListener>();
	private static final CopyOnWriteArrayList<LogoutListener> logoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public static void addAuthListener( AuthListener listener ) {
		authListeners.add( listener );
	}

	public static void addLogoutListener( LogoutListener listener ) {
		logoutListeners.add( listener );
	}

	public static void onLoginSuccess() {
		for ( AuthListener listener : authListeners )
			listener.onAuthSucceed();
	}

	public static void onLoginError( String error ) {
		for ( AuthListener listener : authListeners )
			listener.onAuthFail( error );
	}

	public static void onLogoutBegin() {
		for ( LogoutListener listener : logoutListeners )
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for ( LogoutListener listener : logoutListeners )
			listener.onLogoutFinish();
	}
}
