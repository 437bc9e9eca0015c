/*
 * Stand-in for the social network SDK (not part of the game): the error a dialog
 * reports when it cannot be shown (the SDK's dialog error).
 */
package dk.torlatro.rflib.leaderboard.social.facebook;

public class DialogFailure extends Throwable {

	public DialogFailure( String message ) {
		super( message );
	}
}
