package dk.torlatro.rflib.leaderboard;

/**
 * Simple completion-signaling utility for async operations.
 */
public final class CompletionFlag {

    private boolean completed;

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        completed = true;
    }
}
