/*
 * Draws a paper slip with a text label on a channel background and steps it through timed phases,
 * also building the pulldown markup that belongs to it. On every frame paint picks the phase from
 * the enabled, flashing and inherited done flags. An enabled slip fades in and then sets flashing.
 * The flash brightens it for 4 s and then hands over to a dimmed idle state. Once done is set it
 * slides down to the bottom edge and sets fadeFinished. Phase start times, the markup, the
 * attributes and the cache key are all filled in lazily on first use. Both the attributes and the
 * cache key embed getMarkup's result.
 */
package unnamed;

import base.FontLoadObserver;
import base.KImage;
import base.TextPanel;
import base.module.FontCache;
import base.module.Server;
import base.smileyfeatures.SFChannelBGPostIt$ParseException;
import unnamed.MotionCurves.ScreenPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PostitOverlay extends ChannelBgItem implements FontLoadObserver {
   /**
    * Slots looked up by index in getScale. x is a fraction of the paint area's width and y is a
    * pixel offset, so with two entries only index 0 or 1 has a slot. For example, index 1 in a
    * 400-pixel-wide area paints at x 260, y 3.
    */
   public static ScreenPoint[] positions;
   private static final String slipPrefix = "features/postit/slip_";
   private static final String imageExtension = ".png";
   /**
    * paintIntro reads oneSecondNanos and fadeInNanos. The 3 s intro end and the 4 s flash and
    * fade-out lengths are written as literals in the paint methods, so changing these constants
    * alone does not retime those phases.
    */
   private static final long visibleNanos = 3000000000L;
   private static final long fadeInNanos = 2000000000L;
   private static final long totalNanos = 4000000000L;
   private static final long riseNanos = 4000000000L;
   private static final long zeroNanos = 0L;
   private static final long oneSecondNanos = 1000000000L;
   /**
    * The same option values appear as literals in getAttributes and getCacheKey, and the two must
    * stay in agreement.
    */
   private static final String optionsSuffix = ".w_104.h_104.location_4.content_";
   private static final String pulldownPrefix = "/openpulldown id_+ ";
   private static final int width2 = 104;
   private static final int height2 = 104;
   private static final int locationCode = 4;
   private static final int offsetY2 = -2;
   private static final String contentKey = "content";
   private static final String widthKey = "w";
   private static final String heightKey = "h";
   private static final String locationKey = "location";
   private static final String offsetYKey = "my";
   private static final String closeMarkup = "<°";
   private static final String markupBeforeLabel = "|/w ";
   private static final String postitMarkup = "°W>{linkhovercolor}<W°°>features/starlight/photo_overlay...w_0.mx_-4.my_8.png<>--<>_h|/ww ";
   private static final String centerMarkup = "<°#°+0000>CENTER<11+9030>_hvon ";
   private static final String fontPath = "fonts/ITCKRIST.TTF";
   private Font font;
   private Font nameFont;
   /**
    * Box handed to the centred text layout inside the 77 by 70 label image.
    */
   private static final int labelWidth = 74;
   private static final int labelHeight = 67;
   /**
    * Alpha for an unselected slip while idle; a selected slip paints fully opaque.
    */
   private static final float dimmedAlpha = 0.7F;
   /**
    * Inserted after the fixed opening sequence in getMarkup.
    */
   private final String headerMarkup;
   private final PostitHost host;
   private KImage slipImage;
   /**
    * These are built by their getters and then kept. attributes and cacheKey both contain markup,
    * so once any of them exists, later changes to the texts do not reach them.
    */
   public String markup;
   public Hashtable attributes;
   public String cacheKey;
   /**
    * Each is 0 until the first frame of its phase stores nowNanos() in it.
    */
   public long introStart;
   public long fadeStart;
   public long flashStart;
   /**
    * Set when the intro ends and cleared after 4 s of flash, which hands paint over to the done or
    * idle branch.
    */
   private boolean flashing;
   private Server server;
   private int slipIndex;
   private EaseOutTransformer transformer;

   static {
      try {
         positions = new ScreenPoint[]{new ScreenPoint(0.3D, 70.0D), new ScreenPoint(0.65D, 3.0D)};
      } catch (SFChannelBGPostIt$ParseException ignored) {
      }

   }

   /**
    * Fixes the item box at 90 by 83 with no offset and loads the slip image by number; for
    * example, slipIndex 3 reads features/postit/slip_3.png. The label font is requested with this
    * object as its load observer. The 15-point Arial font serves only to measure the shortened
    * name in getMarkup.
    */
   public PostitOverlay(String headerMarkup, String primaryText, String secondaryText, int index, boolean enabled, ChannelStarSprite sprite, PostitHost host, int slipIndex) {
      super(primaryText, secondaryText, index, enabled);
      this.slipImage = null;
      this.markup = null;
      this.attributes = null;
      this.cacheKey = null;
      this.introStart = 0L;
      this.fadeStart = 0L;
      this.flashStart = 0L;
      this.flashing = false;
      this.headerMarkup = headerMarkup;
      this.host = host;
      this.slipIndex = slipIndex;
      super.width = 90;
      super.height = 83;
      super.offsetX = 0;
      super.offsetY = 0;
      this.slipImage = sprite.loadImage("features/postit/slip_" + slipIndex + ".png");
      this.server = sprite.getServer();
      this.font = this.server.getFont("fonts/ITCKRIST.TTF", false, false, 10, this);
      this.nameFont = this.server.getFont("Arial", false, false, 15);
      this.transformer = new EaseOutTransformer();
   }

   public int getSlipIndex() {
      return this.slipIndex;
   }

   @Override
   public ScreenPoint getScale() {
      try {
         return positions[super.index];
      } catch (SFChannelBGPostIt$ParseException e) {
         return null;
      }
   }

   // Picks the animation phase: intro, flash, fade-out or idle
   @Override
   public void paint(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      try {
         if (super.enabled) {
            this.paintIntro(graphics, areaWidth, areaHeight, observer, sprite);
         } else if (this.flashing) {
            this.paintFlash(graphics, areaWidth, areaHeight, observer, sprite);
         } else if (super.done) {
            this.paintFadeOut(graphics, areaWidth, areaHeight, observer, sprite);
         } else {
            this.paintIdle(graphics, areaWidth, areaHeight, observer, sprite);
         }
      } catch (SFChannelBGPostIt$ParseException e) {
      }

   }

   private final void paintFlash(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      if (this.flashStart == 0L) {
         this.flashStart = nowNanos();
      }

      float oldAlpha = GraphicsAlpha.getAlpha(graphics);
      // x scales with the area width while y is a fixed pixel value; paintFadeOut and paintIdle
      // compute the same spot.
      double x = areaWidth * this.getScale().x;
      double y = this.getScale().y;
      // progress is used as the elapsed fraction of 4000 ms, so alpha eases from 1.0 to 0.7. For
      // example, 2 s in gives 1 - 0.3 * 0.5 = 0.85.
      GraphicsAlpha.setAlpha(graphics, 1.0F - 0.3F * ChannelStarSprite.progress(this.flashStart, 4000.0D));
      sprite.applyImage(this.slipImage.getImage());
      this.slipImage.paint(graphics, (int)x, (int)y, observer);
      this.paintLabel(graphics, (int)x, (int)y);
      // Restoring the alpha keeps it from leaking into whatever the caller paints next.
      GraphicsAlpha.setAlpha(graphics, oldAlpha);
      // Once 4 s have passed, the next paint falls through to the done or idle branch.
      if (nowNanos() > this.flashStart + 4000000000L) {
         this.flashing = false;
      }

   }

   private final void paintFadeOut(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      try {
         // Only the first fade-out frame enters here. A selected slip is deselected there and its
         // markup is passed to the host once.
         if (this.fadeStart == 0L) {
            this.fadeStart = nowNanos();
            if (this.isSelected()) {
               this.setSelected(false);
               this.host.showMarkup(this.getMarkup());
            }
         }

         // After 4 s only fadeFinished is set and nothing more is drawn.
         if (nowNanos() > this.fadeStart + 4000000000L) {
            super.fadeFinished = true;
         } else if (nowNanos() < this.fadeStart + 0L) {
            int x = (int)((double)areaWidth * this.getScale().x);
            int y = (int)this.getScale().y;
            sprite.applyImage(this.slipImage.getImage());
            this.slipImage.paint(graphics, x, y, observer);
            this.paintLabel(graphics, x, y);
         } else {
            int x = (int)((double)areaWidth * this.getScale().x);
            int startY = (int)this.getScale().y;
            int durationMillis = 4000;
            // Example: startY 70 in a 270-pixel-high area, with the transformer returning 0.5,
            // draws at 70 + 200 * 0.5 = 170.
            float progress = ChannelStarSprite.progress(this.fadeStart + 0L, durationMillis);
            // slides the slip down towards the bottom edge
            int y = (int)(startY + (areaHeight - startY) * this.transformer.transform(progress, durationMillis));
            sprite.applyImage(this.slipImage.getImage());
            this.slipImage.paint(graphics, x, y, observer);
            this.paintLabel(graphics, x, y);
         }
      } catch (SFChannelBGPostIt$ParseException e) {
      }

   }

   private final void paintIdle(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      try {
         float oldAlpha = GraphicsAlpha.getAlpha(graphics);
         if (super.selected) {
            GraphicsAlpha.setAlpha(graphics, 1.0F);
         } else {
            GraphicsAlpha.setAlpha(graphics, dimmedAlpha);
         }

         int x = (int)((double)areaWidth * this.getScale().x);
         int y = (int)this.getScale().y;
         sprite.applyImage(this.slipImage.getImage());
         this.slipImage.paint(graphics, x, y, observer);
         this.paintLabel(graphics, x, y);
         GraphicsAlpha.setAlpha(graphics, oldAlpha);
      } catch (SFChannelBGPostIt$ParseException e) {
      }

   }

   // Draws the handwritten text, rendering it once into a cached image
   private final void paintLabel(Graphics graphics, int x, int y) {
      try {
         // The key combines the name, the selection state, the hash of the text and the font, so
         // each combination is rendered only once and a font that loads later is drawn anew.
         ImageCache.CachedImage label = ImageCache.get(super.primaryText + this.isSelected() + super.secondaryText.hashCode() + this.font.getName());
         if (label == null) {
            // On a cache miss the text is rendered once. The font size is 10 times labelScale,
            // rounded; for example, a scale of 0.8 gives (int)(8.0 + 0.5) = 8.
            label = ImageCache.create(super.primaryText + this.isSelected() + super.secondaryText.hashCode() + this.font.getName(), 77, 70);
            Graphics labelGraphics = label.getGraphics();
            // labelScale measures with this graphics' font metrics, so the 10-point font has to be
            // set before it runs.
            labelGraphics.setFont(this.font);
            GraphicsAlpha.setAntialiasing(labelGraphics, true);
            int fontSize = (int)(10.0F * this.labelScale(labelGraphics, super.secondaryText) + 0.5F);
            Font labelFont = this.server.getFont("fonts/ITCKRIST.TTF", false, false, fontSize);
            TextPanel.paintCenteredTextStatic(labelGraphics, 1.0F, 0, 0, 10, super.secondaryText, Color.black, (byte)2, false, false, 2, 2, new Dimension(labelWidth, labelHeight), false, labelFont);
            // Both branches draw the label 7 px right of and 8 px below the slip's corner.
            graphics.drawImage(label.getImage(), x + 7, y + 8, null);
         } else {
            graphics.drawImage(label.getImage(), x + 7, y + 8, null);
         }
      } catch (SFChannelBGPostIt$ParseException e) {
      }

   }

   // Font scale that fits the widest '#'-separated line and the line count into the slip
   private final float labelScale(Graphics graphics, String text) {
      // Lines are separated by '#', and empty lines are skipped by StringTokenizer. A text with no
      // tokens is measured as one line.
      try {
         // 72 is the line width that fits at scale 1 and 10 the height a line needs. Example with
         // two lines, the widest 90 px: lineHeight = (62 - 4) / 2 = 29 and widthRatio 1.25 beats
         // 10 / 29 ≈ 0.34, so the scale is 0.8. A 20 px widest line would use 0.34 instead, giving
         // about 2.9.
         float referenceWidth = 72.0F;
         float minLineHeight = 10.0F;
         int maxWidth = 0;
         StringTokenizer tokenizer = new StringTokenizer(text, "#", false);
         int lineCount = tokenizer.countTokens();

         while(tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken();
            int lineWidth = graphics.getFontMetrics().stringWidth(line);
            if (lineWidth > maxWidth) {
               maxWidth = lineWidth;
            }
         }

         // Integer division: each line gets an equal share of 62 px after 2 px per line is taken
         // off.
         float lineHeight = (float)((62 - 2 * lineCount) / Math.max(1, lineCount));
         float widthRatio = (float)maxWidth / referenceWidth;
         float heightRatio = minLineHeight / lineHeight;
         widthRatio = widthRatio < heightRatio ? heightRatio : widthRatio;
         // The floor of 0.12 caps the returned scale at about 8.3.
         widthRatio = widthRatio < 0.12F ? 0.12F : widthRatio;
         return 1.0F / widthRatio;
      } catch (SFChannelBGPostIt$ParseException e) {
         return 0.0F;
      }
   }

   private final void paintIntro(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      // The intro clock starts on the first painted intro frame, not at construction.
      if (this.introStart == 0L) {
         this.introStart = nowNanos();
      }

      double x = areaWidth * this.getScale().x;
      double y = this.getScale().y;
      float oldAlpha = GraphicsAlpha.getAlpha(graphics);
      if (nowNanos() < this.introStart + oneSecondNanos) {
         GraphicsAlpha.setAlpha(graphics, 0.0F);
      }

      // During the first three seconds alpha follows progress measured from one second after
      // introStart over 2000 ms, replacing the 0 set above. Later frames keep the caller's alpha.
      if (nowNanos() < this.introStart + oneSecondNanos + fadeInNanos) {
         GraphicsAlpha.setAlpha(graphics, ChannelStarSprite.progress(this.introStart + oneSecondNanos, 2000.0D));
      }

      sprite.applyImage(this.slipImage.getImage());
      this.slipImage.paint(graphics, (int)x, (int)y, observer);
      this.paintLabel(graphics, (int)x, (int)y);
      GraphicsAlpha.setAlpha(graphics, oldAlpha);
      // After 3 s the next paint goes to paintFlash.
      if (nowNanos() > this.introStart + 3000000000L) {
         super.enabled = false;
         this.flashing = true;
      }

   }

   @Override
   public String getMarkup() {
      // Built once: the escaped full name, plus the name passed through TextUtil.truncate with 90
      // px, nameFont and "..." as arguments.
      if (this.markup == null) {
         String name = TextUtil.escape(super.primaryText);
         String shortName = TextUtil.escape(TextUtil.truncate(super.primaryText, 90, this.nameFont, "..."));
         StringBuilder builder = new StringBuilder();
         builder.append("°>{bgImageBox}.noImages.bgColor_W.bgBorderColor_146,48,40<°#°+9030+0001°");
         // Pieces go in this order: header, link block, full name, centring block, shortened name,
         // separator, full name again, closing sequence.
         builder.append(this.headerMarkup);
         builder.append("°W>{linkhovercolor}<W°°>features/starlight/photo_overlay...w_0.mx_-4.my_8.png<>--<>_h|/ww ");
         builder.append(name);
         builder.append("<°#°+0000>CENTER<11+9030>_hvon ");
         builder.append(shortName);
         builder.append("|/w ");
         builder.append(name);
         builder.append("<°");
         this.markup = builder.toString();
      }

      return this.markup;
   }

   @Override
   public Hashtable getAttributes() {
      if (this.attributes == null) {
         // The Integer values are boxed into the Hashtable, and content carries the markup built
         // above.
         this.attributes = new Hashtable();
         this.attributes.put("content", this.getMarkup());
         this.attributes.put("w", 104);
         this.attributes.put("h", 104);
         this.attributes.put("location", 4);
         this.attributes.put("my", -2);
      }

      return this.attributes;
   }

   @Override
   public String getCacheKey() {
      if (this.cacheKey == null) {
         // For example, index 1 gives "/openpulldown id_+ 1.w_104.h_104.location_4.content_"
         // followed by the markup, so two slips with equal texts still differ by index.
         this.cacheKey = "/openpulldown id_+ " + super.index + ".w_104.h_104.location_4.content_" + this.getMarkup();
      }

      return this.cacheKey;
   }

   @Override
   public String toString() {
      try {
         return "POSTIT: " + super.primaryText + " " + super.secondaryText + " " + super.index;
      } catch (SFChannelBGPostIt$ParseException e) {
         return null;
      }
   }

   @Override
   public boolean isAnimationBlocked() {
      return true;
   }

   /**
    * oldCache is not read; only a 10-point font from the new cache is taken.
    */
   public void replaceFont(FontCache oldCache, FontCache newCache) {
      try {
         // Labels are keyed with the font, so the next paint draws them with this one.
         this.font = newCache.getFont(false, false, 10.0F);
      } catch (SFChannelBGPostIt$ParseException e) {
      }

   }
}
