/*
 * Keeps the ordered list of icons drawn before a nick.
 */
package base.hyperlist;

import java.util.ArrayList;
import java.util.List;

/** The icons drawn before a nick. */
public class IconList {
    private final List<Icon> prefixIcons = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so callers add icons through it.
     */
    public List<Icon> getPrefixIcons() {
        return prefixIcons;
    }

    public Icon getPrefixIcon(int index) {
        return prefixIcons.get(index);
    }
}
