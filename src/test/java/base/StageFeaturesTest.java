/*
 * Starts stage features the way a user does, by typing /feature in Alice's window, and checks what
 * the client's dispatch builds from the server's FEATURE answer. Each test paints the panel off
 * screen at its own size. Pixel counts, the stage's sprites and the feature lookup then show
 * whether a feature drew, took its data and went away. Bob joins only so that the member list
 * holds two nicks, and his window is closed before the tests.
 */
package base;

import ani.Stage;
import base.module.Protocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import unnamed.LabelSprite;
import unnamed.StageFeature;

import javax.swing.SwingUtilities;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import static base.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The four stage features, started with /feature through the stand-in as users start them and
 * run by the client's own dispatch.
 */
class StageFeaturesTest {
    private static final String CHANNEL = "#stage";
    private static StandIn standIn;
    private static GroupChat aliceChat;
    private static GroupFrame alice;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        aliceChat = standIn.join("Alice", CHANNEL);
        alice = aliceChat.getGroupFrame(CHANNEL);
        GroupFrame bob = standIn.join("Bob", CHANNEL).getGroupFrame(CHANNEL);
        // Waits until the member list with both nicks has reached Alice.
        waitFor(() -> Arrays.asList(alice.hyperList.getItems()).equals(List.of("Alice", "Bob")));
        bob.dispose();
    }

    @AfterAll
    static void stop() {
        alice.dispose();
        standIn.close();
    }

    /** Paints the text panel once at that size, as the window does; @return the image */
    private static BufferedImage paint(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // Callers run this on the event thread; the size is set first so the features lay out for
        // this panel size.
        alice.ta.inhalt.setSize(width, height);
        alice.ta.inhalt.paint(g);
        g.dispose();
        return image;
    }

    private static StageFeature feature(String name) {
        // The cast passes null through, so callers can test for a feature that has not arrived yet
        // or has gone.
        return (StageFeature) alice.ta.getFeature(name);
    }

    /** How many pixels of the panel differ from its white background. */
    private static int painted(BufferedImage image) {
        int count = 0;
        // Samples every second pixel in each direction: a 600 x 400 image gives 300 x 200 = 60000
        // samples, and the mask drops alpha before the comparison with white.
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                count += (image.getRGB(x, y) & 0xffffff) == 0xffffff ? 0 : 1;
            }
        }
        return count;
    }

    @Test
    void shamrockAndFirefliesPlayOverThePanel() throws Exception {
        for (String name : List.of("Shamrock", "Fireflies")) {
            alice.sendMsg("/feature " + name, false, false);
            waitFor(() -> feature(name) != null);
            // Gives the animation 1.5 s to spread over more than 1000 of the 60000 samples.
            Thread.sleep(1500);
            int[] shown = new int[1];
            SwingUtilities.invokeAndWait(() -> shown[0] = painted(paint(600, 400)));
            assertTrue(shown[0] > 1000, name + " drew " + shown[0]);
            // Removed before the next name starts, so the two features are counted apart.
            SwingUtilities.invokeAndWait(() -> alice.ta.removeFeature(feature(name)));
        }
    }

    @Test
    void wallstreetTakesItsChannelsValuesAndGoesOnItsKill() throws Exception {
        alice.sendMsg("/feature Wallstreet", false, false);
        waitFor(() -> feature("Wallstreet") != null);
        Protocol values = new Protocol("WS_VALUES");
        values.setString("CHANNEL_NAME", CHANNEL);
        // Builds a WS_VALUES the way the server's timer does: three graphs, each with the values
        // 30.0 and 12.5 and a label.
        for (int i = 0; i < 3; i++) {
            Protocol graph = new Protocol("WS");
            graph.addToArray("DOUBLEVALUE", 30.0);
            graph.addToArray("DOUBLEVALUE", 12.5);
            graph.setString("LABEL", "graph " + i);
            values.addToArray("WS", graph);
        }
        Protocol kill = new Protocol("WS_KILL");
        kill.setString("CHANNEL_NAME", CHANNEL);
        SwingUtilities.invokeAndWait(() -> {
            aliceChat.receive(values);
            paint(600, 400);
            Stage stage = feature("Wallstreet").getStage();
            assertEquals("graph 1", ((LabelSprite) stage.getSprite("TEXT2")).getText());
            // 130 is 160 less the first value, 30.0, of the second graph, whose label shows as
            // TEXT2.
            assertEquals(160 - 30, stage.getSprite("box2").getY(), 0.01);
            aliceChat.receive(kill);
            paint(600, 400);
            // After WS_KILL and one paint, the panel no longer holds the feature.
            assertEquals(null, alice.ta.getFeature("Wallstreet"));
        });
    }

    @Test
    void aClickedCoconutScoresForItsCollector() throws Exception {
        alice.sendMsg("/feature Coconut durationMS=5000 numCoconuts=1", false, false);
        waitFor(() -> feature("Coconut") != null);
        // Tried every 50 ms for up to ten seconds. Each try paints the full field and probes it on
        // an 8-pixel grid, 100 x 75 = 7500 points. The first press the stage would take is
        // dispatched, and that ends the wait.
        waitFor(() -> {
            // the coconuts fall anywhere on the game's 800 x 600 field
            paint(800, 600);
            Stage stage = feature("Coconut").getStage();
            for (int y = 0; y < 600; y += 8) {
                for (int x = 0; x < 800; x += 8) {
                    MouseEvent press = new MouseEvent(alice.ta.inhalt, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false,
                            MouseEvent.BUTTON1);
                    if (stage.shouldDispatchEvent(press)) {
                        alice.ta.inhalt.dispatchEvent(press);
                        return true;
                    }
                }
            }
            return false;
        });
        // Kept now, since the lookup returns null once the game has ended.
        StageFeature game = feature("Coconut");
        // With 5000 ms and one coconut, the server's timer announces the score 8 s after the
        // start, inside the ten-second wait.
        waitFor(() -> StandIn.text(alice.ta).contains("Kokosnuss-Spiel vorbei: Alice 1"));
        // then the game ends: it leaves the panel and the JOIN_GROUP listeners
        waitFor(() -> paint(800, 600) != null && feature("Coconut") == null);
        assertFalse(Arrays.asList(GroupChat.propertySupport.getPropertyChangeListeners("JOIN_GROUP")).contains(game));
    }
}
