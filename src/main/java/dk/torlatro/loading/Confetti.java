package dk.torlatro.loading;

import dk.torlatro.rflib.data.LcgRandom;
import dk.torlatro.rflib.font.TextRenderer;

public final class Confetti 
{
	private static int colors[] = new int[40];
	private static int phases[] = new int[40];
	private static int xs[] = new int[40];
	private static int ys[] = new int[40];
	private static int sizes[] = new int[40];
	private static int palette[] = new int[]
	{
		0xffffff,
		0xff0000,
		0x00ff00,
		0x0000ff,
		0xffff00,
		0xd9d919,
		0xe6e8fa,
		0x8c7853
	};
	
	/**
	 * Advances and draws all 40 pieces once per call. The palette has no zero, so a zero color
	 * marks a slot that has never been set up.
	 */
	public static void update()
	{
		//update confetti gibs
		for (int i = 0; i < 40; i++)
		{
			//if end has been reached, reset gib
			if (colors[i] == 0 || ys[i] > 480)
			{
				//set a new color for gib
				colors[i] = palette[LcgRandom.nextByte() % palette.length];
				
				//randomize gib phase and position along the x axis and move above player's view

				//position gib outside of view, let the gravity work for an "it's raining gibs!" effect
				phases[i] = LcgRandom.nextByte() % 40;
				xs[i] = (LcgRandom.nextShort() % 320);
				ys[i] = (-(LcgRandom.nextShort() % 480));
				// Assuming a non-negative random value, the width is 8 to 14.
				sizes[i] = (LcgRandom.nextByte() % 7) + 8;

				
			}
			
			//falldown gibs
			ys[i] += LcgRandom.nextByte() % 5 + 1;
			
			//randomly move gibs along the x axis
			xs[i] += (LcgRandom.nextByte() % 3) - 1;
			
			//advance animation phase
			phases[i] += (LcgRandom.nextByte() % 5) + 4;
			
			//reset animation at end and change its color
			if (phases[i] >= 40)
			{
				// When the phase wraps, the animation restarts and the piece gets a new color.
				phases[i] = 0;
				colors[i] = palette[LcgRandom.nextByte() % palette.length];
			}
			
			//animate proper gibs
			int h = phases[i] / 4;
			// Height is a triangle wave over the 40 phases. It rises from 0 to 4 up to phase 19,
			// then jumps to 5 at phase 20 and falls back to 0 at phase 39.
			if (phases[i] >= 20)
			{
				h = (40 - phases[i]) / 4;
			}
			TextRenderer.setDrawColor(colors[i]);
			TextRenderer.fillRect(xs[i], ys[i], sizes[i], h);
		}
	}
}
