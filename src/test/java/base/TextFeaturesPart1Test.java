/*
 * Feeds features to Alice's client in the form the server sends them, as FEATURE and
 * FEATURE_UPDATE protocols built here. The results are checked through off-screen paints, mouse
 * presses and private fields read by reflection. Parameters are written as key=value words, and
 * "now+N" is turned into an epoch time in ms. The beer-crate click and the second snowfall go
 * through the server instead, so both windows must show the same result. An ended feature must
 * leave the panel and stop taking clicks.
 */
package base;

import base.module.Protocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import unnamed.TimeUtils;

import javax.swing.SwingUtilities;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import static base.StandIn.text;
import static base.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The features of part 1, handed to the client as the stand-in sends them (FEATURE and
 * FEATURE_UPDATE protocols), and the beer crate clicked as a user does.
 */
class TextFeaturesPart1Test {
    private static final String CHANNEL = "#features1";
    private static StandIn standIn;
    private static GroupChat aliceChat;
    private static GroupFrame alice;
    private static GroupFrame bob;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        aliceChat = standIn.join("Alice", CHANNEL);
        alice = aliceChat.getGroupFrame(CHANNEL);
        bob = standIn.join("Bob", CHANNEL).getGroupFrame(CHANNEL);
        waitFor(() -> Arrays.asList(alice.hyperList.getItems()).equals(List.of("Alice", "Bob")));
    }

    @AfterAll
    static void stop() {
        alice.dispose();
        bob.dispose();
        standIn.close();
    }

    /** The panel painted once as the window paints it. */
    private static BufferedImage paint(GroupFrame frame) throws Exception {
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            Graphics g = image.getGraphics();
            frame.ta.inhalt.setSize(600, 400);
            frame.ta.inhalt.paint(g);
            g.dispose();
        });
        return image;
    }

    /** Paints the panel and presses the mouse at (x, y) there; @return true when a feature took it */
    private static boolean paintAndClick(GroupFrame frame, int x, int y) throws Exception {
        boolean[] taken = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            frame.ta.inhalt.setSize(600, 400);
            // The throwaway paint places the features at this size before the event delegator asks
            // them whether the press at (x, y) is theirs.
            frame.ta.inhalt.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
            taken[0] = frame.ta.getEventDelegator().delegate(new MouseEvent(frame.ta.inhalt, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        return taken[0];
    }

    /** A FEATURE or FEATURE_UPDATE as the stand-in sends it; "now+N" is N ms from now. */
    private static void receive(String protocol, String name, String params) throws Exception {
        Protocol p = new Protocol(protocol);
        p.setString("CHANNEL_NAME", CHANNEL);
        p.setString("NAME", name);
        Hashtable<String, String> table = new Hashtable<>();
        // Words without '=' are skipped, so an empty string gives an empty table; the limit of 2
        // keeps any further '=' in the value.
        for (String pair : params.split(" ")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                // At 1000000 ms since the epoch, now+2500 becomes 1002500.
                table.put(kv[0], kv[1].startsWith("now+") ? String.valueOf(System.currentTimeMillis() + Long.parseLong(kv[1].substring(4))) : kv[1]);
            }
        }
        p.set("PARAMS", table);
        // Only Alice's client gets the protocol; the server keeps no state for it.
        SwingUtilities.invokeAndWait(() -> aliceChat.receive(p));
    }

    private static Object field(Object feature, String name) throws ReflectiveOperationException {
        // getDeclaredField looks at the feature's own class only, not its superclasses.
        Field field = feature.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(feature);
    }

    private static void setField(Object feature, String name, Object value) throws ReflectiveOperationException {
        Field field = feature.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(feature, value);
    }

    /**
     * Each feature paints into the panel, then ends and is removed: by itself where the
     * parameters give a near end, after kill where kill ends it, else with its clock moved on.
     */
    @ParameterizedTest
    @CsvSource({"Pyro,,kill", "BedOfRoses,,rewind", "BeerCase,endtime=now+2500 nrBeers=7,",
            "CoffeeBreak,type=machineClick endtime=now+2500 nrCups=4,", "LetItSnow,nr=60 timeleft=0,rewind",
            "WitchFlight,msg=Hallo,kill", "Confetti,particles=12,rewind", "petWalk,type=DOG timeleft=2500,"})
    void featurePaintsThenEndsAndIsRemoved(String name, String params, String end) throws Exception {
        BufferedImage before = paint(alice);
        receive("FEATURE", name, params == null ? "" : params);
        TimeUtils feature = alice.ta.getFeature(name);
        assertNotNull(feature);
        // Gives the feature 1.2 s to draw before the second paint.
        Thread.sleep(1200);
        BufferedImage after = paint(alice);
        boolean changed = false;
        // Scans column by column and stops at the first pixel that differs.
        for (int x = 0; x < 600 && !changed; x++) {
            for (int y = 0; y < 400 && !changed; y++) {
                changed = before.getRGB(x, y) != after.getRGB(x, y);
            }
        }
        assertTrue(changed, name + " painted nothing");
        // kill ends Pyro and WitchFlight. The rows with no end mode rely on a near end in their
        // parameters: 2500 ms for BeerCase, CoffeeBreak and petWalk.
        if ("kill".equals(end)) {
            SwingUtilities.invokeAndWait(feature::kill);
        } else if ("rewind".equals(end)) {
            // Rewinding moves private clock fields back. TimeUtils.now() counts nanoseconds, so
            // 31000000000L is 31 s and 10000000000L is 10 s.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    switch (name) {
                        case "BedOfRoses":
                            setField(feature, "endTime", TimeUtils.now());
                            ((List<?>) field(feature, "petals")).clear();
                            break;
                        case "LetItSnow":
                            setField(feature, "endTime", TimeUtils.now() - 31000000000L);
                            break;
                        default:
                            setField(feature, "waveActive", true);
                            setField(feature, "waveStartTime", TimeUtils.now() - 10000000000L);
                            break;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
        }
        // Waits up to ten seconds for the panel to stop listing the feature.
        waitFor(() -> alice.ta.getFeature(name) == null);
        // A press at (500, 300), where the crate sits at this size, must reach no feature that has
        // ended.
        assertFalse(paintAndClick(alice, 500, 300), "an ended feature still takes clicks");
    }

    @Test
    void clickOnTheBeerCrateTakesABottleInBothWindows() throws Exception {
        // Through the server, which starts the crate with 20 beers for 90 s and broadcasts it to
        // both windows.
        alice.sendMsg("/feature BeerCase", false, false);
        waitFor(() -> alice.ta.getFeature("BeerCase") != null && bob.ta.getFeature("BeerCase") != null);
        SwingUtilities.invokeAndWait(() -> {
            // the crate is where the last paint put it
            bob.ta.inhalt.setSize(600, 400);
            bob.ta.inhalt.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).getGraphics());
            // Bob's press on the crate makes the server count 20 down to 19. The server then
            // broadcasts the update and Bob's line to both windows.
            bob.ta.inhalt.dispatchEvent(new MouseEvent(bob.ta.inhalt, MouseEvent.MOUSE_PRESSED, 0, 0, 500, 300, 1, false, MouseEvent.BUTTON1));
        });
        for (GroupFrame frame : List.of(alice, bob)) {
            waitFor(() -> field(frame.ta.getFeature("BeerCase"), "beerCount").equals(19) && text(frame.ta).contains("Bob nimmt sich ein Bier."));
            // Removed from each window so later tests start without a crate.
            SwingUtilities.invokeAndWait(() -> frame.ta.removeFeature(frame.ta.getFeature("BeerCase")));
        }
    }

    /**
     * A count that rises fills slots back, so drops that follow never run out of full slots; a
     * kill ends the crate at once.
     */
    @Test
    void beerCrateFillsBackWhenTheCountRisesAndEndsWhenKilled() throws Exception {
        // Set to end 60 s away, so the crate cannot end by itself during the test.
        receive("FEATURE", "BeerCase", "endtime=now+60000 nrBeers=20");
        TimeUtils crate = alice.ta.getFeature("BeerCase");
        // Five falls and rises: each rise must fill a slot back, so no empty slot remains.
        for (int i = 0; i < 5; i++) {
            receive("FEATURE_UPDATE", "BeerCase", "nrBeers=19");
            receive("FEATURE_UPDATE", "BeerCase", "nrBeers=20");
        }
        assertEquals(0, ((Set<?>) field(crate, "emptySlots")).size());
        SwingUtilities.invokeAndWait(crate::kill);
        // This crate's endTime holds epoch ms, so kill must have set it within a second of now.
        long end = (Long) field(crate, "endTime");
        assertTrue(Math.abs(System.currentTimeMillis() - end) < 1000, "the crate's end after kill: " + end);
        // After 10 ms the end has passed, so one paint must remove the crate.
        Thread.sleep(10);
        paint(alice);
        assertEquals(null, alice.ta.getFeature("BeerCase"));
    }

    @Test
    void coffeeMachineServesOnceBrewedAndGoesWhenEmpty() throws Exception {
        receive("FEATURE", "CoffeeBreak", "type=machineStart endtime=now+60000 nrCups=2");
        TimeUtils machine = alice.ta.getFeature("CoffeeBreak");
        // machineStart is the brewing state, in which the machine must not take a press at (520,
        // 300).
        assertFalse(paintAndClick(alice, 520, 300), "a brewing machine takes no clicks");
        // machineClick with one cup is the serving state; the same press now lands.
        receive("FEATURE_UPDATE", "CoffeeBreak", "type=machineClick nrCups=1");
        assertEquals(1, field(machine, "cupCount"));
        assertTrue(paintAndClick(alice, 520, 300));
        // With no cups left, one paint must remove the machine.
        receive("FEATURE_UPDATE", "CoffeeBreak", "nrCups=0");
        paint(alice);
        assertEquals(null, alice.ta.getFeature("CoffeeBreak"));
    }

    @Test
    void letItSnowAgainWhileItSnowsAddsFlakes() throws Exception {
        alice.sendMsg("/feature LetItSnow", false, false);
        // The server answers a new LetItSnow with a FEATURE carrying nr=0, then a FEATURE_UPDATE
        // with the default 20 flakes, so Bob's window shows 20.
        waitFor(() -> bob.ta.getFeature("LetItSnow") != null && ((List<?>) field(bob.ta.getFeature("LetItSnow"), "flakes")).size() == 20);
        // Sent while the snow runs, Bob's command becomes an update with 20 more, 40 in all.
        bob.sendMsg("/feature LetItSnow", false, false);
        waitFor(() -> ((List<?>) field(bob.ta.getFeature("LetItSnow"), "flakes")).size() == 40);
        for (GroupFrame frame : List.of(alice, bob)) {
            // Removed from both windows so no snow runs on into later tests.
            SwingUtilities.invokeAndWait(() -> frame.ta.removeFeature(frame.ta.getFeature("LetItSnow")));
        }
    }
}
