/*
 * Stand-in for the social network SDK (not part of the game): its asynchronous request
 * runner, with the SDK sample's session store (restoreSession, clearSession) beside it.
 * Each request and the logout run on a thread of their own and hand the answer to the
 * listener there. The session's access token is kept in the app's private preferences.
 */
package dk.torlatro.rflib.leaderboard.social.facebook;

import android.content.Context;
import android.os.Bundle;

public class AsyncRequester {

	private static final String STORE = "facebook-session";
	private static final String TOKEN = "access_token";

	private final FacebookClient client;

	public AsyncRequester( FacebookClient client ) {
		this.client = client;
	}

	public void request( String path, ResponseListener listener ) {
		request( path, new Bundle(), "GET", listener );
	}

	public void request( final String path, final Bundle parameters, String method, final ResponseListener listener ) {
		new Thread() {
			@Override
			public void run() {
				listener.onComplete( client.request( path, parameters ) );
			}
		}.start();
	}

	/* Ends the session: the token is dropped and no longer kept. */
	public void logout( final Context context, final ResponseListener listener ) {
		new Thread() {
			@Override
			public void run() {
				client.setAccessToken( null );
				clearSession( context );
				listener.onComplete( "true" );
			}
		}.start();
	}

	/* Puts the kept token (or none) into the session; true if it is then valid. */
	public static boolean restoreSession( FacebookClient client, Context context ) {
		client.setAccessToken( context.getSharedPreferences( STORE, Context.MODE_PRIVATE ).getString( TOKEN, null ) );
		return client.isSessionValid();
	}

	public static void clearSession( Context context ) {
		context.getSharedPreferences( STORE, Context.MODE_PRIVATE ).edit().clear().commit();
	}

	static void saveSession( FacebookClient client, Context context ) {
		context.getSharedPreferences( STORE, Context.MODE_PRIVATE ).edit().putString( TOKEN, client.getAccessToken() ).commit();
	}
}
