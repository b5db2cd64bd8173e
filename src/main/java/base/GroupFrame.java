package base;

import base.module.Channel;
import unnamed.PostitHost;
import unnamed.StarInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window of one channel: the text panel, the nick list on the right and the input line below.
 * It shows the info pop-up of the channel background items.
 */
public class GroupFrame extends Frame implements Channel, PostitHost {
    public final TextPanel ta;
    public final HyperList hyperList;
    final TextField input = new TextField();
    private final GroupChat chat;
    private final String channelName;
    /** The info pop-up of the channel background items, made on first use. */
    private Window infoPopup;
    private TextPanel infoPanel;
    private String infoMarkup;

    public GroupFrame(GroupChat chat, String channelName) {
        super(channelName + " - " + chat.getNick());
        this.chat = chat;
        this.channelName = channelName;
        this.ta = new TextPanel(chat);
        this.ta.setParentWindow(this);
        this.hyperList = new HyperList(this);
        add(ta, BorderLayout.CENTER);
        add(hyperList, BorderLayout.EAST);
        add(input, BorderLayout.SOUTH);
        input.addActionListener(e -> {
            String text = input.getText();
            input.setText("");
            if (!text.isBlank()) {
                sendMsg(text, false, false);
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                chat.setActiveGroupFrame(GroupFrame.this);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                chat.leave(GroupFrame.this);
            }
        });
        setSize(760, 520);
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public void sendMsg(String text, boolean local, boolean fromClick) {
        chat.send(channelName, text);
    }

    /**
     * Opens the pop-up hanging down from the item's top edge (shifted by the info's my), centred
     * across it, so it covers the item: the item stays hovered while the pointer is on the pop-up,
     * whose links run in this channel. It closes when the pointer leaves it.
     */
    @Override
    public void showStarInfo(GroupChat chat, GroupFrame frame, TextPanel tp, String id, StarInfo info, Rectangle bounds) {
        if (infoPopup == null) {
            infoPopup = new Window(this);
            infoPanel = new TextPanel(chat);
            infoPanel.setParentWindow(frame);
            infoPanel.schieber.setVisible(false);
            infoPanel.setBackgroundColor(Color.DARK_GRAY);
            infoPopup.add(infoPanel);
            infoPanel.inhalt.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent e) {
                    if (!infoPopup.getBounds().contains(e.getLocationOnScreen())) {
                        hideStarInfo(infoMarkup);
                    }
                }
            });
        }
        Point at = tp.inhalt.getLocationOnScreen();
        infoPopup.setBounds(at.x + bounds.x + (bounds.width - info.getWidth()) / 2,
                at.y + bounds.y + info.getOffsetY(), info.getWidth(), info.getHeight());
        showMarkup(info.getContent());
    }

    @Override
    public void hideStarInfo(String markup) {
        if (infoPopup != null && markup != null && markup.equals(infoMarkup)) {
            infoPopup.setVisible(false);
            infoMarkup = null;
        }
    }

    @Override
    public void showMarkup(String markup) {
        if (infoPopup != null) {
            infoMarkup = markup;
            infoPanel.printReplace(markup, false);
            infoPopup.setVisible(true);
        }
    }
}
