package dk.torlatro.rflib.leaderboard.social;

import dk.torlatro.puzzleislandsfree.PMActivity;
import dk.torlatro.rflib.leaderboard.social.facebook.AsyncRequester;
import dk.torlatro.rflib.leaderboard.social.facebook.FacebookApiError;
import dk.torlatro.rflib.leaderboard.social.facebook.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A class to query the current user profile
 * This is also used to properly finish the 
 * facebook authorization process
 */
final class ProfileHandler extends ResponseListener {

	@Override
	public final void onComplete( String response ) {
		JSONObject jsonObj;

		try {
			// process the response here: executed in background thread
			if ( response.equals( "false" ) )
				throw new FacebookApiError( "request failed", (byte) 0 );
			else if ( response.equals( "true" ) )
				response = "{value : true}";

			jsonObj = new JSONObject( response );
			if ( jsonObj.has( "error" ) ) {
				JSONObject jsonError = jsonObj.getJSONObject( "error" );
				final String message = jsonError.getString( "message" );
				final String type = jsonError.getString( "type" );
				throw new FacebookApiError( message );
			}
			else if ( jsonObj.has( "error_code" ) && jsonObj.has( "error_msg" ) ) {
				final String message = jsonObj.getString( "error_msg" );
				final int code = Integer.parseInt( jsonObj.getString( "error_code" ) );

				throw new FacebookApiError( message );
			}

			// when error_code is returned
			else if ( jsonObj.has( "error_code" ) ) {
				final int code = Integer.parseInt( jsonObj.getString( "error_code" ) );

				throw new FacebookApiError( "request failed" );
			}
			// when error_msg is returned
			else if ( jsonObj.has( "error_msg" ) ) {
				final String message = jsonObj.getString( "error_msg" );

				throw new FacebookApiError( message, (byte) 0 );
			}

			else if ( jsonObj.has( "error_reason" ) ) {
				final String message = jsonObj.getString( "error_reason" );

				throw new FacebookApiError( message, (byte) 0 );
			}

			// Now we cache the user data
			FacebookSession.setUserName( jsonObj.getString( "name" ) );
			FacebookSession.setUserId( jsonObj.getString( "id" ) );

			OsaoService.signInNetwork( FacebookSession.getUserId(), FacebookSession.getUserName() );

			// Successful login -> mark the transaction as completed
			FacebookSession.onLoginResult( true );

		} catch ( JSONException e ) {
			// delete authorization data
			AsyncRequester.clearSession( PMActivity.instance );

			AsyncRequester.restoreSession( FacebookSession.session, PMActivity.instance );

			// notify that the facebook login flow has failed
			FacebookSession.onLoginResult( false );
		} catch ( FacebookApiError e ) {
			// delete authorization data
			AsyncRequester.clearSession( PMActivity.instance );

			AsyncRequester.restoreSession( FacebookSession.session, PMActivity.instance );

			// notify that the facebook login flow has failed
			FacebookSession.onLoginResult( false );
		}
	}
}
