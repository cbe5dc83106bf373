package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main screen and the thread view: open, fold, move, star, labels, cache. */
public class ThreadViewTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        ProgramHarness.signIn("alex@example.com", "secret");
    }

    @Before
    public void backToTheInbox() throws Exception {
        home("inbox");
    }

    private static MessageRow2 row(int widget) {
        return (MessageRow2) screen().getWidget(widget);
    }

    @Test
    public void threadOpensWithReadRunFoldedAndTheUnreadLastMessageOpen() throws Exception {
        MessageListCanvas view = openThread("t1");
        assertEquals(3, view.getWidgetCount());
        assertNull(row(1).message);
        assertEquals(4, row(1).count);
        assertEquals("m1e", row(2).message.messageId);
        assertFalse(view.isCollapsed("m1e"));
        assertSame(row(2), view.getFocusedWidget());
        assertEquals("Message 5 of 5", view.buildSubtitle());
    }

    @Test
    public void selectKeyOpensTheRunAndTogglesARow() throws Exception {
        MessageListCanvas view = openThread("t1");
        press(Canvas.KEY_NUM2);
        assertEquals("Messages 1-4 of 5", view.buildSubtitle());
        press(Canvas.KEY_NUM5);
        assertEquals(6, view.getWidgetCount());
        assertEquals("m1a", ((MessageRow2) view.getFocusedWidget()).message.messageId);
        assertTrue(view.isCollapsed("m1a"));
        press(Canvas.KEY_NUM5);
        assertFalse(view.isCollapsed("m1a"));
        press(Canvas.KEY_NUM5);
        assertTrue(view.isCollapsed("m1a"));
    }

    @Test
    public void keysMoveToNextPreviousLastAndFirstMessageAndBack() throws Exception {
        MessageListCanvas view = openThread("t1");
        press(Canvas.KEY_NUM2);
        assertEquals("Messages 1-4 of 5", view.buildSubtitle());
        press(Canvas.KEY_NUM8);
        assertEquals("Message 5 of 5", view.buildSubtitle());
        press(Canvas.KEY_NUM1);
        assertEquals("Messages 1-4 of 5", view.buildSubtitle());
        press(Canvas.KEY_NUM7);
        assertEquals("Message 5 of 5", view.buildSubtitle());
        press(AppContext.clearKey);
        assertTrue(screen() instanceof ThreadListScreen);
    }

    @Test
    public void messageItemsAreDisabledOnAFoldedRun() throws Exception {
        openThread("t1");
        press(Canvas.KEY_NUM2);
        press(AppContext.menuKey);
        for (int i = 0; i < screen().menuWidget.getWidgetCount(); i++) {
            MenuItem item = (MenuItem) screen().menuWidget.getWidget(i);
            if (item.label.equals(Labels.reply) || item.label.equals(Labels.view) || item.label.equals(Labels.star) || item.label.equals(Labels.unstar)) {
                assertTrue(item.label, item.disabled);
            }
        }
        command(Util.cancelLabel);
    }

    @Test
    public void keysOpenTheNextAndPreviousThreadAndLeaveAtTheStart() throws Exception {
        openThread("t1");
        press(Canvas.KEY_NUM6);
        waitFor(() -> ((MessageListCanvas) screen()).lastMessageRow() != null
                && "m2a".equals(((MessageListCanvas) screen()).lastMessageRow().message.messageId));
        press(Canvas.KEY_NUM4);
        waitFor(() -> "m1e".equals(((MessageListCanvas) screen()).lastMessageRow().message.messageId));
        press(Canvas.KEY_NUM4);
        assertTrue(screen() instanceof ThreadListScreen);
    }

    @Test
    public void starIsSentKeptByTheServerAndShownAfterReopening() throws Exception {
        openThread("t3");
        menu(Labels.star);
        waitFor(() -> serverLog().contains("m=m3a&bu=st&th=t3"));
        command(Labels.back);
        assertTrue(((MailThread) Store.getInstance().threads.elementAt(2)).starred);
        openThread("t3");
        press(AppContext.menuKey);
        assertTrue(menuLabels().contains(Labels.unstar));
        command(Util.cancelLabel);
        assertEquals("T", ask("th=t3&v=c").get(11 + 7));
        menu(Labels.unstar);
        waitFor(() -> serverLog().contains("m=m3a&bu=xst&th=t3"));
        waitFor(() -> "F".equals(ask("th=t3&v=c").get(11 + 7)));
    }

    @Test
    public void threadStaysStarredWhileAFoldedMessageIsStarred() throws Exception {
        openThread("t1");
        menu(Labels.unstar);
        waitFor(() -> serverLog().contains("m=m1e&bu=xst"));
        assertTrue(((MailThread) Store.getInstance().threads.elementAt(0)).starred);
        menu(Labels.star);
    }

    @Test
    public void labelFromTheMenuListsThatLabel() throws Exception {
        press(AppContext.menuKey);
        String work = menuLabels().stream().filter(l -> l.startsWith("work")).findFirst().get();
        command(Util.cancelLabel);
        menu(work);
        waitFor(() -> "work".equals(Store.getInstance().view) && Store.getInstance().threads.size() == 2);
        assertTrue(screen() instanceof ThreadListScreen);
        assertTrue(screen().getTitle().startsWith("work"));
        assertEquals("t2", ((MailThread) Store.getInstance().threads.elementAt(0)).id);
        assertEquals("t5", ((MailThread) Store.getInstance().threads.elementAt(1)).id);
    }

    @Test
    public void cachedThreadOpensFromTheCacheAndIsMarkedRead() throws Exception {
        openThread("t4");
        command(Labels.back);
        ask("th=t4&bu=ur&at=" + DataSource.authToken() + "&v=c");
        String before = serverLog();
        menu(Labels.refresh);
        waitFor(() -> !Store.getInstance().isLoading());
        openThread("t4");
        waitFor(() -> serverLog().contains("th=t4&bu=rd"));
        assertFalse(serverLog().substring(before.length()).contains("th=t4&v=c"));
    }
}
