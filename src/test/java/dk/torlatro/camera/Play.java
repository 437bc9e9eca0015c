package dk.torlatro.camera;

import dk.torlatro.game.flow.GameController;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.game.flow.TransitionScreen;
import dk.torlatro.host.Device;
import dk.torlatro.loading.LoadingScreen;
import dk.torlatro.rflib.timing.ModuleStepper;

/** Test helper: plays a level through Device (swipes, intro taps) and reads where things stand. */
public final class Play
{
	public static final String UP = "swipe 160 300 160 200", DOWN = "swipe 160 200 160 300",
			LEFT = "swipe 220 240 100 240", RIGHT = "swipe 100 240 220 240";

	/** Taps through the intro until play (state 1) takes input, its overlay gone. */
	public static void intro(Device d) throws Exception
	{
		for (int i = 0; i < 30 && (GameFlow.state != 1 || LoadingScreen.active); i++)
			d.run("tap 160 240; frames 30");
	}

	/** Runs a step, then frames until the player rests (idle, not dying, no restart or fade running) or the level is won. */
	public static void move(Device d, String step) throws Exception
	{
		d.run(step);
		for (int i = 0; i < 900 && GameFlow.state == 1
				&& (Sprites.state != -1 || Sprites.lastTime != 0L || LoadingScreen.active || !TransitionScreen.active); i++)
			d.frames(1);
	}

	/** Taps on a won level's screen once it takes input (its overlay full), then frames until the next level (or module) has come. */
	public static void next(Device d) throws Exception
	{
		int level = GameController.currentLevel;
		for (int i = 0; i < 600 && LoadingScreen.progress >> 10 != 100; i++)
			d.frames(1);
		d.run("tap 160 240");
		for (int i = 0; i < 600 && GameController.currentLevel == level && ModuleStepper.currentStep == 1; i++)
			d.frames(1);
		d.frames(100);
	}

	/** Loads level n as the tap after a won level does, then plays its intro. */
	public static void level(Device d, int n) throws Exception
	{
		GameController.currentLevel = n - 1;
		GameFlow.loadRequested = GameFlow.advanceRequested = true;
		for (int i = 0; i < 300 && GameController.currentLevel != n; i++)
			d.frames(1);
		d.frames(100);
		intro(d);
	}

	/** Where a tile (its index) lies from the level's start, as {columns, rows}. */
	public static int[] fromStart(int tile)
	{
		int w = MapLoader.mapWidth;
		return new int[] { tile % w - MapLoader.startTile % w, tile / w - MapLoader.startTile / w };
	}

	/** Where the player stands from the level's start. */
	public static int[] player()
	{
		return fromStart((Sprites.cursorY >> 16) * MapLoader.mapWidth + (Sprites.cursorX >> 16));
	}

	/** The tile flags of the cell at {columns, rows} from the start, kind bits only. */
	public static int flags(int dx, int dy)
	{
		return MapLoader.tileFlags[MapLoader.startTile + dy * MapLoader.mapWidth + dx] & 63;
	}
}
