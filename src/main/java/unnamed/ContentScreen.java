/*
 * Shows one contact's details as a scrollable list of widgets built from a Conversation held in
 * the page field. openPage either sends a server request, whose answer reaches onLoaded and is
 * parsed into a Conversation, or builds a one-entry page locally. Both paths end in loadPage,
 * which clears the screen and rebuilds it: header lines, an optional avatar, grouped entries with
 * type labels, the first "n" entry and a contact link. onLinkSelect then reads the same page: the
 * contact link opens the form in view 2 with the contact's email labels, and other links are sent
 * on by their URL scheme.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contact details screen.
 */
public final class ContentScreen extends BaseScreen implements CommandListener, ItemListener, ScreenListener, ResponseListener {

    /** Contact link label. */
    private static final String contactLabel = AppContext.getText(75);

    /** Related contact link widget. */
    private LinkItem contactLink;

    /** Current conversation page. */
    private Conversation page;

    /** Entries groups. */
    private static final String[][] tagGroups = {
        new String[] { "m", "p", "f", "b" },
        new String[] { "e", "i" },
        new String[] { "a" } };

    private static final String[] sizeSuffixes = { "_p", "_w", "_o" };

    /**
     * Create content item linked or plain text notice.
     *
     * @param text Item text string.
     * @param sectionWidth Layout section width.
     *
     * @return Content item.
     */
    private Widget createItem(String text, int sectionWidth) {
        // Only the first anchor is handled: the URL lies between the opening quote and the next
        // quote, and the label between the following ">" and "</a>". For example, text <a
        // href="tel:123">Call</a> yields url "tel:123" and label "Call". If any delimiter is
        // missing, the whole text, markup included, becomes a plain notice.
        int tagStart;
        if ((tagStart = text.indexOf("<a href=\"")) != -1) {
            int tagEnd = text.indexOf("\"", tagStart
                + "<a href=\"".length());

            if (tagEnd != -1) {
                // The search for ">" starts at the closing quote, so anything between the quote
                // and ">" is skipped.
                int tagClose = text.indexOf(">", tagEnd);

                if (tagClose != -1) {
                    int contentStart = tagClose + ">".length();
                    int contentEnd = text.indexOf("</a>", contentStart);

                    if (contentEnd != -1) {
                        String label = text.substring(contentStart, contentEnd);
                        String url = text.substring(tagStart
                            + "<a href=\"".length(), tagEnd);

                        LinkItem linkItem = new LinkItem(label, url,
                            FontFactory.getSmall(), 1);
                        // A link keeps its natural width unless that is wider than the section.
                        linkItem.setWidth(Math.min(linkItem.getWidth(),
                            sectionWidth));
                        linkItem.setListener(this);
                        return linkItem;

                    }
                }
            }
        }

        // A plain notice is only as wide as its measured text, capped at the section width, so
        // short values do not fill the row.
        sectionWidth = Math.min(sectionWidth, Draw.measureText
            (FontFactory.getSmall(), text));

        Notice notice = new Notice(text, FontFactory.getSmall());
        notice.setWidth(sectionWidth);
        notice.alignment = Graphics.LEFT;

        return notice;
    }

    /**
     * Get entry font style.
     *
     * @return Entry widget style.
     */
    private static Font getEntryFont() {
        return FontFactory.getDefault();
    }

    /**
     * Get avatar icon size.
     *
     * @return Avatar icon width.
     */
    private static int imageSize() {
        // The same size is sent as the requested width and height in openPage and is reserved
        // beside the header in loadPage; with a 16-pixel font it is 48.
        return FontFactory.getDefault().getHeight() * 3;
    }

    /**
     * ContentScreen constructor.
     */
    public ContentScreen() {
        super("");
        super.highlightColor = 16777215;
        setPadding(4);
        super.wrapAround = true;
        super.horizontal = true;
        super.leftCommand = CommandFactory.command(1);
        // The screen handles its own commands; only a left command is set here.
        super.commandListener = this;
    }

    /**
     * Add vertical spacing.
     *
     * @param height Spacing height.
     */
    private void addSpacing(int height) {
        // A gap is a layout row of the given height that spans the full display width.
        layoutWidgets(super.display.getWidth(), height);
    }

    /**
     * Parse contact response.
     *
     * @param source Session response.
     */
    public final synchronized void onLoaded(DataSource source) {
        // The start time is used only for the debug timing log.
        long startTime = System.currentTimeMillis();

        if (!DataSource.isError(source)) {
            String labelName = "";
            int entryCount = 0;
            String entryType = "";

            // Load form data
            Conversation form = new Conversation();
            // The response starts with an entry count, and each entry's first character is its
            // type. "u", "r" and "s" fill page fields, and "l" sets a label that is attached to
            // the next ordinary entry and then cleared. For example, the sequence l, m, p gives
            // the m entry the label and gives p an empty one.
            entryCount = Util.parseIntOrZero(Util.readString(source));
            for (int i = 0; i < entryCount; i++) {
                String entry = Util.readString(source);
                entryType = entry.substring(0, "m".length());

                if ("u".equals(entryType)) {
                    form.contactId = Util.extractValue(entry);
                } else if ("r".equals(entryType)) {
                    form.reference = Util.extractValue(entry);
                } else if ("s".equals(entryType)) {
                    form.sizeLimit = Util.parseIntOrZero(Util.extractValue(entry));
                } else if ("l".equals(entryType)) {
                    labelName = Util.extractValue(entry);
                } else {
                    form.addEntry(new ContactEntry(entryType, Util.extractValue(entry),
                        labelName));
                    labelName = "";
                }
            }

            // When "s" gave a positive size, one string is read and dropped, then exactly that
            // many bytes are read as avatar image data; this must come after all entries have been
            // read.
            if (form.sizeLimit > 0) {
                Util.readString(source);
                form.data = source.readBytes(form.sizeLimit);
            }

            this.page = form;
            loadPage(page);

            if (Debug.isEnabled()) {
                Debug.log("dp",
                    System.currentTimeMillis() - startTime,
                    new String[] { "ct",
                        String.valueOf(this.page.entries.size()), "sz",
                        String.valueOf(this.page.sizeLimit) });
            }
        } else {
            // An error response returns to the previous view and releases the source.
            super.display.goBack();
            DataSource.release(source);
        }
    }

    /**
     * Open conversation page.
     *
     * @param conversation Conversation item.
     */
    public final void openPage(ContactRef conversation) {
        // The page starts with only the id and reference; the view switch and clearing happen
        // before any data arrives.
        this.page = new Conversation();
        this.page.contactId = conversation.sourceId;
        this.page.reference = conversation.caption;

        RmsCache.getListener().display.showView(13);

        clearWidgets();
        release();

        if (conversation.isContact()) {
            // For a contact, the avatar size goes in as both w and h, and j is 1 only when the
            // test resource exists; the reply is handled by onLoaded.
            String url = "v=ct&ct_id=" + this.page.contactId;

            int size = imageSize();
            url += "&w=" + size;
            url += "&h=" + size;
            url += "&j=" + (AppContext.getInstance().hasTestResource() ? 1 : 0);

            DataSource.request(url, this, AppContext.getText(261));

        } else {
            // A non-contact is shown at once as a single "e" entry holding conversation.contactId.
            this.page.addEntry(new ContactEntry("e", conversation.contactId, ""));
            loadPage(this.page);
        }
    }

    /**
     * Process event when link is selected/clicked.
     *
     * @param d Selected widget.
     */
    public final void onLinkSelect(Widget d) {
        // The contact link gathers the page's "e" entries, turns each value into a label and opens
        // the form in view 2 with the normalized name.
        if (d == this.contactLink) {

            // Get all related contact emails
            Vector emailList = new Vector();
            page.collect("e", emailList);

            // Prepare emails list
            Vector emailLabels = new Vector();
            for (int i = 0; i < emailList.size(); i++) {
                emailLabels.addElement(Util.toLabel(
                    ((ContactEntry) emailList.elementAt(i)).value));
            }

            ContactForm contactForm = (ContactForm) super.display.getView(2);
            contactForm.open(Util.normalize(page.getName()), emailLabels);
        } else if (d instanceof LinkItem) {
            LinkItem link = (LinkItem) d;
            String url = link.url;
            if (!Util.isBlank(url)) {

                // mailto links compose using link.address, while tel links pass the whole URL to
                // the dialer; other schemes do nothing.
                if (url.startsWith("mailto:")) {
                    Account.compose(
                        link.address, super.display);
                } else if (url.startsWith("tel:")) {

                    Util.dialNumber(RmsCache.getListener(), url);
                }
            }
        }
    }

    /**
     * Load contact data to widgets.
     *
     * @param page Contact data.
     */
    private void loadPage(Conversation page) {
        // Storing the page here keeps onLinkSelect in step with what is on screen, whichever
        // caller supplied it.
        this.page = page;
        clearWidgets();

        // For example, a 240-pixel display with a 6-pixel scroll bar gives a 226-pixel section.
        int sectionWidth = RmsCache.getListener().display.getWidth()
            - this.scrollBar.getLayoutWidth() - 8;

        Image avatarImage;
        if (page.data == null) {
            avatarImage = null;
        } else {
            try {
                // Image data that fails to decode is treated as having no avatar.
                avatarImage = Util.loadImage(page.data);
            } catch (IOException e) {
                avatarImage = null;
            }
        }

        int avatarSize = imageSize();
        // With an avatar, the header shrinks by the avatar size, 4 pixels and two indents; for
        // example, 226 - 4 - 48 - 2*2 = 170.
        int bodyWidth = avatarImage == null ? sectionWidth
            : (sectionWidth - 4 - avatarSize - 2 * this.indent);

        String contactName = page.getName();

        String[] contactHeader = Util.removeEmpty(
            new String[] { contactName, page.getSubtitle(),
            page.getDetails() });

        placeWidget(
            new ItemList(bodyWidth, contactHeader, new Font[] { getEntryFont() }), 64);

        if (avatarImage != null) {
            Divider divider = new Divider(avatarImage);
            divider.width = sectionWidth;
            divider.padding = 8;
            placeWidget(divider, 64 | 4);
        }

        // Prepare entries statement forms
        ContactForm entriesForm = (ContactForm) super.display
            .getView(2);
        // Groups are shown in the order of tagGroups: number types, then e and i, then a. Each
        // non-empty group is preceded by a 6-pixel gap.
        for (int groupIndex = 0; groupIndex < tagGroups.length; groupIndex++) {
            // Get group entries
            String[] entryGroup = tagGroups[groupIndex];
            Vector groupEntries = Account.findGroup(page.entries, entryGroup);

            // Append entries spacing
            if (!groupEntries.isEmpty()) {
                addSpacing(6);
            }

            // Prepare entries group
            for (int i = 0; i < groupEntries.size(); i++) {

                String typeLabel;
                ContactEntry entry = (ContactEntry) groupEntries.elementAt(i);
                String entryType = entry.type;

                // The label source depends on the type: address labels for e and a, number labels
                // for m, p, f and b, and other labels for anything else.
                if ("e".equals(entryType) || "a".equals(entryType)) {
                    typeLabel = Account.addressLabel(entry, entriesForm);
                } else if ("p".equals(entryType) || "m".equals(entryType)
                    || "f".equals(entryType) || "b".equals(entryType)) {
                    typeLabel = Account.numberLabel(entry, entriesForm);
                } else {
                    typeLabel = Account.otherLabel(entry, entriesForm);
                }

                typeLabel = typeLabel.toLowerCase();
                // Address ("a") entries use placement flag 2 and 6-pixel gaps between items; all
                // other types use flag 4 and 1-pixel gaps.
                boolean horizontalSlot = "a".equals(entry.type) ? false : true;

                if (i > 0) {
                    addSpacing(horizontalSlot ? 1 : 6);
                }

                String value = entry.value;
                // An entry with a blank value is skipped, label included.
                if (!Util.isBlank(value)) {
                    int slotWidth = 0;

                    if (!Util.isBlank(typeLabel)) {
                        // The label slot is the label's text width, capped at half the section.
                        // For example, with a 60-pixel label, a 226-pixel section and an indent of
                        // 2, the value gets 164 pixels.
                        slotWidth = Math.min(
                            Draw.measureText(FontFactory.getSmall(), typeLabel),
                            sectionWidth / 2);
                    }

                    // The value widget is added first and its label is placed after it using the
                    // slot flag.
                    addWidget(createItem(value,
                        sectionWidth - slotWidth - this.indent));

                    if (!Util.isBlank(typeLabel)) {
                        Notice labelWidget = new Notice(typeLabel,
                            FontFactory.getSmall(), 10066329);
                        labelWidget.setWidth(slotWidth);
                        labelWidget.alignment = Graphics.LEFT;
                        placeWidget(labelWidget,
                            horizontalSlot ? 4 : 2);
                    }
                }
            }
        }

        // Prepare extra contact data
        Vector extraEntries = new Vector();
        // Only the first "n" entry is shown, under the form's "n" label.
        page.collect("n", extraEntries);
        if (!extraEntries.isEmpty()) {
            addSpacing(6);
            String extraLabel = entriesForm.getLabel("n")
                .toLowerCase();
            Notice extraLabelWidget = new Notice(extraLabel,
                FontFactory.getSmall(), 10066329);
            extraLabelWidget.alignment = Graphics.LEFT;
            addWidget(extraLabelWidget);

            ContactEntry extraEntry = (ContactEntry) extraEntries
                .elementAt(0);
            addWidget(createItem(extraEntry.value, sectionWidth));
        }

        // Prepare contact link
        if (page.hasEntries("e")) {
            // The contact link appears only when the page has "e" entries, and it spans the
            // display minus the scroll bar, without the 8-pixel margin.
            this.contactLink = new LinkItem(contactLabel,
                FontFactory.getSmall(), 1);
            int linkWidth = super.display.getWidth() - this.scrollBar.getLayoutWidth();
            this.contactLink.setWidth(linkWidth);
            this.contactLink.setListener(this);
            addSpacing(6);
            addWidget(this.contactLink);
        }

        // Select first of the generated links
        for (int i = 0; i < getWidgetCount(); i++) {
            // The first link on the screen gets the selection; if there is none, the selection is
            // left as it is.
            if (getWidget(i) instanceof LinkItem) {
                selectIndex(i);
                break;
            }
        }

        // Release runs after the rebuild, and then the shared display is repainted.
        release();
        RmsCache.getListener().display.repaint();
    }
}
