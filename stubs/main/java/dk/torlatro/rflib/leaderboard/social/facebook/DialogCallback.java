/*
 * Stand-in for the social network SDK (not part of the game): the listener of a
 * sign-in or dialog (the SDK's dialog listener).
 */
package dk.torlatro.rflib.leaderboard.social.facebook;

import android.os.Bundle;

public interface DialogCallback {

	void onComplete( Bundle values );

	void onFacebookError( FacebookApiError error );

	void onError( DialogFailure error );

	void onCancel();
}
