/*
 * Runs the smiley converter end to end against StandIn. A /convert command opens a
 * SmileyConverterWindow, whose steps the tests drive by calling handle and actionPerformed on the
 * event thread. The tests then watch the channel text, the converter's Stage sprites and
 * chat.sfConverter. One test instead checks TextPanel markup for display groups, image links and
 * disabled buttons. A conversion runs for seconds, so waits are long and one test sleeps past the
 * payout.
 */
package base;

import ani.Stage;
import ani.TextPanelSprite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import unnamed.SmileyConverterWindow;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import static base.StandIn.text;
import static base.StandIn.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConverterTest {
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    /** The open converter's frame. */
    private static JFrame converterFrame() {
        // Returns the first displayable frame titled "Konverter", or null if none is open; a
        // disposed window no longer counts.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isDisplayable() && frame.getTitle().equals("Konverter")) {
                return (JFrame) frame;
            }
        }
        return null;
    }

    private static void onEdt(Runnable task) throws Exception {
        // invokeAndWait blocks until the task has run and throws an Error if called from the event
        // thread itself, so these helpers work only from test threads.
        SwingUtilities.invokeAndWait(task);
    }

    private static void doconvert(SmileyConverterWindow window, String args) throws Exception {
        onEdt(() -> window.handle("doconvert", args, args, converterFrame(), ""));
    }

    /** Opens a new converter in the channel, starts it with the feature for one Grinser and pulls the lever. */
    private SmileyConverterWindow convertAGrinser(GroupChat chat, String channel) throws Exception {
        // A previous conversion's window may still be set, so the wait below ends only on a
        // different instance.
        SmileyConverterWindow before = chat.sfConverter;
        chat.send(channel, "/convert");
        waitFor(() -> chat.sfConverter != null && chat.sfConverter != before);
        SmileyConverterWindow window = chat.sfConverter;
        // The three handle calls and the final actionPerformed run in this order, each finishing
        // on the event thread before the next starts.
        doconvert(window, "buttonfeature");
        doconvert(window, "choose:0:0:1");
        doconvert(window, "nextStep");
        onEdt(() -> window.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "doconvert doconvert")));
        return window;
    }

    @Test
    void conversionRunsFromConvertToThePayoutAndARefusalShowsInTheWindow() throws Exception {
        GroupChat chat = standIn.join("Carol", "#conv");
        GroupFrame frame = chat.getGroupFrame("#conv");
        convertAGrinser(chat, "#conv");
        waitLong(() -> text(frame.ta).contains("Der Konverter hat"));
        // After the payout, this command's answer must show the count as 2.
        chat.send("#conv", "/code sid~sfConverter:?:1");
        waitFor(() -> text(frame.ta).contains("du besitzt 2."));

        // the feature is used up now: paying with it again is refused, in the window
        SmileyConverterWindow again = convertAGrinser(chat, "#conv");
        // The converter's Stage is the first component of the frame's content pane.
        Stage stage = (Stage) converterFrame().getContentPane().getComponent(0);
        waitFor(() -> stage.getSprite("tpOverlay") != null
                && text(((TextPanelSprite) stage.getSprite("tpOverlay")).getPanel()).contains("Du hast kein Konverter-Feature."));
        doconvert(again, "buttoncancel");
        assertEquals(null, chat.sfConverter);
        frame.dispose();
    }

    @Test
    void reconnectJoinsTheConvertersChannelAgainOnceItsWindowIsClosed() throws Exception {
        GroupChat chat = standIn.join("Emil", "#again");
        chat.send("#again", "/convert");
        waitFor(() -> chat.sfConverter != null);
        // The chat leaves the channel first, so /reconnect has to join it again.
        onEdt(() -> chat.leave(chat.getGroupFrame("#again")));
        // what the "Neu verbinden" button of the converter's overlay runs
        onEdt(() -> chat.visitMe(null, converterFrame(), null, "/reconnect", false));
        waitFor(() -> chat.getGroupFrame("#again") != null);
        onEdt(() -> chat.sfConverter.close());
        chat.getGroupFrame("#again").dispose();
    }

    @Test
    void closingTheWindowDuringTheStartAnimationStopsTheConversion() throws Exception {
        GroupChat chat = standIn.join("Fritz", "#closed");
        GroupFrame frame = chat.getGroupFrame("#closed");
        convertAGrinser(chat, "#closed");
        JFrame converter = converterFrame();
        Stage stage = (Stage) converter.getContentPane().getComponent(0);
        waitFor(() -> text(((TextPanelSprite) stage.getSprite("tpFooter")).getPanel()).contains("Konvertierung läuft"));
        // WINDOW_CLOSING arrives as a user's close would, while the footer still shows the running
        // text.
        onEdt(() -> converter.dispatchEvent(new WindowEvent(converter, WindowEvent.WINDOW_CLOSING)));
        // the one pipe would eject and pay out 8 s after the start
        Thread.sleep(9000);
        // After the 9 s sleep, past the payout time, the conversion must be gone with no payout
        // line in the channel.
        assertEquals(null, chat.sfConverter);
        assertFalse(text(frame.ta).contains("Der Konverter hat"));
        frame.dispose();
    }

    /** Waits up to 20 s: a conversion's pipes take about ten. */
    private static void waitLong(Callable<Boolean> condition) throws Exception {
        try {
            // An AssertionError from the first wait starts a second full wait; only a failure in
            // that one reaches the test.
            waitFor(condition);
        } catch (AssertionError e) {
            waitFor(condition);
        }
    }

    @Test
    void linkRunsItsCommandsAndDisplayGroupsFollowTheShownGroup() throws Exception {
        GroupChat chat = standIn.join("Dora", "#markup");
        GroupFrame frame = chat.getGroupFrame("#markup");
        // This test uses a TextPanel of its own, sized and laid out by hand on the event thread so
        // that presses at fixed pixels hit its pieces.
        TextPanel panel = new TextPanel(chat);
        panel.setParentWindow(frame);
        onEdt(() -> {
            panel.setSize(300, 100);
            panel.doLayout();
            panel.printReplace("°>{setDisplayGroup}1<°°>{displayGroup}!2<°°>off.gif|hover.gif<>--<>_h|/doubleaction "
                    + "/tp-showgrp 2\\|/h converter<°°>{displayGroup}2<°°>on.gif<°°>{displayGroupEnd}<°°+0100>{button}Go||call|/h x|enabled|0<°", false);
        });
        List<TextPanel.Piece> pieces = panel.lines.get(0).pieces;
        TextPanel.Piece off = pieces.get(0);
        TextPanel.Piece on = pieces.get(1);
        // Display group 2 starts hidden, so only the off image of the link is shown.
        assertTrue(panel.isShown(off));
        assertFalse(panel.isShown(on));
        // a disabled button runs nothing; the image link runs both of its commands
        onEdt(() -> panel.inhalt.dispatchEvent(new MouseEvent(panel.inhalt, MouseEvent.MOUSE_PRESSED, 0, 0, 110, 10, 1, false, MouseEvent.BUTTON1)));
        onEdt(() -> panel.inhalt.dispatchEvent(new MouseEvent(panel.inhalt, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
        // Both presses were handled synchronously on the event thread, so the display-group checks
        // need no wait, unlike the chat output below. Copying the ids into a list lets them
        // compare with List.of(2) whatever collection type is returned.
        assertEquals(List.of(2), new ArrayList<Object>(panel.getActiveDisplayGroupIds()));
        assertFalse(panel.isShown(off));
        assertTrue(panel.isShown(on));
        // "Konverter:" comes from the link's /h converter; the absence of "Keine Hilfe zu x" shows
        // the button's /h x never ran.
        waitFor(() -> text(frame.ta).contains("Konverter:"));
        assertFalse(text(frame.ta).contains("Keine Hilfe zu x"));
        frame.dispose();
    }
}
