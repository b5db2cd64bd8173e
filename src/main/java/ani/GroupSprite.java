package ani;

import ani.layout.MultiLayout;

import java.awt.event.ComponentListener;
import java.util.ArrayList;

/**
 * A sprite that draws nothing and holds other sprites: their positions are relative to it, and its
 * alpha, scale and clip apply to them. Layouts added as component listeners place its members.
 */
public class GroupSprite extends Sprite {
    public GroupSprite(String id) {
        this(id, null);
    }

    public GroupSprite(String id, String parentId) {
        super(id, 0);
        setGroupID(parentId);
    }

    /** Runs the group's layouts, then those of the groups inside it. */
    @Override
    public void doLayout() {
        for (ComponentListener listener : new ArrayList<>(getComponentListeners())) {
            if (listener instanceof MultiLayout) {
                ((MultiLayout) listener).layoutContainer(this);
            }
        }
        if (stage != null) {
            for (Sprite child : stage.getMembers(this)) {
                if (child instanceof GroupSprite) {
                    child.doLayout();
                }
            }
        }
    }

    /** Runs those of the group's layouts that changed since they last ran. */
    void validateLayouts() {
        for (ComponentListener listener : new ArrayList<>(getComponentListeners())) {
            if (listener instanceof MultiLayout && !((MultiLayout) listener).isValid(this)) {
                ((MultiLayout) listener).layoutContainer(this);
            }
        }
    }
}
