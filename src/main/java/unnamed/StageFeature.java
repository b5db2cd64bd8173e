/*
 * Hosts an animation Stage for a container and routes its painting, resizing, input and actions.
 * With a TextPanel the Stage stays off the component tree: it paints through the panel's inhalt as
 * paint target and, for a non-zero zIndex, intercepts the panel's events. With any other container
 * the Stage is added as a child, paints itself and follows the container's resizes. paintFrame and
 * paintOverlay share one draw sequence (resize, beforePaint, stage.paint, afterPaint), and the
 * paintSuspended flag chooses which of the two runs it. kill undoes whichever wiring the
 * constructor chose and disposes the Stage.
 */
package unnamed;

import ani.PaintListener;
import ani.Stage;
import ani.handler.EventDelegator;

import base.GroupChat;
import base.TextPanel;
import base.module.Channel;
import base.module.Server;
import base.smileyfeatures.TextPanelStageSprite$NullPointerException;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Random;

public class StageFeature
extends TimeUtils
implements ActionListener,
PaintTarget,
ComponentListener,
PaintListener {
    public final Random random = new Random();
    public final Stage stage;
    private final Channel channel;
    public final Container container;
    /**
     * Set by kill; from then on paintFrame draws nothing and returns true, and isAlive returns
     * false.
     */
    private boolean killed = false;
    /**
     * Volatile so a null written by kill is visible to any thread that later calls pausePainting
     * or resumePainting; null makes both do nothing.
     */
    public volatile PaintTarget paintTarget;
    private String name;
    /**
     * When false, paintFrame draws and paintOverlay skips; when true, the reverse.
     */
    private boolean paintSuspended = false;
    
    public StageFeature(Channel channel, Server server, Container container, Hashtable properties, int zIndex) {
        // Builds an unnamed feature; getName then returns null unless a subclass overrides it.
        this(null, channel, server, container, properties, zIndex);
    }

    public StageFeature(String name, Channel channel, Server server, Container container, Hashtable properties, int zIndex) {
        super(server, properties, zIndex);
        if (container == null) {
            throw new NullPointerException();
        }
        // name is assigned before stage.setName(getName()) below, so the base getName already
        // returns it there.
        this.name = name;
        this.channel = channel;
        this.container = container;
        // The 2500 by 5000 size holds only until the first draw or resize sets the real area.
        this.stage = new Stage(server, 0, 0, 2500, 5000);
        this.stage.setParent(container);
        this.stage.setZIndex(zIndex);
        this.stage.setName(this.getName());
        this.stage.setScalingEnabled(false);
        // Action events from the Stage reach actionPerformed, which forwards slash commands.
        this.stage.addActionListener(this);
        if (container instanceof TextPanel) {
            TextPanel textPanel = (TextPanel)container;
            if (zIndex != 0) {
                textPanel.getEventDelegator().addEventInterceptor(this.stage);
            }
            // The Stage repaints through the panel's component and draws via inhalt, so it is
            // never added to the panel as a child.
            this.stage.setRepaintComponent(textPanel.inhalt.getRepaintComponent());
            this.paintTarget = textPanel.inhalt;
        } else {
            container.addComponentListener(this);
            container.add(this.stage);
            this.stage.addPaintListener(this);
            this.paintTarget = this.stage;
        }
        // Starts inactive; WallstreetFeature, for one, calls setActive(true) after its sprites are
        // in place.
        this.setActive(false);
    }

    public void setPaintSuspended(boolean paintSuspended) {
		try {
        	this.paintSuspended = paintSuspended;
		} catch (TextPanelStageSprite$NullPointerException e) {}
    }

    public void kill() {
		try {
        	this.killed = true;
        	// Undoes the constructor's wiring for the same container type; both branches clear
        	// paintTarget so pause and resume stop forwarding.
        	if (this.container instanceof TextPanel) {
            	TextPanel textPanel = (TextPanel)this.container;
            	EventDelegator eventDelegator = textPanel.getEventDelegator();
            	if (eventDelegator != null) {
                	eventDelegator.removeEventInterceptor(this.stage);
            	}
            	if (textPanel.inhalt != null) {
                	// Repaints the panel's content so the area the Stage drew on is redrawn.
                	textPanel.inhalt.repaint();
            	}
            	this.stage.setRepaintComponent(null);
            	this.paintTarget = null;
            } else {
            	this.container.removeComponentListener(this);
            	this.container.remove(this.stage);
            	this.paintTarget = null;
            }
			// Subclasses that implement PropertyChangeListener are removed from GroupChat's shared
			// property support, under the JOIN_GROUP they listen to.
			if (this instanceof PropertyChangeListener) {
				GroupChat.propertySupport.removePropertyChangeListener("JOIN_GROUP", (PropertyChangeListener)this);
			}
        	// The Stage is disposed last, after it has been detached from the panel or container.
        	this.stage.dispose();
		} catch (TextPanelStageSprite$NullPointerException e) {}
    }

    public void resumePainting() {
        if (this.paintTarget != null) {
            this.paintTarget.resumePainting();
        }
    }

    public boolean pausePainting(int until) {
		try {
        	if (this.paintTarget != null) {
            	return this.paintTarget.pausePainting(until);
        	}
		} catch (TextPanelStageSprite$NullPointerException e) {}
        return false;
    }

    public int getHeight() {
		try {
        	return this.stage.getHeight();
		} catch (TextPanelStageSprite$NullPointerException e) { return 0; }
    }

    public int getWidth() {
		try {
        	return this.stage.getWidth();
		} catch (TextPanelStageSprite$NullPointerException e) { return 0; }
    }

    public boolean isDetachedFromText() {
        return true;
    }

    public Stage getStage() {
        return this.stage;
    }

    /**
     * Returns true once killed and false otherwise. When the requested size differs from the
     * Stage's, both size and default size are updated before onSizeChanged gets the old and new
     * values, e.g. 2500x5000 to 800x600 on the first call.
     */
    public final boolean paintFrame(Graphics g, int x, int y, int width, int height, ImageObserver observer) {
        if (this.killed) {
            return true;
        }
        if (!paintSuspended) {
            if (this.stage.getWidth() != width || this.stage.getHeight() != height) {
                int oldWidth = this.stage.getWidth();
                int oldHeight = this.stage.getHeight();
                this.stage.setSize(width, height);
                this.stage.setDefaultSize(width, height);
                onSizeChanged(oldWidth, oldHeight, width, height);
            }
            this.beforePaint(g, width, height, observer);
            this.stage.paint(g);
            this.afterPaint(g, width, height, observer);
        }
        return false;
    }

    /**
     * Runs the same draw sequence as paintFrame, but only while painting is suspended, so the two
     * never draw under the same flag value.
     */
    public void paintOverlay(Graphics g, int width, int height, ImageObserver observer) {
        if (paintSuspended) {
            if (this.stage.getWidth() != width || this.stage.getHeight() != height) {
                int oldWidth = this.stage.getWidth();
                int oldHeight = this.stage.getHeight();
                this.stage.setSize(width, height);
                this.stage.setDefaultSize(width, height);
                onSizeChanged(oldWidth, oldHeight, width, height);
            }
            this.beforePaint(g, width, height, observer);
            this.stage.paint(g);
            this.afterPaint(g, width, height, observer);
        }
    }

    public void onSizeChanged(int oldWidth, int oldHeight, int width, int height) {
    }

    public void beforePaint(Graphics g, int width, int height, ImageObserver observer) {
    }

    public void afterPaint(Graphics g, int width, int height, ImageObserver observer) {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // A command such as "/help" is sent as a message; one without the leading slash is
        // dropped.
        String command = actionEvent.getActionCommand();
        if (command.startsWith("/")) {
            this.getTargetChannel().sendMsg(command, false, true);
        }
    }

    public Channel getTargetChannel() {
        // Falls back to the server's active group frame when no channel was given, as with
        // WallstreetFeature, which passes null.
        return this.channel != null ? this.channel : super.server.getActiveGroupFrame();
    }

    public Frame getFrame() {
		try {
        	if (this.channel instanceof Frame) {
            	return (Frame)this.channel;
        	}
        	// Walks up from the container to the first Frame ancestor.
        	Container parent = this.container;
        	while (parent != null && !(parent instanceof Frame)) {
            	parent = parent.getParent();
        	}
        	// The NullPointerException is not a TextPanelStageSprite$NullPointerException, so it reaches the caller.
        	if (!(parent instanceof Frame)) {
            	throw new NullPointerException("NO FRAME!");
        	}
        	return (Frame)parent;
		} catch (TextPanelStageSprite$NullPointerException e) { return null; }
    }

    @Override
    public void componentResized(ComponentEvent componentEvent) {
		try {
        	// Compares with the Stage's default size rather than its current size; only called in
        	// the non-TextPanel mode, where the constructor added this listener.
        	int defaultWidth = this.stage.getDefaultWidth();
        	int defaultHeight = this.stage.getDefaultHeight();
        	int width = this.container.getWidth();
        	int height = this.container.getHeight();
        	if (defaultWidth != width || defaultHeight != height) {
            	this.stage.setSize(width, height);
            	this.stage.setDefaultSize(width, height);
            	this.onSizeChanged(defaultWidth, defaultHeight, width, height);
        	}
		} catch (TextPanelStageSprite$NullPointerException e) {}
    }

    @Override
    public void componentMoved(ComponentEvent componentEvent) {
    }

    @Override
    public void componentShown(ComponentEvent componentEvent) {
    }

    @Override
    public void componentHidden(ComponentEvent componentEvent) {
    }

    public boolean isAlive() {
        return !this.killed;
    }

    public String getName() {
        return this.name;
    }
}
