/*
 * Pairs a widget with its layout flags and a Rect that the layout fills in. The widget and the
 * Rect object are final, while flags and the Rect's contents may change.
 */
package unnamed;

/**
 * A widget's place in a Displayable2: the widget, its layout flags and the rectangle the layout
 * computed for it, in content coordinates. Flags: 2 new row, 4 same row with indent, 8 right
 * aligned, 0x20 centred, 0x40 centred vertically within the row. bounds and rect are one object.
 */
public final class LayoutItem {
    public final Widget widget;
    public int flags;
    public final Rect rect;
    public final Rect bounds;

    public LayoutItem(Widget widget, int flags) {
        this.widget = widget;
        this.flags = flags;
        this.rect = new Rect();
        this.bounds = rect;
    }
}
