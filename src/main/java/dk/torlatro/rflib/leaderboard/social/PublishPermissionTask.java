package dk.torlatro.rflib.leaderboard.social;

import dk.torlatro.puzzleislandsfree.PMActivity;

/*
 * Request the permission to post on the FB wall
 */
final class PublishPermissionTask implements Runnable {

	@Override
	public final void run() {
		String permissions[] = new String[1];
		permissions[0] = "publish_stream";
		FacebookSession.session
				.authorize(
						PMActivity.instance,
						permissions,
						new LoginListener() );
	}
}
