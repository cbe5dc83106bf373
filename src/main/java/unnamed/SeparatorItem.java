/*
 * A scroll bar variant that, while its owner is scrollable, reserves a strip one pixel taller than
 * ScrollBar.lineHeight on sides 16 and 32. It draws shaded arrow strips there when content lies
 * above or below the view, and paints its area white before the base painting.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends ScrollBar {
	
	public final int getViewportHeight() {
		return owner.getViewportHeight();
	}
	
	public final int getInset(int side) {
		int inset = super.getInset(side);
		if (owner.isScrollable() && (side == 16 || side == 32)) {
			// With a lineHeight of 8, each of those sides grows by 9 pixels.
			inset += getStripHeight() + 1;
		}
		return inset;
	}
	
	public SeparatorItem(Displayable2 screen) {
		super(screen);
	}
	
	public static int getStripHeight() {
		return ScrollBar.lineHeight;
	}
	
	public final int getLeftInset() {
		return 0;
	}
	
	// Draws the arrow bars that hint at more content above or below.
	public final void drawScrollBar(Graphics g, int startPct, int endPct) {
		int scrollHeight = ScrollBar.lineHeight;
		int totalWidth = getWidth() - super.getInset(4) - super.getInset(8);
		int heightWithPadding = scrollHeight + 1;
		if (startPct > 0) {
			g.setColor(0xe6ecf5);
			// The negative offset equals the extra inset added above, so the top strip is drawn in
			// the reserved space.
			int topOffset = 0 - (getInset(16) - super.getInset(16));
			g.fillRect(0, topOffset, totalWidth, heightWithPadding);
			Draw.drawArrow(g, totalWidth / 2, topOffset + scrollHeight / 2, scrollHeight, 0, Canvas.UP);
		}
		// The bottom bar starts at the viewport height, inside the space reserved on side 32.
		if (endPct < 100) {
			g.setColor(0xe6ecf5);
			g.fillRect(0, getViewportHeight(), totalWidth, heightWithPadding);
			Draw.drawArrow(g, totalWidth / 2, getViewportHeight() + scrollHeight / 2 + 1, scrollHeight, 0, Canvas.DOWN);
		}
	}
	
	public final void paintBounds(Graphics g, Rect area) {
		g.setColor(0xffffff);
		// With bit 1 of flags set, the fill stops one pixel short on the right and bottom.
		int inBorder = (flags & 1) != 0 ? 1 : 0;
		g.fillRect(area.x, area.y, area.width - inBorder, area.height - inBorder);
		super.paintBounds(g, area);
	}
}
