/*
 * Builds a timed firefly scene on the inherited stage, all of it in the constructor. Twenty
 * firefly groups start on a ring outside the 800 by 675 scene, glide to fixed anchor points, hover
 * there, then fly back out, while a half-dark lightbox and an optional nick label fade in and out
 * around them. Each group sprite carries the large moves, and its child image sprite adds wander,
 * orbit and flicker through its own short steps. After construction, onSizeChanged only recentres
 * and rescales the "all" and "center" groups and resizes the lightbox. When the removal step of
 * one firefly stops, the effect kills itself.
 */
package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;

import base.module.Channel;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteFireflies$Exception;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class FireflyEffect extends StageFeature {
    private static final String FIREFLY_IMAGE_DIR = "pics/features/fireflies/";

    /**
     * Times are in milliseconds. Every firefly runs through three phases, glowDurationMs,
     * holdDurationMs and fadeOutMs, 25000 ms in all. Each child step lasts stepMs, so the child
     * gets 100, 50 and 100 steps for these phases.
     */
    private int fireflyCount = 20;
    private int glowDurationMs = 10000;
    private int holdDurationMs = 5000;
    private int fadeOutMs = 10000;
    private int fadeInMs = 1000;
    private int lightboxFadeMs = 2000;
    private int stepMs = 100;
    private double minScale = 5.0;
    private double maxScale = 10.0;
    private double orbitRadius = 500.0;
    private double minAlpha = 0.8;
    private double maxAlpha = 1.05;
    private double trailFactor = 50.0;

    /**
     * The anchor points below are in this 800 by 675 design space, and onSizeChanged divides by
     * the same two sizes.
     */
    private final int SCENE_WIDTH = 800;
    private final int SCENE_HEIGHT = 675;

    /**
     * Read by index for each firefly in the constructor, so it must hold at least fireflyCount
     * points.
     */
    private final List<Point> anchorPoints = new ArrayList<>();

    public FireflyEffect(Channel channel, Server server, Container container, String nickName) {
        super(channel, server, container, new Hashtable(), 2000);

        anchorPoints.add(new Point(400, 215));
        anchorPoints.add(new Point(470, 160));
        anchorPoints.add(new Point(550, 140));
        anchorPoints.add(new Point(635, 170));
        anchorPoints.add(new Point(700, 230));
        anchorPoints.add(new Point(710, 315));
        anchorPoints.add(new Point(680, 395));
        anchorPoints.add(new Point(625, 455));
        anchorPoints.add(new Point(540, 510));
        anchorPoints.add(new Point(460, 550));
        anchorPoints.add(new Point(400, 580));
        anchorPoints.add(new Point(340, 550));
        anchorPoints.add(new Point(260, 510));
        anchorPoints.add(new Point(170, 455));
        anchorPoints.add(new Point(120, 395));
        anchorPoints.add(new Point(90, 315));
        anchorPoints.add(new Point(100, 230));
        anchorPoints.add(new Point(160, 170));
        anchorPoints.add(new Point(240, 140));
        anchorPoints.add(new Point(330, 160));

        setPaintSuspended(true);
        super.stage.setFocusable(false);
        super.stage.setClipOffscreenSpritesEnabled(true);
        super.stage.setZIndex(this.getZIndex());
        super.stage.addGroup("center");
        super.stage.addGroup("all");

        List fireflies = new ArrayList();

        for (int i = 0; i < fireflyCount; i++) {
            Sprite fireflyGroup = super.stage.addGroup("firefly" + i);
            fireflyGroup.setGroupID("all");

            // The child's ID is the group ID plus "child", which is how the later getSprite call
            // finds it again.
            ImageSprite fireflySprite = new ImageSprite(20, "firefly" + i + "child", server.getImage(FIREFLY_IMAGE_DIR + "firefly-sprite.png"), null, null, null);
            fireflySprite.setGroupID("firefly" + i);
            fireflySprite.addAnimationStep(new AnimationStep(0, 0));
            super.stage.addSprite(fireflySprite);
            fireflies.add(fireflyGroup);
        }

        if (nickName != null) {
            LabelSprite nickLabel = new LabelSprite("nick", 19, nickName, null, 50, 1, Color.WHITE, null, 480, 0);
            nickLabel.setGroupID("all");
            super.stage.addSprite(nickLabel);

            int nickLabelY = 27;
            // The label stays invisible for 9000 ms, fades in over the last 1000 ms of the glow,
            // shows for 5000 ms, then fades out over 1000 ms.
            nickLabel.addAnimationStep(new AnimationStep(glowDurationMs - fadeInMs, 0, nickLabelY, 0));
            nickLabel.addAnimationStep(new AnimationStep(fadeInMs, 0, nickLabelY, 255));
            nickLabel.addAnimationStep(new AnimationStep(holdDurationMs, 0, nickLabelY, 255));
            nickLabel.addAnimationStep(new AnimationStep(fadeInMs, 0, nickLabelY, 0, true));
        }

        ColorBoxSprite lightbox = new ColorBoxSprite(0, "lightbox", Color.BLACK, SCENE_WIDTH, SCENE_HEIGHT);
        lightbox.setGroupID("center");
        lightbox.addAnimationStep(new AnimationStep(0, 0, 0, 0));
        lightbox.addAnimationStep(new AnimationStep(lightboxFadeMs, 0, 0, 127));
        // This middle step keeps the lightbox at alpha 127 for 10000 + 5000 + 10000 - 2 * 2000 =
        // 21000 ms. With the two 2000 ms fades, that matches the 25000 ms the fireflies take.
        lightbox.addAnimationStep(new AnimationStep(glowDurationMs + holdDurationMs + fadeOutMs - (lightboxFadeMs << 1), 0, 0, 127));
        lightbox.addAnimationStep(new AnimationStep(lightboxFadeMs, 0, 0, 0, true));
        super.stage.addSprite(lightbox);

        MotionCurves.ScreenPoint orbitPoint = new MotionCurves.ScreenPoint(0.0, 0.0);
        MotionCurves.ScreenPoint wanderPoint = new MotionCurves.ScreenPoint(0.0, 0.0);
        MotionCurves.ScreenPoint flickerPoint = new MotionCurves.ScreenPoint(0.0, 0.0);

        // 1095625 equals 800² + 675², so this is half the scene diagonal plus orbitRadius, about
        // 523 + 500 = 1023. The start ring therefore lies beyond every corner of the scene.
        int startOrbitRadius = (int)(Math.sqrt(1095625.0) / 2.0 + orbitRadius);

        for (int i = 0; i < fireflyCount; i++) {
            Sprite firefly = (Sprite)fireflies.get(i);
            double angle = i / (double)fireflyCount;
            // Angles step by a twentieth of a turn. With i = 5 the angle is 0.25, so startX is
            // 1023 and startY is about 0, straight right of the centre.
            int startX = (int)(Math.sin(angle * Math.PI * 2.0) * startOrbitRadius);
            int startY = (int)(-Math.cos(angle * Math.PI * 2.0) * startOrbitRadius);
            firefly.addAnimationStep(new AnimationStep(0, startX, startY, 1.0F, 0.0F, 255, false));
        }

        // Shuffling after the ring positions are queued pairs each ring position with a random
        // anchor point.
        Collections.shuffle(fireflies);

        for (int i = 0; i < fireflyCount; i++) {
            Sprite firefly = (Sprite)fireflies.get(i);
            Point anchorPoint = anchorPoints.get(i);

            // Subtracting 400 and 337 turns scene coordinates into offsets from the scene centre,
            // where onSizeChanged places the "all" group. For example, (400, 215) becomes (0,
            // -122).
            firefly.addAnimationStep(new AnimationStep(glowDurationMs,
                anchorPoint.x * SCENE_WIDTH / SCENE_WIDTH - 400,
                anchorPoint.y * SCENE_HEIGHT / SCENE_HEIGHT - 337)
                .setTimeTransformer(new EaseInTransformer()));

            firefly.addAnimationStep(new AnimationStep(holdDurationMs,
                anchorPoint.x * SCENE_WIDTH / SCENE_WIDTH - 400,
                anchorPoint.y * SCENE_HEIGHT / SCENE_HEIGHT - 337));

            Sprite fireflyChild = super.stage.getSprite(firefly.getID() + "child");

            // In the glow phase the child's offset is wander times scale plus orbit times radius.
            // At step 0, scale is 10 and radius 500. By step 9900, scale is about 5 and radius
            // about 5, so the orbit shrinks as the group reaches its anchor.
            for (int step = 0; step < glowDurationMs; step += stepMs) {
                double progress = step / (double)fadeOutMs;
                double scale = minScale + (Math.cos(progress * Math.PI) + 1.0) / 2.0 * (maxScale - minScale);
                // The i-based arguments and offsets give each firefly different curve inputs,
                // which keeps the twenty children out of step.
                MotionCurves.computePoint(1.0, 2 + i % 4, 5.0, step * 500 + i * 2000, wanderPoint);
                double radius = (1.0 - progress) * orbitRadius;
                MotionCurves.computePoint(2.0, 3 + i % 4, 3.0, step / 150 + i * 500, orbitPoint);
                MotionCurves.computePoint(2.5, 3 + i % 4, 1.5, (long)(step * trailFactor + i * 70), flickerPoint);
                // Alpha maps flickerPoint.x linearly: -1 gives 0.8 and 1 gives 1.05.
                fireflyChild.addAnimationStep(new AnimationStep(stepMs,
                    (int)(wanderPoint.x * scale + orbitPoint.x * radius),
                    (int)(wanderPoint.y * scale + orbitPoint.y * radius),
                    (float)(minAlpha + (flickerPoint.x + 1.0) / 2.0 * (maxAlpha - minAlpha)),
                    0.0F, 255, false));
            }

            // In the hold phase, scale stays at minScale and no orbit term is added, so the child
            // only wanders around its anchor.
            for (int step = 0; step < holdDurationMs; step += stepMs) {
                double scale = minScale;
                MotionCurves.computePoint(1.0, 2 + i % 4, 5.0, step * 500 + i * 2000, wanderPoint);
                MotionCurves.computePoint(2.5, 3 + i % 4, 1.5, (long)(step * trailFactor + i * 70), flickerPoint);
                fireflyChild.addAnimationStep(new AnimationStep(stepMs,
                    (int)(wanderPoint.x * scale),
                    (int)(wanderPoint.y * scale),
                    (float)(minAlpha + (flickerPoint.x + 1.0) / 2.0 * (maxAlpha - minAlpha)),
                    0.0F, 255, false));
            }

            // The fade phase mirrors the glow. Scale grows from 5 to about 10 and radius from 0 to
            // about 495 while the group flies back out to the ring.
            for (int step = 0; step < fadeOutMs; step += stepMs) {
                double progress = step / (double)fadeOutMs;
                double scale = minScale + (-Math.cos(progress * Math.PI) + 1.0) / 2.0 * (maxScale - minScale);
                MotionCurves.computePoint(1.0, 2 + i % 4, 5.0, step * 500 + i * 2000, wanderPoint);
                double radius = progress * orbitRadius;
                MotionCurves.computePoint(2.0, 3 + i % 4, 3.0, step / 150 + i * 500, orbitPoint);
                MotionCurves.computePoint(2.5, 3 + i % 4, 1.5, (long)(step * trailFactor + i * 70), flickerPoint);
                fireflyChild.addAnimationStep(new AnimationStep(stepMs,
                    (int)(wanderPoint.x * scale + orbitPoint.x * radius),
                    (int)(wanderPoint.y * scale + orbitPoint.y * radius),
                    (float)(minAlpha + (flickerPoint.x + 1.0) / 2.0 * (maxAlpha - minAlpha)),
                    0.0F, 255, false));
            }
        }

        // A second shuffle sends each firefly to a freshly chosen ring position for its exit.
        Collections.shuffle(fireflies);

        for (int i = 0; i < fireflyCount; i++) {
            Sprite firefly = (Sprite)fireflies.get(i);
            double angle = i / (double)fireflyCount;
            int startX = (int)(Math.sin(angle * Math.PI * 2.0) * startOrbitRadius);
            int startY = (int)(-Math.cos(angle * Math.PI * 2.0) * startOrbitRadius);

            firefly.addAnimationStep(new AnimationStep(fadeOutMs, startX, startY).setTimeTransformer(new EaseOutTransformer()));

            // Only the firefly at index 0 of the shuffled list gets the stop observer on its
            // removal step, so kill is called from that single step.
            AnimationStep removeStep = new ClipAnimationStep(500, 0, true);

            if (i == 0) {
                removeStep.setStopObserver(new AnimationStepStopObserver() {
                    public void animationStopped(Sprite sprite) {
                        try {
                            FireflyEffect.this.kill();
                        } catch (TextPanelSpriteFireflies$Exception e) {
                        }
                    }
                });
            }

            firefly.addAnimationStep(removeStep);
        }
    }

    @Override
    public void beforePaint(Graphics g, int x, int y, ImageObserver observer) {
    }

    @Override
    public void onSizeChanged(int oldWidth, int oldHeight, int width, int height) {
        // Scales are relative to the 800 by 675 design size, and neither axis may exceed 1.2 times
        // the other. At 1600 by 675, scaleX is 2.0 and scaleY is 1.0, so scaleX is cut to 1.2.
        float scaleX = width / 800.0F;
        float scaleY = height / 675.0F;

        if (scaleX > scaleY * 1.2D) {
            scaleX = (float)(scaleY * 1.2D);
        }
        if (scaleY > scaleX * 1.2D) {
            scaleY = (float)(scaleX * 1.2D);
        }

        // Zero-length steps move the groups at once. Centring "all", which holds the fireflies and
        // the label, makes their centre-relative offsets land around the middle of the panel.
        super.stage.getSprite("all").addAnimationStep(new AnimationStep(0, width / 2, height / 2, scaleX, scaleY, 0.0F, 255, false, null));
        super.stage.getSprite("center").addAnimationStep(new AnimationStep(0, width / 2, height / 2));

        ColorBoxSprite lightbox = (ColorBoxSprite)super.stage.getSprite("lightbox");

        // When no sprite named lightbox is found, resizing is skipped and the groups are still
        // moved.
        if (lightbox != null)
            lightbox.setSize(width, height);
    }

    @Override
    public void afterPaint(Graphics g, int x, int y, ImageObserver observer) {
    }

    @Override
    public int getWidth() {
        return super.getWidth();
    }

    @Override
    public int getHeight() {
        return super.getHeight();
    }

    @Override
    public String getName() {
        return "Fireflies";
    }
}
