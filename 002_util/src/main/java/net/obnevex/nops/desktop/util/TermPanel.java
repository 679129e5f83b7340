/*
 * A tab panel that pairs a read-only ANSI terminal pane with a status bar, and runs tasks while
 * showing their state on its tab. runWithProgress wraps a task in a log scope for this terminal
 * and in a progress monitor that reports to the status bar through onEvent. It counts overlapping
 * runs so that the timer and the start and end callbacks fire once per busy period. updateIcon
 * turns the started, finished, error and warning flags into a coloured tab icon on the parent
 * TermsTabbedPane. prepareSession sends a session's out and err streams to the pane.
 */
package net.obnevex.nops.desktop.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.obnevex.nops.desktop.components.ColorIcon;
import net.obnevex.nops.desktop.components.StatusBar;
import net.obnevex.nuts.core.NNoSessionCancelException;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPrintStream;
import net.obnevex.nuts.io.NTerminalMode;
import net.obnevex.nuts.log.NLogScope;
import net.obnevex.nuts.log.NLogs;
import net.obnevex.nuts.spi.NLogSPI;
import net.obnevex.nuts.swing.AnsiTermPane;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NProgressHandler;
import net.obnevex.nuts.time.NProgressHandlerEvent;
import net.obnevex.nuts.time.NProgressMonitor;
import net.obnevex.nuts.time.NProgressMonitors;
import net.obnevex.nuts.util.NCancelException;

public class TermPanel extends JPanel implements NProgressHandler {
    public String id;
    public AnsiTermPane term;
    public StatusBar statusBar;
    public Runnable onStart;
    public Runnable onEnd;
    public Runnable onClose;
    public boolean running;
    public boolean closable;
    public boolean someErrors;
    public boolean someWarnings;
    public boolean started;
    public boolean finished;
    public AtomicInteger runningWithProgress = new AtomicInteger(0);
    public TermsTabbedPane parent;
    public NPrintStream nPrintStream;

    public TermPanel(String id, TermsTabbedPane parent, boolean closable) {
        super(new BorderLayout());
        this.id = id;
        this.parent = parent;
        this.closable = closable;

        statusBar = new StatusBar();
        term = new AnsiTermPane(true);
        term.setMaxRows(1024);
        term.setEditable(false);
        // The client property carries the full panel id, such as "main/Console".
        term.putClientProperty("userId", id);
        JScrollPane comp = new JScrollPane(term);
        add(comp, BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
    }

    public void prepareSession(NSession session) {
        // The pane's stream is wrapped as ANSI, then switched to formatted mode. Out and err share
        // this one stream, so their output is interleaved in the same pane.
        NPrintStream p = NPrintStream.of(term.asPrintStream(), NTerminalMode.ANSI).terminalMode(NTerminalMode.FORMATTED);
        session.terminal().out(p);
        session.terminal().err(p);
    }

    @Override
    public void onEvent(NProgressHandlerEvent event) {
        statusBar.onEvent(event);
    }

    public AnsiTermPane term() {
        return term;
    }

    /**
     * A finished panel gets a steady icon and a started, unfinished panel gets a blinking one.
     * Errors take precedence over warnings, then green. A panel never started is cyan. For
     * example, started with someWarnings set and not finished gives blinking yellow.
     */
    public void updateIcon() {
        if (this.finished) {
            if (this.someErrors) {
                setTermIcon(Color.RED, false);
            } else if (this.someWarnings) {
                setTermIcon(Color.YELLOW, false);
            } else {
                setTermIcon(Color.GREEN, false);
            }
        } else if (this.started) {
            if (this.someErrors) {
                setTermIcon(Color.RED, true);
            } else if (this.someWarnings) {
                setTermIcon(Color.YELLOW, true);
            } else {
                setTermIcon(Color.GREEN, true);
            }
        } else {
            setTermIcon(Color.CYAN, false);
        }
    }

    public void runWith(Runnable runnable) {
        // For a panel id "main/Console", the log is named "term-main/Console", and MyNLogSPI
        // handles its messages only while the runnable executes.
        NLogs.of().runInScope(NLogScope.of().withLog("term-" + this.id, new MyNLogSPI()), runnable);
    }

    public void runWithProgress(Runnable runnable) {
        // only the first concurrent run starts the timer, only the last one stops it
        int v = runningWithProgress.incrementAndGet();
        // With two overlapping calls, the first gets 1 and starts the timer, and the second gets 2
        // and skips it.
        if (v == 1) {
            doStart();
        }
        // The monitor is bound to this panel, so progress events reach onEvent and then the status
        // bar.
        runWith(() -> NProgressMonitors.of().of(this).runWith(() -> {
            try {
                runnable.run();
            } catch (Exception ex) {
                // Cancellations are not printed, but they still mark an error and turn the icon
                // red.
                if (!(ex instanceof NCancelException) && !(ex instanceof NNoSessionCancelException)) {
                    ex.printStackTrace();
                }
                // Nothing in this class resets someErrors, so later runs on this panel keep the
                // red icon.
                this.someErrors = true;
                updateIcon();
            } finally {
                // The decrement sits in finally so that failed runs still release the counter,
                // letting doStop fire when the last run ends.
                int v2 = runningWithProgress.decrementAndGet();
                if (v2 == 0) {
                    doStop();
                }
            }
        }));
    }

    public void doStart() {
        statusBar.startTimer();
        this.started = true;
        // finished is cleared so that a restarted panel blinks again instead of showing its
        // previous final colour.
        this.finished = false;
        updateIcon();
        if (onStart != null) {
            onStart.run();
        }
    }

    public void doStop() {
        statusBar.endTimer();
        this.finished = true;
        updateIcon();
        if (onEnd != null) {
            onEnd.run();
        }
    }

    public void clearTerm() {
        this.term.clearScreen();
    }

    public boolean closeTerm() {
        // Closing is refused while running is true. Nothing in this class sets that flag, and
        // runWithProgress relies on its counter instead.
        if (running) {
            return false;
        }
        // onClose runs even when the panel is no longer in the parent.
        if (onClose != null) {
            onClose.run();
        }
        if (parent != null) {
            int i = parent.indexOfTerm(this);
            if (i >= 0) {
                parent.removeTabAt(i);
            }
        }
        return true;
    }

    public void setTermIcon(Color c, boolean blink) {
        if (parent != null) {
            int i = parent.indexOfTerm(this);
            // The index is -1 once the tab has been removed, so icon updates on a closed panel do
            // nothing.
            if (i >= 0) {
                parent.setIconAt(i, ColorIcon.of(c, blink));
                parent.revalidate();
                parent.repaint();
            }
        }
    }

    private static class MyNLogSPI implements NLogSPI {
        @Override
        public void log(NMsg msg) {
            // Every message is printed with a timestamp to the current NOut output. Only the
            // forward to the progress monitor is skipped for null.
            NOut.out().println(NMsg.ofC("[%s] %s", Instant.now(), msg));
            if (msg != null) {
                NProgressMonitor.of().message(msg);
            }
        }
    }
}
