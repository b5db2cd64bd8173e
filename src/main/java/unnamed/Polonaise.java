package unnamed;

import ani.handler.EventInterceptor;

import base.GroupChat;
import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Server;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 
 * A sprite that walks a polonaise across a group chat.
 * 
 */
public class Polonaise extends TimeUtils implements EventInterceptor {

  /**
   * A participant of the polonaise
   */
  private static class Passenger {
    /** The image to display. */
    private final KImage image;
    /** Name of the participant. */
    private final String name;
    /** The rectangle, in window co-ordinates that this participant occupies. */
    public Rectangle bounds;

    /**
     * Same 47 px size that paintFrame draws; the location is set only when the passenger is drawn.
     */
    public Passenger(KImage image, String name) {
      this.image = image;
      this.name = name;
      bounds = new Rectangle(47, 47);
    }

    public KImage getImage() {
      return image;
    }

    public String getName() {
      return name;
    }

    private final void setPosition(int x, int y) {
      bounds.setLocation(x, y);
    }

    public boolean contains(int x, int y) {
      return bounds.contains(x, y);
    }

    public static void moveTo(Passenger s, int x, int y) {
      s.setPosition(x, y);
    }
  }

  /** Nanoseconds per millisecond */
  private static final long NANOS_PER_MILLI = 1000000l;

  /**
   * Must stay declared before WALK_DURATION and PASSENGER_INTERVAL, whose initializers read it.
   */
  private static long NANOS_PER_SECOND = 1000000000l;

  /** Base duration of the walk in nanoseconds. */
  private static long WALK_DURATION = 30l * NANOS_PER_SECOND;

  /** Extra walk time per passenger in nanoseconds. */
  private static long PASSENGER_INTERVAL = 4l * NANOS_PER_SECOND;

  /** Path of the walking image. */
  private static String WALKER_IMAGE_PATH = "features/polonaise/ft_james-walk2.gif"; //$NON-NLS-1$

  private static String[] HUT_IMAGE_PATHS = {
    "features/polonaise/hut_01.png", //$NON-NLS-1$
    "features/polonaise/hut_02.png", //$NON-NLS-1$
    "features/polonaise/hut_03.png" //$NON-NLS-1$
  };

  private KImage[] hutImages = new KImage[HUT_IMAGE_PATHS.length];

  /**
   * Pairs of x and y offsets: passenger i uses entries 2i and 2i+1 modulo 6, so the pattern
   * repeats every three passengers. Passenger 1 gets x -12 and its image at height - 79.
   */
  private static int HUT_OFFSETS[] = { -8, 0, -12, -1, -3, 2 };

  /** The component that we draw the walker within. */
  private GroupFrame groupFrame;

  /** Name of the group channel in which the walker is appearing. */
  private String channelName;

  /** Start of the walk. */
  private long startTime;

  /** End of the walk. */
  private long endTime;

  /** Passengers on the polonaise. */
  public ArrayList<Passenger> passengers;

  /** The actual walker image. */
  private KImage walkerImage;

  /** The text panel for the group chat. */
  private TextPanel textPanel;

  /** The group chat. */
  private GroupChat groupChat;

  /**
   * Create a new animation with the starter and the initial passengers.
   * 
   * @param params holds picstarter, namestarter and the numbered pic and name entries
   */
  public Polonaise(
      Server server,
      Hashtable params,
      TextPanel textPanel,
      GroupFrame groupFrame) {
    super(server, params, 2000);

    this.groupFrame = groupFrame;
    this.channelName = groupFrame.getChannelName();
    this.textPanel = textPanel;

    // The server must be a GroupChat, or this cast throws.
    groupChat = (GroupChat) server;

    startTime = now();
    // Total time is 30 s plus 4 s per passenger including the starter; a starter and two
    // passengers give 42 s. The walker still crosses in 30 s, so the extra time lets trailing
    // passengers follow it out.
    endTime = startTime + WALK_DURATION;

    passengers = new ArrayList<Passenger>();

    String pic = (String) params.get("picstarter");
    Object name = params.get("namestarter");
    // The starter is always added first, directly behind the walker.
    passengers.add(new Passenger(loadImage(pic), (String) name));
    endTime += PASSENGER_INTERVAL;

    // Entries are read from pic0 upward and stop at the first missing pic, so a gap drops every
    // later entry; at most 1000 are read.
    for (int i = 0; i < 1000; i++) {
      Object pic0 = params.get("pic" + i); //$NON-NLS-1$
      if (pic0 == null) break;
      pic = (String) pic0;

      passengers.add(new Passenger(loadImage(pic), (String) params.get("name" + i))); //$NON-NLS-1$

      endTime += PASSENGER_INTERVAL;
    }

    walkerImage = loadImage(WALKER_IMAGE_PATH);
    for (int i = 0; i < HUT_IMAGE_PATHS.length; i++) {
      hutImages[i] = loadImage(HUT_IMAGE_PATHS[i]);
    }

    // kill removes this interceptor again.
    textPanel.getEventDelegator().addEventInterceptor(this);
  }

  // ==================================================================
  // TimeUtils requirements
  // ==================================================================

  @Override
  public String getName() {
    return "Polonaise"; //$NON-NLS-1$
  }

  @Override
  public int getHeight() {
    return 0;
  }

  @Override
  public int getWidth() {
    return 0;
  }

  @Override
  public boolean isDetachedFromText() {
    return true;
  }

  @Override
  public void kill() {
    if (textPanel.getEventDelegator() != null) {
      textPanel.getEventDelegator().removeEventInterceptor(this);
    }
    // paintFrame reports done on its next call.
    endTime = now();
  }

  /**
   * All drawing happens in paintFrame, which gets the panel width and height.
   */
  @Override
  public void paintOverlay(Graphics g, int width, int height, ImageObserver iobserver) {
  }

  /**
   * Draws the walker, the passengers and their hats. Returns true once the
   * walk is over or the channel has changed.
   */
  @Override
  public boolean paintFrame(Graphics g, int x, int y, int width, int height,
      ImageObserver iobserver) {
    if (groupFrame == null
        || !groupFrame.getChannelName().equals(channelName)) return true;
    // The walker goes from x -80 to the width in WALK_DURATION; width 520 at half time gives 0.5 *
    // 600 - 80 = 220.
    float percent = progress(startTime, WALK_DURATION / NANOS_PER_MILLI);
    float walkerX = ((width + 80) * percent) - 80.0f;
    registerImage(walkerImage.getImage());
    walkerImage.paint(g, (int) walkerX, height - 72, iobserver);

    // addPassenger adds under the same lock, so the list cannot grow mid-loop.
    synchronized (passengers) {
      // Draw the passengers
      for (int i = 0; i < passengers.size(); i++) {

        // Passenger i trails the walker by (i + 1) * 67 px; with the walker at 220, passenger 0 is
        // at 153 and passenger 2 at 19.
        int xpos = (int) walkerX - (i + 1) * 67;
        // Only draw them if they're on the visible part of the chat; the bounds of one that is not
        // drawn move off the panel with it, so it takes no clicks.
        if (xpos < -70 || xpos > width + 70) {
          Polonaise.Passenger.moveTo(passengers.get(i), xpos, height - 61);
          continue;
        }

        Passenger s = passengers.get(i);
        KImage image = s.getImage();

        registerImage(image.getImage());

        int ypos = height - 61;
        int size = 47;
        TextPanel.drawImageFrameBorder(
            textPanel,
            g,
            xpos,
            ypos,
            image,
            2,
            0,
            2,
            Color.BLACK,
            Color.WHITE,
            new Dimension(size, size));
        TextPanel.drawQuadCut(
            g,
            image,
            xpos,
            ypos,
            size,
            iobserver,
            new KImage.PaintParams(iobserver));

        // nameAt hit-tests these bounds, so clicks follow where the passenger was last drawn.
        Polonaise.Passenger.moveTo(s, xpos, ypos);

        KImage hutImage = hutImages[i % hutImages.length];
        registerImage(hutImage.getImage());
        hutImage.paint(
            g,
            xpos + HUT_OFFSETS[(i << 1) % HUT_OFFSETS.length],
            height
                - (80 + HUT_OFFSETS[((i << 1) + 1) % HUT_OFFSETS.length]),
            iobserver);
      }
    }

    return now() > endTime;
  }

  /**
   * Adds a joining passenger to the end of the polonaise and extends the walk.
   * 
   * @param params holds picjoin and namejoin
   */
  public void addPassenger(Hashtable params) {
    String pic = (String) params.get("picjoin");
    Object name = params.get("namejoin");

    synchronized (passengers) {
      passengers.add(new Passenger(loadImage(pic), (String) name));
    }

    // Each join lengthens the walk by 4 s without changing the walker's speed.
    endTime += PASSENGER_INTERVAL;
  }

  /**
   * Only mouse events over a passenger are dispatched to this sprite.
   */
  public boolean shouldDispatchEvent(AWTEvent event) {
    // Only mouse events inside some passenger's bounds are claimed.
    if (!(event instanceof MouseEvent)) return false;
    MouseEvent me = (MouseEvent) event;
    int x = me.getX();
    int y = me.getY();
    return (nameAt(x, y) != null);
  }

  /**
   * Return the passenger's name at the given coordinates.
   * 
   * @param x
   * @param y
   * @return the name, or null if no passenger is there
   */
  private final String nameAt(int x, int y) {
    for (Passenger s : passengers) {
      if (s.contains(x, y)) {
        return s.getName();
      }
    }
    return null;
  }

  /**
   * Handle mouse presses on a passenger
   * 
   * @param event an awt event
   */
  public void dispatchEvent(AWTEvent event) {
    if (!(event instanceof MouseEvent)) return;
    MouseEvent me = (MouseEvent) event;
    int x = me.getX();
    int y = me.getY();
    String name = nameAt(x, y);
    if (name != null) {
      // The hand cursor is set for any mouse event over a passenger, not only presses.
      Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
      textPanel.inhalt.getMouseCursorComponent().setCursor(cursor);

      int eventId = me.getID();
      // Only a left-button press counts as a click.
      boolean click =
          eventId == MouseEvent.MOUSE_PRESSED
              && me.getButton() == MouseEvent.BUTTON1
              && me.getClickCount() > 0;

      if (click) {
        groupChat.visitMe(null, textPanel.getParentWindow(), textPanel,
            "/w " + name, false);
      }
    }
  }
}
