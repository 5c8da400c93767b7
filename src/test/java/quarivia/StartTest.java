/*
 * Starts the phone two ways and checks how each window closes: through `main` on the event thread,
 * and through `API_StartGUI` on a new instance. Each start hangs its own window listener on the
 * static `mainframe`. Calling that listener's `windowClosing` must clear the statics `mainframe`
 * and `appletx` and set the exit flags on the `Settings` engine. The tests read and reset these
 * statics directly, so each test closes its window before the next one starts.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import org.junit.jupiter.api.Test;

/** The start job: the window from the command line and from the API, and their close. */
class StartTest {

    /**
     * Returns the first listener on the current `mainframe` that is an instance of `type`, or null
     * when none matches. The tests pass an anonymous listener class to tell which start path
     * installed the close handler. It throws if `mainframe` is null.
     */
    static WindowListener listenerOf(Class<?> type) {
        for (WindowListener l : quarivia.mainframe.getWindowListeners()) if (type.isInstance(l)) return l;
        return null;
    }

    @Test
    void commandLineWindowShowsFieldsAndClosesThroughItsListener() throws Exception {
        // `main` runs inside `invokeAndWait`, so it has returned on the event thread before the
        // assertions read its statics.
        EventQueue.invokeAndWait(() -> quarivia.main(new String[] { "loglevel=5" }));
        quarivia phone = quarivia.appletx;
        assertTrue(quarivia.mainframe.isVisible());
        assertTrue(phone.fieldServer.isShowing() && phone.statusLine.isShowing());
        assertEquals(5, phone.common.logLevel);
        assertTrue(phone.logframe.isVisible(), "loglevel above 2 opens the log window");
        // The startup line is expected in the log window only after one tick has run on the event
        // thread.
        EventQueue.invokeAndWait(phone::QuariviaTick);
        assertTrue(phone.logframe.text.getText().contains("phone started"));
        EventQueue.invokeAndWait(() -> phone.SetFieldCallto("1234", false));
        assertEquals("1234", phone.fieldCallto.getText());
        WindowListener close = listenerOf(quarivia_2$3.class);
        assertNotNull(close);
        // The engine is kept before the close, because closing sets `appletx` to null and the exit
        // flags could no longer be reached through it.
        Settings engine = phone.common;
        EventQueue.invokeAndWait(() -> close.windowClosing(new WindowEvent(quarivia.mainframe, WindowEvent.WINDOW_CLOSING)));
        assertNull(quarivia.mainframe);
        assertNull(quarivia.appletx);
        assertTrue(engine.exiting && engine.shuttingDown && engine.exited);
        assertEquals(2, quarivia.stopfromapi);
    }

    @Test
    void resetsettingsAsTheOnlyArgumentClearsTheStoredSettings() throws Exception {
        // Two identical starts: the first stores a key and the second must find it empty. A stored
        // value therefore does not survive a start whose only argument is `resetsettings=true`.
        // Each round closes its window so the next `main` starts fresh.
        for (int i = 0; i < 2; i++) {
            EventQueue.invokeAndWait(() -> quarivia.main(new String[] { "resetsettings=true" }));
            Settings engine = quarivia.appletx.common;
            if (i == 0) engine.putStored("keep", "x");
            else assertEquals("", engine.getStored("keep", ""), "the same command line again: only resetsettings clears");
            EventQueue.invokeAndWait(() -> listenerOf(quarivia_2$3.class).windowClosing(new WindowEvent(quarivia.mainframe, WindowEvent.WINDOW_CLOSING)));
        }
    }

    @Test
    void apiStartedWindowClosesThroughItsOwnListener() throws Exception {
        // Clearing these statics left by earlier tests lets `assertSame` below show that
        // `API_StartGUI` registered this very instance as `appletx`.
        quarivia.commandline = "";
        quarivia.appletx = null;
        quarivia phone = new quarivia();
        phone.API_StartGUI();
        // Polls every 50 ms for up to 10 s until both the `mainframe` and its `quarivia_2$2$1`
        // listener exist, rather than assuming they do when `API_StartGUI` returns.
        long end = System.currentTimeMillis() + 10000;
        while ((quarivia.mainframe == null || listenerOf(quarivia_2$2$1.class) == null) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertSame(phone, quarivia.appletx);
        WindowListener close = listenerOf(quarivia_2$2$1.class);
        // The API start installs `quarivia_2$2$1` and not the command-line `quarivia_2$3`, so each
        // close path is tested on its own window.
        assertNull(listenerOf(quarivia_2$3.class));
        EventQueue.invokeAndWait(() -> close.windowClosing(new WindowEvent(quarivia.mainframe, WindowEvent.WINDOW_CLOSING)));
        assertNull(quarivia.mainframe);
        assertTrue(phone.common.exited);
    }
}
