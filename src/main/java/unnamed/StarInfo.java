package unnamed;

import java.util.Hashtable;

/**
 * What the info pop-up of a channel background item shows: the attributes the item gives
 * ({@code content} markup, pop-up size {@code w} x {@code h} and the vertical shift {@code my}).
 */
public class StarInfo {
    private final Hashtable attributes;

    public StarInfo(Hashtable attributes) {
        this.attributes = attributes;
    }

    /** The markup the pop-up shows. */
    public String getContent() {
        return (String) attributes.get("content");
    }

    public int getWidth() {
        return getInt("w");
    }

    public int getHeight() {
        return getInt("h");
    }

    /** The pop-up's vertical shift in pixels. */
    public int getOffsetY() {
        return getInt("my");
    }

    private int getInt(String key) {
        Object value = attributes.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }
}
