/*
 * Copies each leaderboard result entry into the Scheduler list as rank, name and score text; a
 * failure does nothing.
 */
package dk.torlatro.app;

import dk.torlatro.rflib.leaderboard.LeaderboardCallback;
import dk.torlatro.rflib.leaderboard.LeaderboardEntry;

public final class DebugLogger extends LeaderboardCallback {

    @Override
    public final void onResult(LeaderboardEntry player, LeaderboardEntry[] entries) {
        Scheduler.clearEntries();

        // A single entry returned together with a non-null player leaves the list cleared and
        // empty.
        if (entries.length == 1 && player != null) {
            return;
        }

        for (int i = 0; i < entries.length; i++) {
            Scheduler.addEntry(entries[i].rank, entries[i].userName, "" + entries[i].score);
        }
    }

    @Override
    public final void onFailure() {
    }
}
