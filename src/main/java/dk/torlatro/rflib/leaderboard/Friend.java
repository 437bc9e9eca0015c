/*
 * Name and uid of one friend, filled from query JSON by FacebookSession.uploadFriends.
 */
package dk.torlatro.rflib.leaderboard;

public final class Friend {
    public String name;
    public String uid;
}
