/*
 * Holds a vertical, scrollable list of widgets on a canvas. It lays them out in rows, paints the
 * rows that fall inside the clip, and draws soft-key labels plus an optional popup menu and
 * overlay. Each widget is wrapped in a LayoutItem that carries flags and a rect in content
 * coordinates. Mutators only set layoutDirty, and computeLayout reruns on the next paint or
 * getLayoutWidth/getLayoutHeight call. Keys and pointer events go to the overlay, then the active
 * menu, then soft-key commands, then the focused widget, and finally drive focus movement and
 * scrolling. Focus is an index into widgets, and viewport.y is the scroll offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Displayable2
{

	/**
	 * Index into widgets, or -1 for no focus; paint replaces -1 with the first focusable index.
	 */
	public volatile int focusIndex;
	public volatile Vector widgets;
	/**
	 * Rebuilt by every layoutWidgets pass with only the focusable items, in widget order; paint
	 * binary-searches it by row.
	 */
	private final Vector visibleItems;

	/**
	 * Its x and y are the scroll offset in content coordinates; width and height are refreshed by
	 * paint to the inner area left after frame insets.
	 */
	private Rect viewport;
	private int backgroundColor;
	private boolean layoutDirty;
	/**
	 * fitWidth and fitHeight let computeLayout shrink the returned bounds to the content size plus
	 * insets and padding.
	 */
	private boolean fitWidth;
	private boolean fitHeight;
	public CommandListener commandListener;
	public ScrollBar scrollBar;
	public Rect bounds;
	/**
	 * Cached result of computeLayout, valid only while layoutDirty is false.
	 */
	public Rect layoutBounds;
	/**
	 * Enables LEFT/RIGHT as page-up/page-down in handleKey.
	 */
	public boolean wrapAround;
	public boolean horizontal;
	/**
	 * When set, every layout pass scrolls the focused item to the top edge if it is outside the
	 * viewport.
	 */
	public boolean autoScroll;
	public int contentWidth;
	public int contentHeight;
	/**
	 * Lets moveFocus jump from the last focusable widget to the first one and back.
	 */
	public boolean cyclic;
	public boolean keyHandled;
	public int width;
	public int height;
	public void onLayoutChanged()
	{
	}
	public void onItemChanged(int index, Widget item)
	{
	}
	/**
	 * Zero when native commands are used; otherwise one item height, for example 14 + 2*3 = 20
	 * with a 14-pixel default font.
	 */
	public static int getSoftKeyHeight()
	{
		return !AppContext.useNativeCommands ? getItemHeight() : 0;
	}
	public final boolean isMenuShown()
	{
		return menuWidget != null && menuWidget.active;
	}
	public int highlightColor = 16777215;
	public boolean active = true;
	public final int getScrollBarWidth()
	{
		return isScrollable() ? scrollBar.getBarWidth() : 0;
	}
	/**
	 * Reads layoutBounds, recomputing it first if the layout is stale; getLayoutHeight does the
	 * same.
	 */
	public final int getLayoutWidth()
	{
		if(layoutDirty)
			layoutBounds = computeLayout();
		return layoutBounds.width;
	}
	public final int getLayoutHeight()
	{
		if(layoutDirty)
			layoutBounds = computeLayout();
		return layoutBounds.height;
	}
	/**
	 * Frame flags change the scroll bar insets that computeLayout subtracts, so the layout is
	 * marked stale.
	 */
	public void setFrameFlags(int flags)
	{
		scrollBar.setFrameFlags(flags);
		layoutDirty = true;
	}
	public final void setPadding(int padding)
	{
		this.padding = padding;
		layoutDirty = true;
	}
	public final void setOverlay(PopupMenu overlay)
	{
		this.overlay = overlay;
	}
	public PopupMenu overlay;
	/**
	 * Does not mark the layout stale; the new setting applies at the next computeLayout.
	 */
	public final void setFit(boolean fit_width, boolean fit_height)
	{
		fitHeight = fit_height;
		fitWidth = fit_width;
	}
	public int indent;
	public int rowGap;
	public int padding;
	public Canvas canvas;
	public PopupMenu menuWidget;
	public Command leftCommand;
	public Command rightCommand;
	/**
	 * Sets every default before init, because init builds the ScrollBar and viewport from the
	 * given size.
	 */
	public Displayable2(Canvas canvas, int width, int height)
	{
		focusIndex = -1;
		widgets = new Vector();
		backgroundColor = 14474460;
		active = true;
		indent = 2;
		rowGap = 0;
		padding = 0;
		layoutDirty = true;
		scrollBar = null;
		bounds = new Rect();
		layoutBounds = new Rect();
		wrapAround = false;
		horizontal = false;
		autoScroll = true;
		contentWidth = 0;
		contentHeight = 0;
		cyclic = false;
		keyHandled = false;
		visibleItems = new Vector();
		init(canvas, width, height);
	}
	/** Same as init; PopupMenu.resetItems calls it under this name. */
	public final void setup(Canvas canvas, int width, int height)
	{
		init(canvas, width, height);
	}
	/**
	 * Creates a fresh ScrollBar and puts the viewport back at the top, so any scroll position is
	 * lost.
	 */
	public final void init(Canvas canvas, int width, int height)
	{
		this.canvas = canvas;
		bounds.width = this.width = width;
		bounds.height = this.height = height;
		scrollBar = new ScrollBar(this);
		viewport = new Rect(0, 0, this.width, this.height);
	}
	/**
	 * Relayout is triggered only when the requested rectangle differs from the current bounds.
	 */
	public final void paintAt(Graphics g, int x, int y, int width, int height)
	{
		Rect newBounds = new Rect(x, y, width, height);
		if(!bounds.equals(newBounds))
		{
			bounds = newBounds;
			layoutDirty = true;
		}
		paint(g);
	}
	/**
	 * left_x only sets the clip; labels sit 2 pixels in from x 0 or from width, 3 below y. For
	 * example, with width 240 and a 40-pixel label, the right label starts at 198. reverseSoftKeys
	 * swaps the sides.
	 */
	public void paintSoftKeys(Graphics g, int left_x, int y, int width, int height, String left_text, String right_text)
	{
		g.setColor(backgroundColor);
		g.setClip(left_x, y, width, height);
		Font font = FontFactory.getDefault();
		g.setFont(font);
		g.setColor(0);
		if(null != left_text)
			if(AppContext.reverseSoftKeys)
				Draw.drawString(g, left_text, width - font.stringWidth(left_text) - 2, y + 3);
			else
				Draw.drawString(g, left_text, 2, y + 3);
		if(null != right_text)
			if(AppContext.reverseSoftKeys)
				Draw.drawString(g, right_text, 2, y + 3);
			else
				Draw.drawString(g, right_text, width - font.stringWidth(right_text) - 2, y + 3);
	}
	public void paint(Graphics g)
	{
		// Focus is picked lazily here, so a list filled without setting focus starts on its first
		// focusable widget.
		if(focusIndex == -1)
			setFocusIndex(findEdgeFocusable(16));
		if(layoutDirty)
			layoutBounds = computeLayout();
		scrollBar.drawFrame(g, layoutBounds);
		// The inset codes shrink the area: 4 from the left, 8 from the right, 16 from the top and
		// 32 from the bottom.
		Rect rect = layoutBounds.copy();
		rect.x += scrollBar.getInset(4);
		rect.y += scrollBar.getInset(16);
		rect.width -= scrollBar.getInset(4);
		rect.width -= scrollBar.getInset(8);
		rect.height -= scrollBar.getInset(16);
		rect.height -= scrollBar.getInset(32);
		viewport.width = rect.width;
		viewport.height = rect.height;
		g.setColor(highlightColor);
		g.fillRect(rect.x, rect.y, rect.width, rect.height);
		Widget focused_widget = null;
		Rect clip = Rect.saveClip(g);
		g.clipRect(rect.x, rect.y, rect.width, rect.height);
		// From here on, drawing uses content coordinates shifted by the scroll offset; the
		// translate after the loop undoes this.
		g.translate(rect.x - viewport.x, rect.y - viewport.y);
		if(focusIndex != -1)
		{
			LayoutItem item = getItem(focusIndex);
			if(null != item)
				focused_widget = item.widget;
		}
		Vector items = visibleItems;
		// After the translate, the clip is already expressed in content coordinates, so it can be
		// compared with item rects directly.
		Rect absolute_clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		int first_clipped = -1;
		int s = items.size();
		if(s != 0)
		{
			// binary search for a row group that overlaps the clip
			int l = 0;
			int r = s - 1;
			while(l <= r)
			{
				int guess = l + (r - l) / 2;
				int res = compareToGroup(absolute_clip, items, guess);
				if(res > 0)
					l = guess + 1;
				else
					r = guess - 1;
			}
			if(l < s && compareToGroup(absolute_clip, items, l) == 0)
			{
				// walk back to the first group that still overlaps the clip
				int group_start = findGroupStart(items, l);
				// Neighbouring rows can also overlap the clip, so rows are stepped back one start
				// at a time while their union still overlaps.
				do
				{
					first_clipped = group_start;
					if(first_clipped - 1 < 0)
						break;
					group_start = findGroupStart(items, first_clipped - 1);
				} while(compareToGroup(absolute_clip, items, group_start) == 0);
				// A row start can miss the clip while a taller item in its row hits it. The rest
				// of that row is scanned; if no item overlaps before the next row start,
				// first_clipped becomes -1 and nothing is painted.
				if(!overlaps(absolute_clip, (LayoutItem)items.elementAt(first_clipped)))
				{
					int i = first_clipped + 1;
					for(;;)
					{
						if(i >= items.size())
						{
							first_clipped = -1;
							break;
						}
						LayoutItem item = (LayoutItem)items.elementAt(i);
						if((item.flags & 2) != 0)
						{
							first_clipped = -1;
							break;
						}
						if(overlaps(absolute_clip, item))
							break;
						i++;
					}
				}
			}
		}
		if(first_clipped >= 0)
		{
			// Reset at each row start and set once an item in that row is painted. The loop stops
			// at the end of a row that painted nothing, which is the first row past the clip.
			boolean clipped_all = false;
			for(int i = first_clipped; i < items.size(); i++)
			{
				LayoutItem item = (LayoutItem)items.elementAt(i);
				if((item.flags & 2) != 0)
					clipped_all = false;
				if(!overlaps(absolute_clip, item))
				{
					if(i < items.size() - 1 && (((LayoutItem)items.elementAt(i + 1)).flags & 2) != 0 && !clipped_all)
						break;
				} else
				{
					clipped_all = true;
					Widget widget = item.widget;
					if(widget.focusable)
						widget.paint(g, item.rect, focused_widget);
				}
			}
		}
		g.translate(viewport.x - rect.x, viewport.y - rect.y);
		Rect.restoreClip(g, clip);
		// Thumb positions are percentages of contentHeight. For example, viewport.y 50, height 100
		// and contentHeight 300 give 16 to 50; the end is capped at 100.
		if(isScrollable())
		{
			int start_value = (viewport.y * 100) / contentHeight;
			int end_value = ((viewport.y + viewport.height) * 100) / contentHeight;
			if(end_value > 100)
				end_value = 100;
			g.translate(rect.x, rect.y);
			scrollBar.drawBarAt(g, start_value, end_value);
			g.translate(-rect.x, -rect.y);
		}
		// A PopupMenu reuses this painting but gets no soft keys, menu or overlay of its own.
		if(!(this instanceof PopupMenu))
		{
			if(!AppContext.useNativeCommands)
			{
				// Strings 246 and 25 label the soft keys while a menu or overlay is showing;
				// otherwise the commands or menu title replace them.
				String right_text = AppContext.getString(246);
				String left_text = AppContext.getString(25);
				if(!isMenuShown() && null == overlay)
				{
					if(null == leftCommand)
						left_text = null;
					else
						left_text = leftCommand.getLabel();
					if(null != menuWidget)
						right_text = menuWidget.title;
					else
					if(null == rightCommand)
						right_text = null;
					else
						right_text = rightCommand.getLabel();
				}
				// Soft keys sit directly under the laid-out area and span the full width.
				paintSoftKeys(g, 0, layoutBounds.y + getLayoutHeight(), width, getSoftKeyHeight(), left_text, right_text);
			}
			if(null != menuWidget && menuWidget.active)
				menuWidget.paint(g);
			if(null != overlay)
				overlay.paint(g);
		}
	}
	/**
	 * Places items left to right in rows. Flag 2 starts a new row, 4 adds the indent, 8 aligns
	 * right, 0x20 centers the item, and 0x40 centers it vertically once its row height is known.
	 * Items that are not focusable get an empty rect at the cursor and do not change the row
	 * height.
	 */
	private void layoutWidgets(Rect l)
	{
		int h = 0;
		int x = 0;
		int y = l.y;
		boolean group_center = false;
		contentWidth = 0;
		visibleItems.removeAllElements();
		for(int i = 0; i < widgets.size(); i++)
		{
			LayoutItem item = getItem(i);
			Rect el_bounds = item.rect;
			Widget widget = item.widget;
			if(widget.focusable)
			{
				visibleItems.addElement(item);
				boolean align_right = (item.flags & 8) != 0;
				boolean center = (item.flags & 0x20) != 0;
				if((item.flags & 0x40) != 0)
					group_center = true;
				// With l.x 2, l.width 100 and a preferred width of 30, right_x is 72 and center_x
				// is 2 + 71/2 = 37.
				int right_x = l.x + l.width - widget.getPreferredWidth();
				int center_x = l.x + (l.width + 1 - widget.getPreferredWidth()) / 2;
				if((item.flags & 2) != 0 && i > 0)
				{
					// Centering runs when the next row starts, moving each 0x40 item down by half
					// the spare height; a 14-high item in a 20-high row moves down 3.
					if(group_center)
						for(int j = i - 1; j >= 0; j--)
						{
							LayoutItem group_item = getItem(j);
							if((group_item.flags & 0x40) != 0)
							{
								Rect group_item_bounds = group_item.rect;
								group_item_bounds.y += (h - group_item_bounds.height) / 2;
							}
							if((group_item.flags & 2) != 0)
								break;
						}
					group_center = false;
					x = 0;
					y += rowGap + h;
					h = 0;
				}
				el_bounds.y = y;
				if(!align_right)
				{
					if(!center)
					{
						el_bounds.x = l.x + x;
						if(i > 0 && (item.flags & 4) != 0)
							el_bounds.x += indent;
					} else
					{
						el_bounds.x = center_x;
					}
				} else
				{
					el_bounds.x = right_x;
				}
				// Width is clipped to the space left before the right edge of l.
				el_bounds.width = Math.min(l.width - el_bounds.x + l.x, widget.getPreferredWidth());
				el_bounds.height = widget.getPreferredHeight();
				// The cursor is kept relative to l.x, and so is contentWidth.
				x = (el_bounds.x + el_bounds.width) - l.x;
				contentWidth = Math.max(contentWidth, x);
				h = Math.max(h, el_bounds.height);
			} else
			{
				el_bounds.x = l.x + x;
				el_bounds.y = y;
				el_bounds.width = 0;
				el_bounds.height = 0;
			}
		}
		// Measured from l.y, so the top padding is excluded; item rects still start at y =
		// padding.
		contentHeight = (y + h) - l.y;
		if(autoScroll)
			scrollIntoView(16);
		layoutDirty = false;
	}
	public final boolean isScrollable()
	{
		// Padding counts on both sides: with viewport height 100 and padding 4, content taller
		// than 92 scrolls.
		return viewport.height < contentHeight + 2 * padding;
	}
	private void clampScroll()
	{
		// A negative offset, or content that now fits, resets to the top. Otherwise the bottom is
		// pinned so the viewport never passes the content plus padding.
		if(viewport.y < 0 || !isScrollable())
			resetScroll();
		else
		if(viewport.y + viewport.height >= contentHeight + 2 * padding)
			viewport.y = Math.max(0, (contentHeight + 2 * padding) - viewport.height);
	}
	public final void addWidget(Widget widget, int flags)
	{
		// Only flag 4 continues a row; any other flag set without 2 gets 2 added, so flags 8
		// become 10.
		if((flags & 4) == 0 && (flags & 2) == 0)
			flags |= 2;
		widgets.addElement(new LayoutItem(widget, flags));
		layoutDirty = true;
	}
	/**
	 * Inserted widgets always start a row; focusIndex shifts so the same widget keeps focus.
	 */
	public final void insertWidget(Widget widget, int index)
	{
		widgets.insertElementAt(new LayoutItem(widget, 2), index);
		if(index <= focusIndex)
			focusIndex++;
		layoutDirty = true;
	}
	/**
	 * Matches by identity and removes only the first match.
	 */
	public final void removeWidget(Widget target)
	{
		for(int i = 0; i < widgets.size(); i++)
			if(target == getWidget(i))
			{
				removeWidgetAt(i);
				break;
			}
	}
	public final Widget getFocusedWidget()
	{
		int size = widgets.size();
		if(focusIndex >= 0 && size > 0 && focusIndex < size)
			return getWidget(focusIndex);
		return null;
	}
	public final void setMenuWidget(PopupMenu menu)
	{
		menuWidget = menu;
		// Clears the menu's selection each time a menu is attached.
		if(menuWidget != null)
			menuWidget.selectedIndex = -1;
	}
	/**
	 * Any index is stored, including -1 or one out of range; onFocus runs only for an index inside
	 * the list, and focusability is not checked.
	 */
	public void setFocusIndex(int index)
	{
		focusIndex = index;
		if(index >= 0 && index < getWidgetCount())
			getWidget(index).onFocus();
	}
	/**
	 * dir 16 aligns the focused item with the top and 32 with the bottom; nothing moves while any
	 * part of the item is visible.
	 */
	public final void scrollIntoView(int dir)
	{
		if(focusIndex != -1)
		{
			LayoutItem item = getItem(focusIndex);
			if(null != item)
				if(!overlaps(viewport, item))
					scrollToEdge(dir);
		}
	}
	private boolean isFocusable(int index)
	{
		if(index >= 0 && index < widgets.size())
		{
			Widget widget = getWidget(index);
			if(widget.focusable && widget.isEnabled())
				return true;
		}
		return false;
	}
	public void onPointerReleased(int x, int y)
	{
	}
	public int getScrollStep()
	{
		return FontFactory.getSmallFont().getHeight();
	}
	public final int getViewportTop()
	{
		return viewport.y;
	}
	public final int getViewportHeight()
	{
		return viewport.height;
	}
	public static int getMargin()
	{
		return 3;
	}
	public static int getItemHeight()
	{
		return FontFactory.getDefault().getHeight() + 2 * getMargin();
	}
	public final int getWidgetCount()
	{
		return widgets.size();
	}
	/**
	 * Works only for a count below the current size; if focus is cut off, it moves to the last
	 * focusable remaining widget, or -1.
	 */
	public final void truncateWidgets(int count)
	{
		if(count >= 0 && count < getWidgetCount())
		{
			widgets.setSize(count);
			layoutDirty = true;
			if(focusIndex >= count)
				setFocusIndex(lastFocusableIndex());
		}
	}
	public final LayoutItem getItem(int index)
	{
		// Returns null for an empty list or a negative index; an index past the end still reaches
		// Vector.elementAt, which throws.
		if(widgets.size() != 0 && index >= 0)
		{
			if(index >= widgets.size())
				new StringBuffer().append("ERROR ").append(index).append(" > ").append(widgets.size()).toString();
			LayoutItem item = (LayoutItem)widgets.elementAt(index);
			if(null == item)
				new StringBuffer().append("WIDGET LOCATION NOT CALCULATED FOR ").append(index).toString();
			return item;
		}
		return null;
	}
	public final void removeWidgetAt(int index)
	{
		widgets.removeElementAt(index);
		layoutDirty = true;
		// Decrements focus when an earlier widget is removed, so the same widget stays focused.
		if(index < focusIndex)
			focusIndex--;
		// If focus fell past the end, the last focusable widget gets it, or focus is cleared.
		if(focusIndex >= widgets.size())
			setFocusIndex(lastFocusableIndex());
	}
	public final Rect computeLayout()
	{
		// Layout area equals bounds minus the four frame insets and the padding on each side,
		// offset by the padding.
		Rect l = new Rect(padding, padding, bounds.width - scrollBar.getInset(4) - scrollBar.getInset(8) - padding * 2, (bounds.height - scrollBar.getInset(16)) - scrollBar.getInset(32) - padding * 2);
		layoutWidgets(l);
		// The first pass uses the full width. If the content is taller than the area, a second
		// pass reserves scroll-bar width, and the width is restored so the returned bounds are not
		// narrowed.
		if(contentHeight > l.height)
		{
			l.width -= getScrollBarWidth();
			layoutWidgets(l);
			l.width += getScrollBarWidth();
		}
		Rect new_bounds = bounds.copy();
		if(fitHeight)
			new_bounds.height = Math.min(new_bounds.height, (contentHeight + scrollBar.getInset(16) + scrollBar.getInset(32)) + 2 * padding);
		if(fitWidth)
			new_bounds.width = Math.min(new_bounds.width, (contentWidth + scrollBar.getInset(8) + scrollBar.getInset(4)) + 2 * padding);
		return new_bounds;
	}
	/**
	 * Aims one viewport height past the focused item's near edge. For example, with height 100 and
	 * focus at y 40, paging down gives a target of 140. Focus then steps until the focused item
	 * ends past the target or can move no further, and the view aligns to it.
	 */
	private void scrollPage(int dir)
	{
		if(isScrollable())
		{
			// In horizontal mode a page is one small-font line shorter, so consecutive pages
			// overlap.
			int h = viewport.height - (horizontal ? FontFactory.getSmallFont().getHeight() : 0);
			if(dir == Canvas.UP)
				h *= -1;
			int new_top = 0;
			if(!horizontal)
			{
				LayoutItem focused_item = getFocusedItem();
				if(focused_item != null)
					new_top = focused_item.rect.y + (dir != Canvas.UP ? 0 : focused_item.rect.height) + h;
				else
					new_top = viewport.y + h;
			} else
			{
				new_top = viewport.y + h;
			}
			for(;;)
			{
				LayoutItem focused_item = getFocusedItem();
				if(focused_item == null)
					break;
				Rect old_bounds = focused_item.rect;
				if(dir == Canvas.DOWN)
				{
					if(old_bounds.y + old_bounds.height > new_top || !moveFocus(Canvas.DOWN))
						break;
				} else
				if(old_bounds.y < new_top || !moveFocus(Canvas.UP))
					break;
			}
			if(!horizontal)
			{
				int vdir = dir != Canvas.UP ? 32 : 16;
				scrollToEdge(vdir);
			} else
			{
				viewport.y = new_top;
			}
			clampScroll();
		} else
		{
			// When nothing scrolls, paging just jumps focus to the first or last focusable widget.
			int vdir = dir != Canvas.UP ? 32 : 16;
			setFocusIndex(findEdgeFocusable(vdir));
		}
	}
	public boolean keyPressed(int keyCode, int modifiers)
	{
		// modifiers are ignored; the result reports whether handleKey consumed the key.
		keyHandled = false;
		handleKey(keyCode);
		return keyHandled;
	}
	public void handleKey(int key)
	{
		keyHandled = false;
		// Checks run in priority order, and each stage only runs while keyHandled is still false.
		int gameAction = AppContext.getInstance().getGameAction(canvas, key);
		if(null != overlay)
		{
			keyHandled = true;
			overlay.handleKey(key, gameAction);
			return;
		}
		if(!keyHandled)
			if(null != menuWidget && menuWidget.active)
			{
				keyHandled = true;
				menuWidget.handleKey(key, gameAction);
			} else
			if(key == AppContext.rightSoftKey)
			{
				onLayoutChanged();
				if(menuWidget != null)
				{
					keyHandled = true;
					menuWidget.active = true;
				}
			}
		// Once a listener exists, a soft key counts as handled even when no command is attached.
		if(!keyHandled && null != commandListener && key == AppContext.leftSoftKey)
		{
			keyHandled = true;
			if(leftCommand != null)
				commandListener.commandAction(leftCommand, canvas);
		}
		if(!keyHandled && null != commandListener && key == AppContext.rightSoftKey)
		{
			keyHandled = true;
			if(rightCommand != null)
				commandListener.commandAction(rightCommand, canvas);
		}
		if(!keyHandled)
		{
			Widget focused_widget = getFocusedWidget();
			if(null != focused_widget)
			{
				keyHandled = focused_widget.handleKey(key, gameAction);
			}
			if(!keyHandled)
				if(gameAction == Canvas.DOWN)
				{
					moveScroll(Canvas.DOWN);
					keyHandled = true;
				} else
				if(gameAction == Canvas.UP)
				{
					moveScroll(Canvas.UP);
					keyHandled = true;
				} else
				if(gameAction == Canvas.LEFT && wrapAround)
				{
					scrollPage(Canvas.UP);
					keyHandled = true;
				} else
				if(gameAction == Canvas.RIGHT && wrapAround)
				{
					scrollPage(Canvas.DOWN);
					keyHandled = true;
				} else
				if(AppContext.getInstance().isFireKey(canvas, key))
				{
					keyHandled = true;
					if(focused_widget instanceof ScreenListener)
						focused_widget.onActivate(focused_widget);
				}
		}
	}
	/**
	 * At the first or last focusable widget, focus wraps only when cyclic is set; otherwise the
	 * call returns false. Other directions give step 0 and retry the current index.
	 */
	public final boolean moveFocus(int dir)
	{
		boolean wrap = false;
		int start = 0;
		switch(dir)
		{
		default:
			break;

		case Canvas.UP:
			wrap = focusIndex == firstFocusableIndex();
			start = -1;
			break;

		case Canvas.DOWN:
			wrap = focusIndex == lastFocusableIndex();
			start = 1;
			break;
		}
		if(wrap)
			if(cyclic)
			{
				setFocusIndex(dir != Canvas.UP ? firstFocusableIndex() : lastFocusableIndex());
				return true;
			} else
			{
				return false;
			}
		int i;
		// Steps past widgets that are not focusable, stopping at index 0 or at the last index; the
		// stop point is used only if it is focusable.
		for(i = focusIndex; (i += start) > 0 && i + 1 < widgets.size() && !isFocusable(i););
		if(isFocusable(i))
		{
			setFocusIndex(i);
			return true;
		} else
		{
			return false;
		}
	}
	public final int firstFocusableIndex()
	{
		return findEdgeFocusable(16);
	}
	public final int lastFocusableIndex()
	{
		return findEdgeFocusable(32);
	}
	/**
	 * 16 scans from the front and 32 from the back; any other edge, or no focusable widget, gives
	 * -1.
	 */
	private int findEdgeFocusable(int edge)
	{
		if(edge == 16 || edge == 32)
		{
			int start = edge == 16 ? 0 : widgets.size() - 1;
			int incdec = edge == 16 ? 1 : -1;
			for(int i = start; i < widgets.size() && i >= 0; i += incdec)
				if(isFocusable(i))
					return i;

		}
		return -1;
	}
	public void handlePointer(int mouse_x, int mouse_y)
	{
		// A press in the scroll-bar column, up to scrollMargin left of the thumb, pages toward the
		// press; a press on the thumb itself does nothing.
		Rect scrollbar_rect = scrollBar.getThumbBounds();
		if(isScrollable() && scrollbar_rect.x > 0 && mouse_x >= scrollbar_rect.x - ScrollBar.scrollMargin)
		{
			if(mouse_y < scrollbar_rect.y)
				scrollPage(Canvas.UP);
			else
			if(mouse_y > scrollbar_rect.y + scrollbar_rect.height)
				scrollPage(Canvas.DOWN);
			return;
		}
		// Converts to content coordinates so the hit test can compare against item rects; edges
		// count as inside.
		mouse_x += viewport.x;
		mouse_y += viewport.y;
		for(int i = 0; i < widgets.size(); i++)
		{
			LayoutItem item = getItem(i);
			Rect rect = item.rect;
			Widget widg = item.widget;
			if(widg.focusable && widg.isEnabled() && rect.y <= mouse_y && mouse_y <= rect.y + rect.height && rect.x <= mouse_x && mouse_x <= rect.x + rect.width)
			{
				setFocusIndex(i);
				// Focus is set before onCommand, which by default replays the select key into
				// handleKey.
				onCommand(widg, mouse_x, mouse_y);
				break;
			}
		}
	}
	/**
	 * In vertical mode focus moves, then the view scrolls to reveal the new item; on a cyclic
	 * wrap, the scroll edge flips to match the jump. In horizontal mode focus moves only once the
	 * current item is fully shown. Any case that leaves focus in place scrolls by one
	 * getScrollStep.
	 */
	private void moveScroll(int dir)
	{
		boolean clampscroll = true;
		if(!horizontal)
		{
			if(moveFocus(dir))
			{
				clampscroll = false;
				LayoutItem item = getItem(focusIndex);
				if(item != null)
				{
					int scroll_dir;
					if(cyclic)
						if(dir == Canvas.DOWN && focusIndex == firstFocusableIndex())
							scroll_dir = Canvas.UP;
						else
						if(dir == Canvas.UP && focusIndex == lastFocusableIndex())
							scroll_dir = Canvas.DOWN;
						else
							scroll_dir = dir;
					else
						scroll_dir = dir;
					boolean inside_viewport = scroll_dir != Canvas.UP ? isInsideViewport(item) : isStartVisible(item);
					if(!inside_viewport)
					{
						int edge = scroll_dir != Canvas.UP ? 32 : 16;
						scrollToEdge(edge);
					}
				}
			}
		} else
		{
			LayoutItem item = getItem(focusIndex);
			if(item != null)
			{
				Rect el_bounds = item.rect;
				boolean fully_shown = dir != Canvas.UP ? el_bounds.y + el_bounds.height <= viewport.y + viewport.height : el_bounds.y >= viewport.y;
				if(fully_shown)
					clampscroll = !moveFocus(dir);
			}
		}
		if(clampscroll)
		{
			int h_incr = getScrollStep();
			if(dir == Canvas.UP)
				h_incr *= -1;
			viewport.y += h_incr;
		}
		clampScroll();
	}
	/**
	 * True when the item's bottom edge lies within the viewport.
	 */
	public final boolean isInsideViewport(LayoutItem item)
	{
		Rect el_bounds = item.rect;
		return el_bounds.y + el_bounds.height <= viewport.y + viewport.height && el_bounds.y + el_bounds.height >= viewport.y;
	}
	/**
	 * True when the item's top edge lies within the viewport.
	 */
	public final boolean isStartVisible(LayoutItem item)
	{
		Rect el_bounds = item.rect;
		return el_bounds.y >= viewport.y && el_bounds.y <= viewport.y + viewport.height;
	}
	public final void scrollToEdge(int dir)
	{
		LayoutItem focused_item = getItem(focusIndex);
		if(focused_item != null && (dir == 16 || dir == 32))
		{
			Rect bounds = focused_item.rect;
			if(dir != 16)
			{
				viewport.y = (bounds.y + bounds.height) - viewport.height;
				// For an item that ends the last row, the bottom equals contentHeight + padding,
				// so the bottom padding is also brought into view.
				if(bounds.y + bounds.height == contentHeight + padding)
					viewport.y += padding;
			} else
			{
				viewport.y = bounds.y;
				// An item at y == padding is on the first row, so the view goes to 0 and shows the
				// top padding.
				if(viewport.y == padding)
					viewport.y = 0;
			}
			clampScroll();
		}
	}
	public final void resetScroll()
	{
		viewport.y = 0;
	}
	private LayoutItem getFocusedItem()
	{
		return getItem(focusIndex);
	}
	/**
	 * Compares vertical ranges only; rects that merely touch do not overlap.
	 */
	private static boolean overlaps(Rect rect, LayoutItem item)
	{
		Rect el_bounds = item.rect;
		int bottom = rect.y + rect.height;
		int el_bottom = el_bounds.y + el_bounds.height;
		return el_bounds.y < bottom && el_bottom > rect.y;
	}
	/**
	 * Builds the union of the row containing i, up to the next flag-2 item. The result is -1 when
	 * rect ends at or above the row top, 1 when it starts at or below the row bottom, and 0
	 * otherwise. For example, clip 100..200 against row 200..220 gives -1.
	 */
	private static int compareToGroup(Rect rect, Vector items, int i)
	{
		i = findGroupStart(items, i);
		Rect elbounds = ((LayoutItem)items.elementAt(i)).rect;
		Rect groupbounds = new Rect(elbounds.x, elbounds.y, elbounds.width, elbounds.height);
		for(i++; i < items.size(); i++)
		{
			LayoutItem item = (LayoutItem)items.elementAt(i);
			if((item.flags & 2) != 0)
				break;
			elbounds = item.rect;
			if(elbounds.x < groupbounds.x)
				groupbounds.x = elbounds.x;
			if(elbounds.y < groupbounds.y)
				groupbounds.y = elbounds.y;
			if(elbounds.x + elbounds.width > groupbounds.x + groupbounds.width)
				groupbounds.width = (elbounds.x + elbounds.width) - groupbounds.x;
			if(elbounds.y + elbounds.height > groupbounds.y + groupbounds.height)
				groupbounds.height = (elbounds.y + elbounds.height) - groupbounds.y;
		}

		int rect_top = rect.y;
		int rect_bottom = rect_top + rect.height;
		int group_top = groupbounds.y;
		int group_bottom = group_top + groupbounds.height;
		if(rect_bottom > group_top)
			return rect_top >= group_bottom ? 1 : 0;
		else
			return -1;
	}
	public final void clearWidgets()
	{
		// Focus is cleared before removal, so no onFocus call reaches a widget being dropped.
		setFocusIndex(-1);
		widgets.removeAllElements();
		layoutDirty = true;
	}
	public final void invalidate()
	{
		layoutDirty = true;
	}
	public final void selectIndex(int index)
	{
		setFocusIndex(index);
	}
	public final void addGroupHeader(Widget widget)
	{
		addWidget(widget, 2);
	}
	public void onCommand(Widget widget, int mouse_x, int mouse_y)
	{
		handleKey(AppContext.selectKey);
	}
	/**
	 * Walks back to the nearest row start; with none found, index 0 is used.
	 */
	private static int findGroupStart(Vector items, int i)
	{
		while(i >= 0 && (((LayoutItem)items.elementAt(i)).flags & 2) == 0)
			i--;
		if(i < 0)
			i = 0;
		return i;
	}
	/**
	 * Throws for an out-of-range index, unlike getItem.
	 */
	public final Widget getWidget(int i)
	{
		return ((LayoutItem)widgets.elementAt(i)).widget;
	}
}
