/*
 * Runs a timed catch-the-coconut game on a channel stage. The constructor lays out the background
 * sprites, a boat that drifts for the game's duration and a seeded set of coconut ids. Each
 * beforePaint call may spawn the next pending id as a falling, clickable sprite, spacing spawns so
 * that the rest fit before the deadline minus a reserve. mousePressed removes a hit coconut and
 * queues its id, and sendCollected sends the queued ids to the server every two seconds while the
 * sprite is alive. The sprite kills itself on a close action, or when its channel is joined again
 * under a different name.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;

import base.GroupChat;
import base.module.Channel;
import base.module.Protocol;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteCoconut$ParseException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

public class CoconutGameSprite extends StageFeature implements MouseListener, PropertyChangeListener {

  /**
   * Ids still to spawn, kept in insertion order; beforePaint takes them from the front one at a
   * time.
   */
  private final LinkedHashSet<Integer> pendingCoconutIds = new LinkedHashSet<Integer>();
  /**
   * Ids hit since the last send; sendCollected replaces the set rather than clearing it, so the
   * set being sent no longer receives new ids.
   */
  private Set<Integer>                 collectedIds      = new LinkedHashSet<Integer>();

  private static final int             MAX_SWAY         = 250;

  private static final String           IMAGE_DIR        = "pics/features/catch-the-coconut/";
  private final Cursor                  handCursor       = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  private final Random                  seededRandom;
  private boolean                       gameOver         = false;
  private long                          deadline;
  private long lastSpawnTime;
  private int                           difficulty;
  private int                           score            = 0;
  private String channelName;
  public int                            level            = 0;
  
  public CoconutGameSprite(Channel targetchannel, Server server, Container textPanel, int seed, int durationMS,
      int numCoconuts, int difficulty) {
    super(targetchannel, server, textPanel, new Hashtable(), 10000);
    
    this.difficulty = difficulty;

    channelName = targetchannel.getChannelName();
    
    GroupChat.propertySupport.addPropertyChangeListener("JOIN_GROUP",this);
    
    setPaintSuspended(true);

    stage.setFirstActionTargetOnly(true);
    stage.addActionListener(this);
    stage.setFocusable(false);
    
    stage.setClipOffscreenSpritesEnabled(true); 

    stage.setZIndex(getZIndex());

    stage.setMouseClickDragTolerance(100);

    RepeatingImageSprite bgRightRepeat = new RepeatingImageSprite(-10, "bgRightRepeat", server.getImage(IMAGE_DIR + "ft_coconut_channel-bg_rep.jpg"), 2, 1, 0, 0);
    stage.addSprite(bgRightRepeat);
    bgRightRepeat.addAnimationStep(new AnimationStep(800 + 800 * 2 -1 , 300));

    // background layers

    ImageSprite bgBack = new ImageSprite(-11, "bgBox", server.getImage(IMAGE_DIR + "ft_coconut_channel-bg_01.jpg"), null, null, null);
    stage.addSprite(bgBack);
    bgBack.addAnimationStep(new AnimationStep(400, 300));


    ImageSprite bgFlag = new ImageSprite(-10, "bgFlag1", server.getImage(IMAGE_DIR+"ft_coconut_channel-flag.png"), null, null, null);
    stage.addSprite(bgFlag);
    bgFlag.addAnimationStep(new AnimationStep(750, 360));

    ImageSprite bgFlag2 = new ImageSprite(-9, "bgFlag2", server.getImage(IMAGE_DIR+"ft_coconut_channel-flag-over.gif"), null, null, null);
    stage.addSprite(bgFlag2);
    bgFlag2.addAnimationStep(new AnimationStep(750, 360));
    
    int boatY;
    ImageSprite bgBoat = new ImageSprite(-8, "bgBoat", server.getImage(IMAGE_DIR+"coconut_channel-bg_boot.png"), null, null, null);
    stage.addSprite(bgBoat);
    boatY = 385;
    // The boat starts at x -30 and reaches 700 over the whole game duration, then eases on to 800
    // in a further duration / 3.5 ms, e.g. 20000 ms for a 70000 ms game.
    bgBoat.addAnimationStep(new AnimationStep(-30, boatY));
    bgBoat.addAnimationStep(new AnimationStep(durationMS, 700,boatY));
    bgBoat.addAnimationStep(new AnimationStep((int)(durationMS/3.5), 800,boatY).setTimeTransformer(new EaseInTransformer()));

    ImageSprite bgBoxFront = new ImageSprite(-6, "bgBoxFront", server.getImage(IMAGE_DIR+"ft_coconut_channel-bg_02.png"), null, null, null);
    stage.addSprite(bgBoxFront);
    bgBoxFront.addAnimationStep(new AnimationStep(400, 300));

    ImageSprite bgBottom = new ImageSprite(10, "bgBottom", server.getImage(IMAGE_DIR+"ft_coconut_channel-bg_header.png"), null, null, null);
    stage.addSprite(bgBottom);
    bgBottom.addAnimationStep(new AnimationStep(400, 550));

    // The same seed gives the same ids, spawn positions and speeds, as long as the calls to
    // seededRandom come in the same order.
    seededRandom = new Random(seed + 42);
    // The set ignores repeated draws, so the loop runs until numCoconuts distinct ids exist; as a
    // do-while it adds at least one id in every case.
    do {
      pendingCoconutIds.add(Math.abs(seededRandom.nextInt()));
    } while (pendingCoconutIds.size() < numCoconuts);

    // Starting lastSpawnTime at construction delays the first spawn by one spawn interval.
    lastSpawnTime = System.currentTimeMillis();
    
    deadline = lastSpawnTime + durationMS;
    
    // The first call has no ids to send, but it starts the two-second rescheduling loop.
    sendCollected();
  }

  /**
   * Swaps in a fresh set before building the COCONUT_COLLECT message, so ids hit from then on go
   * into the next batch; it reschedules itself every 2000 ms only while isAlive() holds.
   */
  private final void sendCollected() {
    if (!collectedIds.isEmpty()) {
      Set<Integer> collected = collectedIds;
      collectedIds = new LinkedHashSet<Integer>();
      Protocol p = server.getProtocolTranscoder().newProtocol("COCONUT_COLLECT");
      p.setString("CHANNEL_NAME",getTargetChannel().getChannelName());
      for (Integer i : collected) {
        p.addToArray("COCONUT_ID",i);
      }
      server.put(p);
    }
    if (isAlive()) {
      Platform.schedule(2000,new Runnable() {
        public void run() {try{
          sendCollected();
        }catch(TextPanelSpriteCoconut$ParseException e){}}});
    }
  }    
  @Override
  public void beforePaint(Graphics g, int x, int y, ImageObserver observer) {
    long now = System.currentTimeMillis();
    long timeLeft = deadline - now;
    // After the deadline no more coconuts spawn, and painting is no longer suspended.
    if (timeLeft < 0) {
      setPaintSuspended(false);
      return;
    }

    if (timeLeft < 0) {
      timeLeft = 0;
    }
    
    // is there still work to be done?    
    timeLeft -=  (10 * 60 * 1000 / difficulty + 1000);           

    int numCoconuts = pendingCoconutIds.size();
    if (numCoconuts > 0) {
      // Spreads the reduced time evenly over the ids left: 37000 ms left at difficulty 100 leaves
      // 30000 ms, and with 10 pending ids that gives a spawn every 3000 ms. Once the reserve
      // exceeds the time left, the interval is negative and every paint spawns a coconut.
      long timeBetweenSpawns = timeLeft / numCoconuts;
      if (lastSpawnTime + timeBetweenSpawns < now) {
        lastSpawnTime = now;
        
        Iterator<Integer> it = pendingCoconutIds.iterator();
        // Takes the oldest pending id and removes it through the iterator.
        int coconutID = it.next();
        it.remove();
        
        ImageSprite coconut = new ImageSprite(0, "coconut" + coconutID, server.getImage(IMAGE_DIR+"coconut_falling-coconut.png"), server.getImage(IMAGE_DIR+"coconut_falling-coconut_hover.png"), null,"coconut" + coconutID);
        coconut.setMouseCursor(handCursor);
        coconut.setMouseEventListener(this);
        coconut.setClickFunction("coconut" + coconutID);
        stage.addSprite(coconut);
        int x0 = 0;
        int width = 800;
        int height = 600;
        int startX = seededRandom.nextInt(width) + x0;
        int depth = x0;
        // drift is a horizontal offset in [-250, 249]. It is mirrored when the landing point would
        // come within 20 px of an edge: startX 780 with drift 100 gives 900 > 800, so drift
        // becomes -100 and the coconut lands at 680.
        int drift = seededRandom.nextInt(500) - MAX_SWAY;
        if ((startX + drift - 20 < 0) || (startX + drift + 20 > width)) {
          drift = -drift;
        }
        float minScale = 0.7f;
        float scaleDist = 1f - minScale;
        // Scale lies in [0.7, 1.0).
        final float scale = minScale + seededRandom.nextFloat() * scaleDist;
        // The tilt value has the opposite sign to drift and grows with it: drift 120 gives -120 /
        // 600 / 4 = -0.05.
        float slope = (float) -drift / height / 4f;

        coconut.addAnimationStep(new AnimationStep(0, startX, -20, scale, slope, 0xFF, false));
        int distance = height + (depth << 1);
        // The divisor is a random speed in [0.75, 1.25) times difficulty. With difficulty 100 and
        // a draw of 25 the divisor is 100, so step = 600 * 1000 / 100 = 6000, and the fall below
        // lasts step << 1 = 12000 ms, from y -20 to 575.
        final int step = distance * 1000 / (difficulty + seededRandom.nextInt(difficulty / 2) - difficulty / 4);
        coconut.addAnimationStep(new AnimationStep(step << 1, startX + drift, height - 25, scale, slope, 0xFF, true));
      }
    }
    else {
      // With no ids left, painting is unsuspended even before the deadline.
      setPaintSuspended(false);    
    }
  }

  /**
   * Only the "close" command ends the game; other stage actions are ignored.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("close")) {
      kill();
    }
  }

  @Override
  public void onSizeChanged(int oldWidth, int oldHeight, int width, int height) {
    // Below 800 px width, an "arrows" group of eight arrows at y 90, 150, ... 510 (i * 60 + 30) is
    // created once, and it slides to x = width - 30 over 250 ms on each width change. At 800 px or
    // more, an existing group is clipped away over 250 ms.
    Sprite arrowSprite = stage.getSprite("arrows");
    if (width != oldWidth) {
      if (width < 800) {
        if (arrowSprite == null) {
          arrowSprite = stage.addGroup("arrows");
          for (int i = 1; i < 9; i++) {
            ImageSprite arrow = new ImageSprite(1000, "arrow" + i, server.getImage(
                "pics/arrow_fc_short.png"), server.getImage("pics/arrow_fc_short.png"),
                null, null);
            // Arrows are queued and then added together by addAllDelayedSprites.
            stage.addSpriteDelayed(arrow);
            arrow.setGroupID("arrows");
            arrow.addAnimationStep(new AnimationStep(0, (i * 600 / 10 + 30)));
          }
          stage.addAllDelayedSprites();
        }
        arrowSprite.cancelAnimationSteps();
        arrowSprite.addAnimationStep(new AnimationStep(250, width - 30,0));
      } else {
        if (arrowSprite != null) {
          arrowSprite.cancelAnimationSteps();
          arrowSprite.addAnimationStep(new ClipAnimationStep(250, 0, false));
        }
      }
    }
  }


  @Override
  public void afterPaint(Graphics g, int x, int y, ImageObserver observer) {
  }

  public int getWidth() { return super.getWidth(); }

  public int getHeight() { return super.getHeight(); }

  public void mouseClicked(MouseEvent e) { }

  /**
   * score counts every press, but an id is queued only when removeSprite reports that the sprite
   * was removed.
   */
  public void mousePressed(MouseEvent e) {
    score++;
    Sprite clickedSprite = (Sprite)e.getSource();
    if (stage.removeSprite(clickedSprite)) {
      LabelSprite hit = new LabelSprite("hit" + clickedSprite.getID(), 10, "+1",
          null, 24, 1, Color.BLACK, Color.WHITE, 0, 0);
      stage.addSprite(hit);
      Point2D p = clickedSprite.getCenterOnScreen();
      // The "+1" label starts at the coconut's centre and rises 50 px in each of two 500 ms steps.
      hit.addAnimationStep(new AnimationStep((int) p.getX(), (int) p.getY()));
      hit.addAnimationStep(new AnimationStep(500, (int) p.getX(), (int) p.getY() - 50));
      hit.addAnimationStep(new AnimationStep(500, (int) p.getX(), (int) p.getY() - 100,0,true
          ));
      // Recovers the numeric id by stripping the "coconut" prefix given to the sprite at spawn.
      int coconutID = Integer.parseInt(clickedSprite.getID().substring("coconut".length()));
      collectedIds.add(coconutID);
    }
  }

  public void mouseReleased(MouseEvent e) { }

  public void mouseEntered(MouseEvent e) { }

  public void mouseExited(MouseEvent e) { }

  public void propertyChange(PropertyChangeEvent evt) {
    // Compares the channel object by identity with the event's new value, and compares its current
    // name with the name captured in the constructor.
    if ("JOIN_GROUP".equals(evt.getPropertyName()) && getTargetChannel() == evt.getNewValue() && !channelName.equals(getTargetChannel().getChannelName())) {
      kill();
    }
  }

  @Override
  public String getName() {
    return "Coconut";
  }

}
