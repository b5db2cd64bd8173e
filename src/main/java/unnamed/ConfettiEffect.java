package unnamed;

import base.GroupChat;
import base.KImage;
import base.smileyfeatures.TextPanelSpriteConfetti$IOException;

import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Runs in three phases: particles fall until no drawParticle call returns true in a frame, then a
 * sweeper image crosses and clears them, then a wave image shows at the bottom-right.
 */
public class ConfettiEffect extends TimeUtils
{
  private static final String SWEEPER_IMAGE_PATH = "pics/features/confetti/sm_james-sweeper.gif";
  private static final String WAVE_IMAGE_PATH = "pics/features/confetti/sm_james-wave...alwayscopy.gif";
  private static final int SWEEP_SPEED = 50;
  private static final int SWEEP_DELAY_MS = 20000;
  private static final int WAVE_DELAY_MS = 2000;
  private static final int WAVE_DURATION_MS = 7000;

  private volatile boolean started;
  private SparkParticle[][] particles;
  private boolean sweepDone;
  private boolean waveActive;
  private int sweeperX;
  private long sweepStartTime;
  private long waveStartTime;
  private KImage sweeperImage;
  private KImage waveImage;

  public ConfettiEffect(GroupChat groupChat, Hashtable params)
  {
    super(groupChat, params, 0);
    this.sweeperImage = groupChat.getImageFromCacheOrInitAsyncLoading(SWEEPER_IMAGE_PATH, null);
  }

  private final void spawnParticles(int width, int height)
  {
    // Particles are built only once, on the first painted frame, from that frame's size.
    if (this.started)
      return;
    this.started = true;
    // Column count is width * 3/5/2, clamped to 150..300. A width of 800 gives 240 columns, and a
    // width of 400 gives 120, which is raised to 150.
    int columnCount = width * 3 / 5 / 2;
    if (columnCount > 300)
      columnCount = 300;
    if (columnCount < 150)
      columnCount = 150;
    // One random phase is shared by all columns, so the height profile differs from run to run.
    double phase = Math.random() * 100.0D;
    int baseCount = getInt("particles", 12);
    this.particles = new SparkParticle[columnCount][];
    for (int column = 0; column < columnCount; column++)
    {
      int count = particleCount(column, columnCount, baseCount, phase);
      this.particles[column] = new SparkParticle[count];
      for (int n = 0; n < count; n++)
        this.particles[column][n] = new SparkParticle(height);
      // Arrays.sort needs SparkParticle to be Comparable. Trimming later drops entries from the
      // front of this order.
      Arrays.sort(this.particles[column]);
    }
  }

  private final int particleCount(double column, int columnCount, int baseCount, double phase)
  {
    // This tapers the outer 5% of columns on each side. taper caps at 0.05 and is then scaled to
    // 0..1. With 240 columns, column 6 gives 6/240 = 0.025, so it gets half the count.
    double taper = 0.5D - Math.abs(column / (float) columnCount - 0.5D);
    if (taper > 0.05D)
      taper = 0.05D;
    taper *= 20.0D;
    double angle = column / 30.0D + phase;
    // The outer sine stays within -1..1, so a full-height column holds 2/3 to 4/3 of the base
    // count: 8 to 16 for the default of 12.
    return (int)(taper * (wave(3.0D * wave(angle / 2.0D) + 2.0D * wave(angle)) * baseCount / 3.0D + baseCount));
  }

  private final double wave(double angle)
  {
    return Math.sin(angle);
  }

  public int getHeight()
  {
    return 0;
  }

  public int getWidth()
  {
    return 0;
  }

  public boolean isDetachedFromText()
  {
    return true;
  }

  public void paintOverlay(Graphics g, int width, int height, ImageObserver observer)
  {
  }

  public boolean paintFrame(Graphics g, int x, int y, int width, int height, ImageObserver observer)
  {
    try
    {
      spawnParticles(width, height);
      return drawParticles(g, width, height);
    }
    catch (TextPanelSpriteConfetti$IOException localIOException)
    {
    }
    return false;
  }

  private final boolean drawParticles(Graphics g, int width, int height)
  {
    int elapsed = elapsedMillis(startNanos);
    // This is the only path on which paintFrame returns true, once the wave has run past 9000 ms.
    if ((this.waveActive) && (drawWaveSprite(g, width, height)))
      return true;
    // The sweeper's run ends when its image has fully left the right edge. The wave phase then
    // starts its own clock.
    if ((this.sweepDone) && (!this.waveActive) && (drawSweeper(g, width, height)))
    {
      this.waveActive = true;
      this.waveStartTime = now();
      return false;
    }
    boolean anyFalling = false;
    int columnCount = this.particles.length;
    // Columns are passed relative to the middle, from -middle up to columnCount-middle-1.
    int middle = columnCount / 2;
    for (int column = 0; column < columnCount; column++)
    {
      SparkParticle[] columnParticles = this.particles[column];
      for (int row = 0; row < columnParticles.length; row++)
      {
        SparkParticle particle = columnParticles[row];
        // Columns trimmed by trimColumn carry nulls at their tail.
        if (particle != null)
        {
          if (this.sweepDone)
            particle.drawDot(g, column - middle, row, width, height, elapsed, 3 * row / columnParticles.length);
          else
            anyFalling |= particle.drawParticle(g, column - middle, row, width, height, elapsed, 3 * row / columnParticles.length);
        }
      }
    }
    if ((!anyFalling) && (!this.sweepDone))
    {
      this.sweepDone = true;
      resetSweep();
    }
    return false;
  }

  private final boolean drawWaveSprite(Graphics g, int width, int height)
  {
    try
    {
      if ((this.waveImage == null) || (!this.waveImage.hasImage()))
      {
        this.waveImage = this.server.getImageFromCacheOrInitAsyncLoading(WAVE_IMAGE_PATH, null);
        if ((this.waveImage != null) && (this.waveImage.hasImage()))
        {
          this.waveImage = this.waveImage.copy();
        }
      }
      // Nothing is drawn for the first 2000 ms (WAVE_DELAY_MS). The phase ends after 9000 ms,
      // which is WAVE_DELAY_MS plus WAVE_DURATION_MS.
      int elapsed = elapsedMillis(this.waveStartTime);
      int imageWidth = this.waveImage.getWidth(null);
      int imageHeight = this.waveImage.getHeight(null);
      if (elapsed > WAVE_DELAY_MS)
      {
        this.waveImage.paint(g, width - imageWidth, height - imageHeight, null);
        registerImage(this.waveImage.getImage());
        return elapsed > WAVE_DELAY_MS + WAVE_DURATION_MS;
      }
    }
    catch (TextPanelSpriteConfetti$IOException localIOException)
    {
    }
    return false;
  }

  private final boolean drawSweeper(Graphics g, int width, int height)
  {
    this.sweeperImage = this.server.getImageFromCacheOrInitAsyncLoading(SWEEPER_IMAGE_PATH, null);
    // 20000000000 is SWEEP_DELAY_MS in nanoseconds. Speed is 50 px per second, so 4000 ms past the
    // delay puts sweeperX at 200.
    this.sweeperX = (elapsedMillis(this.sweepStartTime + 20000000000L) * SWEEP_SPEED / 1000);
    trimParticles(width);
    int imageWidth = this.sweeperImage.getWidth(null);
    g.drawImage(this.sweeperImage.getImage(), this.sweeperX - imageWidth, height - this.sweeperImage.getHeight(null), null);
    registerImage(this.sweeperImage.getImage());
    return this.sweeperX - imageWidth > width;
  }

  // Clears the columns the sweeper has passed and thins out the ones just ahead of it.
  private final void trimParticles(int width)
  {
    // The field is centred and 2 px per column, so sweeperColumn is the column under sweeperX. At
    // width 800 with 240 columns, the left edge is at 160, so sweeperX 360 gives column 100.
    int sweeperColumn = (this.sweeperX - (width - 2 * this.particles.length) / 2) / 2;
    if (sweeperColumn >= this.particles.length)
    {
      this.particles = new SparkParticle[0][];
      return;
    }
    if (sweeperColumn < 0)
      return;
    for (int k = 0; k < sweeperColumn; k++)
      if (this.particles[k].length > 0)
        this.particles[k] = new SparkParticle[0];
    int column = sweeperColumn;
    // A column ahead keeps column - sweeperColumn + 4 particles, one more per column of distance.
    // The loop stops at the first column already within its limit.
    while ((column < this.particles.length) && (!trimColumn(this.particles[column], column - sweeperColumn + 4)))
      column++;
  }

  /**
   * Returns true if the column has at most limit live entries. Otherwise it drops the excess
   * from the front, packs the survivors left and nulls the tail. With 10 live and a limit of 4,
   * the first 6 are dropped.
   */
  private final boolean trimColumn(SparkParticle[] column, int limit)
  {
    try
    {
      int live = 0;
      while ((live < column.length) && (column[live] != null))
        live++;
      int excess = live - limit;
      if (excess <= 0)
        return true;
      for (int k = 0; k < column.length; k++)
      {
        if (k + excess < column.length)
          column[k] = column[(k + excess)];
        else
          column[k] = null;
      }
    }
    catch (TextPanelSpriteConfetti$IOException localIOException)
    {
    }
    return false;
  }

  private final void resetSweep()
  {
    try
    {
      this.sweeperX = 0;
      this.sweepStartTime = now();
    }
    catch (TextPanelSpriteConfetti$IOException localIOException)
    {
    }
  }

  public void kill()
  {
  }

  public String getName()
  {
    return "Confetti";
  }
}
