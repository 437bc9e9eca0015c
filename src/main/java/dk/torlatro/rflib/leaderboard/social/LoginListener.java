package dk.torlatro.rflib.leaderboard.social;

import android.os.Bundle;

import dk.torlatro.rflib.leaderboard.social.facebook.DialogCallback;
import dk.torlatro.rflib.leaderboard.social.facebook.DialogFailure;
import dk.torlatro.rflib.leaderboard.social.facebook.FacebookApiError;
import dk.torlatro.rflib.leaderboard.social.facebook.SessionEventDispatcher;

/*
 * Listener for the permission request; forwards
 * the result to the session events
 */
final class LoginListener implements DialogCallback {

	@Override
	public final void onCancel()
	{
		SessionEventDispatcher.onLoginError( "Action Canceled" );
	}

	@Override
	public final void onComplete( Bundle log )
	{
		// here's where you receive the values from Android
		SessionEventDispatcher.onLoginSuccess();
	}

	@Override
	public final void onError( DialogFailure error )
	{
		SessionEventDispatcher.onLoginError( error.getMessage() );
	}

	@Override
	public final void onFacebookError( FacebookApiError error )
	{
		SessionEventDispatcher.onLoginError( error.getMessage() );
	}
}
