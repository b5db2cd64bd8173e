/*
 * Drives a Stage without a window. Each test builds sprites, calls paint on an offscreen image to
 * advance animation steps and layouts, then checks sprite positions, alpha, observers and
 * dispatched actions. The step test sleeps between paints, so its bounds are wide ranges rather
 * than exact values.
 */
package ani;

import ani.layout.MultiLayout;
import ani.layout.Orientation;
import org.junit.jupiter.api.Test;
import unnamed.ClipAnimationStep;
import unnamed.ColorBoxSprite;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scene rules the stage features rest on: steps move and fade and tell their observer, a
 * click sends the sprite's click function, a layout shares a row by weight.
 */
class StageTest {
    /**
     * Paints into an ARGB image of the stage's own size. Every assertion in this class follows
     * such a call, which is what applies pending steps and layouts.
     */
    private static void paint(Stage stage) {
        BufferedImage image = new BufferedImage(stage.getWidth(), stage.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        stage.paint(g);
        g.dispose();
    }

    @Test
    void stepsMoveFadeAndTellTheirObserverOnceTheSpriteIsGone() throws Exception {
        Stage stage = new Stage(null, 200, 100, 1000, 1000);
        ColorBoxSprite box = new ColorBoxSprite(0, "box", Color.RED, 10, 10);
        stage.addSprite(box);
        List<Sprite> stopped = new ArrayList<>();
        AnimationStep fade = new AnimationStep(400, 120, 20, 0, true);
        fade.setStopObserver(sprite -> stopped.add(sprite));
        box.addAnimationStep(new AnimationStep(20, 20));
        box.addAnimationStep(new ClipAnimationStep(0, 40, 30));
        box.addAnimationStep(fade);
        paint(stage);
        // A tolerance of 3 applies on the first paint. The later checks use open ranges because
        // the sleeps only roughly fix the elapsed time.
        assertEquals(40, box.getX(), 3);
        Thread.sleep(200);
        paint(stage);
        assertTrue(box.getX() > 45 && box.getX() < 115, "moving: " + box.getX());
        assertTrue(box.getAlpha() > 10 && box.getAlpha() < 245, "fading: " + box.getAlpha());
        // Mid-run the stop observer must not have fired yet.
        assertTrue(stopped.isEmpty());
        Thread.sleep(250);
        paint(stage);
        // After about 450 ms in all, the observer has been called exactly once with the box, and
        // the box is no longer on the stage.
        assertEquals(List.of(box), stopped);
        assertNull(stage.getSprite("box"));
    }

    @Test
    void aClickOnASpriteSendsItsClickFunction() {
        Stage stage = new Stage(null, 200, 100, 1000, 1000);
        ColorBoxSprite button = new ColorBoxSprite(0, "button", Color.BLUE, 40, 20);
        button.setClickFunction("/go");
        button.setPosition(100, 50);
        stage.addSprite(button);
        List<String> commands = new ArrayList<>();
        stage.addActionListener(e -> commands.add(e.getActionCommand()));
        paint(stage);
        // A press at (20, 20), away from the button, is not taken by the stage.
        assertFalse(stage.shouldDispatchEvent(mouse(stage, MouseEvent.MOUSE_PRESSED, 20, 20)));
        // Press and release are both sent, yet exactly one /go command is expected, so the pair
        // yields a single action.
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            MouseEvent e = mouse(stage, id, 110, 55);
            assertTrue(stage.shouldDispatchEvent(e));
            stage.dispatchEvent(e);
        }
        assertEquals(List.of("/go"), commands);
    }

    private static MouseEvent mouse(Stage stage, int id, int x, int y) {
        // Button 1, click count 1, no modifiers, timestamp 0 and not a pop-up trigger.
        return new MouseEvent(stage, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    @Test
    void aRowLayoutSharesWhatIsLeftByWeightWithinItsMargins() {
        Stage stage = new Stage(null, 400, 100, 1000, 1000);
        GroupSprite row = new GroupSprite("row");
        row.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
        row.setPosition(10, 0);
        row.setSize(330, 100);
        stage.addSprite(row);
        MultiLayout layout = new MultiLayout();
        row.addComponentListener(layout);
        Sprite fixed = new ColorBoxSprite(0, "fixed", Color.RED, 1, 1);
        Sprite narrow = new ColorBoxSprite(0, "narrow", Color.RED, 1, 1);
        Sprite wide = new ColorBoxSprite(0, "wide", Color.RED, 1, 1);
        for (Sprite sprite : List.of(fixed, narrow, wide)) {
            sprite.setGroupID("row");
            stage.addSprite(sprite);
        }
        // Worked numbers for the asserts: the row is 330 wide, fixed takes 30, and the remaining
        // 300 is split 100 and 200. narrow's Insets (top 5, left 1, bottom 5, right 9) shrink its
        // 100 by 10 to a width of 90, and the height of 100 by 10 to 90.
        layout.add(fixed, new Object[] {Orientation.Horizontal, 30});
        layout.add(narrow, new Object[] {Orientation.Horizontal, new Insets(5, 1, 5, 9), "w1"});
        layout.add(wide, new Object[] {Orientation.Horizontal, "w2"});
        paint(stage);
        assertEquals(30, fixed.getWidth());
        assertEquals(90, narrow.getWidth());
        assertEquals(90, narrow.getHeight());
        assertEquals(200, wide.getWidth());
        // narrow starts at 10 + 30 + 1 and its centre is 45 further on. wide starts at 10 + 30 +
        // 100 = 140 and its centre is 100 further on.
        assertEquals(10 + 30 + 1 + 45, narrow.getCenterOnScreen().getX(), 0.01);
        assertEquals(10 + 130 + 100, wide.getCenterOnScreen().getX(), 0.01);
    }
}
