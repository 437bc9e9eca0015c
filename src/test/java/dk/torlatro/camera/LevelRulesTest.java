/*
 * Plays levels 2, 3 and 4 in one boot, loading each directly with Play.level and moving with
 * Play's swipes. After each move it checks the player's cell relative to the level start, and
 * where a rule needs it also piece positions, gate flags, the checkpoint and the game state.
 */
package dk.torlatro.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.host.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The level rules, played on the shipped levels 2 to 4 (cells as {columns, rows} from the start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelRulesTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	/**
	 * Fails with the rule text as the message when the player's {columns, rows} from the start
	 * differ from {dx, dy}.
	 */
	private static void at(String rule, int dx, int dy)
	{
		assertArrayEquals(rule, new int[] { dx, dy }, Play.player());
	}

	// Level rules: corner turn, piece push and blocked push, water death and restart, closed and switched gate,
	// hazard idle (crossed twice) and active, teleport to a checkpoint and restart there, wall stop, goal
	@Test
	public void cornersPiecesWaterGatesHazardsTeleportsWallsAndTheGoal() throws Exception
	{
		d.boot(null);
		// Enter on the menu leaves it before Play.level takes over the level choice.
		d.run(Device.TO_MENU + "; frames 100; key ENTER; frames 100");

		Play.level(d, 2);
		Play.move(d, Play.RIGHT);
		at("the corner (5,0) turns the slide down; the piece is pushed, the player stops where it stood", 5, 3);
		// The low 16 bits of the piece's entry are used as its tile index, which fromStart turns
		// into cells from the start.
		assertArrayEquals("piece pushed one cell", new int[] { 5, 4 }, Play.fromStart(Pieces.items[0][2] & 0xffff));
		Play.move(d, Play.DOWN);
		at("a piece with a wall behind it stops the player", 5, 3);
		Play.move(d, Play.RIGHT);
		at("water kills; the player restarts at the start", 0, 0);
		assertArrayEquals("the piece is back", new int[] { 5, 3 }, Play.fromStart(Pieces.items[0][2] & 0xffff));

		Play.level(d, 3);
		Play.move(d, Play.DOWN);
		at("the closed gate stops the player", 0, 0);
		Play.move(d, Play.RIGHT);
		at("the idle hazard (3,0) is crossed onto the switch", 6, 0);
		assertEquals("the switch opened the gate", 8, Play.flags(0, 1));
		Play.move(d, Play.LEFT);
		at("the hazard is crossed a second time", 0, 0);
		// A restart sets WorldUpdater.currentTime back, so a value still above 3000 after two
		// crossings shows the level went on; the later check below 4000 relies on the same drop.
		assertTrue("no restart", WorldUpdater.currentTime > 3000);
		// Waits for SpriteManager.spriteFlags[0] to go false and then true, so the next move
		// starts as it turns true; both loops are unbounded and wait as long as the flag takes.
		while (SpriteManager.spriteFlags[0])
			d.frames(1);
		while (!SpriteManager.spriteFlags[0])
			d.frames(1);
		Play.move(d, Play.RIGHT);
		at("the active hazard kills; the player restarts at the start", 0, 0);
		assertTrue("restarted", WorldUpdater.currentTime < 4000);
		assertEquals("the gate is closed again", 9, Play.flags(0, 1));

		Play.level(d, 4);
		Play.move(d, Play.RIGHT);
		at("the teleport (3,0) moves the player to its pair", 0, 3);
		// After the teleport MapLoader.startIndex equals the pair's tile, which is why the next
		// death restarts there and not at the start.
		assertArrayEquals("the pair is the checkpoint", new int[] { 0, 3 }, Play.fromStart(MapLoader.startIndex));
		Play.move(d, Play.UP);
		at("water kills; the player restarts at the checkpoint", 0, 3);
		Play.move(d, Play.RIGHT);
		at("over the flag tile, stopped by the wall", 4, 3);
		Play.move(d, Play.DOWN);
		Play.move(d, Play.LEFT);
		// State 5 is the won state; Play.move stops waiting as soon as the state leaves 1.
		assertEquals("the goal wins the level", 5, GameFlow.state);
	}
}
