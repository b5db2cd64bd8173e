/*
 * Paints each nick in the font at FONT_PATH, white over a translucent dark pass, on top of an
 * animated light background that is blue or plain depending on the nick's value in nicks.
 * paintBackground keeps one timed animation per realWord in activeFrames. After four seconds it
 * moves that animation to fadingFrames, so the next call starts a fresh one. While the fresh one
 * cannot draw, the previous animation is drawn in its place. drawDefaultNick returns false because
 * paintNick draws the text itself.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.ShowbizNickPainter$IOException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;

public class ShowbizLightNickPainter implements SpecialHyperlistEntryPainterNG {

	private static final String FONT_PATH = "fonts/FredokaOne-Regular.ttf";
	private GroupChat chat;
	private HyperList hyperList;
	private KImage lightImage;
	private KImage blueImage;
	/**
	 * Maps realWord to a style value set through setNicks; only the value "blue" selects the blue
	 * animation.
	 */
	private Map<String, String> nicks;
	
	/**
	 * Animations currently running, keyed by realWord, together with their creation time.
	 */
	private Map<String, TimedFrame> activeFrames = new HashMap<>();
	/**
	 * The last expired animation per realWord, drawn only as a fallback.
	 */
	private Map<String, AnimatedImage> fadingFrames = new HashMap<>();
	
	public ShowbizLightNickPainter(GroupChat chat, HyperList hyperList) {
		super();
		this.chat = chat;
		this.hyperList = hyperList;
		lightImage = chat.getImageFromCacheOrInitAsyncLoading("pics/features/showbiz/showbiz_light-ani...alwayscopy.gif", hyperList);
		blueImage = chat.getImageFromCacheOrInitAsyncLoading("pics/features/showbiz/showbiz_light-ani_blue...alwayscopy.gif", hyperList);
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		try {
			this.nicks = nicks;
		} catch (ShowbizNickPainter$IOException e) {
		}
	}

	private final boolean isBlue(String realWord) {
		try {
			return "blue".equals(nicks.get(realWord));
		} catch (ShowbizNickPainter$IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean paintNick(Graphics graphics, PaintConfig paintConfig) {
		try {
			Font orgFont = graphics.getFont();
			// The nick font keeps the size of the current font.
			graphics.setFont(chat.getFont(FONT_PATH, false, false, orgFont.getSize()));
			
			Color txtColor = new Color(255,255,255,255);
			graphics.setColor(txtColor);
			// First pass of the shown word in translucent black (alpha 67), 5 px right like the
			// main text; the white pass follows on top.
			TextEffects.drawText(graphics, paintConfig.drawX + 5, paintConfig.drawY, paintConfig.shownWord, 2, new Color[] {
				new Color(0,0,0,67)
			});
			boolean result = TextPaintUtils.drawWordShifted(graphics, paintConfig, txtColor, false, 5);

			// The original font is put back so that later painting with this Graphics is not
			// affected.
			graphics.setFont(orgFont);
			
			return result;
		} catch (ShowbizNickPainter$IOException e) {
			return false;
		}
	}

	@Override
	public boolean paintOverNick(Graphics graphics, PaintConfig paintConfig) {

		return false;
	}

	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}
	
	@Override
	public boolean paintOverNickUnderIcons(Graphics graphics, PaintConfig paintConfig) {

		return false;
	}

	@Override
	public boolean paintOverAll(Graphics graphics, PaintConfig paintConfig) {

		return false;
	}

	@Override
	public boolean drawDefaultNick() {

		return false;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics graphics, PaintConfig paintConfig) {
		long now = System.currentTimeMillis();
		final String realWord = paintConfig.realWord;
		TimedFrame timedFrame = activeFrames.get(realWord);
		// A new copy is made only when the nick has no active animation, which happens on the
		// first paint and after each four-second expiry.
		if (timedFrame == null) {
			KImage animationImage;
			if (isBlue(paintConfig.realWord)) {
				animationImage = blueImage.copyForAlwaysCopy(new ImageObserver[] { hyperList });
			} else {
				animationImage = lightImage.copyForAlwaysCopy(new ImageObserver[] { hyperList });
			}
			timedFrame = new TimedFrame(new AnimatedImage(1, null, animationImage));
			activeFrames.put(realWord, timedFrame);
		} 
		
		int fx = paintConfig.drawX;
		// The animation is drawn 17 px above the text baseline.
		int fy = paintConfig.drawY - 17;
		if (!timedFrame.frame.draw(graphics, fx, fy, hyperList)) {
			// fall back to the previous animation of this nick
			AnimatedImage fadingFrame = fadingFrames.get(realWord);
			// Nothing is drawn if the nick has no earlier animation.
			if (fadingFrame != null) {
				fadingFrame.draw(graphics, fx, fy, hyperList);
			}
		}
		// For example, a frame created at 1000 ms is retired on the first paint after 5000 ms; it
		// replaces any older fading frame for that nick.
		if (timedFrame.createdMillis + 4000 < now) {
			activeFrames.remove(realWord);
			fadingFrames.put(realWord, timedFrame.frame);
		}
		
		return true;
	}
	
	
	/**
	 * Pairs an animation with the wall-clock millisecond it was created, using the same clock that
	 * paintBackground reads for now.
	 */
	private static class TimedFrame {
		
		public AnimatedImage frame;
		public long createdMillis;
		
		public TimedFrame(AnimatedImage frame) {
			super();
			this.frame = frame;
			this.createdMillis = System.currentTimeMillis();
		}
	}
}
