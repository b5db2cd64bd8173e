/*
 * Keeps three kinds of channel star items (foto, from-to and message), each as a list of live
 * items plus a set of items taken off that list and left to fade out, and paints them into the
 * text panel background. Items arrive one at a time through applyStarUpdate and the add methods,
 * or as a whole list through rebuildStars from a table built by toStarTable. Painting is split
 * into two passes: paintFrame runs the pinned pass only while the frame shows this sprite's
 * channel, and paintOverlay runs the unpinned pass, which also drains finished fade-outs. The
 * constructor registers the sprite as an event interceptor, so shouldDispatchEvent and
 * dispatchEvent see panel mouse events until kill removes it. Every render stores the clamped
 * width in layoutWidth, and all hit tests use that stored value.
 */
package unnamed;

import ani.handler.EventInterceptor;

import base.GroupChat;
import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Protocol;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteStar$Exception;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Sprite that paints the stars of a channel in the text panel background and
 * intercepts mouse events over them.
 * <p>
 * Manages three types of stars, each as a list of shown stars and a set of
 * removed stars that are still fading out:
 * <ul>
 *   <li>Foto stars</li>
 *   <li>FromTo stars</li>
 *   <li>Message stars</li>
 * </ul>
 */
public class ChannelStarSprite extends TimeUtils implements EventInterceptor
{
    public static final String NAME = "ChannelStar";

    private final TextPanel textPanel;
    private final GroupFrame frame;
    private final PostitHost clickHandler;
    /**
     * Read from the CHANNEL_NAME parameter and compared with the frame's current channel on every
     * paintFrame.
     */
    private String channelName;

    /**
     * These sets receive items that moveToPinned takes out of the live lists. The unpinned render
     * pass paints them until their fade finishes and then drops them. Both places lock on the set
     * itself.
     */
    private Set<ChannelBgItem> pinnedFotos, pinnedFromTos;
    private HashSet<ChannelBgItem> pinnedMessages;
    /**
     * Live star lists in insertion order. Each item's index is the anchor slot chosen by
     * findFreeSlot or, after rebuildStars, its position in the table.
     */
    private ArrayList<ChannelBgItem> fotoStars, fromToStars, messageStars;
    /**
     * While true, paintFrame renders even when all six collections are empty. Each add method sets
     * it to false; rebuildStars leaves it as is.
     */
    private boolean fresh;
    /**
     * Static and overwritten by every constructor call, so the static loadPicture and getServer
     * use the server of the most recently created sprite.
     */
    private static Server protocolHandler;
    /**
     * Width used by the last render, never below minLayoutWidth once a render has run. It stays 0
     * until the first paint, so hit tests before then run against width 0.
     */
    private int layoutWidth;
    /**
     * Lower bound for the width stored in layoutWidth. A panel narrower than 400 is laid out and
     * hit-tested as if it were 400 wide.
     */
    private static int minLayoutWidth = 400;

    /**
     * Registration with the event delegator happens here, before any star exists. The matching
     * removal is in kill.
     */
    public ChannelStarSprite(Server server, Hashtable params, TextPanel tp, GroupFrame frame,
            PostitHost clickHandler, boolean fresh)
    {
        super(server, params, 1000);

        protocolHandler = server;
        this.textPanel = tp;

        this.frame = frame;
        this.clickHandler = clickHandler;
        this.fresh = fresh;

        channelName = getParam("CHANNEL_NAME", "");

        pinnedFotos = new HashSet<ChannelBgItem>();
        pinnedFromTos = new HashSet<ChannelBgItem>();
        pinnedMessages = new HashSet<ChannelBgItem>();

        fotoStars = new ArrayList<ChannelBgItem>();
        fromToStars = new ArrayList<ChannelBgItem>();
        messageStars = new ArrayList<ChannelBgItem>();

        tp.getEventDelegator().addEventInterceptor(this);
    }

    /**
     * Delegates to the inherited two-argument loadImage, using the panel's inhalt component. That
     * exception type becomes null, so callers must handle a null image.
     */
    @Override
    public KImage loadImage(String filename)
    {
        KImage k = null;
        try
        {
            k = loadImage(filename, textPanel.inhalt);
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            k = null;
        }

        return k;
    }

    public Server getServer()
    {
        return protocolHandler;
    }

    /**
     * Prefixes the name with "pics/" and asks the shared server's cache, which may start an
     * asynchronous load. The result is copied with the panel component as observer, and null is
     * returned on that exception.
     */
    public static KImage loadPicture(String filename, ChannelStarSprite parent)
    {
        KImage k = null;
        try
        {
            k = protocolHandler.getImageFromCacheOrInitAsyncLoading("pics/" + filename,
                    parent.textPanel.inhalt).copyForAlwaysCopy(
                    new ImageObserver[]
                    { parent.textPanel.inhalt });
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            k = null;
        }

        return k;
    }

    /**
     * Returns true, meaning nothing was drawn, when fresh is false and every list and set is
     * empty, or when the frame shows another channel. Otherwise it paints the pinned pass and
     * returns false. For example, with fresh false, one pinned foto and a matching channel, it
     * renders and returns false.
     */
    public boolean paintFrame(Graphics g, int x, int y, int width, int height, ImageObserver imageObserver)
    {
        boolean skipRender = false;
        if (fresh || fotoStars.size() > 0 || pinnedFotos.size() > 0 || fromToStars.size() > 0
                || pinnedFromTos.size() > 0 || messageStars.size() > 0 || pinnedMessages.size() > 0)
        {
            if (channelName.equals(frame.getChannelName()))
            {
                renderLists(g, width, height, imageObserver, true);
                skipRender = false;
            }
            else
            {
                skipRender = true;
            }
        }
        else
        {
            skipRender = true;
        }

        return skipRender;
    }

    /**
     * Each item is painted in exactly one of the two passes. An enabled item goes to the pinned
     * pass, unless its animation is blocked, in which case it goes to the unpinned pass. A
     * disabled item goes to the pinned pass when selected and to the unpinned pass when not. For
     * example, a disabled, selected star is drawn by paintFrame and not by paintOverlay.
     */
    private final void renderList(Graphics g, int width, int height, ImageObserver imageObserver, boolean pinned,
            ArrayList<ChannelBgItem> starList, Set<ChannelBgItem> set)
    {
        for (int i = 0; i < starList.size(); i++)
        {
            ChannelBgItem item = starList.get(i);
            if (item.isAnimationBlocked() && (pinned == false && item.isEnabled()))
            {
                item.paint(g, width, height, imageObserver, this);
            }
            else if (item.isAnimationBlocked() && (pinned == true && item.isEnabled()))
            {
                // skipped rendering
            }
            else if ((pinned && item.isEnabled())
                    || (!item.isEnabled() && item.isSelected() == pinned))
            {
                item.paint(g, width, height, imageObserver, this);
            }
        }
        // Fading items are painted and drained only in the unpinned pass, so paintFrame never
        // removes anything from the sets.
        if (!pinned)
        {
            // paint the removed stars until their fade-out is finished, then drop them
            synchronized (set)
            {
                // Finished items are collected first and removed after the loop, because removing
                // from the set during iteration would make the iterator fail on its next step.
                HashSet<ChannelBgItem> removeList = new HashSet<ChannelBgItem>();
                Iterator<ChannelBgItem> it = set.iterator();
                while (it.hasNext())
                {
                    ChannelBgItem item = it.next();

                    if (item.isFadeFinished())
                    {
                        removeList.add(item);
                    }
                    else
                    {
                        item.paint(g, width, height, imageObserver, this);
                    }
                }
                it = removeList.iterator();
                while (it.hasNext())
                {
                    ChannelBgItem b = it.next();

                    set.remove(b);
                }
            }
        }
    }

    /**
     * Clamps the width before storing it. For example, a 320-wide panel is stored and painted as
     * 400. Lists are painted foto, then from-to, then message, so message stars end up on top.
     */
    private final void renderLists(Graphics g, int width, int height, ImageObserver imageObserver, boolean pinned)
    {
        if (width < minLayoutWidth)
        {
            width = minLayoutWidth;
        }
        layoutWidth = width;

        renderList(g, width, height, imageObserver, pinned, fotoStars, pinnedFotos);
        renderList(g, width, height, imageObserver, pinned, fromToStars, pinnedFromTos);
        renderList(g, width, height, imageObserver, pinned, messageStars, pinnedMessages);
    }

    /**
     * Unlike paintFrame, this runs whether or not the channel matches and whether or not the
     * collections are empty.
     */
    public void paintOverlay(Graphics g, int tpBgWidth, int tpBgHeight, ImageObserver observer)
    {
        try
        {
            renderLists(g, tpBgWidth, tpBgHeight, observer, false);
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            return;
        }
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

    /**
     * Unregisters the interceptor first, then clears the three live lists. The pinned sets are
     * left as they are.
     */
    public void kill()
    {
        try
        {
            if (textPanel.getEventDelegator() != null)
            {
                textPanel.getEventDelegator().removeEventInterceptor(this);
            }
            if (!fotoStars.isEmpty())
            {
                fotoStars.clear();
            }
            if (!fromToStars.isEmpty())
            {
                fromToStars.clear();
            }
            if (!messageStars.isEmpty())
            {
                messageStars.clear();
            }
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            return;
        }
    }

    public String getName()
    {
        return NAME;
    }

    /**
     * Only MOUSE_ENTERED and MOUSE_EXITED always pass. MOUSE_MOVED passes only over a hittable
     * star, and every other event, including clicks and non-mouse events, is rejected. As a
     * result, the non-enter/exit branch of dispatchEvent only ever sees moves over a star.
     */
    public boolean shouldDispatchEvent(AWTEvent event)
    {
        boolean shouldDispatchEvent = false;
        try
        {
            if (event instanceof MouseEvent)
            {
                MouseEvent mouse = (MouseEvent) event;
                int mouseX = mouse.getX();
                int mouseY = mouse.getY();

                if (mouse.getID() == MouseEvent.MOUSE_ENTERED || mouse.getID() == MouseEvent.MOUSE_EXITED)
                {
                    shouldDispatchEvent = true;
                }
                else if (mouse.getID() == MouseEvent.MOUSE_MOVED)
                {
                    if (isHit(fotoStars, mouseX, mouseY))
                    {
                        shouldDispatchEvent = true;
                    }
                    else if (isHit(fromToStars, mouseX, mouseY))
                    {
                        shouldDispatchEvent = true;
                    }
                    else if (isHit(messageStars, mouseX, mouseY))
                    {
                        shouldDispatchEvent = true;
                    }
                    else
                    {
                        shouldDispatchEvent = false;
                    }
                }
            }
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            shouldDispatchEvent = false;
        }
        return shouldDispatchEvent;
    }

    /**
     * An item is hittable when it is disabled, not done and hitTest accepts the point at
     * layoutWidth. Selected items still count here, unlike in findStarAt.
     */
    private final boolean isHit(ArrayList<ChannelBgItem> list, int mouseX, int mouseY)
    {
        boolean hit = false;
        try
        {
            Iterator<ChannelBgItem> it = list.iterator();
            while (it.hasNext())
            {
                ChannelBgItem item = it.next();
                if (!item.isEnabled() && !item.isDone() && item.hitTest(mouseX, mouseY, layoutWidth))
                {
                    hit = true;
                    break;
                }
            }
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            hit = false;
        }
        return hit;
    }

    /**
     * Enter and exit release selected stars that are no longer under the pointer. A move looks for
     * the first unselected hittable star, searching foto, then from-to, then message stars. When
     * it finds one, it shows the hand cursor, opens the star info with the item's bounds and marks
     * the item selected, so further moves over it find nothing new.
     */
    public void dispatchEvent(AWTEvent event)
    {
        if (event instanceof MouseEvent)
        {
            MouseEvent mouse = (MouseEvent) event;
            int mouseX = mouse.getX();
            int mouseY = mouse.getY();

            if (mouse.getID() == MouseEvent.MOUSE_ENTERED || mouse.getID() == MouseEvent.MOUSE_EXITED)
            {
                releaseStars(fotoStars, mouseX, mouseY);
                releaseStars(fromToStars, mouseX, mouseY);
                releaseStars(messageStars, mouseX, mouseY);
            }
            else
            {
                ChannelBgItem item = findStarAt(fotoStars, mouseX, mouseY);
                if (item == null)
                {
                    item = findStarAt(fromToStars, mouseX, mouseY);
                }
                if (item == null)
                {
                    item = findStarAt(messageStars, mouseX, mouseY);
                }
                if (item != null)
                {
                    textPanel.inhalt.getMouseCursorComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    StarInfo info = new StarInfo(item.getAttributes());
                    String id = item.getCacheKey();
                    Rectangle r = item.getBounds(layoutWidth);

                    clickHandler.showStarInfo((GroupChat) super.server, frame, textPanel, id,
                            info, r);

                    item.setSelected(true);
                }
            }
        }
    }

    /**
     * Because of the break, at most one selected item per list is released per call, and only if
     * the pointer is outside its hit area. Releasing clears the selection and hides the info shown
     * for that item's markup.
     */
    private final void releaseStars(ArrayList<ChannelBgItem> list, int mouseX, int mouseY)
    {
        try
        {
            Iterator<ChannelBgItem> it = list.iterator();
            while (it.hasNext())
            {
                ChannelBgItem item = it.next();
                if (item.isSelected() && !item.hitTest(mouseX, mouseY, layoutWidth))
                {
                    item.setSelected(false);
                    clickHandler.hideStarInfo(item.getMarkup());
                    break;
                }
            }
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            return;
        }
    }

    /**
     * Returns the first item in list order that is disabled, not done, not selected and hit at the
     * point, or null if there is none or on that exception.
     */
    private final ChannelBgItem findStarAt(ArrayList<ChannelBgItem> list, int mouseX, int mouseY)
    {
        ChannelBgItem item = null;
        try
        {
            Iterator<ChannelBgItem> it = list.iterator();
            while (it.hasNext())
            {
                ChannelBgItem candidate = it.next();
                if (!candidate.isEnabled() && !candidate.isDone() && !candidate.isSelected()
                        && candidate.hitTest(mouseX, mouseY, layoutWidth))
                {
                    item = candidate;
                    break;
                }
            }
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            item = null;
        }

        return item;
    }

    /**
     * Puts the protocol data into the star hashtable and dispatches
     * to the appropriate addStar method based on type.
     */
    public void applyStarUpdate(byte starType, Hashtable starTable, Protocol cmd)
    {
        // Copies the command's LABEL into the table under the keys the add methods read, then adds
        // the star. For type 1, the label is split on ':', so "a:b" gives FOTOFROM "a" and FOTOTO
        // "b", "a" gives FOTOTO "", and any part after the second is dropped. Types other than 0,
        // 1 and 2 are ignored.
        if (starType == 0)
        {
            starTable.put("FOTO", cmd.getString("LABEL"));
            addFotoStar(starTable);
        }
        else if (starType == 1)
        {
            String label = cmd.getString("LABEL");
            String[] parts = label.split(":");
            starTable.put("FOTOFROM", parts[0]);
            starTable.put("FOTOTO", (parts.length > 1) ? parts[1] : "");
            addFromToStar(starTable);
        }
        else if (starType == 2)
        {
            starTable.put("FOTO", cmd.getString("LABEL"));
            addMessageStar(starTable);
        }
    }

    /**
     * The new star takes the lowest free anchor slot. Clearing fresh lets paintFrame skip once
     * every list and set is empty again.
     */
    public void addFotoStar(Hashtable table)
    {
        try
        {
            // FROMNICK and TONICK must already be in the table from the caller; this method only
            // adds to the list.
            String foto = (String) table.get("FOTO");
            String from = (String) table.get("FROMNICK");
            String to = (String) table.get("TONICK");

            int index = findFreeSlot(fotoStars);

            // New arrivals pass true here, while rebuildStars passes false for restored items.
            ChannelBgItem fs = new StarOverlay(foto, from, to, index, true, this);

            fotoStars.add(fs);
            fresh = false;
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            return;
        }
    }

    public void addFromToStar(Hashtable table)
    {
        try
        {
            String fotoFrom = (String) table.get("FOTOFROM");
            String fotoTo = (String) table.get("FOTOTO");
            String from = (String) table.get("FROMNICK");
            String to = (String) table.get("TONICK");

            int index = findFreeSlot(fromToStars);
            ChannelBgItem fs = new ChannelHeartItem(fotoFrom, fotoTo, from, to, index, true, this);

            fromToStars.add(fs);
            fresh = false;
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            return;
        }
    }

    /**
     * Takes the message text from the TONICK entry, whereas rebuildStars reads it from MSG.
     */
    public void addMessageStar(Hashtable table)
    {
        try
        {
            String foto = (String) table.get("FOTO");
            String from = (String) table.get("FROMNICK");
            String message = (String) table.get("TONICK");

            int index = findFreeSlot(messageStars);
            // Picked before the new item is added, so the first existing message star steers the
            // choice.
            int type = randomStarType();

            ChannelBgItem fs = new PostitOverlay(foto, from, message, index, true, this,
                    clickHandler, type);

            messageStars.add(fs);
            fresh = false;
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            return;
        }
    }

    /**
     * With no message stars, the result is uniform over 1..3, because Math.random()*3 lies in
     * [0,3). Otherwise it is 1 + ((s + r) % 3), where s is the first item's slip index and r is 0
     * or 1. For example, s = 2 gives 3 or 1. This relies on every message star being a
     * PostitOverlay, which holds for the items this class adds.
     */
    private final int randomStarType()
    {
        int type = 0;
        try
        {
            if (messageStars.size() == 0)
            {
                type = (int) (1 + Math.random() * 3);
            }
            else
            {
                PostitOverlay compare = (PostitOverlay) messageStars.get(0);
                int index = compare.getSlipIndex();
                type = 1 + ((index + (int) (Math.random() * 2)) % 3);
            }
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            type = 0;
        }
        return type;
    }

    /**
     * Returns the lowest slot in 0..positions.length-1 not used by any item. For example, used
     * indices {0, 1, 3} give 2. When all slots are used, it returns the last slot, so two items
     * then share it.
     */
    private final int findFreeSlot(ArrayList<ChannelBgItem> list)
    {
        int freeSlot = 0;
        try
        {
            ArrayList<Integer> indices = new ArrayList<Integer>();
            Iterator<ChannelBgItem> it = list.iterator();
            while (it.hasNext())
            {
                ChannelBgItem item = it.next();
                indices.add(item.getIndex());
            }

            freeSlot = StarOverlay.positions.length - 1;

            for (int i = 0; i < StarOverlay.positions.length; i++)
            {
                if (indices.contains(i) == false)
                {
                    freeSlot = i;
                    break;
                }
            }
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            freeSlot = 0;
        }
        return freeSlot;
    }

    /**
     * Routes the type byte to the matching list and set. Any other type does nothing.
     */
    public void restoreStars(Hashtable starTable, byte type)
    {
        try
        {
            if (type == (byte) 0)
            {
                moveToPinned(starTable, fotoStars, pinnedFotos);
            }
            else if (type == (byte) 1)
            {
                moveToPinned(starTable, fromToStars, pinnedFromTos);
            }
            else if (type == (byte) 2)
            {
                moveToPinned(starTable, messageStars, pinnedMessages);
            }
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            return;
        }
    }

    /**
     * Moves the first live item whose primary and secondary texts equal FROMNICK and TONICK. Only
     * one item moves even if several match, and nothing happens if none match. Both keys must be
     * present, since equals is called on their values.
     */
    public void moveToPinned(Hashtable starTable, ArrayList<ChannelBgItem> floatingList,
            Set<ChannelBgItem> pinnedSet)
    {
        String from = (String) starTable.get("FROMNICK");
        String to = (String) starTable.get("TONICK");
        ChannelBgItem disappeared = null;
        for (int i = 0; i < floatingList.size(); i++)
        {
            ChannelBgItem item = floatingList.get(i);
            if (from.equals(item.getPrimaryText()) && to.equals(item.getSecondaryText()))
            {
                disappeared = floatingList.remove(i);
                break;
            }
        }
        if (disappeared != null)
        {
            synchronized (pinnedSet)
            {
                pinnedSet.add(disappeared);
                // Marked done while inside the set, so it is painted only by the fade-out drain in
                // renderList.
                disappeared.markDone();
            }
        }
    }

    public void applyImage(Image image)
    {
        try
        {
            super.registerImage(image);
        }
        catch (TextPanelSpriteStar$Exception e)
        {
            return;
        }
    }

    /**
     * Flattens the STAR array into numbered keys, with NR as the count, in the layout rebuildStars
     * reads for the same type. For example, type 1 with labels "a:b" and "c" gives FOTOFROM0 "a",
     * FOTOTO0 "b", FOTOFROM1 "c" and FOTOTO1 "". An unknown type yields only CHANNEL_NAME and NR.
     */
    public static Hashtable toStarTable(Protocol protocol)
    {
        Hashtable table = null;
        try
        {
            table = new Hashtable();
            table.put("CHANNEL_NAME", protocol.getString("CHANNEL_NAME"));

            Vector<Protocol> vec = protocol.getArray("STAR");
            byte type = protocol.getByte("STAR_TYPE");
            // Stored as an Integer through autoboxing, which getIntOr casts back.
            table.put("NR", vec.size());
            if (type == 0)
            {
                int i = 0;
                Iterator<Protocol> it = vec.iterator();
                while (it.hasNext())
                {
                    Protocol p = it.next();
                    table.put("FOTO" + i, p.getString("LABEL"));
                    table.put("FROMNICK" + i, p.getString("TEXT"));
                    table.put("TONICK" + i, p.getString("CONTENT"));
                    i++;
                }
            }
            else if (type == 1)
            {
                int i = 0;
                Iterator<Protocol> it = vec.iterator();
                while (it.hasNext())
                {
                    Protocol p = it.next();
                    String label = p.getString("LABEL");
                    String[] parts = label.split(":");
                    table.put("FOTOFROM" + i, parts[0]);
                    table.put("FOTOTO" + i, (parts.length > 1) ? parts[1] : "");
                    table.put("FROMNICK" + i, p.getString("TEXT"));
                    table.put("TONICK" + i, p.getString("CONTENT"));
                    i++;
                }
            }
            else if (type == 2)
            {
                int i = 0;
                Iterator<Protocol> it = vec.iterator();
                while (it.hasNext())
                {
                    Protocol c = it.next();
                    table.put("FOTO" + i, c.getString("LABEL"));
                    table.put("FROMNICK" + i, c.getString("TEXT"));
                    table.put("MSG" + i, c.getString("CONTENT"));
                    i++;
                }

            }

        }
        catch (TextPanelSpriteStar$Exception e)
        {
            table = null;
        }
        return table;

    }

    /**
     * Clears only the live list of that type. Items already in the pinned set keep fading and are
     * drained as usual.
     */
    public void clearStars(byte type)
    {
        if (type == (byte) 0)
        {
            if (fotoStars != null && !fotoStars.isEmpty())
            {
                fotoStars.clear();
            }
        }
        else if (type == (byte) 1)
        {
            if (fromToStars != null && !fromToStars.isEmpty())
            {
                fromToStars.clear();
            }
        }
        else if (type == (byte) 2)
        {
            if (messageStars != null && !messageStars.isEmpty())
            {
                messageStars.clear();
            }
        }
    }

    /**
     * Any failure falls back to the default: a missing key yields null, whose unboxing throws, and
     * a value that is not an Integer fails the cast.
     */
    private final int getIntOr(Hashtable table, String key, int defaultValue)
    {
        int value = defaultValue;
        try
        {
            value = (Integer) table.get(key);
        }
        catch (Exception e)
        {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Replaces the list of that type with a new one, built from the numbered keys. Each item uses
     * its table position i as its slot instead of findFreeSlot. A missing or non-Integer NR yields
     * an empty list.
     */
    public void rebuildStars(byte type, Hashtable starTable)
    {
        Integer nr = getIntOr(starTable, "NR", 0);
        if (type == (byte) 0)
        {
            fotoStars = new ArrayList<ChannelBgItem>();
            for (int i = 0; i < nr.intValue(); i++)
            {
                String foto = (String) starTable.get("FOTO" + i);
                String from = (String) starTable.get("FROMNICK" + i);
                String to = (String) starTable.get("TONICK" + i);

                fotoStars.add(new StarOverlay(foto, from, to, i, false, this));
            }
        }
        else if (type == (byte) 1)
        {
            fromToStars = new ArrayList<ChannelBgItem>();
            for (int i = 0; i < nr.intValue(); i++)
            {
                String fotoFrom = (String) starTable.get("FOTOFROM" + i);
                String fotoTo = (String) starTable.get("FOTOTO" + i);
                String from = (String) starTable.get("FROMNICK" + i);
                String to = (String) starTable.get("TONICK" + i);
                fromToStars.add(new ChannelHeartItem(fotoFrom, fotoTo, from, to, i, false, this));
            }
        }
        else if (type == (byte) 2)
        {
            messageStars = new ArrayList<ChannelBgItem>();
            for (int i = 0; i < nr.intValue(); i++)
            {
                String foto = (String) starTable.get("FOTO" + i);
                String from = (String) starTable.get("FROMNICK" + i);
                String message = (String) starTable.get("MSG" + i);
                // The list was just replaced, so the first call picks freely and later calls
                // follow the first rebuilt item.
                int postit = randomStarType();

                messageStars.add(new PostitOverlay(foto, from, message, i, false, this,
                        clickHandler, postit));
            }
        }
    }

    public TextPanel getTextPanel()
    {
        return textPanel;
    }
}
