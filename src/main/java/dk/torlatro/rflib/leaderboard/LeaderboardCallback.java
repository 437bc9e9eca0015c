/*
 * Callback base whose methods do nothing, so subclasses override only what they need.
 */
package dk.torlatro.rflib.leaderboard;

/**
 * Basisklasse fuer Leaderboard-Callbacks.
 */
public class LeaderboardCallback
{
	/**
	 * myScore is null when no returned entry's osaoId matches the signed-in user.
	 */
	public void onResult(LeaderboardEntry myScore, LeaderboardEntry[] all) {};
	
	public void onFailure() {};
}
