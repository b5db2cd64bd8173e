/*
 * Draws a snowfall overlay: flakes fall from the top of the text area, and each landing raises one
 * column of ground tiles and shows more of a snowman rising from the bottom. The constructor loads
 * the images, pre-fills the column heights from "nr" and sets an end time from "timeleft".
 * spawnFlakes adds falling flakes until that end time, and paintOverlay draws the scene and then
 * every falling flake, dropping the landed ones. The tile layout is rebuilt in three loops, each
 * with a Random seeded by the channel name's hash, so all three pick the same tiles and their
 * column indices line up.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteLetItSnow$Exception;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class LetItSnowSprite extends TimeUtils
{
	public LetItSnowSprite(Server server, Hashtable parameters, TextPanel textPanel, GroupFrame frame)
	{
		super(server, parameters, 6000);
		this.frame = frame;
		this.channelName = frame.getChannelName();
		this.textPanel = textPanel;
		setActive(true);
		flakes = Collections.synchronizedList(new ArrayList<Flake>());
		// Integer.parseInt throws NumberFormatException on a non-numeric value; a missing key
		// gives 0, meaning no pre-landed flakes.
		initialFlakes = Integer.parseInt(getParam("nr", "0"));
		final int timeLeft = Integer.parseInt(getParam("timeleft", "0"));

		// Load images.
		snowmanFront = server.getImageFromCacheOrInitAsyncLoading(FRONT_IMAGE_PATH,
																	textPanel.inhalt);
		snowmanBack = server.getImageFromCacheOrInitAsyncLoading(BACK_IMAGE_PATH,
																   textPanel.inhalt);
		sedimentFront = new KImage[SEDIMENT_COUNT];
		sedimentBack = new KImage[SEDIMENT_COUNT];
		for (int i = 0; i < SEDIMENT_COUNT; i++)
		{
			sedimentFront[i] = server.getImageFromCacheOrInitAsyncLoading(SEDIMENT_PATH_PREFIX +
																		  (i + 1) + FRONT_SUFFIX,
																		 textPanel.inhalt);
			sedimentBack[i] = server.getImageFromCacheOrInitAsyncLoading(SEDIMENT_PATH_PREFIX +
																		 (i + 1) + BACK_SUFFIX,
																		textPanel.inhalt);
		}

		// Initialize sediment heights.
		sedimentHeights = new ArrayList<Integer>();
		// Ten columns start at height zero; paintScene appends more when the painted width needs
		// them.
		for (int i = 0; i < 10; i++)
		{
			sedimentHeights.add(new Integer(0));
		}
		// Spread the flakes that already landed over random sediment columns.
		for (int i = 0; i < initialFlakes; i++)
		{
			// Picks one of the current ten columns uniformly at random; with nr=50 each column
			// gets about 5 pixels.
			int index = (int)(sedimentHeights.size() * Math.random());
			// A column never exceeds 128 pixels, so extra flakes on a full column are dropped here
			// but still counted in landedCount below.
			if (sedimentHeights.get(index).intValue() < 128)
			{
				sedimentHeights.set(index, sedimentHeights.get(index).intValue() + 1);
			}
		}

		// Spawn the snowman.
		snowmanRatio = randomSnowmanRatio();

		landedCount = initialFlakes;

		// Record the times.
		startTime = now();
		// timeleft is taken as milliseconds and scaled to nanoseconds, so timeleft=60000 puts
		// endTime 60 s after startTime.
		endTime = startTime + timeLeft * NANOS_PER_MILLI;
	}

	public boolean paintFrame(Graphics g, int x, int y, int width, int height,
						   ImageObserver observer)
	{
		try
		{
			// A closed frame or a channel switch reports the sprite as finished at once.
			if (frame == null || !frame.getChannelName().equals(channelName))
			{
				return (true);
			}
			// Otherwise it is finished 30 s after endTime, which leaves time for the fade in
			// paintOverlay.
			return (now() > endTime + NANOS_PER_SECOND * 30);
		}
		catch (TextPanelSpriteLetItSnow$Exception e)
		{
		}
		return (false);
	}

	public void paintOverlay(Graphics g, int width, int ypos, ImageObserver observer)
	{
		final long currentTime = now();
		// Layout always assumes at least 300 pixels, even on a narrower panel.
		if (width < 300)
		{
			width = 300;
		}

		// The caller's alpha is saved here and restored after all flakes are drawn, so the fade
		// does not leak into later painting.
		final float alpha = GraphicsAlpha.getAlpha(g);
		if (currentTime > endTime + NANOS_PER_SECOND * 27)
		{
			// Fades out over the last seconds before paintFrame() returns true at endTime + 30 s.
			GraphicsAlpha.setAlpha(g, 1.0F - progress(endTime + NANOS_PER_SECOND * 27, 2000.0));
		}

		paintScene(g, width, ypos, observer);
		// Iterating a Collections.synchronizedList needs a manual lock on the list, because
		// spawnFlakes adds to it outside this loop.
		synchronized (flakes)
		{
			for (final Iterator i = flakes.iterator(); i.hasNext(); )
			{
				final Flake flake = (Flake)i.next();
				// Landed flakes were already counted and added to a column in paintFlake, so here
				// they are only removed.
				if (flake.landed)
				{
					i.remove();
					continue;
				}

				flake.paintFlake(g, width, ypos, observer);
			}
		}
		GraphicsAlpha.setAlpha(g, alpha);

		// The sprite goes inactive once no flake is left falling.
		setActive(!flakes.isEmpty());
	}

	public void spawnFlakes(Hashtable table)
	{
		// If we are after the ending of the sprite we stop accepting new flakes.
		if (now() > endTime)
		{
			return;
		}
		boolean delay = false;
		// Each unit of "nr" in the spawn table adds FLAKES_PER_SPAWN flakes, so nr=5 adds 5.
		final int amount = Integer.parseInt(getParameter("nr", "0", table));
		for (int k = 0; k < amount; k++)
		{
			for (int j = 0; j < FLAKES_PER_SPAWN; j++)
			{
				// Choose x position of the flake.
				final double ratio = randomFlakeRatio();
				flakes.add(new Flake(delay, ratio));
				// Only the first flake of a call starts at once; each later flake waits a random
				// time of up to MAX_START_DELAY.
				delay = true;
			}
		}
	}

	// Helpers
	private final void paintScene(Graphics g, final int textWidth, final int textHeight,
								  final ImageObserver observer)
	{
		final Shape oldClip = g.getClip();

		// The snowman grows by one pixel for every three landed flakes.
		int maxHeight = landedCount / 3;
		// Fewer than three landed flakes draw nothing at all, the ground included; 60 landed gives
		// 20 pixels of snowman, and the height stops at 134.
		if (maxHeight < 1)
		{ // No need to draw a sprite with no flake !
			return;
		}
		else if (maxHeight >= SNOWMAN_HEIGHT)
		{
			maxHeight = SNOWMAN_HEIGHT;
		}

		// First the back of the sprites.
		final Random r = new Random(channelName.hashCode());
		boolean breaked = false;
		int cumulatedX = 0;
		int heightIndex = 0;
		while (!breaked)
		{
			final int index = r.nextInt(SEDIMENT_COUNT);
			final KImage sediment = sedimentBack[index];

			// The list grows here to as many columns as the width needs, and the front loop below
			// relies on that.
			if (sedimentHeights.size() <= heightIndex)
			{
				sedimentHeights.add(new Integer(0));
			}
			final int yPos = textHeight - sedimentHeights.get(heightIndex).intValue();
			registerImage(sediment.getImage());
			// A tile is drawn SEDIMENT_WIDTHS[index]-30 wide and 128 high, with its top raised by
			// its column height; tile 0 is drawn 71 wide and moves x on by 41, so neighbouring
			// tiles overlap.
			sediment.paint(g, cumulatedX,
						   yPos,
						   SEDIMENT_WIDTHS[index] - 30,
						   SEDIMENT_COUNT * 32,
						   observer);

			cumulatedX += SEDIMENT_WIDTHS[index] - 60;
			// At least one tile is always drawn, and the last one may run past textWidth.
			if (cumulatedX >= textWidth)
			{
				breaked = true;
			}
			heightIndex++;
		}

		// The backs of the snowman.
		Rectangle clip = new Rectangle();
		clip.x = (int)(textWidth * snowmanRatio);
		// The clip shows only the bottom maxHeight+1 rows of the image, which stays anchored at
		// the bottom, so the snowman seems to rise as more flakes land; the back is one row taller
		// than the front.
		clip.y = textHeight - maxHeight - 1;
		clip.width = SNOWMAN_WIDTH;
		clip.height = SNOWMAN_HEIGHT;
		g.setClip(clip);
		registerImage(snowmanBack.getImage());
		snowmanBack.paint(g, (int)(textWidth * snowmanRatio),
						  textHeight - SNOWMAN_HEIGHT,
						  SNOWMAN_WIDTH,
						  SNOWMAN_HEIGHT, observer);
		g.setClip(oldClip);

		// Now the front of the snowman.
		clip = new Rectangle();
		clip.x = (int)(textWidth * snowmanRatio);
		clip.y = textHeight - maxHeight;
		clip.width = SNOWMAN_WIDTH;
		clip.height = SNOWMAN_HEIGHT;
		g.setClip(clip);
		registerImage(snowmanFront.getImage());
		snowmanFront.paint(g, (int)(textWidth * snowmanRatio),
						   textHeight - SNOWMAN_HEIGHT,
						   SNOWMAN_WIDTH,
						   SNOWMAN_HEIGHT, observer);
		g.setClip(oldClip);

		// Now the front of the sediments.
		final Random r2 = new Random(channelName.hashCode());
		breaked = false;
		cumulatedX = 0;
		heightIndex = 0;
		while (!breaked)
		{
			final int index = r2.nextInt(SEDIMENT_COUNT);
			final KImage sediment = sedimentFront[index];
			// There is no growth check here, since the back loop has already appended a column for
			// every step of this same sequence.
			final int yPos = textHeight - sedimentHeights.get(heightIndex).intValue();
			registerImage(sediment.getImage());
			sediment.paint(g, cumulatedX,
						   yPos,
						   SEDIMENT_WIDTHS[index] - 30,
						   SEDIMENT_COUNT * 32,
						   observer);

			cumulatedX += SEDIMENT_WIDTHS[index] - 60;
			if (cumulatedX >= textWidth)
			{
				breaked = true;
			}
			heightIndex++;
		}

		g.setClip(oldClip);
	}

	/**
	 * One falling flake; the outer class reads its landed flag and calls paintFlake on every
	 * repaint.
	 */
	private class Flake
	{
		public Flake(boolean delay, double xRatio)
		{
			// Choose a random time if necessary.
			fallDuration = (long)(MIN_FALL_TIME +
								  Math.random() * FALL_TIME_SPAN);
			// Choose image for flakes.
			image = server.getImageFromCacheOrInitAsyncLoading(FLAKE_IMAGES[(int)
																			(Math.random() *
																			 FLAKE_IMAGES.length)],
															   textPanel.inhalt);
			// Choose x position of the flake.
			this.xRatio = xRatio;
			// Compute start time, depending if we are at the beggining of the effect or not.
			if (delay)
			{
				startTime = (long)(TimeUtils.now() +
								   Math.random() * MAX_START_DELAY);
			}
			else
			{
				startTime = TimeUtils.now();
			}
		}

		// Helpers
		private final void paintFlake(Graphics g, final int textWidth, final int textHeight,
									  final ImageObserver observer)
		{
			try
			{
				// Nothing left to draw once landed.
				if (landed)
				{
					return;
				}

				// Test if it should be drawn at all.
				long currentTime = TimeUtils.now();
				if (currentTime < startTime)
				{ // Nope.
					return;
				}

				// Precalc.
				final long extraTime = textHeight / 100 * FALL_TIME_PER_100_PX;
				// xRatio is below 0.98, so the flake always starts inside the width.
				double xPos = xRatio * textWidth;

				// Check if it has landed.
				if (currentTime > startTime + (fallDuration + extraTime))
				{ // Yes. Put it with other flakes that landed.
					// Landing is counted once, which grows the snowman through landedCount.
					if (!landed)
					{
						landed = true;
						landedCount++;

						// Now updates the sediment heights for each index.
						final Random r = new Random(channelName.hashCode());
						boolean breaked = false;
						int cumulatedX = 0;
						int heightIndex = 0;
						while (!breaked)
						{
							final int index = r.nextInt(SEDIMENT_COUNT);

							// Past the known columns, the last column takes the flake instead.
							if (heightIndex >= sedimentHeights.size())
							{
								final int lastIndex = sedimentHeights.size() - 1;
								final Integer height = sedimentHeights.get(lastIndex);
								if (height.intValue() >= 128)
								{
									breaked = true;
									return;
								}
								sedimentHeights.set(lastIndex, height.intValue() + 1);
								breaked = true;
								return;
							}

							cumulatedX += SEDIMENT_WIDTHS[index] - 60;
							if (cumulatedX > xPos)
							{
								final Integer height = sedimentHeights.get(heightIndex);
								if (height.intValue() >= 128)
								{
									breaked = true;
									return;
								}
								sedimentHeights.set(heightIndex, height.intValue() + 1);
								breaked = true;
								return;
							}

							// If the layout ends before reaching the flake's x, no column is
							// raised.
							if (cumulatedX >= textWidth)
							{
								breaked = true;
								return;
							}
							heightIndex++;
						}
					}
					return;
				}

				// Calculate the new position.
				float factor = TimeUtils.progress(startTime, (int)((fallDuration + extraTime) / NANOS_PER_MILLI));
				int ypos = (int)((textHeight + SNOW_OFFSET) * factor) -
					SNOW_OFFSET;

				// Paints at the good spot.
				registerImage(image.getImage());
				image.paint(g, (int)xPos, ypos, image.getWidth(observer),
							image.getHeight(observer), observer);
			}
			catch (TextPanelSpriteLetItSnow$Exception e)
			{
			}
		}

		// Attributes
		public double xRatio;
		public KImage image;
		public long startTime;
		public long fallDuration;
		public boolean landed = false;
	}

	/**
	 * Returns the table's value for name, or defaultValue when the key is missing; a null table or
	 * a non-String value throws inside the try and also gives the default.
	 */
	public String getParameter(final String name, final String defaultValue,
							   Hashtable table)
	{
		try
		{
			if (table.containsKey(name))
			{
				return ((String)table.get(name));
			}
		}
		catch (Exception e)
		{
		}
		return (defaultValue);
	}

	public void kill()
	{
		try
		{
			// Moving endTime to now stops new spawns and starts the fade and the 30-second finish
			// from this moment.
			endTime = now();
		}
		catch (TextPanelSpriteLetItSnow$Exception e)
		{
		}
	}

	/**
	 * A zero size and detachment from the text mean the sprite occupies no layout space.
	 */
	public int getHeight()
	{
		return (0);
	}

	public int getWidth()
	{
		return (0);
	}

	public boolean isDetachedFromText()
	{
		return (true);
	}

	public String getName()
	{
		return ("LetItSnow");
	}

	// Helpers
	private final double randomFlakeRatio()
	{ // Ratio between 0 and 98%.
		try
		{
			return (Math.random() * 0.98);
		}
		catch (TextPanelSpriteLetItSnow$Exception e)
		{
			return 0.0;
		}
	}

	private final double randomSnowmanRatio()
	{ // Ratio between 10 and 90%.
		try
		{
			return (Math.random() * 0.8 + 0.1);
		}
		catch (TextPanelSpriteLetItSnow$Exception e)
		{
			return 0.0;
		}
	}

	// Attributes
	private static final long NANOS_PER_MILLI = 1000000;
	private static final long NANOS_PER_SECOND = 1000000000;
	private static final int FLAKES_PER_SPAWN = 1;
	private static final String BACK_IMAGE_PATH = "pics/features/letitsnow/snowman_back.gif";
	private static final String FRONT_IMAGE_PATH = "pics/features/letitsnow/snowman_front.gif";
	private static final int SNOWMAN_WIDTH = 100;
	private static final int SNOWMAN_HEIGHT = 134;
	private static final String SEDIMENT_PATH_PREFIX = "pics/features/letitsnow/sediment_";
	private static final String FRONT_SUFFIX = "_front.png";
	private static final String BACK_SUFFIX = "_back.png";
	private static final int SEDIMENT_COUNT = 4;
	/**
	 * Widths in the same order as the tile images; layout code subtracts 30 to draw and 60 to
	 * advance.
	 */
	private static final int[] SEDIMENT_WIDTHS = {101, 91, 117, 111};
	private static final String[] FLAKE_IMAGES = {"pics/features/letitsnow/flake_1.png",
												  "pics/features/letitsnow/flake_2.png",
												  "pics/features/letitsnow/flake_3.png"};
	private static final long FALL_TIME_PER_100_PX = NANOS_PER_SECOND * 2;

	private static long MAX_START_DELAY = NANOS_PER_SECOND * 2;
	private static long MIN_FALL_TIME = NANOS_PER_SECOND * 3;
	private static long FALL_TIME_SPAN = NANOS_PER_SECOND * 5;
	private static int SNOW_OFFSET = 33;

	private int initialFlakes;
	private long startTime;
	private long endTime;
	private GroupFrame frame;
	private TextPanel textPanel;
	private List<Flake> flakes;
	private KImage snowmanFront;
	private KImage snowmanBack;
	private double snowmanRatio;
	private KImage[] sedimentFront;
	private KImage[] sedimentBack;
	/**
	 * Pixel height of each ground column, from 0 to 128, shared by paintScene and every Flake.
	 */
	private ArrayList<Integer> sedimentHeights;
	private int landedCount = 0;
	private String channelName;

}
