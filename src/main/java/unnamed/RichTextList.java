/*
 * Lays out text containing <a href="..."> links into positioned lines and lets the user move a
 * cursor across the links and open them. layoutText fills lines and the items vector of link
 * targets. Each drawList then clears and recomputes the per-link focusable and visited flags from
 * the owner's viewport before drawing, and the key and pointer handlers move the cursor using
 * those flags. Subclasses supply getIndent, added to every link index, and notifyChanged, which
 * openLink calls for "fetchall" targets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class RichTextList extends Widget implements ScreenListener {
    /**
     * One style object serves every list and every link; drawList sets its text just before each
     * link is drawn, and getStyle returns it for any index.
     */
    private static LinkItem sharedStyle = new LinkItem("", FontFactory.getDefaultFont(), 3, Account.getDefaultTheme(), '\0');
    /**
     * Link targets in the order met, holding only links the listener allowed.
     */
    private Vector items;
    /**
     * Set by LEFT or RIGHT when no selectable link is under the cursor; the next drawList moves
     * the cursor to an edge once the flags are fresh, then clears it.
     */
    private boolean scrollPending;
    public Vector lines;
    public int offset = 0;
    public BaseScreen owner;
    public int cursor;
    /**
     * One entry per link, allocated by layoutText only when links exist; isFocusable and isVisited
     * treat a null array or an out-of-range index as false.
     */
    public boolean[] focusable;
    public boolean[] visited;

    /**
     * A point hits a link line when it lies inside the drawn text box, using the same 6-pixel x
     * offset as drawList and the y offset from the last draw. A hit on link 2 sets the cursor to 5
     * and opens the link at once.
     */
    public boolean hitTest(int x, int y) {
        if (!(this.lines == null || this.lines.size() <= 0)) {
            for (int i = 0; i < this.lines.size(); i++) {
                TextLine item = (TextLine) this.lines.elementAt(i);
                if (item.isLink()) {
                    int w = Draw.textWidth(this.font, item.text);
                    if (item.x + 6 <= x && x <= item.x + 6 + w && item.y + this.offset <= y && y <= (item.y + this.offset) + item.height) {
                        this.cursor = (item.index * 2) + 1;
                        activateCursor();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Steps the cursor by delta, passing over even values, until it lands on a link or leaves the
     * range. An unselectable link puts the cursor back and returns false; a selectable one keeps
     * the cursor, but true and a repaint come only when both of its flags are set. Example: cursor
     * 1 with delta 1 passes 2 and stops at 3, link 1. Leaving past either end returns true only
     * when atFirst (below 0) or atLast (past the end) holds and the cursor has moved.
     */
    public final boolean moveCursor(int delta) {
        int start = this.cursor;
        int index = getCursorIndex();
        boolean visitedBefore = isVisited(index);
        boolean focusableBefore = isFocusable(index);
        while (true) {
            if (this.cursor + delta < 0) {
                if (!atFirst()) {
                    if (visitedBefore) {
                        this.cursor = start;
                        return false;
                    }
                    return false;
                } else if (start != this.cursor) {
                    return true;
                } else {
                    return false;
                }
            } else if (this.cursor + delta > getItemCount() * 2) {
                break;
            } else {
                this.cursor += delta;
                if (hasCursor()) {
                    if (isSelectable(getCursorIndex())) {
                        int current = getCursorIndex();
                        if (isFocusable(current) && isVisited(current)) {
                            RmsCache.getListener().screen.repaint();
                            return true;
                        }
                        return false;
                    }
                    this.cursor = start;
                    return false;
                }
            }
        }
        if (!atLast()) {
            if (focusableBefore) {
                this.cursor = start;
                return false;
            }
            return false;
        } else if (start != this.cursor) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Type 1 moves back and type 6 moves forward. Off a selectable link, 1 and 6 first jump to an
     * edge. Types 2 and 5 defer the jump to the next drawList and return false. A fire key opens
     * the link under the cursor.
     */
    public boolean handleKey(int keyCode, int keyType) {
        if (!isSelectable(getCursorIndex())) {
            switch (keyType) {
                case Canvas.UP:
                    if (!atFirst()) {
                        moveCursorToEdge(1);
                        break;
                    }
                    break;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    this.scrollPending = true;
                    return false;
                case Canvas.DOWN:
                    if (this.cursor != getItemCount() * 2) {
                        moveCursorToEdge(6);
                        break;
                    }
                    break;
            }
        }
        // A fire key opens a link only when the cursor is odd; otherwise the method returns false.
        if (AppContext.getInstance().isFireKey(RmsCache.getListener().screen, keyCode)) {
            if (!hasItems() || !hasCursor()) {
                return false;
            }
            activateCursor();
            return true;
        } else if (keyType == Canvas.DOWN) {
            if (hasItems()) {
                return moveCursor(1);
            }
            return false;
        } else if (keyType != Canvas.UP || !hasItems()) {
            return false;
        } else {
            return moveCursor(-1);
        }
    }

    /**
     * Both edge checks ask the owner about its currently focused item, not about this list:
     * atFirst uses isFocusable and atLast uses isInsideViewport.
     */
    private boolean atFirst() {
        return this.owner.isFocusable(this.owner.getItem(this.owner.focusIndex));
    }

    private boolean atLast() {
        return this.owner.isInsideViewport(this.owner.getItem(this.owner.focusIndex));
    }

    /**
     * Each link line's screen box, built from offset and the line's y and height, is tested
     * against the owner's checks. Results are ORed, so a link wrapped over several lines counts
     * when any of its lines passes; indices outside the arrays are skipped.
     */
    public void updateFlags() {
        if (this.focusable != null) {
            for (int i = 0; i < this.lines.size(); i++) {
                TextLine item = (TextLine) this.lines.elementAt(i);
                if (item.isLink()) {
                    LayoutItem g = new LayoutItem(null, 0);
                    g.bounds.y = item.y + this.offset;
                    g.bounds.height = item.height;
                    if (!(item.index < 0 || item.index >= this.focusable.length)) {
                        this.focusable[item.index] |= this.owner.isFocusable(g);
                        this.visited[item.index] |= this.owner.isInsideViewport(g);
                    }
                }
            }
        }
    }

    public LinkItem getStyle(int index) {
        return sharedStyle;
    }

    public abstract void notifyChanged();

    public abstract int getIndent();

    /**
     * Returns the bottom edge of the last line, which is the laid-out text height, or 0 with no
     * lines.
     */
    public final int getContentWidth() {
        if (this.lines.size() != 0) {
            TextLine line = (TextLine) this.lines.elementAt(this.lines.size() - 1);
            return line.y + line.height;
        }
        return 0;
    }

    public final boolean isFocusable(int index) {
        if (this.focusable != null && index >= 0 && index < this.focusable.length) {
            return this.focusable[index];
        }
        return false;
    }

    public final boolean isVisited(int index) {
        if (this.visited != null && index >= 0 && index < this.visited.length) {
            return this.visited[index];
        }
        return false;
    }

    public final boolean isSelectable(int index) {
        if (isFocusable(index) || isVisited(index)) {
            return true;
        }
        return false;
    }

    public final boolean hasCursor() {
        if (getCursorIndex() == -1) {
            return false;
        }
        return true;
    }

    public void moveToEnd() {
        moveCursorToEdge(6);
    }

    /**
     * Needs an odd cursor; hitTest and the fire-key branch of handleKey ensure this before
     * calling.
     */
    public void activateCursor() {
        openLink(getCursorIndex());
    }

    public int getItemCount() {
        return this.items.size();
    }

    public boolean hasItems() {
        if (this.items.size() > 0) {
            return true;
        }
        return false;
    }

    // Odd cursor values point at a link (cursor >> 1), even values lie between links.
    public final int getCursorIndex() {
        if ((this.cursor & 1) == 1) {
            return this.cursor >> 1;
        }
        return -1;
    }

    /**
     * Dispatches on the target's prefix: "mailto:" composes a mail to the rest, "tel:" dials with
     * the whole target, anything starting with "fetchall" goes to notifyChanged, and all else is
     * opened as a link.
     */
    public final void openLink(int index) {
        String target = this.items.elementAt(index).toString();
        if (target.startsWith("mailto:")) {
            Account.composeMail(target.substring("mailto:".length()), RmsCache.getListener().screen);
        } else if (target.startsWith("tel:")) {
            Util.dialNumber(RmsCache.getListener(), target);
        } else if (target.startsWith("fetchall")) {
            notifyChanged();
        } else {
            Util.openLink(RmsCache.getListener(), target);
        }
    }

    /**
     * Resets the cursor to 0, then puts it in the gap beside the edge link. Type 1 goes to the end
     * gap when atLast holds, else to the gap after the last selectable link; any other type goes,
     * unless atFirst holds, to the gap before the first selectable link. With three links where
     * only link 1 is selectable and neither check holds, type 1 gives 4 and type 6 gives 2, and
     * one more step from either reaches 3.
     */
    private void moveCursorToEdge(int keyType) {
        this.cursor = 0;
        if (keyType == 1) {
            if (atLast()) {
                this.cursor = getItemCount() * 2;
                return;
            }
            for (int i = getItemCount() - 1; i >= 0; i--) {
                if (isSelectable(i)) {
                    this.cursor = (i * 2) + 2;
                    return;
                }
            }
        } else if (!atFirst()) {
            int count = getItemCount();
            for (int i = 0; i < count; i++) {
                if (isSelectable(i)) {
                    this.cursor = i * 2;
                    return;
                }
            }
        }
    }

    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        this.offset = y;
        if (this.focusable != null) {
            // Flags are cleared and rebuilt every frame so they describe only the current scroll
            // position.
            for (int i = 0; i < this.focusable.length; i++) {
                this.focusable[i] = false;
                this.visited[i] = false;
            }
        }
        updateFlags();
        // Runs after updateFlags because moveCursorToEdge reads the fresh flags.
        if (this.scrollPending) {
            moveCursorToEdge(5);
            this.scrollPending = false;
        }
        Font font = this.font;
        boolean drawHighlight = focused == this;
        g.setFont(font);
        g.setColor(0);
        int fontHeight = font.getHeight();
        int viewportHeight = this.owner.getViewportHeight();
        int vt = this.owner.getViewportTop();
        int lineCount = this.lines.size();
        for (int i = 0; i < lineCount; i++) {
            TextLine item = (TextLine) this.lines.elementAt(i);
            int xPos = 6 + item.x;
            int drawLineHeight = y + item.y;
            // Lines whose text ends above the viewport are skipped, and the first line starting
            // below it ends drawing, since lines are stored top to bottom.
            if (drawLineHeight + fontHeight >= vt) {
                if (drawLineHeight > vt + viewportHeight) {
                    return;
                }
                if (item.isLink()) {
                    // Only the list that is the focused widget highlights its cursor link.
                    boolean selected = getCursorIndex() == item.index && drawHighlight;
                    sharedStyle.setText(item.text);
                    drawItem(g, xPos, drawLineHeight, selected, item.index);
                    g.setColor(0);
                } else {
                    Draw.drawText(g, item.text, xPos, drawLineHeight);
                }
            }
        }
    }

    // Splits the text into words and links, then packs them into lines.
    public final void layoutText(String text) {
        Font font = FontFactory.getDefaultFont();
        int fontHeight = font.getHeight();
        // Leaves 6 pixels on each side, matching the 6-pixel x offset used when drawing.
        int maxWidth = this.width - 12;
        this.lines = new Vector();
        if (text != null && !"".equals(text)) {
            Vector pieces = new Vector();
            int indent = getIndent();
            Vector indices = new Vector();
            int linkPrefixLength = "<a href=\"".length();
            int textLen = text.length();
            int pstart = 0;
            // A piece ends after a space, newline or '<', which stays in it, after a tab, which
            // becomes a space, or at the last character: "go now" yields "go " and "now".
            for (int pend = 0; pend < textLen; pend++) {
                String piece;
                switch (text.charAt(pend)) {
                    case '\t':
                        piece = new StringBuffer().append(text.substring(pstart, pend)).append(' ').toString();
                        break;
                    case '\n':
                    case ' ':
                    case '<':
                        piece = text.substring(pstart, pend + 1);
                        break;
                    default:
                        if (pend >= textLen - 1) {
                            piece = text.substring(pstart);
                            break;
                        }
                        continue;
                }
                boolean isLink = false;
                String href = null;
                int linkIndex = -1;
                pstart = pend + 1;
                // Text before the '<' is wrapped as plain pieces, then the markup is checked. For
                // <a href="tel:1">Call</a> the href is "tel:1", the link text starts two
                // characters past the closing quote, and scanning resumes after "</a>".
                if (piece.endsWith("<")) {
                    int length = piece.length();
                    if (length > 1) {
                        wrapText(piece.substring(0, length - 1), pieces, font, maxWidth);
                        padVector(indices, pieces, -1);
                    }
                    if (text.substring(pend, Math.min(pend + linkPrefixLength, textLen)).equals("<a href=\"")) {
                        int hrefStart = pend + "<a href=\"".length();
                        int hrefEnd = text.indexOf("\"", hrefStart + 1);
                        if (hrefEnd != -1) {
                            href = text.substring(hrefStart, hrefEnd);
                            int tstart = hrefEnd + 2;
                            int linkEnd = text.indexOf("</a>", tstart);
                            if (linkEnd != -1) {
                                wrapText(text.substring(tstart, linkEnd), pieces, font, maxWidth);
                                pend = linkEnd + "</a>".length() - 1;
                                pstart = pend + 1;
                                isLink = true;
                            }
                        }
                    }
                    // A link is registered only when the listener can dial (for tel:) or open a
                    // browser; otherwise its text stays as plain pieces with index -1.
                    if (isLink) {
                        boolean allow;
                        if (href.startsWith("tel:")) {
                            allow = RmsCache.getListener().canDial();
                        } else {
                            allow = RmsCache.getListener().canOpenBrowser();
                        }
                        if (allow) {
                            linkIndex = indent + this.items.size();
                            this.items.addElement(href);
                        }
                    } else {
                        piece.substring(0, piece.length() - 1);
                        // Not a link: the next piece starts at the '<', which is kept as ordinary
                        // text.
                        pstart--;
                    }
                } else {
                    wrapText(piece, pieces, font, maxWidth);
                }
                // Tags every piece added in this pass with the link index, keeping indices as long
                // as pieces.
                padVector(indices, pieces, linkIndex);
            }
            // Packs pieces greedily: a run joins consecutive pieces with the same index while
            // their width stays below the room left on the row, and stops after a piece ending in
            // a newline. Each run becomes one TextLine at (x, y).
            int x = 0;
            StringBuffer linePiece = new StringBuffer();
            int piecesCount = pieces.size();
            int lastPiece = piecesCount - 1;
            int y = 0;
            int lineHeight = 0;
            for (int i = 0; i < piecesCount; i++) {
                boolean nudge = false;
                linePiece.setLength(0);
                TextPiece piece = (TextPiece) pieces.elementAt(i);
                linePiece.append(piece.text);
                int lineWidth = piece.width;
                Integer Pos = (Integer) indices.elementAt(i);
                while (i < lastPiece) {
                    if (((TextPiece) pieces.elementAt(i)).text.endsWith("\n")) {
                        nudge = true;
                        break;
                    } else if (!Pos.equals(indices.elementAt(i + 1))) {
                        break;
                    } else {
                        TextPiece nextPiece = (TextPiece) pieces.elementAt(i + 1);
                        if (nextPiece.width + lineWidth >= maxWidth - x) {
                            break;
                        } else {
                            i++;
                            linePiece = linePiece.append(nextPiece.text);
                            lineWidth += nextPiece.width;
                        }
                    }
                }
                int lineLastCharIndex = linePiece.length();
                if (lineLastCharIndex > 0 && linePiece.charAt(lineLastCharIndex - 1) == '\n') {
                    linePiece.setLength(lineLastCharIndex - 1);
                }
                TextLine item;
                // Link runs are trimmed and get the taller link height; lineHeight keeps the
                // largest height seen on the current row.
                if (Pos.intValue() != -1) {
                    lineHeight = Math.max(lineHeight, fontHeight + sharedStyle.getLinkHeight() - 1);
                    item = new TextLine(x, y, lineHeight, linePiece.toString().trim(), Pos.intValue());
                } else {
                    lineHeight = Math.max(lineHeight, fontHeight);
                    item = new TextLine(x, y, lineHeight, linePiece.toString());
                }
                this.lines.addElement(item);
                // The next run stays on this row unless its first piece is wider than the room
                // left. With maxWidth 100, a 30-pixel run moves x to 30, so a following piece up
                // to 70 wide stays on the row.
                if (!nudge && i + 1 < piecesCount) {
                    x += lineWidth;
                    if (maxWidth - x < ((TextPiece) pieces.elementAt(i + 1)).width) {
                        nudge = true;
                    }
                }
                if (nudge) {
                    x = 0;
                    y += lineHeight;
                    lineHeight = 0;
                }
            }
            if (hasItems()) {
                this.focusable = new boolean[getItemCount()];
                this.visited = new boolean[getItemCount()];
            }
        }
    }

    /**
     * Joins trimmed line texts, with no-break spaces turned into spaces and single spaces between
     * them, until the length reaches minWidth characters. Whole lines are added, so the result can
     * be longer: lines "Hello" and "world" with minWidth 3 give "Hello".
     */
    public final String getPreview(int minWidth) {
        if (this.lines != null) {
            StringBuffer line = new StringBuffer();
            int lineCount = this.lines.size();
            for (int i = 0; i < lineCount && line.length() < minWidth; i++) {
                String str2 = ((TextLine) this.lines.elementAt(i)).text.replace('\u00a0', ' ').trim();
                if (str2.length() > 0) {
                    line.append(str2);
                    line.append(' ');
                }
            }
            int length = line.length();
            if (length > 0) {
                line.setLength(length - 1);
            }
            return line.toString();
        }
        return "";
    }

    /**
     * Text no wider than max becomes one piece. Wider text is cut before the character that brings
     * the running width to max or more, and that character starts the next chunk. With 10-pixel
     * characters and max 50, "abcdefg" gives "abcd" (40) and "efg" (30).
     */
    private static void wrapText(String line, Vector pieces, Font font, int max) {
        int totalWidth = font.stringWidth(line);
        if (totalWidth > max) {
            int width = 0;
            int lastPartEnd = 0;
            int chunkStart = 0;
            int i = 0;
            int lineLength = line.length();
            while (i < lineLength) {
                char ch = line.charAt(i);
                width += Draw.charWidth(font, ch);
                if (width >= max) {
                    pieces.addElement(new TextPiece(line.substring(chunkStart, i), lastPartEnd));
                    chunkStart = i;
                    width = 0;
                    lastPartEnd = 0;
                } else {
                    lastPartEnd = width;
                    i++;
                }
            }
            if (chunkStart < i) {
                pieces.addElement(new TextPiece(line.substring(chunkStart, i), lastPartEnd));
                return;
            }
            return;
        }
        pieces.addElement(new TextPiece(line, totalWidth));
    }

    /**
     * Appends the value until indices is as long as pieces. Entries already present are kept.
     */
    private static void padVector(Vector indices, Vector pieces, int value) {
        int total = pieces.size();
        for (int missing = indices.size(); missing < total; missing++) {
            indices.addElement(new Integer(value));
        }
    }

    /**
     * Passing the style itself as the focused argument marks it selected, and null draws it plain;
     * the height returned is the style's own.
     */
    public final int drawItem(Graphics g, int x, int y, boolean selected, int index) {
        LinkItem style = getStyle(index);
        int itemWidth = this.width;
        int height = style.getHeight();
        LinkItem focusedStyle;
        if (selected) {
            focusedStyle = style;
        } else {
            focusedStyle = null;
        }
        style.drawList(g, x, y, itemWidth, height, focusedStyle);
        return height;
    }

    /**
     * lines stays null until layoutText runs, so it must come before drawing, hit tests or
     * getContentWidth.
     */
    public RichTextList(BaseScreen owner, int width) {
        super("");
        this.items = new Vector();
        this.cursor = 0;
        this.scrollPending = false;
        this.owner = owner;
        this.width = width;
    }
}
