package dk.torlatro.rflib.leaderboard.social;

import android.os.Bundle;

import dk.torlatro.puzzleislandsfree.PMActivity;
import dk.torlatro.rflib.leaderboard.CompletionFlag;
import dk.torlatro.rflib.leaderboard.Friend;
import dk.torlatro.rflib.leaderboard.TaskGate;
import dk.torlatro.rflib.leaderboard.social.facebook.AsyncRequester;
import dk.torlatro.rflib.leaderboard.social.facebook.FacebookClient;
import dk.torlatro.rflib.leaderboard.social.facebook.SessionEventDispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enthaelt die Daten einer angemeldeten Facebook-Sitzung.
 * Hier wird auch der Loginprozess durchgefuehrt.
 */
public final class FacebookSession
{
	private static String userName = "Not logged in";
	private static String userId = "Not logged in";

	public static FacebookClient session = null;

	/* Klasse um WebRequests auszufuehren */
	public static AsyncRequester requester = null;

	public static void login()
	{
		// Eine neue Session initialisieren
		if ( session == null )
		{
			session = new FacebookClient( "YOUR_FACEBOOK_APP_ID" ); // Facebook Session
			requester = new AsyncRequester( session ); // Facebook Requester

			SessionEventDispatcher.addAuthListener( new SessionStateListener() );
			SessionEventDispatcher.addLogoutListener( new SessionStateListener() );
		}

		// try to log in to Facebook
		if ( AsyncRequester.restoreSession( session, PMActivity.instance ) == true )
		{
			requester.request( "me", new ProfileHandler() );
		}
	}

	/*
	 * Logout
	 */
	public static void logout()
	{
		if ( !session.isSessionValid() )
			OsaoService.clearSession();

		return;
	}

	/*
	 * Status des Facebook Logins
	 */
	public static boolean isLoggedIn() {
		return session.isSessionValid();
	}

	/**
	 * Der Name des angemeldeten Users.
	 */
	public static String getUserName() {
		return userName;
	}

	public static String getUserId() {
		return userId;
	}

	public static void queryFriends() {
		Bundle friendsQueryParams = new Bundle();

		friendsQueryParams.putString( "query", "SELECT name,uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1 = " + getUserId() + ")" );
		friendsQueryParams.putString( "format", "JSON" );
		friendsQueryParams.putString( "access_token", session.getAccessToken() );

		// Da wir nun eingeloggt sind, die Freunde laden
		requester.request( "https://api.facebook.com/method/fql.query", friendsQueryParams, "GET",
				new FriendsResponseHandler() );
	}

	public static void publishFeedStory( String name, String caption, String link, String linkImg, CompletionFlag callback )
	{
		Bundle attachmentOptions = new Bundle();

		String attachmentData = "{\"name\":" + JSONObject.quote( name ) + ",\"href\":\"" + link + "\"," + "\"caption\":" + JSONObject.quote( caption )
				+ ",\"description\":\"\",\"media\":[{\"type\":\"image\",\"src\":\"" + linkImg + "\",\"href\":\"" + link
				+ "\"}]}";
		attachmentOptions.putString( "attachment", attachmentData );

		// we have to call the init/dialog function on the UI thread
		PMActivity.instance.runOnUiThread( new PublishTask( attachmentOptions, callback ) );
	}

	/*
	 * Upload all Facebook Friends to OSAO Servers
	 */
	public static void uploadFriends( JSONArray friendsList )
	{
		try
		{
			// build the friend list
			Friend[] friends = new Friend[friendsList.length()];

			for ( int i = 0; i < friendsList.length(); i++ )
			{
				JSONObject friendObj = friendsList.getJSONObject( i );

				friends[i] = new Friend();
				friends[i].name = friendObj.getString( "name" );
				friends[i].uid = friendObj.getString( "uid" );
			}

			// upload friendslist to server
			OsaoService.updateNetworkFriends( friends );
		}
		catch ( JSONException e )
		{
		}
	}

	/*
	 * Mark the Loginflow as completed
	 */
	public static void onLoginResult( boolean loginSuccess )
	{
		TaskGate.clearDispatching();

		// are we logged in ? -> OSAO server login
		if ( loginSuccess == true )
			OsaoService.signInNetwork( userId, userName );
	}

	public static void requestPublishPermission() {
		PMActivity.instance.runOnUiThread( new PublishPermissionTask() );
	}

	public static void setUserName( String userName ) {
		FacebookSession.userName = userName;
	}

	public static void setUserId( String userId ) {
		FacebookSession.userId = userId;
	}

	/*
	 * Abmeldung im Hintergrund
	 */
	public static void authorize() {
		SessionEventDispatcher.onLogoutBegin();

		AsyncRequester runner = new AsyncRequester( session );
		runner.logout( PMActivity.instance, new AuthorizeHandler() );
	}
}
