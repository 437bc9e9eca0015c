/*
 * Stand-in for the social network SDK (not part of the game): the base class of
 * dialog listeners (the SDK sample's base dialog listener).
 */
package dk.torlatro.rflib.leaderboard.social.facebook;

public abstract class DialogCallbackAdapter implements DialogCallback {
}
