package base.module;

import base.FontLoadObserver;
import base.GroupFrame;
import base.KImage;
import base.event.EventObservers;

import java.applet.AudioClip;
import java.awt.Font;
import java.awt.image.ImageObserver;

/**
 * What the features need of the client: images, sounds, fonts and the connection.
 */
@SuppressWarnings("removal")
public interface Server {
    KImage getImageFromCacheOrInitAsyncLoading(String path, ImageObserver observer);

    KImage getImage(String path);

    AudioClip getSound(String path);

    /** A clip of its own, not shared with other callers. */
    AudioClip getDiscreteSound(String path);

    void play(String path);

    Font getFont(String pathOrFamily, boolean bold, boolean italic, int size);

    Font getFont(String pathOrFamily, boolean bold, boolean italic, int size, FontLoadObserver observer);

    ProtocolTranscoder getProtocolTranscoder();

    void put(Protocol protocol);

    GroupFrame getActiveGroupFrame();

    EventObservers getEventObservers();
}
