package dk.torlatro.rflib.leaderboard.social;

import dk.torlatro.rflib.leaderboard.social.facebook.FacebookApiError;
import dk.torlatro.rflib.leaderboard.social.facebook.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Verarbeitet die Antwort der Freundesabfrage per Facebook.
 * 
 * Wir suchen die "name" und die "uid" der Freunde, die auch unsere App spielen.
 */
final class FriendsResponseHandler extends ResponseListener {

	@Override
	public final void onComplete( String response ) {
		JSONArray friendsList;

		try {
			// process the response here: executed in background thread
			if ( response.equals( "false" ) )
				throw new FacebookApiError( "request failed", (byte) 0 );
			else if ( response.equals( "true" ) )
				response = "{value : true}";

			// Now we have the friends list
			friendsList = new JSONArray( response );
			FacebookSession.uploadFriends( friendsList );

		} catch ( JSONException e ) {
		} catch ( FacebookApiError e ) {
		}
	}
}
