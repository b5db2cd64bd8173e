/*
 * Draws a nick in two parts with a fixed gap between them and places a hat image at the end of the
 * first part, both behind and in front of the text. paintBackground draws the back image,
 * paintNick draws the text itself (drawDefaultNick returns false), and paintOverNick draws the
 * front image at the same position. setNicks ignores its map, so the hat is drawn for every nick
 * this painter is asked to paint.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.ChannelClownPainter$Exception;

import java.awt.Graphics;
import java.util.Map;

public class NickHatPainter implements SpecialHyperlistEntryPainterNG {
	/**
	 * hatShiftY lifts the hat above drawY, nickInset pulls it 14 px back from the end of the nick,
	 * and gapWidth separates the nick from the text after it.
	 */
	private final static int hatShiftX = 11;
	private final static int hatShiftY = 29;
	public final static int zeroOffset = 0;
	public final static int gapWidth = 12;
	public final static int nickInset = -14;
	private final static String foregroundPath = "pics/features/channelclown/nick_hat_foreground.png";
	private final static String backgroundPath = "pics/features/channelclown/nick_hat_background.png";
	private HyperList hyperList;

	private KImage foregroundImage;
	private KImage backgroundImage;

	public NickHatPainter(GroupChat groupchat, HyperList hyperList) {
		this.hyperList = hyperList;
		foregroundImage = groupchat.getImageFromCacheOrInitAsyncLoading(
				foregroundPath, hyperList);
		backgroundImage = groupchat.getImageFromCacheOrInitAsyncLoading(
				backgroundPath, hyperList);
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		/* empty */
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			// draw nick text
			String realWord = config.shownWord.substring(0,
					config.realWord.length());
			String attrString = config.shownWord.substring(realWord.length());
			int xDrawOffset = leadingOffset(realWord);
			g.drawString(realWord, config.drawX + xDrawOffset, config.drawY);
			xDrawOffset += g.getFontMetrics().stringWidth(realWord);
			xDrawOffset += gapAfterNick(realWord);
			g.drawString(attrString, config.drawX + xDrawOffset, config.drawY);
			xDrawOffset += g.getFontMetrics().stringWidth(attrString);
			// The width is nick plus 12 plus the rest, for example 40 + 12 + 20 = 72. True is
			// returned only when this differs from the stored rectangle width, which is then
			// updated.
			if (config.r.width != xDrawOffset) {
				config.r.width = xDrawOffset;
				return true;
			}
			return false;
		} catch (ChannelClownPainter$Exception e) {
			return false;
		}
	}

	/**
	 * Both helpers ignore the nick and return constants, so the gap is always 12 and the leading
	 * offset always 0.
	 */
	private final int gapAfterNick(String nick) {
		return gapWidth;
	}

	private final int leadingOffset(String nick) {
		return zeroOffset;
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig config) {
		try {
			// draw hat image
			drawHatImage(config, true, g);
			return false;
		} catch (ChannelClownPainter$Exception e) {
			return false;
		}
	}

	private final void drawHatImage(PaintConfig config, boolean foreground,
			Graphics g) {
		try {
			KImage image;
			if (foreground) {
				image = foregroundImage;
			} else {
				image = backgroundImage;
			}
			// With a nick 40 px wide, the hat starts at drawX + 26, so it overlaps the nick's last
			// 14 px.
			int xShift = g.getFontMetrics().stringWidth(config.realWord) + nickInset;
			g.drawImage(image.getImage(), config.drawX + xShift, config.drawY
					- hatShiftY, hyperList);
		} catch (ChannelClownPainter$Exception e) {
			return;
		}
	}

	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	@Override
	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig config) {
		return false;
	}

	@Override
	public boolean paintOverAll(Graphics g, PaintConfig config) {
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
	public boolean paintBackground(Graphics g, PaintConfig config) {
		try {
			drawHatImage(config, false, g);
			return false;
		} catch (ChannelClownPainter$Exception e) {
			return false;
		}
	}
}
