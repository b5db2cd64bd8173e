/*
 * Draws a tilted star image in front of each nick in a list and shifts the nick text right to make
 * room. paintBackground finds the nick's position in the list to vary the horizontal offset and
 * derives a fixed tilt from the nick's hash code. It picks one of two star images using the
 * attribute map passed to setNicks, and restores the graphics state afterward. The nick text is
 * left to the default drawing.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.FairylightsPainter$IOException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Map;

public class FairyLightsNickPainter implements SpecialHyperlistEntryPainterNG {
	private GroupChat groupChat;
	/**
	 * Maps each nick to an attribute string, where a value ending in ":s" selects the first star
	 * image. It must be set through setNicks before paintBackground, which calls get on it.
	 */
	private Map<String, String> wordTypes;
	private HyperList hyperList;

	public FairyLightsNickPainter(GroupChat groupChat, HyperList hyperList) {
		this.groupChat = groupChat;
		this.hyperList = hyperList;
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig config) {
		return false;
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig config) {
		return false;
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
		return true;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig config) {
		// draw a rotated star image in front of the nick
		String word = config.realWord;
		Graphics2D g2 = (Graphics2D) g;

		GroupFrame gf = hyperList.getGroupFrame();
		// Stays -1 when the list has no group frame or does not contain the nick.
		int nickIndex = -1;
		if (null != gf) {
			String[] texts = hyperList.getItems();
			for (int i = 0; i < texts.length; i++) {
				if (word.equals(texts[i])) {
					nickIndex = i;
					break;
				}
			}
		}

		// Copies of the transform and hints are restored in the finally block, so an exception
		// while drawing the star still leaves the Graphics unchanged.
		AffineTransform trans = new AffineTransform(g2.getTransform());
		RenderingHints rh = (RenderingHints) g2.getRenderingHints().clone();
		// Ranges from -9 to 3 px, truncated toward zero, e.g. nickIndex -1 gives sin(-1) * 6 - 3 ≈
		// -8.05, so -8.
		int offsetXMove = (int) ((Math.sin(nickIndex) * 6) - 3);
		try {
			AffineTransform tempTrans = new AffineTransform(g2.getTransform());
			int midXMove = 14;
			tempTrans.translate(config.drawX + /* xOffset */+3 + midXMove
					+ offsetXMove,
					(config.drawY - 19 + /* yOffset */+midXMove));
			// Rotates by (|hash| % 60 - 30) degrees, which is between -30 and 29 degrees for every
			// hash code except Integer.MIN_VALUE. The later translate by -14 makes the point 14 px
			// into the image the pivot.
			tempTrans
					.concatenate(AffineTransform.getRotateInstance(((Math
							.abs(word.hashCode())) % 60 - 30)
							/ 360. * Math.PI * 2));
			tempTrans.translate(-midXMove, -midXMove);
			g2.setTransform(tempTrans);
			GraphicsAlpha.setAntialiasing(g2, true);

			// A nick with no entry yields the text "null" and so gets the second star image.
			String attr = String.valueOf(wordTypes.get(word));
			String path;
			if (attr.endsWith(":s")) {
				path = "pics/features/fairylights/star_1st.png";
			} else {
				path = "pics/features/fairylights/star_succ.png";
			}
			KImage fairyImage = groupChat.getImageFromCacheOrInitAsyncLoading(
					path, hyperList.inhalt);
			fairyImage.paint(g2, 0, 0, hyperList.inhalt);
		} finally {
			g2.setTransform(trans);
			g2.setRenderingHints(rh);
		}

		// now return to normal nick drawing
		int width = 32;
		// The total shift is the 32 px star slot plus the jitter, for example -8 + 32 = 24 px.
		offsetXMove += width;
		config.drawX += offsetXMove;
		config.r.x += offsetXMove;
		config.r.width = g2.getFontMetrics().stringWidth(config.shownWord);

		return false;
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		try {
			this.wordTypes = nicks;
		} catch (FairylightsPainter$IOException e) {
			return;
		}
	}
}
