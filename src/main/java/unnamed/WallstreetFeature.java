/*
 * Draws three animated line graphs on a TextPanel's Stage, each with a box image and a text label
 * that move to the graph's right end. The constructor builds the graph, box and label sprites for
 * slots 1 to 3, places each box from the start parameters and registers for WS_VALUES and WS_KILL
 * events. treat passes only events whose CHANNEL_NAME equals the channel parameter to
 * handleProtocol. handleProtocol reads three value lists and labels and hands them to updateGraph
 * one slot at a time, while WS_KILL ends the feature through kill. The static baseYByKey holds
 * each slot's baseline Y and is shared by all instances.
 */
package unnamed;

import ani.AnimationStep;

import base.KImage;
import base.TextPanel;
import base.event.IEventObserver;
import base.event.IEventToken;
import base.module.Protocol;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteWallstreet$NullPointerException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Line2D;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class WallstreetFeature
extends StageFeature
implements IEventObserver {
    public static final String featureName = "Wallstreet";
    private static final String spriteKey1 = "wallstreet1";
    private static final String spriteKey2 = "wallstreet2";
    private static final String spriteKey3 = "wallstreet3";
    private static final String textKey1 = "TEXT1";
    private static final String textKey2 = "TEXT2";
    private static final String textKey3 = "TEXT3";
    private static final String boxKey1 = "box1";
    private static final String boxKey2 = "box2";
    private static final String boxKey3 = "box3";
    private static final String boxImagePath = "features/wallstreet/course-box.png";
    private static final int tickSpacing = 10;
    private static final int lineWidth = 2;
    private TextPanel panel;
    private String channelName;
    /**
     * Maps each slot key to its baseline Y (93, 160, 225); boxes sit above it by the last value,
     * capped at 44.
     */
    private static HashMap<String, Integer> baseYByKey;

    static {
        try {
            baseYByKey = new HashMap();
        }
        catch (TextPanelSpriteWallstreet$NullPointerException e) {}
    }

    public WallstreetFeature(Server server, TextPanel textPanel, Hashtable properties) {
        super(null, server, textPanel, properties, 6000);
        // Refilled by every constructor with the same three values, so later instances leave the
        // shared map unchanged.
        WallstreetFeature.baseYByKey.put("wallstreet1", 93);
        WallstreetFeature.baseYByKey.put("wallstreet2", 160);
        WallstreetFeature.baseYByKey.put("wallstreet3", 225);
        // With no channel parameter, channelName is null and treat handles no event.
        this.channelName = this.getParam("channel", null);
        this.panel = textPanel;
        String start1 = this.getParam("start1", "0");
        String start2 = this.getParam("start2", "0");
        String start3 = this.getParam("start3", "0");
        int startX1 = this.getInt("startx1", 44);
        // Start values above 44 are capped at 44 to match the box height cap in updateLabelAndBox;
        // lower and negative values pass through.
        startX1 = startX1 > 44 ? 44 : startX1;
        int startX2 = this.getInt("startx2", 44);
        startX2 = startX2 > 44 ? 44 : startX2;
        int startX3 = this.getInt("startx3", 44);
        startX3 = startX3 > 44 ? 44 : startX3;
        int zIndex = this.getZIndex();
        this.stage.setZIndex(zIndex);
        KImage kImage = this.loadImage(boxImagePath);
        // Graphs sit one to three levels above the boxes, and each label sits one level above its
        // box.
        WallstreetGraphSprite wallstreetGraphSprite1 = new WallstreetGraphSprite("wallstreet1", zIndex + 1, Color.white, lineWidth, true);
        this.stage.addSprite(wallstreetGraphSprite1);
        // The graph gets 14 and its baseline Y as its animation step, the same baseline its box is
        // measured from.
        wallstreetGraphSprite1.addAnimationStep(new AnimationStep(14, WallstreetFeature.baseYByKey.get("wallstreet1").intValue()));
        ImageSprite imageSprite1 = new ImageSprite(zIndex, "box1", kImage);
        this.stage.addSprite(imageSprite1);
        LabelSprite labelSprite1 = new LabelSprite("TEXT1", zIndex + 1, start1, 12, 0, Color.black, null, 90);
        this.stage.addSprite(labelSprite1);
        // Places the box before any data arrives: tick 5 and a startx1 of 30 give the box step
        // (45, 63) and the label step (47, 62).
        this.updateLabelAndBox("wallstreet1", "TEXT1", start1, "box1", 5, startX1);
        WallstreetGraphSprite wallstreetGraphSprite2 = new WallstreetGraphSprite("wallstreet2", zIndex + 2, Color.white, lineWidth, true);
        this.stage.addSprite(wallstreetGraphSprite2);
        wallstreetGraphSprite2.addAnimationStep(new AnimationStep(14, WallstreetFeature.baseYByKey.get("wallstreet2").intValue()));
        ImageSprite imageSprite2 = new ImageSprite(zIndex, "box2", kImage);
        this.stage.addSprite(imageSprite2);
        LabelSprite labelSprite2 = new LabelSprite("TEXT2", zIndex + 1, start2, 12, 0, Color.black, null, 90);
        this.stage.addSprite(labelSprite2);
        this.updateLabelAndBox("wallstreet2", "TEXT2", start2, "box2", 5, startX2);
        WallstreetGraphSprite wallstreetGraphSprite3 = new WallstreetGraphSprite("wallstreet3", zIndex + 3, Color.white, lineWidth, true);
        this.stage.addSprite(wallstreetGraphSprite3);
        wallstreetGraphSprite3.addAnimationStep(new AnimationStep(14, WallstreetFeature.baseYByKey.get("wallstreet3").intValue()));
        ImageSprite imageSprite3 = new ImageSprite(zIndex, "box3", kImage);
        this.stage.addSprite(imageSprite3);
        LabelSprite labelSprite3 = new LabelSprite("TEXT3", zIndex + 1, start3, 12, 0, Color.black, null, 90);
        this.stage.addSprite(labelSprite3);
        this.updateLabelAndBox("wallstreet3", "TEXT3", start3, "box3", 5, startX3);
        // Activated only now, after all nine sprites exist.
        this.setActive(true);
        this.setSilent(true);
        // Registered under the same key array that kill removes.
        server.getEventObservers().registerObserver(new Object[]{"WS_VALUES", "WS_KILL"}, this);
    }

    @Override
    public void onSizeChanged(int oldWidth, int oldHeight, int width, int height) {
    }

    @Override
    public void paintOverlay(Graphics graphics, int width, int height, ImageObserver imageObserver) {
    }

    @Override
    public void beforePaint(Graphics graphics, int width, int height, ImageObserver imageObserver) {
    }

    @Override
    public void afterPaint(Graphics graphics, int width, int height, ImageObserver imageObserver) {
    }

    /**
     * Reports zero size, overriding StageFeature's Stage-based values.
     */
    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public String getName() {
        return "Wallstreet";
    }

    @Override
    public void kill() {
        super.kill();
        // Observer removal follows super.kill, which has already detached and disposed the Stage.
        this.server.getEventObservers().removeObserver(new Object[]{"WS_VALUES", "WS_KILL"}, this);
        if (Platform.DEBUG) {
            System.out.println("Wallstreet killed " + this.channelName);
        }
    }

    @Override
    public boolean treat(IEventToken ievent) {
        // Returns true only when the channel matches and handleProtocol finishes; any exception
        // while reading or applying the event is swallowed and gives false.
        if (ievent instanceof Protocol) {
            try {
                Protocol protocol = (Protocol)ievent;
                if (protocol.getString("CHANNEL_NAME").equals(this.channelName)) {
                    this.handleProtocol(protocol);
                    return true;
                }
            }
            catch (Exception e) {}
        }
        return false;
    }

    /**
     * "WS" must hold at least three entries; entries 0, 1 and 2 feed graphs 1 to 3. Fewer entries,
     * or values that are not Double, throw past the TextPanelSpriteWallstreet$NullPointerException catch into treat.
     */
    public void handleProtocol(Protocol protocol) {
        Protocol protocol2;
        Vector rawValues3;
        String label3;
        Vector rawValues2;
        Protocol protocol3;
        Vector rawValues1;
        Protocol protocol4;
        try {
            if (protocol.isType("WS_VALUES")) {
                Vector values1 = new Vector();
                Vector graphs = protocol.getArray("WS");
                protocol2 = (Protocol)graphs.get(0);
                // Each entry's DOUBLEVALUE list is copied in the same order into a fresh Vector,
                // with its LABEL read beside it.
                rawValues1 = protocol2.getArray("DOUBLEVALUE");
                for (int i = 0; i < rawValues1.size(); ++i) {
                    values1.add((Double)rawValues1.elementAt(i));
                }
                String label1 = protocol2.getString("LABEL");
                Vector values2 = new Vector();
                protocol3 = (Protocol)graphs.get(1);
                rawValues2 = protocol3.getArray("DOUBLEVALUE");
                for (int i=0; i < rawValues2.size(); ++i) {
                    values2.add((Double)rawValues2.elementAt(i));
                }
                String label2 = protocol3.getString("LABEL");
                Vector values3 = new Vector();
                protocol4 = (Protocol)graphs.get(2);
                rawValues3 = protocol4.getArray("DOUBLEVALUE");
                for (int i = 0; i < rawValues3.size(); ++i) {
                    values3.add((Double)rawValues3.elementAt(i));
                }
                label3 = protocol4.getString("LABEL");
                // All three lists are parsed before any graph changes, so a failure while reading
                // slot 3 leaves slots 1 and 2 as they were.
                this.applyWallstreetValues(values1, values2, values3, label1, label2, label3);
            } else if (protocol.isType("WS_KILL")) {
                this.kill();
            }
        } catch (TextPanelSpriteWallstreet$NullPointerException e) {}
    }

    private final void applyWallstreetValues(Vector graph1values, Vector graph2values, Vector graph3values, String name1, String name2, String name3) {
        try {
            // Slots are updated in the order 1, 2, 3, and a failure in one stops the later ones.
            this.updateGraph("wallstreet1", graph1values, "TEXT1", name1, "box1");
            this.updateGraph("wallstreet2", graph2values, "TEXT2", name2, "box2");
            this.updateGraph("wallstreet3", graph3values, "TEXT3", name3, "box3");
        } catch (TextPanelSpriteWallstreet$NullPointerException e) {}
    }

    /**
     * Builds the graph as segments 10 px apart, with values negated so larger values go up, then
     * moves the box and label to its end. Example: data [30, 50, 20] gives (0,-20)-(10,-20),
     * (10,-20)-(20,-50) and (20,-50)-(30,-30); tick ends at 30 and prevValue at 30, the value of
     * element 0.
     */
    private final void updateGraph(String spriteName, Vector data, String labelName, String label, String imageName) {
        try {
            WallstreetGraphSprite graphSprite = (WallstreetGraphSprite)this.stage.getSprite(spriteName);
            int tick = 0;
            double prevValue = -1;
            // A HashSet, so the set itself keeps no drawing order.
            Set segments = new HashSet<>();
            int x = 1;
            // newest value last in the vector, drawn from left to right starting with it
            for (int i = data.size()-1; i >= 0; i--) {
                Double d = (Double)data.get(i);
                int nextTick = x * tickSpacing;
                // The first value has no previous one, so its segment is flat.
                if (x == 1) {
                    prevValue = d.doubleValue();
                }
                segments.add(new Line2D.Double(tick, (-prevValue), nextTick, -d.doubleValue()));
                tick = nextTick;
                prevValue = d.doubleValue();
                x++;
            }

            // An empty data vector gives an empty set, tick 0 and prevValue -1.
            graphSprite.setSegments(segments);

            this.updateLabelAndBox(spriteName, labelName, label, imageName, tick, prevValue);
        } catch (TextPanelSpriteWallstreet$NullPointerException e) {}
    }

    private final void updateLabelAndBox(String spriteName, String labelName, String label, String boxName, int tick, double prevValue) {
        // Box height is the last value truncated to int and capped at 44; with baseline 93, a
        // value of 60 gives boxY 49 and -1 gives 94.
        int boxHeight = prevValue > 44 ? 44 : (int) prevValue;
        int boxY = baseYByKey.get(spriteName) - boxHeight;
        ImageSprite imageSprite = (ImageSprite)this.stage.getSprite(boxName);
        // The box step lands 40 px past the graph's end, and the label lands 2 px further right
        // and 1 px higher; tick 30 gives 70 and 72.
        imageSprite.addAnimationStep(new AnimationStep(tick + 40, boxY));
        LabelSprite labelSprite = (LabelSprite)this.stage.getSprite(labelName);
        labelSprite.setText(label);
        labelSprite.addAnimationStep(new AnimationStep(tick + 42, boxY - 1));
    }

}
