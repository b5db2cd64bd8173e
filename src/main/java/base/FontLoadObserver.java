/*
 * Receives a font cache together with the cache that replaces it.
 */
package base;

import base.module.FontCache;

public interface FontLoadObserver {
    void replaceFont(FontCache oldCache, FontCache newCache);
}
