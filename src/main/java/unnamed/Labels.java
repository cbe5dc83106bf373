/*
 * Command and menu texts are read from AppContext.getString once, when the class is first
 * initialised, so the string table must be available before Labels is first touched. Aliases such
 * as backLabel and BACK refer to the same String object as back, so each group changes together
 * with its one table index. The numbers are table indexes and carry no other meaning here.
 */
package unnamed;

/**
 * Texts of commands and menu items, from the string table. Fields with different names but the
 * same meaning hold the same text.
 */
public final class Labels {
    public static final String back = AppContext.getString(340);
    /**
     * Same object as back, so comparing with == also matches.
     */
    public static final String backLabel = back;
    public static final String BACK = back;

    public static final String exit = AppContext.getString(341);
    public static final String exitLabel = exit;
    public static final String EXIT = exit;

    public static final String compose = AppContext.getString(342);
    public static final String composeLabel = compose;

    /** Goes to the main screen. */
    public static final String MENU = AppContext.getString(343);
    public static final String UPGRADE = AppContext.getString(344);

    /** Same text as Util.cancelLabel. */
    public static final String cancel = AppContext.getString(104);
    /** Title of a screen's pop-up menu, also its soft-key label. */
    public static final String actions = AppContext.getString(345);

    public static final String reply = AppContext.getString(346);
    public static final String replyDraft = AppContext.getString(347);
    public static final String replyAll = AppContext.getString(348);
    public static final String replyAllDraft = AppContext.getString(349);
    public static final String forward = AppContext.getString(350);
    public static final String forwardDraft = AppContext.getString(351);

    public static final String star = AppContext.getString(352);
    public static final String unstar = AppContext.getString(353);
    /** Opens the message details screen. */
    public static final String view = AppContext.getString(354);
    public static final String refresh = AppContext.getString(355);
    public static final String search = AppContext.getString(356);

    /** Search options that add "&str=1" and "&ssp=1" to a search. */
    public static final String strOption = AppContext.getString(357);
    public static final String sspOption = AppContext.getString(358);

    /** Native command that picks the focused item of an open menu. */
    public static final String select = AppContext.getString(246);

    private Labels() {
    }
}
