package dk.torlatro.rflib.leaderboard;

import dk.torlatro.rflib.leaderboard.social.OsaoService;

/**
 * Leaderboard-Fassade.
 *
 * Leaderboards anzeigen / Score abgeben fuer den OSAO-Leaderboard-Server.
 */
public final class Leaderboard
{
	/* Leaderboard-Indizee */
	public static final int LEADERBOARD_LEVELS_COMPLETED = 0;
	
	/* Namen der Leaderboards.
	 * Die Array-Indizee referenzieren die Konstanten!
	 */
	private static final String[] LEADERBOARD_NAMES = {
		"puzzleislands_levelscompleted"
	};
	
	
	public static void submitScore(int score)	
	{
		OsaoService.reportScore(score, LEADERBOARD_LEVELS_COMPLETED);
	}
	
	/**
	 * Leaderboard fuer alle Bestenlisten herunterladen.
	 */
	public static void fetchLeaderboard(LeaderboardCallback callback)
	{
		if (!OsaoService.isSignedIn()) {
			// nicht eingeloggt: Leaderboard ist nicht verfuegbar
			if (null != callback) {
				callback.onFailure();
			}
			return;
		}
		
		OsaoService.fetchLeaderboardRange(0, 0, 1, 100, true, callback);
	}	
}
