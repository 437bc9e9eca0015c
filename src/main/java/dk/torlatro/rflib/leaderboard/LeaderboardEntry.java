/*
 * One leaderboard row, filled tag by tag by OsaoService.parseLeaderboard.
 */
package dk.torlatro.rflib.leaderboard;

/**
 * DTO fuer einen Leaderboard-Eintrag.
 */
public final class LeaderboardEntry
{
	public String userName;
	public int rank;
	public int score;
	/**
	 * Compared with the signed-in OSAO id to pick the user's own entry.
	 */
	public String osaoId;
	
	public LeaderboardEntry(){};
}
