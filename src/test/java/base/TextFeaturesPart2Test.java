/*
 * Starts features as a user does, with /feature lines typed in Alice's window, and checks that
 * both windows play them. The server adds its own parameters and broadcasts FEATURE or
 * FEATURE_UPDATE. Each client adds the feature to its panel or, for NickKiss, updates its
 * nick-list painter. Paints run off screen on the event thread to move the features one frame on,
 * and the tests then read their state.
 */
package base;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import unnamed.KissNickPainter;
import unnamed.Polonaise;
import unnamed.TimeUtils;

import javax.swing.SwingUtilities;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static base.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The features of part 2, started as users start them: a /feature line through the stand-in,
 * whose FEATURE protocol each client dispatches.
 */
class TextFeaturesPart2Test {
    private static final String CHANNEL = "#features2";
    private static StandIn standIn;
    private static GroupFrame alice;
    private static GroupFrame bob;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        alice = standIn.join("Alice", CHANNEL).getGroupFrame(CHANNEL);
        bob = standIn.join("Bob", CHANNEL).getGroupFrame(CHANNEL);
        waitFor(() -> Arrays.asList(alice.hyperList.getItems()).equals(List.of("Alice", "Bob")));
    }

    @AfterAll
    static void stop() {
        alice.dispose();
        bob.dispose();
        standIn.close();
    }

    /** Paints the panel and the nick list once, as the window does. */
    private static void paint(GroupFrame frame) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The panel and the nick list paint into one image that is thrown away; what counts is
            // that a frame runs.
            BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            frame.ta.inhalt.setSize(600, 400);
            frame.ta.inhalt.paint(g);
            // The nick list gets its own size, 170 x 400, before it paints.
            frame.hyperList.inhalt.setSize(170, 400);
            frame.hyperList.inhalt.paint(g);
            g.dispose();
        });
    }

    /** Each plays in both windows and still runs after a frame (one that throws is dropped). */
    @ParameterizedTest
    @ValueSource(strings = {"SlapPic nick=Bob", "Bubble target=Bob", "StarrySky text=", "Stonehenge txt1=Hallo txt2=Welt",
            "Surfer txt=Hi"})
    void featurePlaysInBothWindows(String command) throws Exception {
        // The name is the first word. For "StarrySky text=" the server keeps the empty text and
        // does not put in the sender's nick.
        String name = command.split(" ")[0];
        alice.sendMsg("/feature " + command, false, false);
        for (GroupFrame frame : List.of(alice, bob)) {
            waitFor(() -> frame.ta.getFeature(name) != null);
            // The check after this paint fails if the frame dropped the feature.
            paint(frame);
            TimeUtils feature = frame.ta.getFeature(name);
            assertNotNull(feature);
            // Removed from each window so later tests start without it.
            SwingUtilities.invokeAndWait(() -> frame.ta.removeFeature(feature));
        }
    }

    /** Given a first and a third text only, the hammer carves the third as the second line. */
    @Test
    void stonehengeWithoutASecondTextStrikesTheThird() throws Exception {
        // The server fills in txt1 only when it is missing, so txt2 stays absent.
        alice.sendMsg("/feature Stonehenge txt1=Hallo txt3=Welt", false, false);
        waitFor(() -> alice.ta.getFeature("Stonehenge") != null && bob.ta.getFeature("Stonehenge") != null);
        TimeUtils stonehenge = alice.ta.getFeature("Stonehenge");
        // 13 s on: the first line is carved, the second is struck
        Field start = TimeUtils.class.getDeclaredField("startNanos");
        start.setAccessible(true);
        start.set(stonehenge, TimeUtils.now() - 13000000000L);
        // Twenty frames about 50 ms apart, a second of striking after the 13 s mark.
        for (int frame = 0; frame < 20; frame++) {
            paint(alice);
            Thread.sleep(50);
        }
        // The same object must still be there: the frames neither dropped nor replaced it.
        assertSame(stonehenge, alice.ta.getFeature("Stonehenge"));
        for (GroupFrame frame : List.of(alice, bob)) {
            SwingUtilities.invokeAndWait(() -> frame.ta.removeFeature(frame.ta.getFeature("Stonehenge")));
        }
    }

    @Test
    void polonaiseTakesAlongWhoeverSendsItWhileItRuns() throws Exception {
        alice.sendMsg("/feature Polonaise", false, false);
        waitFor(() -> bob.ta.getFeature("Polonaise") != null && alice.ta.getFeature("Polonaise") != null);
        paint(alice);
        // Sent while the polonaise runs, Bob's command reaches both windows as a FEATURE_UPDATE
        // that names him as the one joining; two passengers are expected after it.
        bob.sendMsg("/feature Polonaise", false, false);
        for (GroupFrame frame : List.of(alice, bob)) {
            waitFor(() -> ((Polonaise) frame.ta.getFeature("Polonaise")).passengers.size() == 2);
            paint(frame);
            assertNotNull(frame.ta.getFeature("Polonaise"));
        }
    }

    @Test
    void nickKissKissesTheNickInBothNickLists() throws Exception {
        alice.sendMsg("/feature NickKiss nick=Bob", false, false);
        for (GroupFrame frame : List.of(alice, bob)) {
            // In each window, both the painter's kissed nicks and the nickkiss map from the server
            // must hold Bob.
            waitFor(() -> frame.hyperList.inhalt.getPainter("nickkiss") != null
                    && ((KissNickPainter) frame.hyperList.inhalt.getPainter("nickkiss")).kissedNicks.contains("Bob")
                    && frame.hyperList.inhalt.getMarkings("nickkiss").containsKey("Bob"));
            paint(frame);
        }
    }

    /** The kissed nick leaves: the kiss ends and no longer keeps the nick plain. */
    @Test
    void nickKissEndsWhenItsNickLeaves() throws Exception {
        // Carol must be a member, because the server marks a kissed nick only when it is in the
        // channel.
        GroupChat carol = standIn.join("Carol", CHANNEL);
        alice.sendMsg("/feature NickKiss nick=Carol", false, false);
        waitFor(() -> alice.hyperList.inhalt.getPainter("nickkiss") != null
                && ((KissNickPainter) alice.hyperList.inhalt.getPainter("nickkiss")).kissedNicks.contains("Carol"));
        // On leaving, the server drops Carol from every nick-effect map and broadcasts each map
        // that changed.
        SwingUtilities.invokeAndWait(() -> carol.leave(carol.getGroupFrame(CHANNEL)));
        // Two items again means Carol's leaving has reached Alice.
        waitFor(() -> alice.hyperList.getItems().length == 2);
        // One paint runs before the painter is checked.
        paint(alice);
        assertFalse(((KissNickPainter) alice.hyperList.inhalt.getPainter("nickkiss")).kissedNicks.contains("Carol"));
    }
}
