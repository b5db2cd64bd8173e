/*
 * Animates a pet sprite walking along the bottom of a group chat panel. The constructor picks one
 * of five animations at random, loads its frames and the pet's idle image, and chooses a start
 * frame and x position so that the remaining frame delays fit the time left. Each paintOverlay
 * call moves to the next frame once the current frame's delay has passed, shifting x by that
 * frame's step, and after the last frame switches to the idle image drifting right. paintFrame
 * reports the walk as over when the channel changes, the idle sprite passes the panel width, or
 * the end time is reached.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Server;

import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class PetWalk extends TimeUtils {

  private static final long NANOS_PER_MILLI = 1000000l;
  private static final long NANOS_PER_SECOND = 1000000000l;

  /**
   * Frame paths are this prefix, then the pet type, then an entry of FRAME_NAMES.
   */
  private static final String ANIM_PATH_PREFIX = "features/petwalk/ani_";

  // [anim][frameidx]
  private static final String[][] FRAME_NAMES = {
    {
      "_1...alwayscopy.gif",
      "_2...alwayscopy.gif",
      "_3...alwayscopy.gif",
      "_5b...alwayscopy.gif",
      "_2...alwayscopy.gif",
      "_7a...alwayscopy.gif"
    },
    {
      "_1...alwayscopy.gif",
      "_2...alwayscopy.gif",
      "_3...alwayscopy.gif",
      "_4...alwayscopy.gif",
      "_5b...alwayscopy.gif",
      "_7a...alwayscopy.gif"
    },
    {
      "_3...alwayscopy.gif",
      "_5b...alwayscopy.gif",
      "_1...alwayscopy.gif",
      "_2...alwayscopy.gif",
      "_7a...alwayscopy.gif"
    },
    {
      "_3...alwayscopy.gif",
      "_5a...alwayscopy.gif",
      "_6a...alwayscopy.gif",
      "_6b...alwayscopy.gif",
      "_4...alwayscopy.gif",
      "_7b...alwayscopy.gif"
    },
    {
      "_3...alwayscopy.gif",
      "_4...alwayscopy.gif",
      "_5b...alwayscopy.gif",
      "_2...alwayscopy.gif",
      "_1...alwayscopy.gif",
      "_7a...alwayscopy.gif"
    }
  };

  // [anim][frameidx]
  private static final int[][] DELAY_TABLES = {
    {
      6100,
      7100,
      8100,
      6100,
      7100,
      4000,
      // never read:
      0
    },
    {
      6100,
      7100,
      8100,
      6100,
      6100,
      4000,
      // never read:
      0
    },
    {
      8100,
      6100,
      6100,
      7100,
      4000,
      // never read:
      0
    },
    {
      8100,
      6100,
      8100,
      9100,
      6100,
      4000,
      // never read:
      0
    },
    {
      8100,
      6100,
      6100,
      7100,
      6100,
      4000,
      // never read:
      0
    }
  };

  // [pet][anim][frameidx]
  private static final int[][][] OFFSET_TABLES = {
    {
      // Other pets

      {
        80, 80, 80, 80, 80, 80
      },
      {
        80, 80, 80, 80, 80, 80
      },
      {
        80, 80, 80, 80, 80
      },
      {
        80, 79, 85, 85, 80, 80
      },
      {
        80, 80, 80, 80, 80, 80
      }
    },
    {
      // Dog

      {
        80, 80, 80, 80, 80, 80
      },
      {
        80, 80, 80, 80, 80, 80
      },
      {
        80, 80, 80, 80, 80
      },
      {
        80, 80, 88, 88, 80, 80
      },
      {
        80, 80, 80, 80, 80, 80
      }
    }
  };

  // [pet][anim][frameidx]
  private static final int[][][] STEP_TABLES = {
    {
      // Other pets
      {
        -65, 124, 0, 123, -1, 0, 124
      },
      {
        -65, 124, 0, 148, -25, -1, 124
      },
      {
        -70, 123, -1, 124, 0, 124
      },
      {
        -70, 135, 0, 0, 13, -18, 124
      },
      {
        -70, 148, -25, -1, 0, 124, 124
      }
    },
    {
      // Dog
      {
        -70, 124, 0, 135, -7, 0, 124
      },
      {
        -70, 124, 0, 148, -13, -7, 124
      },
      {
        -75, 135, -7, 124, 0, 124
      },
      {
        -75, 135, 2, 0, 13, -24, 124
      },
      {
        -75, 148, -13, -7, 0, 124, 124
      }
    }
  };

  private static final String ANIM_DIR = "features/petwalk/ani_";
  /**
   * The idle image path is ANIM_DIR, then the pet type, then this suffix.
   */
  private static final String IDLE_SUFFIX = "_8.gif";

  /**
   * Filled from the tables in the constructor. Delays are milliseconds per frame, and offsets are
   * drawn as height minus offset, so they are distances up from the panel bottom. Step entry 0 is
   * the start x, and entry i is the x move on entering frame i.
   */
  private int[] frameDelays = new int[0];
  private int[] frameOffsets = new int[0];
  private int[] frameSteps = new int[0];
  private KImage[] frames;
  private KImage idleImage;
  private KImage currentImage;
  private int frameIndex;
  /**
   * Set from now() each time a frame starts; that frame's delay is measured from here.
   */
  private long frameStartNanos;
  private AnimatedImage sprite;

  private boolean finished = false;
  /**
   * The sprite is drawn moving from segmentStartX to xPosition, so these are the start and end of
   * the current segment.
   */
  private int xPosition;
  private int segmentStartX;

  /**
   * Nanoseconds on the now() scale, since timeleft is multiplied by NANOS_PER_MILLI.
   */
  private Long endTime;
  private String petType;
  /**
   * 1 only for "DOG" and 0 for any other type; this is the first index into OFFSET_TABLES and
   * STEP_TABLES.
   */
  private int petTypeIndex;
  private GroupFrame groupFrame;
  private String channelName;
  private TextPanel textPanel;

  /**
   * Right edge of the idle segment from the latest paint; it stays 0 until the walk is finished.
   */
  private int lastX = 0;

  public PetWalk(
      Server server, Hashtable params, TextPanel panel, GroupFrame groupFrame) {
    super(server, params, 0);
    this.textPanel = panel;
    this.groupFrame = groupFrame;
    this.channelName = groupFrame.getChannelName();
    this.petType = getParam("type", "DOG"); //$NON-NLS-1$

    petTypeIndex = petType.equals("DOG") ? 1 : 0; //$NON-NLS-1$

    String timeLeft = getParam("timeleft", "0"); //$NON-NLS-1$ //$NON-NLS-2$
    // Long.valueOf throws NumberFormatException if timeleft is not a number.
    endTime = now() + (Long.valueOf(timeLeft) * NANOS_PER_MILLI);

    // Randomly pick an animation to use
    int animation = (int) (FRAME_NAMES.length * Math.random());

    frames = new KImage[FRAME_NAMES[animation].length];
    for (int i = 0; i < FRAME_NAMES[animation].length; i++)
      frames[i] =
          loadImage(ANIM_PATH_PREFIX + this.petType + FRAME_NAMES[animation][i], panel);

    idleImage = loadImage(ANIM_DIR + petType + IDLE_SUFFIX, panel);
    frameDelays = DELAY_TABLES[animation];
    frameOffsets = OFFSET_TABLES[petTypeIndex][animation];
    frameSteps = STEP_TABLES[petTypeIndex][animation];

    // Pick the start frame from the time left: walk the delays backwards
    // from the last frame until they cover the time left minus 15 seconds.

    long now = now();
    // Stays 0 if the delays never reach the threshold, so the walk then starts at the first frame.
    int startFrame = 0;
    // The trailing 0 entry of the delay table is skipped.
    for (int i = frameDelays.length - 2; i >= 0; i--) {
      // Example for animation 0 with timeleft 20000: the threshold is now+5s. At i=5 that is not
      // met and 4000 ms is added, giving 4s; at i=4, 7100 ms is added, giving 11.1s; at i=3 the
      // threshold is met, so startFrame is 3.
      if (endTime - 15l * NANOS_PER_SECOND <= now) {
        startFrame = i;
        break;
      }
      now += frameDelays[i] * NANOS_PER_MILLI;
    }

    // Populate the X position based on the sum of all
    // deltas we've skipped over.

    int xpos = 0;
    // Example for the dog in animation 0 with startFrame 3: -70+124+0+135 gives xpos 189.
    for (int i = 0; i < startFrame + 1; i++)
      xpos += frameSteps[i];

    frameIndex = startFrame;
    xPosition = xpos;
    // Uses a fresh now(), because the local now was advanced by the search loop above.
    frameStartNanos = now();

    registerImage(frames[frameIndex].getImage());
    currentImage = frames[frameIndex].copyForAlwaysCopy(new ImageObserver[] {panel});
    sprite = new AnimatedImage(0, null, currentImage);
  }

  public void paintOverlay(Graphics g, int width, int height, ImageObserver iobserver) {
    long now = now();
    // The last-frame case is tested first, so the next branch only runs while frameIndex+1 is
    // still a valid frame and step index.
    if (!finished
        && frameIndex == frames.length - 1
        && now > frameStartNanos + (frameDelays[frameIndex] * NANOS_PER_MILLI)) {
      finished = true;
      segmentStartX = xPosition;
      // Append the idle animation at the end.
      xPosition += 117;
      frameIndex = frames.length - 1;
      frameStartNanos = now();
      sprite = new AnimatedImage(2, currentImage, idleImage);
    } else if (!finished && now > frameStartNanos + (frameDelays[frameIndex] * NANOS_PER_MILLI)) {
      int nextFrameIndex = frameIndex + 1;
      if (nextFrameIndex > frames.length - 1) nextFrameIndex = frameIndex;
      KImage newAlwaysCopy =
          frames[nextFrameIndex].copyForAlwaysCopy(new ImageObserver[] {textPanel});
      sprite = new AnimatedImage(4, currentImage, newAlwaysCopy);
      currentImage = newAlwaysCopy;
      // The step belongs to the frame being entered; every step table has one more entry than its
      // animation has frames.
      int delta = frameSteps[frameIndex + 1];
      segmentStartX = xPosition;
      xPosition += delta;
      frameIndex = nextFrameIndex;
      frameStartNanos = now();
    }

    // Padding under 100 px is treated as none, so the sprite is drawn from x 0.
    int offset = groupFrame.ta.getPaddingLeft();
    // Small paddings are ignored
    if (offset < 100) offset = 0;

    if (finished) {
      // Scales WALK_WIDTH by progress through the last frame's delay; for example, a percent of
      // 0.5 gives x = 85.
      float percent = progress(frameStartNanos, frameDelays[frameIndex]);
      int x = (int) ((float) WALK_WIDTH * percent);
      int toX = xPosition + x;
      registerImage(sprite.getImage());
      sprite.draw(
          g,
          segmentStartX + offset,
          height - frameOffsets[frameIndex - 1],
          toX + offset,
          height - frameOffsets[frameIndex],
          iobserver);
      // paintFrame ends a finished walk once this x passes the width.
      lastX = toX;
    } else {
      // The previous frame's offset is the start height of the segment; frame 0 has no previous
      // frame, so it uses its own.
      int baseFrameIndex = frameIndex == 0 ? 0 : frameIndex - 1;
      registerImage(sprite.getImage());
      sprite.draw(
          g,
          segmentStartX + offset,
          height - frameOffsets[baseFrameIndex],
          xPosition + offset,
          height - frameOffsets[frameIndex],
          iobserver);
    }
  }

  public boolean paintFrame(
      Graphics g, int x, int y, int width, int height, ImageObserver iobserver) {
    // groupFrame is null after kill, so a killed walk or a changed channel ends at once.
    if (groupFrame == null || !groupFrame.getChannelName().equals(channelName))
      return true;
    // Once finished, the end time no longer counts; only the idle sprite passing the panel width
    // ends the walk.
    if (finished) return lastX > width;
    return now() > endTime;
  }

  public void kill() {
    // Sets finished and clears groupFrame, so paintFrame returns true on its next call.
    endTime = now();
    frames = null;
    idleImage = null;
    finished = true;
    groupFrame = null;
  }

  public int getHeight() {
    return 0;
  }

  public int getWidth() {
    return 0;
  }

  public boolean isDetachedFromText() {
    return true;
  }

  public String getName() {
    return "petWalk"; //$NON-NLS-1$
  }

  /**
   * Pixels the idle image travels beyond xPosition during the last frame's delay.
   */
  private static final int WALK_WIDTH = 170;
}
