/*
 * Stand-in for the social network SDK (not part of the game): an error answered by
 * the network's API (the SDK's API error).
 */
package dk.torlatro.rflib.leaderboard.social.facebook;

public class FacebookApiError extends RuntimeException {

	public FacebookApiError( String message ) {
		super( message );
	}

	public FacebookApiError( String message, byte type ) {
		super( message );
	}
}
