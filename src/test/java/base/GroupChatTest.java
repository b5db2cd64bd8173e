/*
 * Tests chat basics through StandIn and Swing: a typed line echoed back into the text panel, the
 * nick list following joins and a window close, and TextPanel markup parsing. Waits poll with
 * waitFor, since answers arrive asynchronously.
 */
package base;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;

import static base.StandIn.text;
import static base.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class GroupChatTest {
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    @Test
    void typedLineComesBackIntoTheTextPanel() throws Exception {
        GroupFrame frame = standIn.join("Alice", "#typing").getGroupFrame("#typing");
        frame.input.setText("hello_there #1 °x°");
        // Calls every action listener of the input field directly, with an empty action command.
        for (ActionListener listener : frame.input.getActionListeners()) {
            listener.actionPerformed(new ActionEvent(frame.input, ActionEvent.ACTION_PERFORMED, ""));
        }
        // _, # and ° are markup characters in the panel, yet the echo must show the typed text
        // unchanged.
        waitFor(() -> text(frame.ta).contains("Alice: hello_there #1 °x°"));
        frame.dispose();
    }

    @Test
    void nickListFollowsJoinsAndLeaves() throws Exception {
        GroupChat alice = standIn.join("Alice", "#lobby");
        GroupChat bob = standIn.join("Bob", "#lobby");
        HyperList aliceList = alice.getGroupFrame("#lobby").hyperList;
        // Both members expect the list in the order Alice, Bob.
        waitFor(() -> Arrays.asList(aliceList.getItems()).equals(List.of("Alice", "Bob")));
        waitFor(() -> Arrays.asList(bob.getGroupFrame("#lobby").hyperList.getItems()).equals(List.of("Alice", "Bob")));
        GroupFrame bobFrame = bob.getGroupFrame("#lobby");
        // Closing Bob's frame must make him leave: Alice's list drops him and his frame is
        // disposed.
        bobFrame.dispatchEvent(new WindowEvent(bobFrame, WindowEvent.WINDOW_CLOSING));
        waitFor(() -> Arrays.asList(aliceList.getItems()).equals(List.of("Alice")));
        assertFalse(bobFrame.isDisplayable());
        alice.getGroupFrame("#lobby").dispose();
    }

    @Test
    void markupIsParsedAndEscapedTextStaysAsTyped() {
        TextPanel panel = new TextPanel(null);
        // In the Java literal, \\_ is a backslash before _, which the asserts expect to print as a
        // plain _. The # splits the text into two lines.
        panel.print("°B°_Nick:_°K° a\\_b#°16°next °>_hHilfe|/h converter<°");
        assertEquals(2, panel.lines.size());
        TextPanel.Piece nick = panel.lines.get(0).pieces.get(0);
        assertEquals("Nick:", nick.text);
        assertEquals(java.awt.Font.BOLD, nick.font.getStyle());
        assertEquals(" a_b", panel.lines.get(0).pieces.get(1).text);
        TextPanel.Piece link = panel.lines.get(1).pieces.get(1);
        assertEquals("Hilfe", link.text);
        assertEquals("/h converter", link.link);
        // The size 16 from °16° still holds for the link further along the second line.
        assertEquals(16, link.font.getSize());
    }
}
