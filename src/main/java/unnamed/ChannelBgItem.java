package unnamed;

import base.smileyfeatures.SFChannelBGItem$NullPointerException;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

/** 
 * Base class for animated channel background items.
 */
public abstract class ChannelBgItem {
	
	/**
	 * Time constants are in nanoseconds to match nowNanos.
	 */
	public static final long NANOS_PER_MILLI = 1000 * 1000;
	public static final long NANOS_PER_MICRO = 1000;
	public static final long NANOS_PER_SECOND = NANOS_PER_MILLI * 1000;
	
	
	public final String primaryText;
	public final String secondaryText;
	public final int index;
	/**
	 * Lifecycle flags: enabled while the entry animation runs, done once markDone is called, and
	 * fadeFinished when the exit fade has ended.
	 */
	public boolean enabled;
	public boolean done = false;
	public boolean selected;
	public boolean fadeFinished = false;
	
	/* start hit testing members */
	
	public int width = 0;
	public int height = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	
	/* end hit testing members */

	public abstract ChannelBgLayout.ScalePair getScale();
	/**
	 * width and height here are the screen size, not the hit box fields.
	 */
	public abstract void paint(Graphics g, int width, int height, ImageObserver io, ChannelStarSprite sprite);
	public abstract String getMarkup();
	public abstract Hashtable getAttributes();
	public abstract String getCacheKey();
	
	public ChannelBgItem(String primaryText, String secondaryText, int index, boolean enabled) {
		this.primaryText = primaryText; this.secondaryText = secondaryText;
		this.index = index; this.enabled = enabled;
	}

	public String getPrimaryText() {
		return primaryText;
	}
	
	public String getSecondaryText() {
		return secondaryText;
	}
	
	public Integer getIndex() {
		try { return index; } catch(SFChannelBGItem$NullPointerException npe) { return null; }
	}
	
	public void markDone() {
		try { done = true; } catch(SFChannelBGItem$NullPointerException npe) { }
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isDone() {
		return done;
	}
	
	public boolean isFadeFinished() {
		return fadeFinished;
	}
	
	public void setSelected(boolean selected) {
		try { this.selected = selected; } catch(SFChannelBGItem$NullPointerException e) { }
	}

	/**
	 * Returns true if the given (x,y) lies within this item's bounding box.
	 * 
	 * @param x Horizontal position to test.
	 * @param y Vertical position to test.
	 * @param width Width of current screen.
	 * @return True if the given x and y fall inside this item's boundaries.
	 */
	public boolean hitTest(int x, int y, int width) {
		try { return getBounds(width).contains(x, y); } catch(SFChannelBGItem$NullPointerException e) { return false; }
	}

	/**
	 * Returns a given item's bounding box.
	 * 
	 * @param width Current screen width.
	 * @return A bounding box based on the current screen width.
	 */
	public Rectangle getBounds(int width) {
		// getScale must not return null here. Example: screen width 1000, factor 0.25, baseY 10
		// and offsets of 10 give a 105 x 48 box at (260, 20).
		try {
			return new Rectangle(
					(int)(width * getScale().factor) + offsetX,
					(int)(getScale().baseY) + offsetY,
					this.width, this.height);
		} catch(SFChannelBGItem$NullPointerException e) {
			return null;
		}
	}
	
	/**
	 * Returns true if this item blocks others from animating.
	 * Defaults to false.
	 * 
	 * @return true if the animation should be blocked
	 */
	public boolean isAnimationBlocked(){ return false; }

	/**
	 * This is the single time source for all items, and its values are only compared and
	 * subtracted.
	 */
	public static long nowNanos() {
		return TimeUtils.now();
	}
	
}
