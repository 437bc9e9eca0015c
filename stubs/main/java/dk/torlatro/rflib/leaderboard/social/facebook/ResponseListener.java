/*
 * Stand-in for the social network SDK (not part of the game): the listener of an
 * asynchronous request (the SDK's request listener). onComplete gets the answer text
 * on the requester's background thread.
 */
package dk.torlatro.rflib.leaderboard.social.facebook;

public abstract class ResponseListener {

	public abstract void onComplete( String response );
}
