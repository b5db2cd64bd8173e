package base;

import base.module.Channel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window of one channel: the text panel, the nick list on the right and the input line below.
 */
public class GroupFrame extends Frame implements Channel {
    public final TextPanel ta;
    public final HyperList hyperList;
    final TextField input = new TextField();
    private final GroupChat chat;
    private final String channelName;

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
}
