/*
 * Draws a vine frame around each nick. Its look depends on a per-nick state string of the form
 * "type:health" supplied through setNicks, which must run before the paint methods because they
 * read states. Each state maps to a StateImages bundle, loaded once per "type/health" key and
 * cached in imagesByKey. paintNick and paintBackground first call imagesReady; until every needed
 * image has a positive size they skip painting and return true. Type 0 puts only a left and a
 * right piece around the word, while other types repeat a center piece between them, counted by
 * computePieceCount. NickState supplies the vertical offset, piece width and spacing used for
 * placement.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.IvyPainter$NullPointerException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

public class IvyStatePainter implements SpecialHyperlistEntryPainterNG {
	private GroupChat chat;
	private HyperList hyperList;

	/**
	 * Keyed by real word and replaced as a whole by each setNicks call.
	 */
	private Map<String, NickState> states;

	/**
	 * One image bundle per "type/health" key, shared by every nick in that state.
	 */
	private Map<String, StateImages> imagesByKey = new HashMap<String, StateImages>();

	public IvyStatePainter(GroupChat chat, HyperList hyperList) {
		this.chat = chat;
		this.hyperList = hyperList;
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		try {
			Map<String, NickState> map = new HashMap<String, NickState>();

			for (String nick : nicks.keySet()) {
				// For example, the value "2:5" becomes type 2 with health 5.
				map.put(nick, new NickState(nicks.get(nick)));
			}

			this.states = map;
		} catch (IvyPainter$NullPointerException e) {
			return;
		}
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			NickState state = this.states.get(config.realWord);

			if (!this.imagesReady(state)) {
				return true;
			}

			// imagesReady has just ensured a bundle exists for this key.
			int textOffset = this.imagesByKey.get(state.key()).textOffsetFor(g, config.shownWord);

			// Type 0 draws plain text, type 1 light green text with a 1 px black outline, and any
			// other type white text with a 2 px black and a 1 px green outline.
			if (state.type == 0) {
				return TextPaintUtils.drawWordAt(g, config, textOffset);
			} else if (state.type == 1) {
				return TextPaintUtils.drawWordWithOutline(g, config, new Color(197, 254, 195, 255), true, textOffset, new Color(0, 0, 0, 255), 1);
			} else {
				return TextPaintUtils.drawWordWithTwoOutlines(g, config, new Color(255, 255, 255, 255), true, textOffset, new Color(0, 0, 0, 255), 2, new Color(83, 184, 72, 255), 1);
			}
		} catch (IvyPainter$NullPointerException e) {
			return false;
		}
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
		return false;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig config) {
		try {
			NickState state = this.states.get(config.realWord);

			if (!this.imagesReady(state)) {
				return true;
			}

			StateImages images = this.imagesByKey.get(state.key());

			if (state.type == 0) {
				this.drawLeftAligned(g, config, images);
			} else {
				this.drawRepeated(g, config, images);
			}

			return false;
		} catch (IvyPainter$NullPointerException e) {
			return false;
		}
	}

	private final boolean imagesReady(NickState state) {
		try {
			// Bundles are created lazily on first request and cached, so each key's images are
			// requested only once.
			String key = state.key();

			StateImages images = this.imagesByKey.get(key);

			if (images != null) {
				return images.isReady();
			}

			images = new StateImages(state);

			this.imagesByKey.put(key, images);

			return images.isReady();
		} catch (IvyPainter$NullPointerException e) {
			return false;
		}
	}

	private final void drawLeftAligned(Graphics g, PaintConfig config, StateImages images) {
		try {
			int wordWidth = g.getFontMetrics().stringWidth(config.shownWord);

			// left piece
			this.drawPart(g, config, images.state, images.leftPiece, config.drawX);

			// right piece
			int rightX = config.drawX + images.state.pieceWidth() + wordWidth - images.rightPiece.getWidth(null) + images.state.pieceSpacing();
			// Places the right piece so that its right edge sits at drawX + pieceWidth + wordWidth
			// + pieceSpacing; for type 0 at health 5 that is drawX + wordWidth + 26.
			this.drawPart(g, config, images.state, images.rightPiece, rightX);
		} catch (IvyPainter$NullPointerException e) {
			return;
		}
	}

	private final void drawRepeated(Graphics g, PaintConfig config, StateImages images) {
		try {
			int width = g.getFontMetrics().stringWidth(config.shownWord);
			// The count comes from the loaded image widths, so it matches textOffsetFor for the
			// same word.
			int count = images.pieceCountForWidth(width);

			int x = config.drawX;

			// left piece
			x = this.drawPart(g, config, images.state, images.leftPiece, x);

			// center pieces
			for (int i = 0; i < count; i++) {
				// drawPart returns the x just past each part, so the parts are laid edge to edge.
				x = this.drawPart(g, config, images.state, images.centerPiece, x);
			}

			// right piece
			x = this.drawPart(g, config, images.state, images.rightPiece, x);
		} catch (IvyPainter$NullPointerException e) {
			return;
		}
	}

	private final int drawPart(Graphics g, PaintConfig config, NickState state, KImage part, int x) {
		try {
			// The top y is drawY minus the state's heightOffset.
			g.drawImage(part.getImage(), x, config.drawY - state.heightOffset(), hyperList);

			return x + part.getWidth(null);
		} catch (IvyPainter$NullPointerException e) {
			return 0;
		}
	}

	/**
	 * Holds the images for one state. Part numbers follow the file names: types above 0 use parts
	 * 1, 2 and 3 as left, center and right, while type 0 uses part 1 as left and part 2 as right,
	 * with no center.
	 */
	private class StateImages {
		public final NickState state;
		public final KImage leftPiece;
		public final KImage centerPiece;
		public final KImage rightPiece;

		public StateImages(NickState state) {
			this.state = state;

			leftPiece = this.loadPart(state, 1);

			if (state.type > 0) {
				centerPiece = this.loadPart(state, 2);
				rightPiece = this.loadPart(state, 3);
			} else {
				centerPiece = null;
				rightPiece = this.loadPart(state, 2);
			}
		}

		/**
		 * A null centerPiece counts as ready, which covers type 0. Every other image needs a
		 * positive width and height.
		 */
		public boolean isReady() {
			return (leftPiece.getWidth(null) > 0 && leftPiece.getHeight(null) > 0)
					&& (centerPiece == null || (centerPiece.getWidth(null) > 0 && centerPiece.getHeight(null) > 0))
					&& ((rightPiece.getWidth(null) > 0 && rightPiece.getHeight(null) > 0));
		}

		public int textOffsetFor(Graphics g, String shownWord) {
			try {
				if (state.type == 0) {
					// Type 0 text starts pieceWidth px after drawX, the same term drawLeftAligned
					// adds before the word.
					return state.pieceWidth();
				}

				int leftWidth = leftPiece.getWidth(null);
				int centerWidth = centerPiece.getWidth(null);
				int rightWidth = rightPiece.getWidth(null);

				int wordWidth = g.getFontMetrics().stringWidth(shownWord);

				int count = this.computePieceCount(leftWidth, centerWidth, rightWidth, wordWidth);

				int width = leftWidth + (count * centerWidth) + rightWidth;

				// For types 1 and 2 the integer quotient pieceSpacing() / pieceWidth() is 1 for
				// every health value, so the divisor is 2.0 and the word is centered in the frame.
				return (int) ((width - wordWidth) / (2.0 * (state.pieceSpacing() / state.pieceWidth())));
			} catch (IvyPainter$NullPointerException e) {
				return 0;
			}
		}

		public int pieceCountForWidth(int width) {
			try {
				int leftWidth = leftPiece.getWidth(null);
				int centerWidth = centerPiece.getWidth(null);
				int rightWidth = rightPiece.getWidth(null);

				return this.computePieceCount(leftWidth, centerWidth, rightWidth, width);
			} catch (IvyPainter$NullPointerException e) {
				return 0;
			}
		}

		/**
		 * Example: with word width 60, type 1 at health 5 (width 12, spacing 12), and parts 20, 10
		 * and 20 px wide, the result is round((60 + 24 - 40) / 10.0) = 4. That gives a frame of 80
		 * and a text offset of 10. Both callers run after isReady has required a positive center
		 * width.
		 */
		public int computePieceCount(int leftWidth, int centerWidth, int rightWidth, int width) {
			try {
				return (int) Math.round((double) (width + state.pieceWidth() + state.pieceSpacing() - leftWidth - rightWidth) / centerWidth);
			} catch (IvyPainter$NullPointerException e) {
				return 0;
			}
		}

		private final KImage loadPart(NickState state, int part) {
			try {
				StringBuilder filename = new StringBuilder();

				filename.append("pics/features/ivy/");
				// The file type number is one-based, so type 0, health 5, part 1 loads
				// nick_state_1_health_5_part_1.png.
				filename.append("nick_state_").append(state.type + 1);
				filename.append("_health_").append(state.health);
				filename.append("_part_").append(part);
				filename.append(".png");

				return chat.getImageFromCacheOrInitAsyncLoading(filename.toString(), hyperList);
			} catch (IvyPainter$NullPointerException e) {
				return null;
			}
		}
	}

	private class NickState {
		public final int type;
		public final int health;

		public NickState(String str) {
			// Expects "type:health" with integer parts; anything after a second colon is ignored.
			String[] parts = str.split(":");

			type = Integer.valueOf(parts[0]);
			health = Integer.valueOf(parts[1]);
		}

		public String key() {
			try {
				return type + "/" + health;
			} catch (IvyPainter$NullPointerException e) {
				return null;
			}
		}

		/**
		 * Health 5 gets the larger value of each pair, and every other health shares the smaller
		 * one. Types outside 0 to 2 get 0 from all three tables.
		 */
		public int heightOffset() {
			if (type == 0) {
				return health == 5 ? 8 : 5;
			} else if (type == 1) {
				return health == 5 ? 13 : 10;
			} else if (type == 2) {
				return health == 5 ? 23 : 20;
			}

			return 0;
		}

		public int pieceWidth() {
			if (type == 0) {
				return health == 5 ? 13 : 10;
			} else if (type == 1) {
				return health == 5 ? 12 : 9;
			} else if (type == 2) {
				return health == 5 ? 10 : 8;
			}

			return 0;
		}

		public int pieceSpacing() {
			if (type == 0) {
				return health == 5 ? 13 : 10;
			} else if (type == 1) {
				return health == 5 ? 12 : 11;
			} else if (type == 2) {
				return health == 5 ? 12 : 10;
			}

			return 0;
		}
	}
}
