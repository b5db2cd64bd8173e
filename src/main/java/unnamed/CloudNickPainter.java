/*
 * Draws a clouds image behind each nick that slides in from the right the first time the nick is
 * painted and then rests just left of the text. paintNick records the first paint time for each
 * realWord in startTimes, derives the horizontal position from the time elapsed since then, and
 * draws the image. The regular nick is still drawn because drawDefaultNick returns true.
 * forgetStartTime drops a nick's entry so its next paint starts the slide again.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.SnowNickPainter$NullPointerException;

import java.awt.Graphics;
import java.util.Hashtable;
import java.util.Map;

public class CloudNickPainter implements SpecialHyperlistEntryPainterNG {

	/**
	 * now and startTime are compared against NANOS_PER_SECOND * 5, so the timestamps from
	 * TimeUtils.now are treated as nanoseconds.
	 */
	private static final long NANOS_PER_MILLI = 1000000;
	private static final long NANOS_PER_SECOND = NANOS_PER_MILLI*1000;

	/**
	 * Pixel offsets: the image sits CLOUD_OFFSET_X left of the already shifted text x and
	 * CLOUD_OFFSET_Y above the baseline.
	 */
	private static final int CLOUD_OFFSET_X = 18;
	private static final int CLOUD_SHIFT_X = 10;
	private static final int CLOUD_OFFSET_Y = 35;
	private static final String CLOUDS_PATH = "pics/features/schneewehe/clouds.png";
	
	private KImage cloudsImage;
	private HyperList hyperList;
	
	/**
	 * First paint time per realWord; Hashtable rejects null keys, so realWord must not be null.
	 */
	private Hashtable<String, Long> startTimes = new Hashtable<String, Long>();
	
	public CloudNickPainter(GroupChat chat, HyperList hyperList) {
		super();
		this.hyperList = hyperList;
		
		// The image may still be loading; hyperList is passed as the observer that is told when
		// the image is ready.
		this.cloudsImage = chat.getImageFromCacheOrInitAsyncLoading(CLOUDS_PATH, hyperList);
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		
	}

	@Override
	public boolean paintNick(Graphics graphics, PaintConfig paintConfig) {

		int wordWidth = graphics.getFontMetrics().stringWidth(paintConfig.shownWord);
		paintConfig.r.width = wordWidth;
		// The text moves 10 px right, while the hit rectangle moves 13 px.
		paintConfig.drawX += CLOUD_SHIFT_X;
		paintConfig.r.x += CLOUD_SHIFT_X + 3;
		
		
		long now = TimeUtils.now();
		
		Long startTime = startTimes.get(paintConfig.realWord);
		// A stored zero counts as never started, so the slide begins anew.
		if (startTime == null || startTime == 0) {
			startTime = now;
			startTimes.put(paintConfig.realWord, startTime);
		}
		
		int currentX;
		
		// the clouds slide in from the right during the first five seconds
		if (now - startTime < NANOS_PER_SECOND * 5) {
			float progress = TimeUtils.progress(startTime, 5000.0);
			// With drawX 110, the resting x is 92; at progress 0 the image starts at 242, at
			// progress 0.5 it is at 167, and at progress 1 it reaches 92.
			currentX = (int) (paintConfig.drawX - CLOUD_OFFSET_X + 150.0f * (1.0f - progress));
		} else {
			currentX = paintConfig.drawX - CLOUD_OFFSET_X;
		}
		
		graphics.drawImage(cloudsImage.getImage(), currentX, paintConfig.drawY - CLOUD_OFFSET_Y, hyperList);
		
		return true;
		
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

		return true;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics graphics, PaintConfig paintConfig) {

		return false;
	}
	
	/**
	 * The next paintNick for this realWord stores a new start time and replays the slide.
	 */
	public void forgetStartTime(String realWord) {
	    try {
	        startTimes.remove(realWord);
	    } catch(SnowNickPainter$NullPointerException e) {
	    }
	}
	
}
