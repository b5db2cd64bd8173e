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

  public ConfettiEffect(GroupChat paramTextPanel, Hashtable paramHashtable)
  {
    super(paramTextPanel, paramHashtable, 0);
    this.sweeperImage = paramTextPanel.getImageFromCacheOrInitAsyncLoading(SWEEPER_IMAGE_PATH, null);
  }

  private final void spawnParticles(int paramInt1, int paramInt2)
  {
    // Particles are built only once, on the first painted frame, from that frame's size.
    if (this.started)
      return;
    this.started = true;
    // Column count is width * 3/5/2, clamped to 150..300. A width of 800 gives 240 columns, and a
    // width of 400 gives 120, which is raised to 150.
    int i = paramInt1 * 3 / 5 / 2;
    if (i > 300)
      i = 300;
    if (i < 150)
      i = 150;
    // One random phase is shared by all columns, so the height profile differs from run to run.
    double d1 = Math.random() * 100.0D;
    int j = getInt("particles", 12);
    this.particles = new SparkParticle[i][];
    for (int k = 0; k < i; k++)
    {
      int m = particleCount(k, i, j, d1);
      this.particles[k] = new SparkParticle[m];
      for (int n = 0; n < m; n++)
        this.particles[k][n] = new SparkParticle(paramInt2);
      // Arrays.sort needs SparkParticle to be Comparable. Trimming later drops entries from the
      // front of this order.
      Arrays.sort(this.particles[k]);
    }
  }

  private final int particleCount(double paramDouble1, int paramInt1, int paramInt2, double paramDouble2)
  {
    // This tapers the outer 5% of columns on each side. d1 caps at 0.05 and is then scaled to
    // 0..1. With 240 columns, column 6 gives 6/240 = 0.025, so it gets half the count.
    double d1 = 0.5D - Math.abs(paramDouble1 / (float) paramInt1 - 0.5D);
    if (d1 > 0.05D)
      d1 = 0.05D;
    d1 *= 20.0D;
    double d2 = paramDouble1 / 30.0D + paramDouble2;
    // The outer sine stays within -1..1, so a full-height column holds 2/3 to 4/3 of the base
    // count: 8 to 16 for the default of 12.
    return (int)(d1 * (wave(3.0D * wave(d2 / 2.0D) + 2.0D * wave(d2)) * paramInt2 / 3.0D + paramInt2));
  }

  private final double wave(double paramDouble)
  {
    return Math.sin(paramDouble);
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

  public void paintOverlay(Graphics paramGraphics, int paramInt1, int paramInt2, ImageObserver paramImageObserver)
  {
  }

  public boolean paintFrame(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, ImageObserver paramImageObserver)
  {
    try
    {
      spawnParticles(paramInt3, paramInt4);
      return drawParticles(paramGraphics, paramInt3, paramInt4);
    }
    catch (TextPanelSpriteConfetti$IOException localIOException)
    {
    }
    return false;
  }

  private final boolean drawParticles(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    int i = elapsedMillis(startNanos);
    // This is the only path on which paintFrame returns true, once the wave has run past 9000 ms.
    if ((this.waveActive) && (drawWaveSprite(paramGraphics, paramInt1, paramInt2)))
      return true;
    // The sweeper's run ends when its image has fully left the right edge. The wave phase then
    // starts its own clock.
    if ((this.sweepDone) && (!this.waveActive) && (drawSweeper(paramGraphics, paramInt1, paramInt2)))
    {
      this.waveActive = true;
      this.waveStartTime = now();
      return false;
    }
    boolean j = false;
    int k = this.particles.length;
    // Columns are passed relative to the middle, from -m up to k-m-1.
    int m = k / 2;
    for (int n = 0; n < k; n++)
    {
      SparkParticle[] arrayOfSparkParticle = this.particles[n];
      for (int i1 = 0; i1 < arrayOfSparkParticle.length; i1++)
      {
        SparkParticle localParticle = arrayOfSparkParticle[i1];
        // Columns trimmed by removeDeadParticles carry nulls at their tail.
        if (localParticle != null)
        {
          if (this.sweepDone)
            localParticle.drawDot(paramGraphics, n - m, i1, paramInt1, paramInt2, i, 3 * i1 / arrayOfSparkParticle.length);
          else
            j |= localParticle.drawParticle(paramGraphics, n - m, i1, paramInt1, paramInt2, i, 3 * i1 / arrayOfSparkParticle.length);
        }
      }
    }
    if ((!j) && (!this.sweepDone))
    {
      this.sweepDone = true;
      resetSweep();
    }
    return false;
  }

  private final boolean drawWaveSprite(Graphics paramGraphics, int paramInt1, int paramInt2)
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
      int i = elapsedMillis(this.waveStartTime);
      int j = this.waveImage.getWidth(null);
      int k = this.waveImage.getHeight(null);
      if (i > 2000)
      {
        this.waveImage.paint(paramGraphics, paramInt1 - j, paramInt2 - k, null);
        registerImage(this.waveImage.getImage());
        return i > 9000;
      }
    }
    catch (TextPanelSpriteConfetti$IOException localIOException)
    {
    }
    return false;
  }

  private final boolean drawSweeper(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    this.sweeperImage = this.server.getImageFromCacheOrInitAsyncLoading(SWEEPER_IMAGE_PATH, null);
    // 20000000000 is SWEEP_DELAY_MS in nanoseconds. Speed is 50 px per second, so 4000 ms past the
    // delay puts sweeperX at 200.
    this.sweeperX = (elapsedMillis(this.sweepStartTime + 20000000000L) * 50 / 1000);
    trimParticles(paramInt1);
    int i = this.sweeperImage.getWidth(null);
    paramGraphics.drawImage(this.sweeperImage.getImage(), this.sweeperX - i, paramInt2 - this.sweeperImage.getHeight(null), null);
    registerImage(this.sweeperImage.getImage());
    return this.sweeperX - i > paramInt1;
  }

  // Clears the columns the sweeper has passed and thins out the ones just ahead of it.
  private final void trimParticles(int paramInt)
  {
    // The field is centred and 2 px per column, so i is the column under sweeperX. At width 800
    // with 240 columns, the left edge is at 160, so sweeperX 360 gives column 100.
    int i = (this.sweeperX - (paramInt - 2 * this.particles.length) / 2) / 2;
    if (i >= this.particles.length)
    {
      this.particles = new SparkParticle[0][];
      return;
    }
    if (i < 0)
      return;
    for (int k = 0; k < i; k++)
      if (this.particles[k].length > 0)
        this.particles[k] = new SparkParticle[0];
    int j = i;
    // A column ahead keeps j - i + 4 particles, one more per column of distance. The loop stops at
    // the first column already within its limit.
    while ((j < this.particles.length) && (!removeDeadParticles(this.particles[j], j - i + 4)))
      j++;
  }

  /**
   * Returns true if the column has at most paramInt live entries. Otherwise it drops the excess
   * from the front, packs the survivors left and nulls the tail. With 10 live and a limit of 4,
   * the first 6 are dropped.
   */
  private final boolean removeDeadParticles(SparkParticle[] paramArrayOfSparkParticle, int paramInt)
  {
    try
    {
      int i = 0;
      while ((i < paramArrayOfSparkParticle.length) && (paramArrayOfSparkParticle[i] != null))
        i++;
      int j = i - paramInt;
      if (j <= 0)
        return true;
      for (int k = 0; k < paramArrayOfSparkParticle.length; k++)
      {
        if (k + j < paramArrayOfSparkParticle.length)
          paramArrayOfSparkParticle[k] = paramArrayOfSparkParticle[(k + j)];
        else
          paramArrayOfSparkParticle[k] = null;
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
