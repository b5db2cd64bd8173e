/*
 * Animates a witch image flying right to left across a group frame over 40 seconds. It is trailed
 * by one image per message character, each riding a sine wave a little later, with a wind sound at
 * the start and a random laugh after 10 seconds. The constructor pads the message, loads images
 * and sounds and fixes the start and end times. paintFrame recomputes every position from the
 * elapsed time on each call. It returns true when the flight is over, when the frame shows another
 * channel, or when kill has moved the end time to now.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteWitchFlight$ArrayOutOfBoundsException;

import java.applet.AudioClip;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class WitchFlightFeature
extends TimeUtils {

    /**
     * now() values are treated as nanoseconds; these convert them for the millisecond and second
     * arithmetic below.
     */
    private static final long NANOS_PER_MILLI = 1000000;
    private static final long NANOS_PER_SECOND = 1000000000;

    private static final String witchImagePath = "features/hexenflug/witch_ani1.gif";
    private static final String letterPathPrefix = "features/hexenflug/letter_";
    private static final String gifSuffix = ".gif";
    private static final String windSoundPath = "pics/features/hexenflug/windloop...loop_33.mp";
    private static final String laughSoundPrefix = "pics/features/hexenflug/laugh_";
    private static final String soundSuffix = ".mp";
	private static final long FLIGHT_DURATION = 40 * NANOS_PER_SECOND;
    private static final long WARN_DELAY = 10 * NANOS_PER_SECOND;
    private GroupFrame frame;
    private String channelName;
    private TextPanel panel;
    private String message;
    private long startTime;
    private long endTime;
    private KImage[] letterImages;
    private KImage witchImage;
    private AudioClip windSound;
    private AudioClip laughSound;
    private boolean laughPlayed = false;

    public WitchFlightFeature(Server server, Hashtable properties, TextPanel textPanel, GroupFrame groupFrame) {
        super(server, properties, 6000);
        this.frame = groupFrame;
        this.channelName = groupFrame.getChannelName();
        this.panel = textPanel;
        // An escaped "<" in msg is unescaped before the letter images are chosen.
        this.message = this.getParam("msg", "");
        this.message = this.message.replace("\\<", "<");
        // Any message shorter than 4 characters ends up exactly 5 long; "ab" becomes "ab" plus
        // three spaces.
        if (this.message.length() < 4) {
            String padded = this.message + " ";
            // counts from the unpadded length, so one extra space is appended
            for (int i = this.message.length(); i < 4; ++i) {
                padded = padded + " ";
            }
            this.message = padded;
        }
        this.startTime = this.now();
        this.witchImage = this.loadImage(witchImagePath, textPanel);
        this.windSound = server.getSound(windSoundPath);
        // Picks laugh 1, 2 or 3 with equal chance.
        int laughIndex = (int)(Math.random() * 3) + 1;
        this.laughSound = server.getSound(laughSoundPrefix + laughIndex + soundSuffix);
        this.letterImages = new KImage[this.message.length()];
        for (int i = 0; i < this.message.length(); ++i) {
            // Each letter image is named by the character's code, so 'A' loads letter_65.gif.
            this.letterImages[i] = this.loadImage(letterPathPrefix + (int) this.message.charAt(i) + gifSuffix);
        }
        this.endTime = this.startTime + FLIGHT_DURATION;
        server.play(windSoundPath);
    }

    public boolean paintFrame(Graphics graphics, int x, int y, int width, int height, ImageObserver imageObserver) {
		try {
	        if (this.frame == null || !this.frame.getChannelName().equals(this.channelName)) {
	            return true;
	        }
	        // laughPlayed makes the laugh sound once, on the first frame after 10 seconds.
	        if (!this.laughPlayed && this.now() > this.startTime + WARN_DELAY) {
	            this.laughPlayed = true;
	            this.laughSound.play();
	        }
	        int totalLetterWidth = 0;
	        for (int i = 0; i < this.letterImages.length; ++i) {
	            totalLetterWidth += this.letterImages[i].getWidth(imageObserver);
	        }
	        // The delay between trailing letters shrinks with message length and is capped at 1.7
	        // s. For 5 letters it is about 2.79 s before the cap, so the cap applies; 20 letters
	        // give about 0.62 s. The cap applies to every message of up to 7 letters.
	        long letterDelay = (long)(4.0E10 / (1.0 + (double)(this.letterImages.length - 1) / 0.3));
	        letterDelay = (double)letterDelay > 1.7E9 ? 1700000000 : letterDelay;
	        long now = this.now();
	        Point point = this.computePosition(width, height, now, imageObserver, false, letterDelay, totalLetterWidth, 0);
	        if (point.x <= width || point.x >= 0) {
	            this.registerImage(this.witchImage.getImage());
	            this.witchImage.paint(graphics, point.x, point.y, imageObserver);
	        }
	        // Letters start 170 px right of the witch's x and sit side by side, using each image's
	        // width.
	        int letterOffset = 170;
	        for (int i = 0; i < this.letterImages.length; ++i) {
	            // Each letter follows the witch's wave 0.2 s plus i letter delays later, so the
	            // letters ripple behind it; drawing stops at the first letter past the right edge
	            // or above the top.
	            int letterY = this.computeY(height, true, (long)(now - 2E8 - i * letterDelay));
	            int letterX = point.x + letterOffset;
	            if (letterX > width || letterY < 0) break;
	            letterOffset += this.letterImages[i].getWidth(imageObserver);
	            this.registerImage(this.letterImages[i].getImage());
	            this.letterImages[i].paint(graphics, letterX, letterY, imageObserver);
	        }
	        if (this.now() > this.endTime) return true;
	        return false;
		} catch (TextPanelSpriteWitchFlight$ArrayOutOfBoundsException e) { return false; }
    }

    private final Point computePosition(int width, int height, long time, ImageObserver imageObserver, boolean letter, long timeOffset, int imageWidth, int offset) {
        int y = this.computeY(height, letter, time);
        // The witch's time budget is 40 s minus letterDelay times the letter count; 5 letters give
        // 40 - 8.5 = 31.5 s.
        long totalOffset = timeOffset * this.letterImages.length;
        float progress = WitchFlightFeature.flightProgress(this.startTime, (int) ((FLIGHT_DURATION - totalOffset) / NANOS_PER_MILLI), time);
        int distance = width + imageWidth;
        // x runs from width at progress 0 to -imageWidth at progress 1; width 800, imageWidth 200
        // and progress 0.5 give 300.
        int x = (int) (distance - distance * progress - imageWidth);
        if (letter) {
            x += 170;
        }
        return new Point(x, y);
	}

    private final int computeY(int height, boolean letter, long time) {
		try {
	        // Y is 5% of the height, plus 90 for letters, plus a sine swing of 20 px either way
	        // with a period of about 3.14 s.
	        return (int)((double)height * 0.05) + (letter ? 90 : 0) + (int)(20.0 * Math.sin(0.002 * (time / NANOS_PER_MILLI)));
		} catch (TextPanelSpriteWitchFlight$ArrayOutOfBoundsException e) { return 0; }
    }

    public static int elapsedMillis(long timeFrom, long timeTo) {
		try {
			return (int)((timeTo - timeFrom) / NANOS_PER_MILLI);
		} catch (TextPanelSpriteWitchFlight$ArrayOutOfBoundsException e) { return 0; }
    }

    public static float flightProgress(long timeFrom, double duration, long timeTo) {
		try {
			// A duration of zero or less counts as finished and yields 1.
			return duration <= 0.0 ? 1.0f : (float)elapsedMillis(timeFrom, timeTo) / (float)duration;
		} catch (TextPanelSpriteWitchFlight$ArrayOutOfBoundsException e) { return 0.0f; }
    }

    public void kill() {
		try {
        	// Moves the end time to now so the next paintFrame returns true.
        	this.endTime = this.now();
		} catch (TextPanelSpriteWitchFlight$ArrayOutOfBoundsException e) {}
    }

    @Override
    public boolean isDetachedFromText() {
        return true;
    }

    @Override
    public void paintOverlay(Graphics graphics, int width, int height, ImageObserver imageObserver) {
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    
    public String getName() {
        return "WitchFlight";
    }
}
