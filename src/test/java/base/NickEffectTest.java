/*
 * Drives nick-list effects in Alice's window and checks them by painted pixels. Alice and Bob join
 * one channel on the server StandIn starts. Most tests hand Alice's client a NICKEFFECT directly
 * and compare Bob's painted row, or the band above the rows, with its unmarked pixels. One test
 * goes through the server's /nickeffect command, so the server's kept map reaches the channel and
 * later joiners, and a nick that is not in the channel is refused.
 */
package base;

import base.hyperlist.HyperListContent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import javax.swing.SwingUtilities;
import java.util.Arrays;
import java.util.Map;

import static base.StandIn.text;
import static base.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The nick-list effects: the stand-in's maps reach the painters, which change the nick's row. */
class NickEffectTest {
    private static StandIn standIn;
    private static GroupChat alice;
    private static GroupChat bob;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        alice = standIn.join("Alice", "#fx");
        bob = standIn.join("Bob", "#fx");
        // Both clients must be in Alice's list before any test paints Bob's row.
        waitFor(() -> alice.getGroupFrame("#fx").hyperList.getItems().length == 2);
    }

    @AfterAll
    static void stop() {
        alice.getGroupFrame("#fx").dispose();
        bob.getGroupFrame("#fx").dispose();
        standIn.close();
    }

    /** Bob's row of Alice's list, painted into an image. */
    private static int[] bobsRow() throws Exception {
        int[][] row = new int[1][];
        // StandIn.row must run on the event thread; the one-slot array carries its result out of
        // the lambda.
        SwingUtilities.invokeAndWait(() -> row[0] = StandIn.row(alice.getGroupFrame("#fx").hyperList.inhalt, "Bob"));
        return row[0];
    }

    private static void receive(String key, Map<String, String> markings) throws Exception {
        // Only Alice's client gets this map; neither the server nor Bob's client sees it.
        StandIn.nickEffect(alice, "#fx", key, markings);
    }

    @ParameterizedTest
    @CsvSource({"nickbunny,brown", "snownick,1", "crownnick,2", "fairylights,1:s", "vknick,2", "vknick,female", "goldennick,1",
            "greynick,1", "hanami,1", "pileofshitnick,1", "frozennick,1", "ivy,1:3", "nickkiss,1", "musicnick,1",
            "channelclown,1", "rainbowprefix,1", "colorchangenick,1", "starnick,1"})
    void painterChangesTheNicksRowAndOffGivesThePlainNickBack(String key, String value) throws Exception {
        int[] plain = bobsRow();
        // Each NICKEFFECT carries the key's whole map, so the empty map sent next clears Bob's
        // marking, and his row must then match the unmarked row pixel for pixel.
        receive(key, Map.of("Bob", value));
        assertFalse(Arrays.equals(plain, bobsRow()), key + " left Bob's row as it was");
        receive(key, Map.of());
        assertArrayEquals(plain, bobsRow(), key + " off");
    }

    /** The list above its first row, painted into an image. */
    private static int[] header() throws Exception {
        int[][] header = new int[1][];
        // The band runs from the top of the list to six pixels short of HyperListContent.TOP.
        SwingUtilities.invokeAndWait(() -> header[0] = StandIn.pixels(alice.getGroupFrame("#fx").hyperList.inhalt, 0, HyperListContent.TOP - 6));
        return header[0];
    }

    /** Bob's butterfly rests beside Alice for a second, then flies between her row and his. */
    @Test
    void butterflyFliesBetweenTheRowsOfItsNicks() throws Exception {
        int[] plain = header();
        receive("butterflyheartnick", Map.of("Bob", "Alice"));
        // Seventy frames about 50 ms apart: the first 40, at least two seconds, go unchecked. From
        // then on the band above the rows must match the unmarked band exactly.
        for (int frame = 0; frame < 70; frame++) {
            int[] shown = header();
            if (frame >= 40) {
                assertArrayEquals(plain, shown, "the butterfly left the rows in frame " + frame);
            }
            Thread.sleep(50);
        }
        // Clears the effect so the butterfly does not carry into other tests.
        receive("butterflyheartnick", Map.of());
    }

    @Test
    void standInSendsItsMapsToTheChannelAndJoinersAndRefusesOtherNicks() throws Exception {
        GroupFrame frame = alice.getGroupFrame("#fx");
        alice.send("#fx", "/nickeffect crownnick Bob 2");
        // The server checks that Bob is a member and broadcasts the crownnick map to both clients.
        waitFor(() -> "2".equals(frame.hyperList.inhalt.getMarkings("crownnick").get("Bob")));
        waitFor(() -> "2".equals(bob.getGroupFrame("#fx").hyperList.inhalt.getMarkings("crownnick").get("Bob")));
        alice.send("#fx", "/nickeffect crownnick Carol 2");
        waitFor(() -> text(frame.ta).contains("Carol ist nicht im Channel."));
        // The refused command left the map as it was.
        assertEquals(Map.of("Bob", "2"), frame.hyperList.inhalt.getMarkings("crownnick"));
        GroupChat carol = standIn.join("Carol", "#fx");
        // Carol gets the map on joining, because the server sends every kept key's map to a new
        // member.
        waitFor(() -> carol.getGroupFrame("#fx").hyperList.inhalt.getMarkings("crownnick") != null
                && carol.getGroupFrame("#fx").hyperList.inhalt.getMarkings("crownnick").equals(Map.of("Bob", "2")));
        SwingUtilities.invokeAndWait(() -> carol.leave(carol.getGroupFrame("#fx")));
        alice.send("#fx", "/nickeffect crownnick Bob off");
        waitFor(() -> frame.hyperList.inhalt.getMarkings("crownnick").isEmpty());
    }
}
