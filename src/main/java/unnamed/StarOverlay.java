/*
 * Draws a star on a channel background and runs it through timed phases. The star rises from near
 * the bottom edge over 20 s while two burst images spin in opposite directions behind it and 50
 * sparkles fall beneath it. A 3 s flash then fades the burst out and the final star image in.
 * After that the star idles at half alpha, with a two-pulse flicker at random intervals, until the
 * inherited done flag starts a 4 s fade-out that sets fadeFinished. paint picks the phase on each
 * frame from enabled, flashing and done, and each phase stamps its start time on its first frame.
 * One static Random feeds the flicker delays and every sparkle, and the pulldown markup,
 * attributes and cache key are built once and cached.
 */
package unnamed;

import base.KImage;
import base.smileyfeatures.SFChannelBGStar$NullPointerException;
import unnamed.MotionCurves.ScreenPoint;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

public class StarOverlay extends ChannelBgItem {
   /**
    * Five slots indexed by index in getScale, with x as a fraction of the area width and y in
    * pixels. For example, index 3 in a 500-pixel-wide area sits at x 450, y 24.
    */
   public static ScreenPoint[] positions;
   private static final String starGifPath = "features/starlight/star...alwayscopy.gif";
   private static final String burstRotator1Path = "features/starlight/burst-rotator1.png";
   private static final String burstRotator2Path = "features/starlight/burst-rotator2.png";
   private static final String sparkleLargePath = "features/starlight/sparkle_large.png";
   private static final String sparkleMediumPath = "features/starlight/sparkle_medium.png";
   private static final String sparkleSmallPath = "features/starlight/sparkle_small.png";
   private static final String starFinalPath = "features/starlight/star_final.png";
   /**
    * Phase lengths: burst 20 s, fade-out 4 s, flash 3 s, and a 4 s fade-in that begins 2 s into
    * the burst.
    */
   private static final long burstNanos = 20000000000L;
   private static final long fadeOutNanos = 4000000000L;
   private static final long fadeInNanos = 4000000000L;
   private static final long flashNanos = 3000000000L;
   /**
    * The first flicker comes cycleNanos plus random.nextInt(flickerRange) whole seconds after idle
    * starts, so between 90 and 179 s.
    */
   private static final int flickerRange = 90;
   private static final long cycleNanos = 90000000000L;
   private static final long stepNanos = 500000000L;
   /**
    * The same option values appear as literals in getAttributes and getCacheKey, which must stay
    * in agreement.
    */
   private static final String optionsSuffix = ".w_128.h_128.location_1.content_";
   private static final String pulldownPrefix = "/openpulldown id_+ ";
   private static final int imageWidth = 128;
   private static final int imageHeight = 128;
   private static final int locationCode = 1;
   private static final int offsetY3 = -2;
   private static final String contentKey = "content";
   private static final String widthKey = "w";
   private static final String heightKey = "h";
   private static final String locationKey = "location";
   private static final String offsetYKey = "my";
   private static final String markupBeforeSecondary = "<°#°+9565°für#°15°";
   private static final String markupBeforeLabel = "|/w ";
   private static final String baseMarkup = "°W>{linkhovercolor}<W°°>features/starlight/photo_overlay...w_0.mx_-4.my_-2.png<°°>features/starlight/photo_border...mx_-4.my_-2.png|features/starlight/photo_border_hover...mx_-4.my_-2.png<>--<>_h|/ww ";
   private static final String centerMarkup = "<°#°>CENTER<11+9124>_hvon ";
   /**
    * These fonts serve only to measure the shortened name (11 pt) and secondary text (15 pt) in
    * getMarkup.
    */
   private static Font smallFont;
   private static Font largeFont;
   private static final int SPARKLE_COUNT = 50;
   private KImage burstRotator1;
   private KImage burstRotator2;
   private KImage sparkleLarge;
   private KImage sparkleMedium;
   private KImage sparkleSmall;
   private KImage starFinal;
   /**
    * One shared generator for flicker delays and every Sparkle's size, extra time, offset and
    * phase.
    */
   private static Random random;
   private KImage starAnimation;
   /**
    * These are built by their getters and kept afterwards. attributes and cacheKey both contain
    * markup, so later changes to the texts do not reach them.
    */
   public String markup;
   public Hashtable attributes;
   public String cacheKey;
   /**
    * Each is 0 until the first frame of its phase stores nowNanos(); flickerStart is stamped again
    * after every flicker.
    */
   public long burstStart;
   public long fadeStart;
   public long flashStart;
   public long flickerStart;
   public int flickerDelay;
   /**
    * Stays null until the first burst frame fills it, so paintFlash depends on a burst having run
    * first. It is cleared when the flash ends.
    */
   private HashSet<Sparkle> sparkles;
   private boolean flashing;
   private final String headerMarkup;

   static {
      try {
         positions = new ScreenPoint[]{new ScreenPoint(0.5D, 39.0D), new ScreenPoint(0.7D, 69.0D), new ScreenPoint(0.2D, 54.0D), new ScreenPoint(0.9D, 24.0D), new ScreenPoint(0.05D, 40.0D)};
         smallFont = new Font("Arial", Font.PLAIN, 11);
         largeFont = new Font("Arial", Font.PLAIN, 15);
         random = new Random();
      } catch (SFChannelBGStar$NullPointerException ignored) {
      }

   }

   /**
    * Sets a 22 by 22 box offset by 26, 25 and loads all seven images up front. The star animation
    * goes through ChannelStarSprite.loadPicture rather than loadImage.
    */
   public StarOverlay(String headerMarkup, String primaryText, String secondaryText, int index, boolean enabled, ChannelStarSprite sprite) {
      super(primaryText, secondaryText, index, enabled);
      this.starAnimation = null;
      this.markup = null;
      this.attributes = null;
      this.cacheKey = null;
      this.burstStart = 0L;
      this.fadeStart = 0L;
      this.flashStart = 0L;
      this.flickerStart = 0L;
      this.flickerDelay = 0;
      this.flashing = false;

      this.headerMarkup = headerMarkup;
      super.width = 22;
      super.height = 22;
      super.offsetX = 26;
      super.offsetY = 25;
      this.starAnimation = ChannelStarSprite.loadPicture("features/starlight/star...alwayscopy.gif", sprite);
      this.starFinal = sprite.loadImage("features/starlight/star_final.png");
      this.burstRotator1 = sprite.loadImage("features/starlight/burst-rotator1.png");
      this.burstRotator2 = sprite.loadImage("features/starlight/burst-rotator2.png");
      this.sparkleLarge = sprite.loadImage("features/starlight/sparkle_large.png");
      this.sparkleMedium = sprite.loadImage("features/starlight/sparkle_medium.png");
      this.sparkleSmall = sprite.loadImage("features/starlight/sparkle_small.png");
   }

   @Override
   public ScreenPoint getScale() {
      try {
         return positions[super.index];
      } catch (SFChannelBGStar$NullPointerException e) {
         return null;
      }
   }

   // Picks the animation phase: burst, flash, fade-out or idle flicker
   @Override
   public void paint(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      try {
         if (super.enabled) {
            this.paintBurst(graphics, areaWidth, areaHeight, observer, sprite);
         } else if (this.flashing) {
            this.paintFlash(graphics, areaWidth, areaHeight, observer, sprite);
         } else if (super.done) {
            this.paintFadeOut(graphics, areaWidth, areaHeight, observer, sprite);
         } else {
            this.paintIdle(graphics, areaWidth, areaHeight, observer, sprite);
         }
      } catch (SFChannelBGStar$NullPointerException e) {
      }

   }

   private final void paintFlash(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      try {
         if (this.flashStart == 0L) {
            this.flashStart = nowNanos();
         }

         float oldAlpha = GraphicsAlpha.getAlpha(graphics);
         double x = areaWidth * this.getScale().x;
         double y = this.getScale().y;
         // Over 3000 ms the burst, star and sparkles fade from alpha 1 to 0 while star_final rises
         // to 0.5. For example, 1.5 s in, both sit at 0.5.
         float progress = ChannelStarSprite.progress(this.flashStart, 3000.0D);
         GraphicsAlpha.setAlpha(graphics, 1.0F - progress);
         Graphics2D graphics2d = (Graphics2D)graphics;
         AffineTransform oldTransform = graphics2d.getTransform();
         graphics2d.translate(x, y);
         // Rotations compose: rotator1 turns by +0.5π·progress, and after the second rotate of
         // -π·progress rotator2 ends at -0.5π·progress net. Both pivot on half of burst-rotator1's
         // width.
         graphics2d.rotate((double)progress * 0.5D * Math.PI, (double)(this.burstRotator1.getWidth(observer) / 2), (double)(this.burstRotator1.getWidth(observer) / 2));
         sprite.applyImage(this.burstRotator1.getImage());
         this.burstRotator1.paint(graphics, 0, 0, observer);
         graphics2d.rotate((double)progress * -2.0D * 0.5D * Math.PI, (double)(this.burstRotator1.getWidth(observer) / 2), (double)(this.burstRotator1.getWidth(observer) / 2));
         sprite.applyImage(this.burstRotator2.getImage());
         this.burstRotator2.paint(graphics, 0, 0, observer);
         // Resetting the transform before the star is drawn puts it and star_final back at
         // untransformed area coordinates.
         graphics2d.setTransform(oldTransform);
         sprite.applyImage(this.starAnimation.getImage());
         this.starAnimation.paint(graphics, (int)x, (int)y, observer);
         Iterator iterator = this.sparkles.iterator();

         while(iterator.hasNext()) {
            Sparkle sparkle = (Sparkle)iterator.next();
            sparkle.paintSparkle(graphics, (int)x, (int)y, observer, sprite, super.enabled);
         }

         GraphicsAlpha.setAlpha(graphics, 0.5F * progress);
         sprite.applyImage(this.starFinal.getImage());
         this.starFinal.paint(graphics, (int)(areaWidth * this.getScale().x), (int)this.getScale().y, observer);
         GraphicsAlpha.setAlpha(graphics, oldAlpha);
         // After 3 s the sparkles are dropped and the next paint goes to the done or idle branch.
         if (nowNanos() > this.flashStart + flashNanos) {
            this.flashing = false;
            this.sparkles.clear();
         }
      } catch (SFChannelBGStar$NullPointerException e) {
      }

   }

   private final void paintFadeOut(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      if (this.fadeStart == 0L) {
         this.fadeStart = nowNanos();
      }

      // After 4 s only fadeFinished is set. Before that, star_final fades from alpha 1 to 0; for
      // example, 1 s in gives 0.75.
      if (nowNanos() > this.fadeStart + fadeOutNanos) {
         super.fadeFinished = true;
      } else {
         float progress = ChannelStarSprite.progress(this.fadeStart, 4000.0D);
         float oldAlpha = GraphicsAlpha.getAlpha(graphics);
         GraphicsAlpha.setAlpha(graphics, 1.0F - progress);
         double x = areaWidth * this.getScale().x;
         double y = this.getScale().y;
         sprite.applyImage(this.starFinal.getImage());
         this.starFinal.paint(graphics, (int)x, (int)y, observer);
         GraphicsAlpha.setAlpha(graphics, oldAlpha);
      }

   }

   // Half-transparent star that flickers once after a random delay
   private final void paintIdle(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      // The first idle frame, and the first frame after each flicker, picks a new random delay.
      if (this.flickerStart == 0L) {
         this.flickerStart = nowNanos();
         this.flickerDelay = random.nextInt(flickerRange);
      }

      float oldAlpha = GraphicsAlpha.getAlpha(graphics);
      // For example, a delay of 10 puts flickerAt 100 s after flickerStart.
      long flickerAt = this.flickerStart + cycleNanos + this.flickerDelay * NANOS_PER_SECOND;
      // A selected star paints fully opaque and skips the flicker.
      if (super.selected) {
         GraphicsAlpha.setAlpha(graphics, 1.0F);
      } else if (nowNanos() > flickerAt) {
         if (nowNanos() > flickerAt + 2000000000L) {
            // After 2 s the cycle restarts, so the next flicker lands 90 to 179 s from now.
            this.flickerStart = nowNanos();
            this.flickerDelay = random.nextInt(flickerRange);
            GraphicsAlpha.setAlpha(graphics, 0.5F);
         } else if (nowNanos() > flickerAt + 1500000000L) {
            GraphicsAlpha.setAlpha(graphics, (float)(1.0D - 0.5D * (double)ChannelStarSprite.progress(flickerAt + 1500000000L, 500.0D)));
         } else if (nowNanos() < flickerAt + 1500000000L && nowNanos() > flickerAt + 1000000000L) {
            GraphicsAlpha.setAlpha(graphics, (float)(0.5D + 0.5D * (double)ChannelStarSprite.progress(flickerAt + 1000000000L, 500.0D)));
         } else if (nowNanos() > flickerAt + 500000000L) {
            GraphicsAlpha.setAlpha(graphics, (float)(1.0D - 0.5D * (double)ChannelStarSprite.progress(flickerAt + 500000000L, 500.0D)));
         } else if (nowNanos() < flickerAt + 500000000L) {
            GraphicsAlpha.setAlpha(graphics, (float)(0.5D + 0.5D * (double)ChannelStarSprite.progress(flickerAt, 500.0D)));
         } else {
            GraphicsAlpha.setAlpha(graphics, 1.0F);
         }
      } else {
         // Between flickers an unselected star stays at half alpha.
         GraphicsAlpha.setAlpha(graphics, 0.5F);
      }

      sprite.applyImage(this.starFinal.getImage());
      this.starFinal.paint(graphics, (int)(areaWidth * this.getScale().x), (int)this.getScale().y, observer);
      GraphicsAlpha.setAlpha(graphics, oldAlpha);
   }

   private final void paintBurst(Graphics graphics, int areaWidth, int areaHeight, ImageObserver observer, ChannelStarSprite sprite) {
      if (this.burstStart == 0L) {
         // On the first burst frame the clock starts and 50 new sparkles are made, each stamping
         // its own start time in its constructor.
         this.burstStart = nowNanos();
         // Sparkle does not override equals or hashCode, so the set keeps all 50 objects.
         this.sparkles = new HashSet<>();

         for(int i = 0; i < SPARKLE_COUNT; ++i) {
            this.sparkles.add(new Sparkle(this.sparkleLarge, this.sparkleMedium, this.sparkleSmall));
         }
      }

      // progress runs over 20000 ms and drives both the rise and the rotation.
      float progress = ChannelStarSprite.progress(this.burstStart, 20000.0D);
      double x = areaWidth * this.getScale().x;
      // Example: areaHeight 300 and slot y 39 give 39 + 231 * (1 - progress), which is 270 at the
      // start, about 154 halfway and 39 at the end.
      double y = this.getScale().y;
      // rises from near the bottom edge to its final position
      y += (areaHeight - y - areaHeight * 0.1D) * (1.0F - progress);
      Graphics2D graphics2d = (Graphics2D)graphics;
      AffineTransform oldTransform = graphics2d.getTransform();
      float oldAlpha = GraphicsAlpha.getAlpha(graphics);
      // Through the first 6 s alpha follows progress from burstStart + 2 s over 4000 ms, replacing
      // the 0 set for the first 2 s. After that the caller's alpha is used unchanged.
      if (nowNanos() < this.burstStart + 2000000000L) {
         GraphicsAlpha.setAlpha(graphics, 0.0F);
      }

      if (nowNanos() < this.burstStart + 2000000000L + fadeInNanos) {
         GraphicsAlpha.setAlpha(graphics, ChannelStarSprite.progress(this.burstStart + 2000000000L, 4000.0D));
      }

      graphics2d.translate(x, y);
      // Over the 20 s rotator1 turns +3π·progress, one and a half turns, and rotator2 ends at a
      // net -3π·progress, so the two spin at equal speed in opposite directions.
      graphics2d.rotate((double)(progress * 3.0F) * Math.PI, (double)(this.burstRotator1.getWidth(observer) / 2), (double)(this.burstRotator1.getWidth(observer) / 2));
      sprite.applyImage(this.burstRotator1.getImage());
      this.burstRotator1.paint(graphics, 0, 0, observer);
      graphics2d.rotate((double)(progress * -2.0F * 3.0F) * Math.PI, (double)(this.burstRotator1.getWidth(observer) / 2), (double)(this.burstRotator1.getWidth(observer) / 2));
      sprite.applyImage(this.burstRotator2.getImage());
      this.burstRotator2.paint(graphics, 0, 0, observer);
      graphics2d.setTransform(oldTransform);
      sprite.applyImage(this.starAnimation.getImage());
      this.starAnimation.paint(graphics, (int)x, (int)y, observer);
      Iterator iterator = this.sparkles.iterator();

      while(iterator.hasNext()) {
         Sparkle sparkle = (Sparkle)iterator.next();
         // Sparkles follow the star's moving position and take the current alpha as their ceiling.
         sparkle.paintSparkle(graphics, (int)x, (int)y, observer, sprite, super.enabled);
      }

      GraphicsAlpha.setAlpha(graphics, oldAlpha);
      // After 20 s the next paint goes to paintFlash.
      if (nowNanos() > this.burstStart + burstNanos) {
         super.enabled = false;
         this.flashing = true;
      }

   }

   @Override
   public String getMarkup() {
      // Built once from these parts: the header, the link block and the escaped secondary text.
      // Then come the name truncated to 95 px of smallFont, the full name, a fixed piece, and the
      // secondary text truncated to 110 px of largeFont.
      if (this.markup == null) {
         String name = TextUtil.escape(super.primaryText);
         String shortName = TextUtil.escape(TextUtil.truncate(super.primaryText, 95, smallFont, "..."));
         String secondary = TextUtil.escape(super.secondaryText);
         String shortSecondary = TextUtil.escape(TextUtil.truncate(super.secondaryText, 110, largeFont, "..."));
         StringBuilder builder = new StringBuilder();
         builder.append(this.headerMarkup);
         builder.append("°W>{linkhovercolor}<W°°>features/starlight/photo_overlay...w_0.mx_-4.my_-2.png<°°>features/starlight/photo_border...mx_-4.my_-2.png|features/starlight/photo_border_hover...mx_-4.my_-2.png<>--<>_h|/ww ");
         builder.append(secondary);
         builder.append("<°#°>CENTER<11+9124>_hvon ");
         builder.append(shortName);
         builder.append("|/w ");
         builder.append(name);
         builder.append("<°#°+9565°für#°15°");
         builder.append(shortSecondary);
         this.markup = builder.toString();
      }

      return this.markup;
   }

   @Override
   public Hashtable getAttributes() {
      if (this.attributes == null) {
         // Values are boxed Integers, and content holds the markup built above.
         this.attributes = new Hashtable();
         this.attributes.put("content", this.getMarkup());
         this.attributes.put("w", 128);
         this.attributes.put("h", 128);
         this.attributes.put("location", 1);
         this.attributes.put("my", -2);
      }

      return this.attributes;
   }

   @Override
   public String getCacheKey() {
      if (this.cacheKey == null) {
         // For example, index 3 gives "/openpulldown id_+ 3.w_128.h_128.location_1.content_"
         // followed by the markup.
         this.cacheKey = "/openpulldown id_+ " + super.index + ".w_128.h_128.location_1.content_" + this.getMarkup();
      }

      return this.cacheKey;
   }

   @Override
   public String toString() {
      try {
         return "STAR: " + super.primaryText + " " + super.secondaryText + " " + super.index;
      } catch (SFChannelBGStar$NullPointerException e) {
         return null;
      }
   }

   /**
    * Sparkle draws all of its random numbers from this one shared generator.
    */
   public static Random getRandom() {
      return random;
   }

   /**
    * A sparkle falling below the star: each pass moves it from phase to 100 px down, and then it
    * starts again from the top.
    */
   private static class Sparkle {
      private static final int SPARKLE_MAX = 100;
      private static final long spanNanos = 1000000000L;
      private static final long periodNanos = 1000000000L;
      private KImage image;
      private int phase;
      private int offsetX;
      private long startNanos;
      public long durationNanos;

      /**
       * Duration is 1000 ms plus the extra time from pickImage. A random phase of 0 to 99 starts
       * the first pass partway down.
       */
      public Sparkle(KImage large, KImage medium, KImage small) {
         Object[] choice = this.pickImage(large, medium, small);
         this.image = (KImage)choice[0];
         int extraMillis = (Integer)choice[1];
         this.offsetX = (Integer)choice[2];
         this.startNanos = ChannelBgItem.nowNanos();
         this.phase = StarOverlay.getRandom().nextInt(100);
         this.durationNanos = (1000 + extraMillis) * NANOS_PER_MILLI;
      }

      // Returns {image, extra duration in ms, x offset}
      public Object[] pickImage(KImage large, KImage medium, KImage small) {
         try {
            Object[] choice = new Object[]{null, null, null};
            // Size 0, 1 or 2 picks the small, medium or large image with 0, 1000 or 3000 ms, plus
            // 0 to 1999 ms. Durations therefore run 1–3 s, 2–4 s and 4–6 s, and the x offset is 0
            // to 39 px.
            int size = StarOverlay.getRandom().nextInt(3);
            if (size == 2) {
               choice[0] = large;
               choice[1] = 3000;
            } else if (size == 1) {
               choice[0] = medium;
               choice[1] = 1000;
            } else {
               choice[0] = small;
               choice[1] = 0;
            }

            choice[1] = (Integer)choice[1] + StarOverlay.getRandom().nextInt(2000);
            choice[2] = StarOverlay.getRandom().nextInt(40);
            return choice;
         } catch (SFChannelBGStar$NullPointerException e) {
            return null;
         }
      }

      public void paintSparkle(Graphics graphics, int x, int y, ImageObserver observer, ChannelStarSprite sprite, boolean enabled) {
         Graphics2D graphics2d = (Graphics2D)graphics;
         float oldAlpha = GraphicsAlpha.getAlpha(graphics);
         long duration = this.durationNanos;
         // A nonzero phase shortens the first pass in proportion. For example, 3000 ms at phase 40
         // becomes 1800 ms for the remaining 60 px, the same speed as a full pass.
         if (this.phase != 0) {
            duration = this.durationNanos - this.phase * this.durationNanos / 100;
         }

         float progress = ChannelStarSprite.progress(this.startNanos, (int)(duration / NANOS_PER_MILLI));
         // fall runs from phase up to 100 and is the pixel drop below the star. Passing 100
         // restarts the pass from now with phase 0.
         int fall = (int)((float)this.phase + 100.0F * progress);
         long now = nowNanos();
         if (fall > 100) {
            this.startNanos = now;
            this.phase = 0;
         }

         // The sparkle fades in over the first second after each restart and out over the last
         // second of durationNanos. Either ramp is capped by the caller's alpha and lowered by
         // 0.3, not below 0, while that alpha is under 1.
         if (now < this.startNanos + 1000000000L) {
            float alpha = Math.min(oldAlpha, ChannelStarSprite.progress(this.startNanos, 1000.0D));
            if (oldAlpha < 1.0F) {
               alpha = (float)((double)alpha - 0.3D);
               alpha = alpha < 0.0F ? 0.0F : alpha;
            }

            GraphicsAlpha.setAlpha(graphics2d, alpha);
         } else if (now > this.startNanos + (this.durationNanos - 1000000000L)) {
            float alpha = Math.min(oldAlpha, (float)(1.0D - (double)ChannelStarSprite.progress(this.startNanos + (this.durationNanos - 1000000000L), 1000.0D)));
            if (oldAlpha < 1.0F) {
               alpha = (float)((double)alpha - 0.3D);
               alpha = alpha < 0.0F ? 0.0F : alpha;
            }

            GraphicsAlpha.setAlpha(graphics2d, alpha);
         } else if (oldAlpha < 1.0F) {
            GraphicsAlpha.setAlpha(graphics2d, (float)((double)oldAlpha - 0.3D));
         }

         sprite.applyImage(this.image.getImage());
         // Drawn 15 px right of and below the star's position, shifted offsetX to the right and
         // fall pixels down.
         this.image.paint(graphics, x + 15 + this.offsetX, y + 15 + fall, observer);
         GraphicsAlpha.setAlpha(graphics2d, oldAlpha);
      }
   }
}
