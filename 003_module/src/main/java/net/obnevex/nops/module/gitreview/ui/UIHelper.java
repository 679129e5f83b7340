package net.obnevex.nops.module.gitreview.ui;

import java.awt.Color;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import net.obnevex.nuts.util.NExceptions;

public class UIHelper {
    // one worker, so that the button actions run in the order they were clicked
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "review-worker");
        t.setDaemon(true);
        return t;
    });

    /** Runs r on the event dispatch thread: at once when already on it, else later. */
    public static void invokeInUi(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Runs s on the event dispatch thread, waits for it and returns its result. */
    public static <T> T callInUi(Supplier<T> s) {
        if (SwingUtilities.isEventDispatchThread()) {
            return s.get();
        }
        FutureTask<T> task = new FutureTask<>(s::get);
        SwingUtilities.invokeLater(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw NExceptions.ofUncheckedException(e.getCause());
        } catch (InterruptedException e) {
            throw NExceptions.ofUncheckedException(e);
        }
    }

    /** Runs r on the background worker. */
    public static void invokeOutOfUi(Runnable r) {
        WORKER.execute(r);
    }

    public static Color darker(Color c, float factor) {
        return scale(c, 1 / factor);
    }

    public static Color brighter(Color c, float factor) {
        return scale(c, factor);
    }

    private static Color scale(Color c, float f) {
        return new Color(Math.min(255, (int) (c.getRed() * f)), Math.min(255, (int) (c.getGreen() * f)),
                Math.min(255, (int) (c.getBlue() * f)), c.getAlpha());
    }
}
