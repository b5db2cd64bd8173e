/*
 * Highlights one nick in a list with a spotlight and images drawn beside its entry, then fades
 * them out. The constructor loads the images, records the spawn time and adds the nick to the
 * "nickkiss" painter, and the fade start and kill take it out again. paintFrame runs in phases
 * keyed on startTime: while it is zero, the images rise over 600 ms beside the entry; once
 * started, they follow the entry for 21 s and then fade over 4 s before paintFrame returns true.
 * paintOverlay repeats the spotlight using the same positions.
 */
package unnamed;

import base.HyperList;
import base.KImage;
import base.hyperlist.HyperListEntry;
import base.hyperlist.Icon;
import base.hyperlist.IconList;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteNickKiss$IOException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class NickKissSprite extends TimeUtils
{
	public NickKissSprite(Server server, Hashtable parameters)
	{
		super(server, parameters, 0);

		// The list comes from the "HyperList" parameter and is needed for every position and color
		// lookup.
		hyperList = (HyperList)parameters.get("HyperList");
		nickName = getParam("nick", "");
		fallImage = loadImage(FALL_IMAGE_PATH).copy();
		// The same fall image is passed to both animations along with a different full image, and
		// it is also drawn alone before the start.
		fallAnimation = new AnimatedImage(2, fallImage, loadImage(FULL_IMAGE_PATH).copy());
		redNickAnimation = new AnimatedImage(2, fallImage, loadImage(FULL_REDNICK_IMAGE_PATH).copy());
		spotlightImage = loadImage(SPOTLIGHT_IMAGE_PATH);
		spawnTime = now();
		((KissNickPainter)hyperList.inhalt.getPainter("nickkiss")).addKissedNick(nickName);
	}

	public boolean paintFrame(Graphics g, int x, int y, int width, int height, ImageObserver observer)
	{
		int nick = findNickIndex();
		if (nick < 0)
		{
			return (true);
		}

		int nickPos = hyperList.getYPosOnScreen(nickName);
		// startTime is set once, on the first frame where the entry's screen y is more than 15
		// below lastY.
		if (startTime == 0 && nickPos < lastY - 15)
		{
			startTime = now();
		}

		float alpha = GraphicsAlpha.getAlpha(g);
		// Before the start, x follows the entry's icons but y is only the rising offset of 0 to
		// 10.
		if (startTime == 0)
		{
			int nickX = getNickX(nick);
			int nickY = getRisingOffset();
			drawSpotlight(g, nickX, nickY, observer, 1.0f, alpha);
			registerImage(fallImage.getImage());
			fallImage.paint(g, nickX + 54, nickY - fallImage.getHeight(observer), observer);
			lastY = nickY;
		}
		else
		{
			float spotlightAlpha = 1.0f;
			if (fadeStarted)
			{
				spotlightAlpha = 1.0f - progress(startTime + NickKissSprite.PHASE_DELAY, (int)(NickKissSprite.FADE_DURATION / NANOS_PER_MILLI));
			}
			Point nickPosPoint = getNickPosition(observer, nick);
			drawSpotlight(g, nickPosPoint.x, nickPosPoint.y, observer, spotlightAlpha, alpha);

			if (fadeStarted)
			{
				GraphicsAlpha.setAlpha(g, spotlightAlpha);
			}
			Color c = getEntryColor(nick);
			int red = c.getRed();
			int max = Math.max(c.getGreen(), c.getBlue());
			registerImage(fallImage.getImage());
			// Red counts as reddish when it is over 2.5 times the larger of green and blue;
			// (200,60,40) passes because 200 > 150.
			if (red != 0 && red > max * 2.5) // Reddish nicks get the red animation.
			{
				registerImage(redNickAnimation.getImage());
				redNickAnimation.draw(g, nickPosPoint.x + 54,
									   nickPosPoint.y - fallImage.getHeight(observer), nickPosPoint.x,
									   nickPosPoint.y - redNickAnimation.getHeight(observer), observer);
			}
			else
			{
				registerImage(fallAnimation.getImage());
				fallAnimation.draw(g, nickPosPoint.x + 54,
									nickPosPoint.y - fallImage.getHeight(observer), nickPosPoint.x,
									nickPosPoint.y - fallAnimation.getHeight(observer), observer);
			}
			GraphicsAlpha.setAlpha(g, alpha);
		}

		// The local endTime is 21 s after the start, and the sprite finishes 4 s later, at 25 s.
		long endTime = startTime + NickKissSprite.PHASE_DELAY;
		if (startTime != 0 && now() > endTime + NickKissSprite.FADE_DURATION)
		{
			return (true);
		}
		// fadeStarted gates this block, so the nick is removed from the painter only once.
		if (!fadeStarted && startTime != 0 && now() > endTime)
		{
			fadeStarted = true;
			((KissNickPainter)hyperList.inhalt.getPainter("nickkiss")).removeKissedNick(nickName);
		}

		return (false);
	}

	// Helpers
	private final int getRisingOffset()
	{
		try
		{
			int riseHeight = 10;
			// Rises 10 pixels over 600 ms from the spawn time.
			float factor = progress(spawnTime, 600.0);
			return ((int)(riseHeight * factor));
		}
		catch (TextPanelSpriteNickKiss$IOException e)
		{
		}

		return 0;
	}

	private final int getNickX(int nick)
	{
		try
		{
			return (getEntryLeft(nick));
		}
		catch (TextPanelSpriteNickKiss$IOException e)
		{
		}
		return 0;
	}

	private final Point getNickPosition(ImageObserver observer, int nick)
	{
		try
		{
			int x = getEntryLeft(nick);
			int y = getEntryY(nick);

			return (new Point(x, y));
		}
		catch (TextPanelSpriteNickKiss$IOException e)
		{
		}

		return null;
	}

	private final int findNickIndex()
	{
		try
		{
			int nick = -1;
			String[] entrys = hyperList.getItems();
			for (int i = 0; i < entrys.length; ++i)
			{
				if (entrys[i].equals(nickName))
				{
					nick = i;
					break;
				}
			}

			// -1 means the nick is no longer listed, which makes paintFrame report the sprite as
			// finished.
			return (nick);
		}
		catch (TextPanelSpriteNickKiss$IOException e)
		{
		}

		return 0;
	}

	private final int getEntryY(int nick)
	{
		try
		{
			int fontSize = ((HyperListEntry)hyperList.inhalt.getEntries().get(nick)).font.getSize();
			int nickHeight = hyperList.inhalt.getMaxItemHeight();
			// Vertical centre of the entry: screen y, plus half the tallest item height, plus half
			// the font size, minus 2.
			return (hyperList.getYPosOnScreen(nickName) + nickHeight / 2 +
					fontSize / 2 - 2);
		}
		catch (TextPanelSpriteNickKiss$IOException e)
		{
		}
		return 0;
	}

	private final int getEntryLeft(int nick)
	{
		// Starts 3 pixels in, shifted left by the list's horizontal scroll.
		int x = (int)(3.0 - hyperList.inhalt.getDeltaX());
		int prefixWidth = 0;
		IconList icons = ((HyperListEntry)hyperList.inhalt.getEntries().get(nick)).icons;
		for (int j = 0; j < icons.getPrefixIcons().size(); ++j)
		{ // Adds up the widths of the leading prefix icons with a negative width.
			Icon icon = icons.getPrefixIcon(j);
			int dw = 0;
			final KImage img = icon.image;
			if (icon.width != null)
			{
				dw = icon.width;
			}
			// Stops at the first icon whose width is null (taken as 0) or non-negative.
			if (dw >= 0)
			{
				break;
			}
			int width = img.getWidth(null);
			int w;
			if (dw == Integer.MIN_VALUE)
			{
				// Integer.MIN_VALUE reads "minw" from the image, with a default of 24 for images
				// under 23 wide and image width + 1 otherwise.
				w = img.getInt("minw", width < 23 ? 24 : width + 1);
			}
			else
			{
				w = -dw;
			}
			// The icon takes the larger of its image width and its requested width, so dw=-30 with
			// a 20-pixel image adds 30.
			if (w > width)
			{
				width = w;
			}
			prefixWidth += width;
		}
		return (x + prefixWidth);
	}

	private final Color getEntryColor(int nick)
	{
		try
		{
			return (((HyperListEntry)hyperList.inhalt.getEntries().get(nick)).color);
		}
		catch (TextPanelSpriteNickKiss$IOException e)
		{
		}
		return null;
	}

	public void paintOverlay(Graphics g, int width, int ypos, ImageObserver observer)
	{
		int nick = findNickIndex();
		float alpha = GraphicsAlpha.getAlpha(g);
		int nickX = 0;
		int nickY = 0;
		float spotlightAlpha = 1.0f;
		// Uses the same positions as paintFrame so that the overlay spotlight lines up with the
		// frame images.
		if (startTime == 0)
		{
			nickX = getNickX(nick);
			nickY = getRisingOffset();
		}
		else
		{
			Point p = getNickPosition(observer, nick);
			nickX = p.x;
			nickY = p.y;

			if (fadeStarted)
			{
				float fadeProgress = progress(startTime + NickKissSprite.PHASE_DELAY, (int)(NickKissSprite.FADE_DURATION / NANOS_PER_MILLI));
				GraphicsAlpha.setAlpha(g, 1.0f - fadeProgress);
				spotlightAlpha = 1.0f - fadeProgress;
			}
		}
		drawSpotlight(g, nickX, nickY, observer, spotlightAlpha, alpha);
	}

	private final void drawSpotlight(Graphics g, int nickX, int nickY, ImageObserver observer, float alpha, float oldAlpha)
	{
		try
		{
			// The spotlight alpha never exceeds 0.5, and the caller's alpha is restored
			// afterwards.
			GraphicsAlpha.setAlpha(g, Math.min(alpha, NickKissSprite.MAX_ALPHA));
			registerImage(spotlightImage.getImage());
			spotlightImage.paint(g, nickX + 42,
								 nickY - spotlightImage.getHeight(observer) / 2 - 10,
								 observer);
			GraphicsAlpha.setAlpha(g, oldAlpha);
		}
		catch (TextPanelSpriteNickKiss$IOException e)
		{
		}
	}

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

	public void kill()
	{
		((KissNickPainter)hyperList.inhalt.getPainter("nickkiss")).removeKissedNick(nickName);
	}

	public String getName()
	{
		return ("NickKiss");
	}

	private final HyperList hyperList;
	private final String nickName;

	private long startTime = 0;
	private long spawnTime = 0;

	/**
	 * Holds the last rising offset from the pre-start phase and is compared with the entry's
	 * screen y to decide the start.
	 */
	public int lastY = 0;
	public boolean fadeStarted = false;

	private KImage fallImage;
	private AnimatedImage fallAnimation;
	private KImage spotlightImage;
	private AnimatedImage redNickAnimation;

	private static final long NANOS_PER_MILLI = 1000000;
	private static long NANOS_PER_SECOND = 1000000000;
	private static final long PHASE_DELAY = NANOS_PER_SECOND * 21;
	private static final long FADE_DURATION = NANOS_PER_SECOND * 4;
	private static final float MAX_ALPHA = 0.5f;
	private static final String FALL_IMAGE_PATH = "features/nickknutscher/knuddel_fall.gif";
	private static final String FULL_IMAGE_PATH = "features/nickknutscher/knuddel_fullani.gif";
	private static final String FULL_REDNICK_IMAGE_PATH = "features/nickknutscher/knuddel_fullani_rednick.gif";
	private static final String SPOTLIGHT_IMAGE_PATH = "features/nickknutscher/spotlight.png";

	public boolean isActive = false;
	public boolean isPaused = false;
}
