/*
 * MessageScreen implements this to open the sender's contact page.
 */
package unnamed;

/**
 * Told when a link widget is activated (select key or tap).
 */
public interface ScreenListener {
    void onLinkSelect(Widget source);
}
