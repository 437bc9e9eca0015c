/*
 * Stand-in for the social network SDK (not part of the game): its session object.
 * There is no network here. It signs in the user named in the system property
 * social.user ("id:Name"); that user's friends are those in social.friends
 * ("id:Name,id:Name"). The access token names the signed-in user; AsyncRequester keeps
 * it in the app's preferences like the SDK sample's session store. Requests are
 * answered in the API's JSON: "me" with the user's id and name, the friends query with
 * [{"name":..,"uid":..}], a missing session with {"error":{..}}. The dialogs shown (the
 * feed story) are kept in published.
 */
package dk.torlatro.rflib.leaderboard.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookClient {

	public static final String USER = "social.user";
	public static final String FRIENDS = "social.friends";
	private static final String TOKEN_PREFIX = "token:";

	/** The dialogs shown: their parameters and, under "method", the action. */
	public static final List<Bundle> published = new CopyOnWriteArrayList<Bundle>();

	private volatile String accessToken = null;

	public FacebookClient( String appId ) {
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	void setAccessToken( String token ) {
		accessToken = token;
	}

	/*
	 * Signs in the user of the settings and keeps the session; with no user set the
	 * sign-in is cancelled, as by the user.
	 */
	public void authorize( Activity activity, String[] permissions, DialogCallback listener ) {
		String user = System.getProperty( USER );
		if ( user == null || user.indexOf( ':' ) <= 0 ) {
			listener.onCancel();
			return;
		}
		accessToken = TOKEN_PREFIX + user.trim();
		AsyncRequester.saveSession( this, activity );
		Bundle values = new Bundle();
		values.putString( "access_token", accessToken );
		listener.onComplete( values );
	}

	/*
	 * Shows a dialog such as "stream.publish": here it is kept in published and
	 * completes at once.
	 */
	public void dialog( Context context, String action, Bundle parameters, DialogCallback listener ) {
		if ( !isSessionValid() ) {
			listener.onFacebookError( new FacebookApiError( "An active access token must be used" ) );
			return;
		}
		Bundle shown = new Bundle( parameters );
		shown.putString( "method", action );
		published.add( shown );
		Bundle values = new Bundle();
		values.putString( "post_id", split( accessToken.substring( TOKEN_PREFIX.length() ) )[0] + "_" + published.size() );
		listener.onComplete( values );
	}

	/*
	 * Answers a request as the network's API does (AsyncRequester calls it off the
	 * calling thread).
	 */
	String request( String path, Bundle parameters ) {
		String token = parameters.containsKey( "access_token" ) ? parameters.getString( "access_token" ) : accessToken;
		try {
			if ( token == null || !token.startsWith( TOKEN_PREFIX ) )
				return error( "An active access token must be used to query information about the current user." );
			String[] user = split( token.substring( TOKEN_PREFIX.length() ) );
			if ( path.equals( "me" ) )
				return new JSONObject().put( "id", user[0] ).put( "name", user[1] ).toString();
			if ( path.endsWith( "/method/fql.query" ) ) {
				JSONArray friends = new JSONArray();
				for ( String friend : System.getProperty( FRIENDS, "" ).split( "," ) ) {
					if ( friend.indexOf( ':' ) > 0 ) {
						String[] f = split( friend.trim() );
						friends.put( new JSONObject().put( "name", f[1] ).put( "uid", f[0] ) );
					}
				}
				return friends.toString();
			}
			return error( "Unknown path components: /" + path );
		} catch ( JSONException e ) {
			throw new RuntimeException( e );
		}
	}

	private static String error( String message ) throws JSONException {
		return new JSONObject().put( "error", new JSONObject().put( "message", message ).put( "type", "OAuthException" ) ).toString();
	}

	/* "id:Name" -> { id, Name } */
	private static String[] split( String user ) {
		int colon = user.indexOf( ':' );
		return new String[] { user.substring( 0, colon ), user.substring( colon + 1 ) };
	}
}
