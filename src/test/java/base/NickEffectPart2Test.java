package base;

import base.hyperlist.HyperListContent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import unnamed.DancingNickPainter;
import unnamed.GraphicsAlpha;
import unnamed.NeonPainter;
import unnamed.TextPaintUtils;

import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static base.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The nick-list effects of part 2: each painter changes the row of the nick its map names. */
class NickEffectPart2Test {
    private static StandIn standIn;
    private static GroupChat alice;
    private static GroupChat bob;
    private static int[] plain;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        alice = standIn.join("Alice", "#fx2");
        bob = standIn.join("Bob", "#fx2");
        waitFor(() -> alice.getGroupFrame("#fx2").hyperList.getItems().length == 2);
    }

    @AfterAll
    static void stop() {
        alice.getGroupFrame("#fx2").dispose();
        bob.getGroupFrame("#fx2").dispose();
        standIn.close();
    }

    /** Bob's row of Alice's list, painted into an image (on the event thread). */
    private static int[] bobsRow() {
        return row("Bob");
    }

    private static int[] row(String nick) {
        return StandIn.row(alice.getGroupFrame("#fx2").hyperList.inhalt, nick);
    }

    private static long notWhite(int[] pixels) {
        return Arrays.stream(pixels).filter(rgb -> (rgb & 0xffffff) != 0xffffff).count();
    }

    private static void receive(String key, Map<String, String> markings) throws Exception {
        StandIn.nickEffect(alice, "#fx2", key, markings);
    }

    /** Waits for the change, since some effects (the mirror's flips) show only now and then. */
    @ParameterizedTest
    @CsvSource({"butterflyheartnick,Alice", "butterflynick,Alice", "nickdancing,x:Alice", "nickbiglove,front",
            "nickhearty,1", "lovenick,Alice", "nickneon,1", "rainbowwaves,1", "rosenick,'0,0,255'",
            "showbiznick,blue", "smileynick,smileys/smile.gif", "starsovernick,1", "nicklisttowel,1", "beaunicorn,1",
            "nicksplash,1", "nickmirror,1"})
    void painterChangesTheNicksRowAndOffGivesThePlainNickBack(String key, String value) throws Exception {
        waitFor(() -> (plain = bobsRow()) != null);
        receive(key, Map.of("Bob", value));
        waitFor(() -> !Arrays.equals(plain, bobsRow()));
        receive(key, Map.of());
        waitFor(() -> Arrays.equals(plain, bobsRow()));
    }

    @Test
    void alienNickFadesOutBeforeItIsPlainAgain() throws Exception {
        waitFor(() -> (plain = bobsRow()) != null);
        receive("nickalien", Map.of("Bob", "#fx2"));
        waitFor(() -> !Arrays.equals(plain, bobsRow()));
        receive("nickalien", Map.of());
        waitFor(() -> !Arrays.equals(plain, bobsRow()));
        waitFor(() -> Arrays.equals(plain, bobsRow()));
    }

    /** Alice above Bob, each the other's love: Alice's badge spans both rows, Bob draws none of his own. */
    @Test
    void loveBadgeOfNeighbouringPartnersIsTheUpperOnesOnly() throws Exception {
        int[][] ownBadge = new int[1][];
        HyperListContent list = alice.getGroupFrame("#fx2").hyperList.inhalt;
        receive("lovenick", Map.of("Bob", "Alice"));
        waitFor(() -> (ownBadge[0] = StandIn.row(list, "Bob", 1)) != null);
        receive("lovenick", Map.of("Alice", "Bob", "Bob", "Alice"));
        waitFor(() -> !Arrays.equals(ownBadge[0], StandIn.row(list, "Bob", 1)));
        receive("lovenick", Map.of());
    }

    /** Alice dances towards Bob below her, who does not dance: she shows in every frame. */
    @Test
    void dancingNickShowsInEveryFrame() throws Exception {
        long[] bob = new long[1];
        // Bob's row and an empty one: what shows when Alice does not
        waitFor(() -> (bob[0] = notWhite(bobsRow()) + notWhite(StandIn.row(alice.getGroupFrame("#fx2").hyperList.inhalt, "Bob", 1))) > 0);
        receive("nickdancing", Map.of("Alice", "x:Bob"));
        for (int frame = 0; frame < 60; frame++) {
            long[] shown = new long[1];
            SwingUtilities.invokeAndWait(() -> shown[0] = notWhite(row("Alice")) + notWhite(bobsRow()));
            assertTrue(shown[0] > bob[0], "Alice is missing in frame " + frame);
            Thread.sleep(50);
        }
        receive("nickdancing", Map.of());
    }

    /**
     * Bob dances towards a nick not in the channel: he is drawn plain, and Alice, dancing towards
     * him, leaves his own target as it is.
     */
    @Test
    @SuppressWarnings("unchecked")
    void dancingNickWithAnAbsentTargetShowsAndKeepsItsTarget() throws Exception {
        receive("nickdancing", Map.of("Bob", "x:Carol"));
        HyperListContent list = alice.getGroupFrame("#fx2").hyperList.inhalt;
        for (int frame = 0; frame < 20; frame++) {
            boolean[] shown = new boolean[1];
            // Bob's row against the empty row below it
            SwingUtilities.invokeAndWait(() -> shown[0] = !Arrays.equals(bobsRow(), StandIn.row(list, "Bob", 1)));
            assertTrue(shown[0], "Bob is missing in frame " + frame);
            Thread.sleep(50);
        }
        receive("nickdancing", Map.of("Alice", "x:Bob", "Bob", "x:Carol"));
        Field states = DancingNickPainter.class.getDeclaredField("states");
        states.setAccessible(true);
        Object painter = list.getPainter("nickdancing");
        for (int frame = 0; frame < 60; frame++) {
            Object[] target = new Object[1];
            SwingUtilities.invokeAndWait(() -> {
                bobsRow();
                try {
                    target[0] = ((Map<String, Object[]>) states.get(painter)).get("Bob")[0];
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            assertEquals("Carol", target[0], "Bob's target in frame " + frame);
            Thread.sleep(50);
        }
        receive("nickdancing", Map.of());
    }

    /** A neon split whose remainder is only spaces ends with the dark character before it. */
    @Test
    void neonSplitOfARemainderOfSpacesEnds() throws Exception {
        NeonPainter neon = new NeonPainter(alice, alice.getGroupFrame("#fx2").hyperList);
        Method split = NeonPainter.class.getDeclaredMethod("buildNeonSegments", String.class, String.class, Graphics.class,
                int.class, int.class, int.class, String.class, int.class, int.class);
        split.setAccessible(true);
        Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
        Object segments = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> split.invoke(neon, "Bo   ", "   ", g, 0, 0, 1, "o", 12, 600000));
        assertEquals(List.of("off", "12", "o"), segments);
    }

    /** Split text without a second part draws the first and turns antialiasing off again. */
    @Test
    void splitTextWithoutASecondPart() {
        Graphics2D g = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB).createGraphics();
        TextPaintUtils.drawSplitText(g, Color.WHITE, false, 0, Color.RED, 1, null, 0, 2, 20, "Bob", null);
        assertFalse(GraphicsAlpha.isAntialiasing(g));
    }

    @Test
    void roseTakesItsColourFromTheValue() throws Exception {
        receive("rosenick", Map.of("Bob", "255,0,0"));
        waitFor(() -> Arrays.stream(bobsRow()).anyMatch(rgb -> (rgb >> 8 & 0xff) > 150 && (rgb >> 16 & 0xff) > (rgb & 0xff) + 30));
        receive("rosenick", Map.of("Bob", "0,0,255"));
        waitFor(() -> Arrays.stream(bobsRow()).anyMatch(rgb -> (rgb >> 8 & 0xff) > 150 && (rgb & 0xff) > (rgb >> 16 & 0xff) + 30));
        receive("rosenick", Map.of());
    }
}
