/*
 * Stores one compose draft in a lazily built singleton RecordCache, always under the key "draft".
 * createDraft builds an entry that keeps the body as its "body" property, while save writes the
 * body as UTF-8 bytes through putBytes and copies the other fields onto the stored entry. getBody
 * reads either form back. compose hands a draft to screen 2 of the display last given to
 * getInstance, or of Display2.getInstance() when none was given.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The drafts cache. It holds the one draft of the compose form under the key "draft": the body as
 * its bytes and the other fields (query, to, cc, subject, url of the answered message, type 0 new,
 * 1 reply, 2 reply all, 3 forward, title) as entry properties.
 */
public final class Drafts extends RecordCache {

    /**
     * The one shared cache, made by the first init call; init is synchronized so two threads
     * cannot build two caches.
     */
    private static Drafts instance;
    /**
     * The last non-null Display2 passed to getInstance; it stays null until one is passed.
     */
    private Display2 display;

    private Drafts() {
        super("dr", 1);
    }

    /** Builds the cache. Must run before RecordCache.start, which refuses new caches. */
    public static synchronized Drafts init() {
        if (instance == null)
            instance = new Drafts();
        return instance;
    }

    /** The drafts cache, which shows the compose form on d. */
    public static Drafts getInstance(Display2 d) {
        Drafts drafts = init();
        // A null d keeps the display set earlier, so callers that only need the cache can pass
        // null.
        if (d != null)
            drafts.display = d;
        return drafts;
    }

    /** The saved entry for key, or null. */
    public static CacheEntry load(String key) {
        return init().findNode(key);
    }

    /** Drops the saved entry for key. */
    public static void delete(String key) {
        init().removeByName(key);
    }

    /** The body text of a draft: a new one holds it itself, a saved one as its bytes. */
    public static String getBody(CacheEntry entry) {
        // A null entry yields "" here, so readBytes is never reached with null. A draft from
        // createDraft carries a "body" property and returns it at once; save never sets "body", so
        // a saved draft gets null and falls through to its stored bytes.
        String body = (entry == null) ? "" : entry.get("body", null);
        if (body != null)
            return body;
        byte[] data = init().readBytes(entry);
        if (data == null)
            return "";
        // UTF-8 matches the encoding save writes; if the platform lacks it, its default charset is
        // used for both.
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * A new draft, not yet saved. sendQuery is put in front of the send request (the reply or
     * forward parameters); quote is the start of the answered message's text.
     */
    public static CacheEntry createDraft(String sendQuery, String to, String cc, String bcc,
                                         String subject, String body, String attachment,
                                         String commandLabel, int type, Message original,
                                         String quote) {
        CacheEntry draft = init().newEntry("draft");
        draft.set("query", Util.nullToEmpty(sendQuery));
        draft.set("to", Util.nullToEmpty(to));
        draft.set("cc", Util.nullToEmpty(cc));
        draft.set("bcc", Util.nullToEmpty(bcc));
        draft.set("subject", Util.nullToEmpty(subject));
        draft.set("body", Util.nullToEmpty(body));
        draft.set("title", Util.nullToEmpty(commandLabel));
        draft.set("quote", Util.nullToEmpty(quote));
        // Without an answered message (a new draft), "url" is the empty string.
        draft.set("url", original != null ? Util.nullToEmpty(original.url) : "");
        draft.setInt("type", type);
        return draft;
    }

    /** Opens the compose form with the draft. */
    public void compose(CacheEntry draft) {
        // compose works even when getInstance never got a display.
        Display2 d = (display != null) ? display : Display2.getInstance();
        ContactForm form = (ContactForm) d.getScreen(2);
        // The form is given the draft before it is shown, so its fields already hold the draft
        // when the screen appears.
        form.edit(draft);
        d.showScreen(2);
    }

    /**
     * Saves what the compose form holds as the draft, replacing any earlier one.
     */
    public static CacheEntry save(CacheEntry fields, String to, String cc, String subject,
                                  String body) {
        byte[] data;
        try {
            // The same UTF-8 encoding that getBody decodes, with the same platform-default
            // fallback.
            data = Util.nullToEmpty(body).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            data = Util.nullToEmpty(body).getBytes();
        }
        // The fields are read first: putting the new entry evicts an earlier saved draft, which
        // may be the entry they come from.
        String query = fields.get("query", "");
        String title = fields.get("title", "");
        String quote = fields.get("quote", "");
        String url = fields.get("url", "");
        // The int overload of get, with 0 (a new message) when "type" is absent.
        int type = fields.get("type", 0);
        // Writing under the fixed key "draft" replaces the one saved draft. "body" is not set on
        // this entry, so getBody reads it from these bytes.
        CacheEntry entry = init().putBytes("draft", data);
        entry.set("query", query);
        entry.set("to", Util.nullToEmpty(to));
        entry.set("cc", Util.nullToEmpty(cc));
        entry.set("subject", Util.nullToEmpty(subject));
        entry.set("title", title);
        entry.set("quote", quote);
        entry.set("url", url);
        entry.setInt("type", type);
        return entry;
    }
}
