/*
 * Checks the channel star, heart and post-it features through Swing. Each test joins nicks to a
 * channel via StandIn and sends commands, then waits for a /ww answer to know the commands were
 * taken. It then hovers spots of a text panel to open an info pop-up and inspects its text.
 * Private state of the star feature is read by reflection.
 */
package base;

import base.module.Protocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import unnamed.ChannelStarSprite;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

import static base.StandIn.text;
import static base.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The channel background items as users meet them: made by a command, shown in the channel's
 * windows, their info pop-up opened by hovering them.
 */
class ChannelStarTest {
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /** Moves the pointer over the spot (a share of the panel's width plus dx, y down) until a pop-up opens. */
    private static TextPanel hover(GroupFrame frame, double share, int dx, int y) throws Exception {
        // A one-element array lets the lambda passed to waitFor hand the found pop-up back.
        TextPanel[] popup = new TextPanel[1];
        waitFor(() -> {
            TextPanelContent content = frame.ta.inhalt;
            // Math.max keeps x usable before the panel is laid out: a width of 0 counts as 400, so
            // share 0.5 and dx 37 give x = 237.
            int x = (int) (Math.max(400, content.getWidth()) * share) + dx;
            content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
            for (Window window : frame.getOwnedWindows()) {
                // Keeps the first component of the last visible owned window; a hidden one leaves
                // an earlier find in place.
                popup[0] = window.isVisible() ? (TextPanel) window.getComponent(0) : popup[0];
            }
            return popup[0] != null;
        });
        return popup[0];
    }

    /** The texts of the lines and of their tables' cells. */
    private static String cells(List<TextPanel.Line> lines) {
        StringBuilder text = new StringBuilder();
        for (TextPanel.Line line : lines) {
            line.pieces.forEach(piece -> text.append(piece.text).append(' '));
            if (line.table != null) {
                // Each table row is itself a list of lines, so cells recurses into it.
                line.table.rows.forEach(row -> text.append(cells(row)));
            }
        }
        return text.toString();
    }

    /** Waits until the stand-in has taken the sender's commands before: its /ww answer comes after them. */
    private static void settle(GroupChat chat, String channel, String count) throws Exception {
        chat.send(channel, "/ww Carol");
        waitFor(() -> text(chat.getGroupFrame(channel).ta).contains(count));
    }

    /** A private field's value. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void starReachesALaterJoinerAndItsPopupLinkIsAnswered() throws Exception {
        GroupChat alice = standIn.join("Alice", "#stars");
        alice.send("#stars", "/star Carol");
        settle(alice, "#stars", "1 Sterne");
        // of the 50 sparkles of the rising star's burst some are large ones, which last 4 s or more
        Object star = ((List<?>) field(alice.getGroupFrame("#stars").ta.getFeature(ChannelStarSprite.NAME), "fotoStars")).get(0);
        waitFor(() -> {
            long longest = 0;
            // sparkles is null until the burst has begun, so it counts as empty and the poll goes
            // on; 4000000000 ns is the 4 s named above.
            for (Object sparkle : field(star, "sparkles") == null ? Set.of() : (Set<?>) field(star, "sparkles")) {
                longest = Math.max(longest, (Long) field(sparkle, "durationNanos"));
            }
            return longest >= 4000000000L;
        });
        GroupFrame bob = standIn.join("Bob", "#stars").getGroupFrame("#stars");
        TextPanel popup = hover(bob, 0.5, 26 + 11, 39 + 25 + 11);
        assertTrue(text(popup).contains("von Alice"));
        // Runs the link of the first piece reading exactly "von Alice"; get throws if no such
        // piece exists.
        popup.runCommand(popup.lines.stream().flatMap(line -> line.pieces.stream())
                .filter(piece -> "von Alice".equals(piece.text)).findFirst().get().link);
        waitFor(() -> text(bob.ta).contains("Alice ist online in"));
    }

    @Test
    void thirdHeartDropsTheOldest() throws Exception {
        GroupChat alice = standIn.join("Alice", "#hearts");
        alice.send("#hearts", "/heart Bob");
        alice.send("#hearts", "/heart Carol");
        alice.send("#hearts", "/heart Dave");
        settle(alice, "#hearts", "1 Herzen");
        GroupFrame bob = standIn.join("Bob", "#hearts").getGroupFrame("#hearts");
        // cells also reads table cells, so a nick shown only inside the pop-up's table still
        // counts.
        String popup = cells(hover(bob, 0.25, 10 + 52, 10 + 10 + 24).lines);
        // Of the three hearts, Carol's is expected and Bob's, the first one sent, must be gone.
        assertTrue(popup.contains("Carol"));
        assertFalse(popup.contains("Bob"));
    }

    @Test
    void postitWithoutLinesLeavesTheBackgroundPainted() throws Exception {
        GroupChat alice = standIn.join("Alice", "#blank");
        alice.send("#blank", "/star Carol");
        settle(alice, "#blank", "1 Sterne");
        GroupFrame frame = alice.getGroupFrame("#blank");
        Object stars = frame.ta.getFeature(ChannelStarSprite.NAME);
        // a post-it whose text is only a line break, in a channel's list of post-its
        Protocol postit = new Protocol("STAR");
        postit.setString("LABEL", "");
        postit.setString("TEXT", "Bob");
        postit.setString("CONTENT", "#");
        Protocol list = new Protocol("STARS");
        list.setString("CHANNEL_NAME", "#blank");
        list.setByte("STAR_TYPE", 2);
        list.set("STAR", new Vector<>(List.of(postit)));
        // invokeAndWait runs receive and then the paint on the event thread, and rethrows a
        // failure as InvocationTargetException, so an exception while painting fails the test.
        SwingUtilities.invokeAndWait(() -> alice.receive(list));
        SwingUtilities.invokeAndWait(() -> frame.ta.inhalt.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).createGraphics()));
        // The same feature object must still be installed after painting.
        assertSame(stars, frame.ta.getFeature(ChannelStarSprite.NAME));
    }

    @Test
    void postitInPlaceOfADroppedOneShowsItsWriter() throws Exception {
        GroupChat alice = standIn.join("Alice", "#postits");
        GroupChat bob = standIn.join("Bob", "#postits");
        bob.send("#postits", "/postit one");
        settle(bob, "#postits", "0 Post-its");
        alice.send("#postits", "/postit two");
        alice.send("#postits", "/postit three");
        // The hovered spot must show a pop-up naming Alice as writer, not Bob.
        assertTrue(text(hover(bob.getGroupFrame("#postits"), 0.3, 45, 70 + 41)).contains("von Alice"));
    }
}
