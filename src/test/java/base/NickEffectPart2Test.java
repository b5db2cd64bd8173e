package base;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.Arrays;
import java.util.Map;

import static base.StandIn.waitFor;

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
        return StandIn.row(alice.getGroupFrame("#fx2").hyperList.inhalt, "Bob");
    }

    private static void receive(String key, Map<String, String> markings) throws Exception {
        StandIn.nickEffect(alice, "#fx2", key, markings);
    }

    /** Waits for the change, since some effects (the mirror's flips) show only now and then. */
    @ParameterizedTest
    @CsvSource({"butterflyheartnick,Alice", "butterflynick,Alice", "nickdancing,x:Alice", "nickbiglove,front",
            "nickhearty,1", "lovenick,Alice", "nickneon,1", "nickalien,#fx2", "rainbowwaves,1", "rosenick,'0,0,255'",
            "showbiznick,blue", "smileynick,smileys/smile.gif", "starsovernick,1", "nicklisttowel,1", "beaunicorn,1",
            "nicksplash,1", "nickmirror,1"})
    void painterChangesTheNicksRowAndOffGivesThePlainNickBack(String key, String value) throws Exception {
        waitFor(() -> (plain = bobsRow()) != null);
        receive(key, Map.of("Bob", value));
        waitFor(() -> !Arrays.equals(plain, bobsRow()));
        receive(key, Map.of());
        waitFor(() -> Arrays.equals(plain, bobsRow()));
    }
}
