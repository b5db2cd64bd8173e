/*
 * Animates a slap on the picture named by the "pic" parameter over a fixed six-second timeline
 * measured with now(). For the first 2 s only the framed picture shows. From then on a hand
 * animation is drawn 30 px to its left, the slap sound starts once at 3.3 s, and after 3.5 s the
 * picture shakes with a decaying wobble. paintFrame reports completion once now() passes endTime,
 * and kill() moves endTime forward to end the animation early.
 */
package unnamed;

import base.KImage;
import base.TextPanel;
import base.module.Channel;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteSlapPic$ParseException;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class SlapPicSprite extends TimeUtils {

  /**
   * Time constants in the units of now(), which the static block sets up as nanoseconds.
   */
  private static final long NANOS_PER_MILLI;
  private static long NANOS_PER_SECOND;
  private static final long TOTAL_DURATION;
  private static final long HAND_DELAY;
  private static final double SLAP_WINDOW;
  private static final int IMAGE_SIZE = 64;
  
  private static final String HAND_ANIMATION_PATH = "features/ohrfeige20/hand_ani.gif";

  private static final String SLAP_SOUND_PATH = "pics/features/ohrfeige20/slap.mp";
  
  private KImage handImage;
  private KImage picImage;
  private long startTime;
  private long endTime;
  private boolean soundPlayed = false;  
  private AudioClip slapSound; 
  
  public SlapPicSprite(Channel channel, Server server, TextPanel textpanel, Hashtable hashtable) {
    super(server,hashtable, 6000);
    picImage = loadImage(getParam("pic",""));
    handImage = loadImage(HAND_ANIMATION_PATH).copy();
    startTime = now();
    // Lifetime is HAND_DELAY plus TOTAL_DURATION, 2 s + 4 s, so paintFrame reports completion
    // 6 s after construction.
    endTime = startTime + TOTAL_DURATION + HAND_DELAY;
    slapSound = server.getDiscreteSound(SLAP_SOUND_PATH);
  }

  @Override
  public boolean paintFrame(Graphics g, int x, int y, int width, int height, ImageObserver imageobserver) {
    long curNanos = now();
    if (curNanos < startTime + HAND_DELAY) {
      paintStaticFace(g, x, y, width, height, imageobserver);
    }
    else if (curNanos > startTime + HAND_DELAY + SLAP_WINDOW) {
      // After 3.5 s the face shakes. The soundPlayed guard also starts the sound here if no frame
      // fell into the 0.2 s before.
      paintShakingFace(g, x, y, width, height, imageobserver);
      registerImage(handImage.getImage());
      handImage.paint(g, x - IMAGE_SIZE - 30, y + 5, imageobserver);
      if(!soundPlayed) {
        soundPlayed=true;        
        slapSound.play();        
      }
    }
    else if (curNanos > startTime + HAND_DELAY + (SLAP_WINDOW - 0.2 * NANOS_PER_SECOND)) {
      // The last 0.2 s of the slap window: the hand shows and the sound starts, 200 ms ahead of
      // the shake.
      paintStaticFace(g, x, y, width, height, imageobserver);
      registerImage(handImage.getImage());
      handImage.paint(g, x - IMAGE_SIZE - 30, y + 5, imageobserver);
      if(!soundPlayed) {
        soundPlayed=true;        
        slapSound.play();        
      }
    }
    else {
      // From 2 s to 3.3 s the hand is added to the still face.
      paintStaticFace(g, x, y, width, height, imageobserver);
      registerImage(handImage.getImage());
      handImage.paint(g, x - IMAGE_SIZE - 30, y + 5, imageobserver);
    }
    // True once endTime has passed: 6 s after start, or the moment of kill().
    return now() > endTime;
  }
  

  private final void paintShakingFace(Graphics g, int x, int y, int width, int height,ImageObserver imageobserver) {
    // The picture sits IMAGE_SIZE px left of x; the hand is drawn a further 30 px to the left.
    int xo = x - IMAGE_SIZE;
    // Milliseconds since the slap window ended at 3.5 s.
    double millisSinceSlap =  (now() / NANOS_PER_MILLI) - (startTime + HAND_DELAY + SLAP_WINDOW) / 1e6; 
    double exp = -0.005 * millisSinceSlap;
    // The offset is 40 * 2^(-ms/200) * sin(50 * ms) px, so the amplitude halves every 200 ms (20
    // px at 200 ms). The shake stops after 1200 ms, where the amplitude would be 40/64 px.
    if (exp >= -6) {
      xo += 40 * Math.pow(2,exp) * Math.sin(50 * millisSinceSlap);
    }

    int yo = y;
    Color c = g.getColor();
    g.setColor(Color.black);
    // A 1 px black frame just outside the 64 px square, drawn before the picture.
    g.drawRect(xo - 1, yo - 1, IMAGE_SIZE + 1, IMAGE_SIZE + 1);
    g.setColor(c);
    registerImage(picImage.getImage());        
    TextPanel.drawQuadCut(g, picImage, xo, yo, IMAGE_SIZE, imageobserver, new KImage.PaintParams(imageobserver));
  }  
  
  private final void paintStaticFace(Graphics g, int x, int y, int width, int height,ImageObserver imageobserver) {
    final int xo, yo;
    try {
      xo = x - IMAGE_SIZE;
      yo = y;
      Color c = g.getColor();
      g.setColor(Color.black);
      g.drawRect(xo - 1, yo - 1, IMAGE_SIZE + 1, IMAGE_SIZE + 1);
      g.setColor(c);
      registerImage(picImage.getImage());                
      TextPanel.drawQuadCut(g, picImage, xo, yo, IMAGE_SIZE, imageobserver, new KImage.PaintParams(imageobserver));
    } catch (TextPanelSpriteSlapPic$ParseException e) {
    }
  }

  @Override
  public void paintOverlay(Graphics gfx, int width, int height, ImageObserver obs) {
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
    return false;
  }
  
  @Override
  public void kill() {
    try {
      // Pulling endTime to now ends the animation: paintFrame returns true once the clock
      // passes this moment.
      endTime = now();
    } catch (TextPanelSpriteSlapPic$ParseException e) {
    }
  }
  
  static {
    try {
      NANOS_PER_MILLI = 1000 * 1000;
      NANOS_PER_SECOND = NANOS_PER_MILLI * 1000;
      TOTAL_DURATION = 4 * NANOS_PER_SECOND;
      HAND_DELAY = 2 * NANOS_PER_SECOND;
      SLAP_WINDOW = 1.5 * NANOS_PER_SECOND;
    } catch (TextPanelSpriteSlapPic$ParseException e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public String getName() {
    return "SlapPic";
  }  

}
