/*
 * Shows an upgrade notice or an upgrade block from data kept in static fields. syncState reads an
 * "O" (optional) or "B" (block) record, and loadFrom reads a notice and URL from a DataSource;
 * each sets upgradeMode and then shows view 11. The constructor reads those static fields, so they
 * must be set before the screen is built. An optional notice is saved under "OptionalUpgradeInfo"
 * and shown only when it differs from the saved copy. startUpgrade deletes that copy and tries to
 * open the upgrade URL, showing an alert if that fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class UpgradeScreen extends BaseScreen implements ScreenListener, CommandListener {

    /** Upgrade screen mode. */
    private static int upgradeMode;

    /** Upgrade version stored with the notice. */
    private static String savedVersion;

    /** Upgrade URL. */
    private static String upgradeUrl;

    /** Upgrade notice text. */
    private static String noticeText;

    /** Upgrade block text. */
    private static String blockText;

    /**
     * Process event when link is selected/clicked.
     *
     * @param d Selected widget.
     */
    public final void onLinkSelect(Widget d) {
        startUpgrade();
    }

    /**
     * Start upgrade process.
     */
    private static void startUpgrade() {
        // Removing the saved notice first means the same optional notice is shown again on the
        // next sync.
        CredentialStore.remove("OptionalUpgradeInfo");
        try {
            // When URLs cannot be opened, the thrown exception sends control to the alert path.
            if (RmsCache.getListener().canOpenUrl()) {
                boolean ok = RmsCache.getListener().openUrl(upgradeUrl);
                // When distributionChannel is set, the application is released even if openUrl
                // reported false.
                if (RmsCache.getListener().distributionChannel) {
                    ok = true;
                }
                // After a successful open, the thread yields once and then the application is
                // released.
                if (ok) {
                    Thread.yield();
                    RmsCache.getListener().release();
                }
            } else {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            String s = AppContext.getText(277);
            // The failure alert puts the upgrade URL in place of the "URL" placeholder in text
            // 277.
            s = Util.substitute(s, upgradeUrl, "URL");
            Util.showAlertWithListener(RmsCache.getListener(), AppContext.getText(278), s);
        }
    }

    /**
     * Command action event handler.
     *
     * @param c Selected command.
     * @param d Active screen.
     */
    public final void commandAction(Command c, Displayable d) {
        String s = c.getLabel();
        // Commands are matched by their label text, not by object identity.
        if (Labels.BACK.equals(s)) {
            super.display.goBack();
        } else if (Labels.EXIT.equals(s)) {
            RmsCache.getListener().release();
        } else if (Labels.MENU.equals(s)) {
            super.display.showView(0);
        } else if (Labels.UPGRADE.equals(s)) {
            startUpgrade();
        }
    }

    /**
     * UpgradeScreen constructor.
     */
    public UpgradeScreen() {
        super("");
        super.highlightColor = 16777215;
        setPadding(4);
        super.rowGap = 4;
        super.commandListener = this;

        // The title text is 283 for mode 0, 284 for mode 1 and 282 for any other mode.
        super.title = AppContext.getText(upgradeMode == 0 ? 283 : ((upgradeMode == 1) ? 284 : 282));

        if (upgradeMode == 0 || upgradeMode == 1) {
            // Modes 0 and 1 get a left command (13 or 5) and right command 12; mode 2 gets only
            // right command 4.
            super.leftCommand = CommandFactory.command(upgradeMode == 0 ? 13 : 5);

            super.rightCommand = CommandFactory.command(12);

        } else if (upgradeMode == 2) {
            super.rightCommand = CommandFactory.command(4);
        }

        int sectionWidth = super.display.getWidth() - 8
                - super.scrollBar.getLayoutWidth();

        if (upgradeMode == 0 || upgradeMode == 1) {

            String noticeTitle = upgradeMode == 0 ? AppContext.getText(279) : AppContext.getText(281);
            // The running version is substituted for the "APP_NAME_FULL" placeholder.
            noticeTitle = Util.substitute(noticeTitle,
                RmsCache.getListener().getVersion(),
                "APP_NAME_FULL");
            Notice noticeWidget = new Notice(noticeTitle);
            noticeWidget.setWidth(sectionWidth);
            addWidget(noticeWidget);

            // The link shows the URL itself, and selecting it calls onLinkSelect, which starts the
            // upgrade.
            LinkItem linkItem = new LinkItem(upgradeUrl, FontFactory.getSmall(), 3);
            linkItem.setWidth(sectionWidth);
            linkItem.setListener(this);
            addWidget(linkItem);
            layoutWidgets(10, FontFactory.getSmall().getHeight());

        }

        // Replace HTML line breaks with newlines
        String text = upgradeMode == 2 ? blockText : noticeText;
        int breakIndex;
        // The search lowercases the text on each pass, so any case of the tag matches; for
        // example, "a<BR>b" becomes "a\nb". The 4 is the length of "<br>".
        while ((breakIndex = text.toLowerCase().indexOf("<br>")) != -1) {
            text = text.substring(0, breakIndex) + "\n"
                + text.substring(breakIndex + 4, text.length());
        }

        Notice textWidget = new Notice(text);
        textWidget.setWidth(sectionWidth);
        addWidget(textWidget);
    }

    /**
     * Load upgrade data from session response.
     *
     * @param source Data source.
     */
    public static void loadFrom(DataSource source) {

        // Mode 1 clears the saved version and reads the notice first, then the URL.
        upgradeMode = 1;
        savedVersion = null;
        noticeText = source.readString();
        upgradeUrl = source.readString();

        RmsCache.getListener().display.showView(11);
    }

    /**
     * Parse upgrade response.
     *
     * @param source Response source.
     */
    public static void syncState(AppContext source) throws IOException {
        // Peeking leaves the input untouched when the type is neither "O" nor "B".
        String type = source.peekString();

        if ("O".equals(type)) {
            source.nextString();
            upgradeMode = 0;
            // The fields are read in stream order: version, notice, URL.
            savedVersion = source.nextString();
            noticeText = source.nextString();
            upgradeUrl = source.nextString();

            String existingVersion = null;
            String existingNotice = null;
            String existingUrl = null;

            // Any read failure leaves the stored values null, which forces the notice to be shown.
            try {
                byte[] stored = AppContext.getInstance().getStorage().load("OptionalUpgradeInfo");
                if (stored != null) {
                    DataInputStream upgradeIn = new DataInputStream(
                            new ByteArrayInputStream(stored));
                    existingVersion = upgradeIn.readUTF();
                    existingNotice = upgradeIn.readUTF();
                    existingUrl = upgradeIn.readUTF();
                }
            } catch (Exception e) {
            }

            // Show the notice only when it differs from the stored one
            if (existingVersion == null
                    || existingNotice == null
                    || existingUrl == null
                    || !existingVersion.equals(savedVersion)
                    || !existingNotice.equals(noticeText)
                    || !existingUrl.equals(upgradeUrl)) {
                try {
                    ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
                    DataOutputStream os = new DataOutputStream(fileOut);
                    // The new triple is written in the same order it is read back above.
                    os.writeUTF(savedVersion);
                    os.writeUTF(noticeText);
                    os.writeUTF(upgradeUrl);
                    AppContext.getInstance().getStorage().save(fileOut.toByteArray(), "OptionalUpgradeInfo");
                    fileOut.close();
                    os.close();
                } catch (Exception e) {
                }

                RmsCache.getListener().display.showView(11);

            }
            return;
        } else if ("B".equals(type)) {
            source.nextString();
            // A block is always shown, with no comparison to stored data.
            upgradeMode = 2;
            blockText = source.nextString();

            RmsCache.getListener().display.showView(11);
        }
    }

    /**
     * Check if optional upgrade is enabled.
     *
     * @return Always false.
     */
    public static boolean isUpgradeEnabled() {
        return false;
    }
}
