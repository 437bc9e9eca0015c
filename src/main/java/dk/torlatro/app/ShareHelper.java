package dk.torlatro.app;

import dk.torlatro.rflib.data.StringTable;
import dk.torlatro.rflib.leaderboard.Leaderboard;
import dk.torlatro.rflib.leaderboard.LeaderboardCallback;
import dk.torlatro.rflib.leaderboard.LeaderboardEntry;
import dk.torlatro.rflib.leaderboard.CompletionFlag;
import dk.torlatro.rflib.leaderboard.social.FacebookSession;

/**
 * Builds a Facebook feed story when the player beats a friend's level score.
 */
public final class ShareHelper extends LeaderboardCallback {

    private LeaderboardEntry bestMatch = null;
    private LeaderboardEntry[] others = null;
    private int extraCount = 0;
    private int newScore = 0;
    private boolean ready = true;
    private boolean found = false;
    /**
     * @param levelScore the player's score to share
     */
    public ShareHelper(int levelScore) {
        newScore = levelScore;
    }

    /**
     * Replace the first occurrence of a pattern with a replacement.
     */
    private static String replaceFirst(String source, String pattern, String replacement) {
        // Returns source unchanged when pattern is absent.
        int idx = source.indexOf(pattern);
        if (idx < 0) return source;
        String result = source.substring(0, idx) + replacement;
        return result + source.substring(idx + pattern.length(), source.length());
    }

    /**
     * Build a completion flag, message string has 'TMP' in place of name.
     */
    public final CompletionFlag start() {
        CompletionFlag flag = new CompletionFlag();
        // With no beaten friend, the flag is completed at once and nothing is published.
        if (!found) {
            flag.markCompleted();
        } else {
            String title = replaceFirst(StringTable.lookup(327686), "TMP", bestMatch.userName);
            String message;
            // extraCount counts every other friend below the new score, while others keeps at most 2.
            // For example, 5 extras list the best match and two names, then the count 3 through
            // string 327689.
            if (extraCount == 0) {
                message = StringTable.lookup(327687);
            } else if (extraCount <= others.length) {
                String friendList = bestMatch.userName;
                int shown = Math.min(others.length, extraCount);
                if (shown > 0) {
                    // Names are joined by commas, with string 327685 before the last one.
                    for (int i = 0; i < shown - 1; i++) {
                        friendList = friendList + ", " + others[i].userName;
                    }
                    friendList = friendList + StringTable.lookup(327685);
                    friendList = friendList + others[shown - 1].userName;
                }
                friendList = replaceFirst(StringTable.lookup(327688), "TMP", friendList);
                message = friendList + " " + StringTable.lookup(327687);
            } else {
                String friendList = bestMatch.userName;
                for (int i = 0; i < others.length; i++) {
                    friendList = friendList + ", " + others[i].userName;
                }
                int remaining = extraCount - others.length;
                friendList = friendList + replaceFirst(StringTable.lookup(327689), "TMP", "" + remaining);
                friendList = replaceFirst(StringTable.lookup(327688), "TMP", friendList);
                message = friendList + " " + StringTable.lookup(327687);
            }
            FacebookSession.publishFeedStory(title, message,
                    "http://www.portal.example/Game.aspx?game=puzzleislands",
                    "http://www.portal.example/Games/PuzzleIslands/content/puzzle_icon_90x90.jpg", flag);
        }
        return flag;
    }

    public final boolean isReady() { return ready; }
    public final boolean hasMatch() { return found; }

    @Override
    public final void onResult(LeaderboardEntry player, LeaderboardEntry[] friends) {
        // With no player entry, the score is submitted and the lookup ends without a match.
        if (player == null) {
            Leaderboard.submitScore(newScore);
            ready = false;
            return;
        }
        // Only a new personal best is submitted and shared.
        if (player.score < newScore) {
            Leaderboard.submitScore(newScore);
            bestMatch = null;
            for (int i = 0; i < friends.length; i++) {
                // Looks for a friend that the new score passed: at or above the old score, below
                // the new one. Entries are compared by reference to skip the player.
                if (friends[i] != player && friends[i].score >= player.score && friends[i].score < newScore) {
                    bestMatch = friends[i];
                    found = true;
                    break;
                }
            }
            if (found) {
                others = new LeaderboardEntry[2];
                int idx = 0;
                for (int i = 0; i < friends.length; i++) {
                    if (friends[i] != player && friends[i] != bestMatch && friends[i].score < newScore) {
                        if (idx < others.length) {
                            others[idx] = friends[i];
                            idx++;
                        }
                        extraCount++;
                    }
                }
            }
            // ready turns false on every path, so isReady stays true until a result or failure
            // arrives.
            ready = false;
            return;
        }
        ready = false;
    }

    @Override
    public final void onFailure() {
        found = false;
        ready = false;
    }
}
