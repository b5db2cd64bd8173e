/*
 * Paints a nick as glowing neon text followed by its plain postfix, with timed flicker in which
 * some characters go dark. paintNick delegates to paintNeonNick, which calls drawNeonImage for the
 * nick part and then draws the postfix after it. drawNeonImage picks a phase from the clock and
 * takes a segment layout: either the whole nick lit, or a split from chooseNeonSegments or
 * splitNeonSegments. It renders each distinct layout once into a cached image and then draws that
 * image. Layouts are flat String arrays of triples (state, x offset as text, text), and the single
 * Random field is reseeded before every use, so its draws depend only on the clock and the nick's
 * hash.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickNeonPainter$NullPointerException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class NeonPainter implements SpecialHyperlistEntryPainterNG {
	
	/**
	 * Used to load the neon font.
	 */
	private GroupChat chat;

	public NeonPainter(GroupChat chat, HyperList list){
		this.chat = chat;
		this.list = list;
		random = new Random();
	}

	public void setNicks(Map<String, String> nicks) {
	}
	public boolean paintBackground(Graphics g, PaintConfig paintConfig) {
		return false;
	}
	
	/**
	 * Any exception from the neon path falls back to drawing the whole shown word plainly, and the
	 * method then reports true.
	 */
	public boolean paintNick(Graphics g, PaintConfig paintConfig) {
		try{
			return paintNeonNick(g,paintConfig);
		} catch (Exception e) {
			g.drawString(paintConfig.shownWord, paintConfig.drawX, paintConfig.drawY);
			return true;
		}
		
	}
	
	public boolean paintNeonNick (Graphics g, PaintConfig paintConfig) {
		
		try{
			// The first realWord.length() characters of shownWord get the neon effect and the rest
			// is drawn plainly; a shownWord shorter than realWord throws here, which paintNick
			// catches.
			String engnick = paintConfig.shownWord.substring(0,paintConfig.realWord.length());
			String postfix = paintConfig.shownWord.substring(paintConfig.realWord.length());
			
			// drawNeonImage sets the neon font on g, so the caller's font and color are saved here
			// and restored before the postfix is drawn.
			Color old = g.getColor();
			Font oldFont = g.getFont();

			//das eigentliche Bild der Animation zeichnen
			int totalWidth = drawNeonImage(g, paintConfig, engnick, oldFont);
			
			g.setColor(old);
			g.setFont(oldFont);
			
			
			// The postfix starts 3 px after the reserved neon width (nick width + 5); for a 40 px
			// nick it is drawn at drawX + 48, and r.width becomes 48 plus the postfix width.
			g.drawString(postfix, paintConfig.drawX + totalWidth + 3, paintConfig.drawY);
			totalWidth+=3+g.getFontMetrics().stringWidth(postfix);
			
			// Stores the new width and returns true only when it differs from the old one.
			if(paintConfig.r.width != totalWidth)
			{
				paintConfig.r.width = totalWidth;
				return true;
			}
			else
				return false;
		}catch (NickNeonPainter$NullPointerException ex) {
			return false;
		}
		
	}

	/**
	 * Returns the width reserved for the neon nick (its width in the neon font plus 5), or 0 when
	 * the caught exception occurs.
	 */
	private final int drawNeonImage(Graphics g, PaintConfig paintConfig,
			String engnick, Font oldFont) {
		try{
			//die Schriftart für Neonnicks
			Font font = chat.getFont(FONT_PATH, false, false, oldFont.getSize() + 3);
			// g must carry the neon font before any layout is built, because the split methods
			// measure segment x offsets with g's font metrics.
			g.setFont(font);

			//Schlüssel für den Bild-Cache
			String keyPrefix = "neon" + font.getName() + font.getSize() + paintConfig.channelname;
			// Adding the nick's hash shifts each nick's timeline, so different nicks flicker at
			// different moments.
			long time = System.currentTimeMillis() + engnick.hashCode();

			//ganze zahl Teiler für Zufallszahlengenerator
			long seed = time / FIFTEEN_MINUTES_MS;
			
			// Reseeding from the 15-minute bucket keeps the period fixed within that bucket;
			// period ranges from 300000 to 899999 ms.
			random.setSeed(seed);
			//Pause für eine Animation
			int period = (int)(5 * 60 * 1000.0 + random.nextInt(10 * 60 * 1000));

			double timeInPeriod = time % period;

			// For period = 600000, flickerInStart = 300000 and flickerOutStart = 500000. Phases:
			// [1, flickerInStart) fully lit; then 750 ms flicker; then split until
			// flickerOutStart; then 1050 ms flicker; otherwise fully lit.
			long flickerInStart = (long)(period / 2.0);
			long flickerOutStart = (long)(flickerInStart + period / 3.0);
			
			String[] segments;

			if (timeInPeriod >= 1 && timeInPeriod < flickerInStart) { //in der ersten Hälfte leuchtet der ganze Nick
				segments =	new String[]{"on", "0", engnick};
			}
			else if(timeInPeriod >= flickerInStart
					&& timeInPeriod < flickerInStart + 750) {
				
				segments = chooseNeonSegments(g, paintConfig, engnick, timeInPeriod, flickerInStart, false, period);

			} else if(timeInPeriod >= flickerInStart + 750
					&& timeInPeriod < flickerOutStart) {
				
				segments = splitNeonSegments(g, paintConfig, engnick, period);

			} else if(timeInPeriod >= flickerOutStart
					&& timeInPeriod < flickerOutStart + 1050) {
				
				segments = chooseNeonSegments(g, paintConfig, engnick, timeInPeriod, flickerOutStart, true, period);

			} else {
				segments =	new String[]{"on", "0", engnick};
			}

			// The cache key suffix is built from every third element, the segment texts, each
			// followed by '~'.
			StringBuilder layoutKey = new StringBuilder();
			int i = 0;
			while (i < segments.length
					&& segments != null) {
				if (segments.length == 1) {
					layoutKey.append(segments[2]);
					continue;
				}
				layoutKey.append(segments[i+2]);
				layoutKey.append("~");
				i += 3;
			}

			int totalWidth = g.getFontMetrics().stringWidth(engnick);
			totalWidth += 5;
			ImageCache.CachedImage imagecache = ImageCache.get(keyPrefix + layoutKey.toString());
			if (imagecache == null) {
				// The image is 20 px wider than the reserved width and three rows tall. It is
				// drawn 1.5 rows above drawY and segments are drawn 1.5 rows down inside it, so
				// the text baseline lands on drawY; with height 16 the image top is at drawY - 24
				// and the baseline at 24.
				imagecache = ImageCache.create(keyPrefix
						+ layoutKey.toString(), totalWidth + 20, paintConfig.r.height * 3);
				//die Verarbeitung der Animation 
				Graphics imageGraphics = imagecache.getGraphics();
				imageGraphics.setFont(font);
				drawNeonSegments(imageGraphics, paintConfig, oldFont, segments);
				
				//das Cacheobjekt wird dann mit den entsprechenden Effekten gezeichnet
				g.drawImage(imagecache.getImage(),
						paintConfig.drawX - 3,
						paintConfig.drawY - paintConfig.r.height
						- paintConfig.r.height / 2, list);
			} else {
				//das Cacheobjekt wird dann mit den entsprechenden Effekten gezeichnet
				g.drawImage(imagecache.getImage(),
						paintConfig.drawX - 3,
						paintConfig.drawY - paintConfig.r.height
						- paintConfig.r.height / 2, list);
			}
			
			return totalWidth;
		}catch (NickNeonPainter$NullPointerException ex)  {
			return 0;
		}
	}
	
	/**
	 * Walks the triples: "on" segments get the glow layers and all others the shadow layers. X is
	 * the offset plus 4, and the draw methods add 3 more, so with the image placed at drawX - 3
	 * the text starts 4 px right of drawX.
	 */
	private final void drawNeonSegments(Graphics imageGraphics, PaintConfig paintConfig, Font oldFont, String[] segments){
		try{
			for (int i = 0; i < segments.length;) {
				if (segments[i].equals("on")) {
					drawNeonGlow(chat,imageGraphics, Integer.parseInt(segments[i+1])+4,
							paintConfig.r.height + paintConfig.r.height / 2, segments[i+2]);
				}
				else{
					drawNeonShadow(chat, imageGraphics, Integer.parseInt(segments[i+1])+4,
							paintConfig.r.height + paintConfig.r.height / 2, segments[i+2]);
				}
				i += 3;
			}
		}catch (NickNeonPainter$NullPointerException ex) {
			
		}
	}
	
	
	/**
	 * Split layouts appear in 150 ms windows at offsets 0, 300 and 600 from the phase start, plus
	 * 900 when fourthWindow is set. Between the windows the whole nick is lit. For a start of
	 * 300000, the first window is 300000..300149.
	 */
	private final String[] chooseNeonSegments(Graphics g, PaintConfig paintConfig, String engnick,
			double timeInPeriod, long flickerStart, boolean fourthWindow, int period) {
		
		// The caller's 750 ms flicker-in phase covers the windows at 0, 300 and 600; the 1050 ms
		// flicker-out phase, with fourthWindow set, also covers the window at 900.
		if(
				timeInPeriod >= flickerStart
				&& timeInPeriod < flickerStart + GLOW_WINDOW_MS
				||
				timeInPeriod >= flickerStart + 300
				&& timeInPeriod < flickerStart + 300 + GLOW_WINDOW_MS
				||
				timeInPeriod >= flickerStart + 600
				&& timeInPeriod < flickerStart + 600 + GLOW_WINDOW_MS)      {
			return splitNeonSegments(g, paintConfig, engnick, period);

		}
		else if(fourthWindow &&
				timeInPeriod >= flickerStart + 900
										&& timeInPeriod < flickerStart + 900 + GLOW_WINDOW_MS){
			return splitNeonSegments(g, paintConfig, engnick, period);
		}
		else{
			return new String[]{"on", "0", engnick};
		}
		
	}
	
	/**
	 * One dark character is picked per 8 characters, plus one: a 10-character nick gets 2, a
	 * 7-character nick gets 1.
	 */
	private final String[] splitNeonSegments(Graphics g, PaintConfig paintConfig, String engnick, int period) {
		try{
			int segments = engnick.length() / CHARS_PER_SEGMENT + 1;
			String[] ssgc = null;

			ArrayList<String> ssgclist = new ArrayList<String>();

			// Starts at x 0 with no pending dark character.
			ssgclist.addAll(buildNeonSegments(engnick, engnick, g, 0, paintConfig.drawY, segments, null, 0, period));

			ssgc = new String[ssgclist.size()];
			ssgc = ssgclist.toArray(ssgc);
			return ssgc;
		}catch (NickNeonPainter$NullPointerException ex) {
			return null;
		}
		
	}
	
	/**
	 * Recursively splits engnick at a random non-space character. The part before it is emitted
	 * lit at x, the dark character from the previous level follows, and the rest is passed on with
	 * x advanced past both. On the last pick the remainder is emitted lit and the picked character
	 * dark. For example, picking index 3 of "NeonNick" with one pick gives on "Neo" at 0, on
	 * "Nick" after the width of "Neon", and off "n" at the width of "Neo".
	 */
	private final ArrayList<String> buildNeonSegments(
			String origEngNick,
			String engnick,
			Graphics g, int x, int y, int segments, String prename, int prenamex, int period) {
		ArrayList<String> ssgclist = new ArrayList<>();
		if (engnick != null && !engnick.isEmpty()) {
			// The seed changes every 2*period ms, so the chosen characters stay fixed that long.
			// For period 600000, that is 1200000 ms.
			long seed = (System.currentTimeMillis() + origEngNick.hashCode()) / (period << 1);

			// Every recursion level reseeds with the same value, so repeated frames within that
			// span produce the same picks.
			random.setSeed(seed);
			int nextInt = random.nextInt(engnick.length());

			int maxTries = 0;

			// Up to 10 redraws look for a non-space character; past that, this level returns with
			// only the pending dark character and adds none of engnick.
			while (engnick.charAt(nextInt) == ' ') {
				nextInt = random.nextInt(engnick.length());
				maxTries ++;
				if (maxTries > 10) {
					if (prename != null) {
						ssgclist.add("off");
						ssgclist.add(""+prenamex);
						ssgclist.add(prename);
					}
					return ssgclist;
				}
			}
			String prerem = engnick.substring(0, nextInt);
			String rem = engnick.substring(nextInt, nextInt + 1);
			String postrem = engnick.substring(nextInt + 1, engnick.length());

			int preremw = g.getFontMetrics().stringWidth(prerem);
			int remw = g.getFontMetrics().stringWidth(rem);

			if (!prerem.isEmpty()) {
				ssgclist.add("on");
				ssgclist.add(""+x);
				ssgclist.add(prerem);
			}
			if (prename != null) {
				ssgclist.add("off");
				ssgclist.add(""+prenamex);
				ssgclist.add(prename);
			}
			engnick = postrem;
			segments--;
			if (segments > 0) {
				ssgclist.addAll(buildNeonSegments(origEngNick, engnick, g, x + remw + preremw, y, segments, rem, x + preremw, period));
			} else {
				ssgclist.add("on");
				ssgclist.add(""+(x + remw + preremw));
				ssgclist.add(postrem);

				ssgclist.add("off");
				ssgclist.add(""+(x + preremw));
				ssgclist.add(rem);
			}
		}
		else{
			// An empty remainder (the previous pick was the last character) still emits the
			// pending dark character.
			if (prename != null) {
				ssgclist.add("off");
				ssgclist.add(""+prenamex);
				ssgclist.add(prename);
			}
		}
		return ssgclist;
	}
	
	/**
	 * Length of each split window in chooseNeonSegments.
	 */
	private static final int GLOW_WINDOW_MS = 150;
	private static final int GLOW_PERIOD_MS = 300;

	/**
	 * Draws the lit look by stacking TextEffects.drawText layers at the baseline and 1, 2 or 4 px
	 * below it, with antialiasing switched on only while drawing; here it draws onto the cached
	 * image's graphics.
	 */
	public static void drawNeonGlow(GroupChat chat, Graphics g, int drawX, int drawY, String stringToDraw2) {
		try{
			GraphicsAlpha.setAntialiasing(g,true);
			drawX+=3;

			TextEffects.drawText(g, drawX, drawY + 4, stringToDraw2, 0x3, new Color[] {
					new Color(0x48000000, true), new Color(0x00000000, true) });
			TextEffects.drawText(g, drawX, drawY + 4, stringToDraw2, 0x0, new Color[] { new Color(0xdc000000, true) });
			TextEffects.drawText(g, drawX, drawY, stringToDraw2, 0xb, new Color[] { new Color(0x14ffffff, true), new Color(0x07eb78eb, true),
					new Color(0x00ff00ff, true) });
			TextEffects.drawText(g, drawX, drawY, stringToDraw2, 0x0, new Color[] { new Color(0xdcffffff, true) });
			TextEffects.drawText(g, drawX, drawY, stringToDraw2, 0x4, new Color[] { new Color(0xbefe96ff, true),
					new Color(0x28e664e6, true), new Color(0x009b009d, true) });
			TextEffects.drawText(g, drawX, drawY + 2, stringToDraw2, 0x0, new Color[] { new Color(0x80000000, true) });
			TextEffects.drawText(g, drawX, drawY + 1, stringToDraw2, 0x0, new Color[] { new Color(0xb400b4, false) });
			TextEffects.drawText(g, drawX, drawY, stringToDraw2, 0x0, new Color[] { new Color(0xe1ffffff, true) });
			
			GraphicsAlpha.setAntialiasing(g,false);
		}catch (NickNeonPainter$NullPointerException ex) {
		
		}
	}
	
	/**
	 * Same scheme as drawNeonGlow with fewer layers; used for segments whose state is not "on".
	 */
	public static void drawNeonShadow(GroupChat chat,Graphics g, int drawX, int drawY, String stringToDraw2) {
		try{
			GraphicsAlpha.setAntialiasing(g,true);
			drawX+=3;
			
			TextEffects.drawText(g, drawX, drawY + 4, stringToDraw2, 0x3, new Color[] { new Color(0x16000000, true), new Color(0x00000000, true) });
			TextEffects.drawText(g, drawX, drawY + 4, stringToDraw2, 0x0, new Color[] { new Color(0x14000000, true) });
			TextEffects.drawText(g, drawX, drawY + 2, stringToDraw2, 0x0, new Color[] { new Color(0x80000000, true) });
			TextEffects.drawText(g, drawX, drawY + 1, stringToDraw2, 0x0, new Color[] { new Color(0xb400b4,false) });
			TextEffects.drawText(g, drawX, drawY, stringToDraw2, 0x0, new Color[] { new Color(0x64ffffff, true) });
			GraphicsAlpha.setAntialiasing(g,false);
		}catch (NickNeonPainter$NullPointerException ex) {
			
		}
	}
	
	/**
	 * Nick characters per picked dark character in splitNeonSegments.
	 */
	private static final int CHARS_PER_SEGMENT = 8;

	private static final String FONT_PATH = "fonts/Miniver-Regular.ttf";
	
	private HyperList list;
	private Random random;
	
	private final static long ONE_MINUTE_MS = 60 * 1000;
	/**
	 * Bucket length used to reseed the period in drawNeonImage.
	 */
	private final static long FIFTEEN_MINUTES_MS = 15 * ONE_MINUTE_MS;

	public boolean paintOverAll(Graphics g, PaintConfig paintConfig) {
		return true;
	}

	public boolean paintOverNick(Graphics g, PaintConfig paintConfig) {
		return false;
	}

	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig paintConfig) {
		return false;
	}

	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	public boolean drawDefaultBackground() {
		return false;
	}

	public boolean drawDefaultNick() {
		return false;
	}

}
