/*
 * Shows a modal "Code Review Session" window that hosts a ReviewNavigatorPanel over a list of git
 * changes, with a Close button and, if requested, a Stop button. The constructors that take a
 * review folder, synonyms and project id build a CodeReviewManager from them and delegate to the
 * constructors that take a manager; every path ends in init, which builds the panel, icon, buttons
 * and close listener. Callers then call displayDialog, which blocks while the dialog is open and
 * returns the result flag left by whichever handler ended the session.
 */
package net.obnevex.nops.module.gitreview.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.obnevex.nops.NOps;
import net.obnevex.nops.module.git.Synonyms;
import net.obnevex.nops.module.gitreview.CodeReviewManager;
import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NAssert;

public class ReviewNavigatorDialog extends JDialog {

    private ReviewNavigatorPanel navigatorPanel;
    /**
     * Set to true by the Stop handler and by the window-closing handler, and to false by the Close
     * handler; displayDialog reads it once setVisible returns.
     */
    private boolean result;

    public ReviewNavigatorDialog(Frame owner,
                                 NPath reviewFolder,
                                 Synonyms synonyms,
                                 List<NOpsGitChange> changes,
                                 boolean showStopButton, String projectId) {
        this(owner, new CodeReviewManager(reviewFolder, synonyms, projectId), changes, showStopButton);
    }

    public ReviewNavigatorDialog(Frame owner,
                                 CodeReviewManager reviewManager,
                                 List<NOpsGitChange> changes,
                                 boolean showStopButton) {
        // The modal flag is what makes setVisible in displayDialog block until the dialog is
        // disposed.
        super(owner, "Code Review Session", true);
        init(reviewManager, changes, showStopButton);
    }

    public ReviewNavigatorDialog(Dialog owner,
                                 NPath reviewFolder,
                                 Synonyms synonyms,
                                 List<NOpsGitChange> changes,
                                 boolean showStopButton, String projectId) {
        this(owner, new CodeReviewManager(reviewFolder, synonyms, projectId), changes, showStopButton);
    }

    public ReviewNavigatorDialog(Dialog owner,
                                 CodeReviewManager reviewManager,
                                 List<NOpsGitChange> changes,
                                 boolean showStopButton) {
        super(owner, "Code Review Session", true);
        init(reviewManager, changes, showStopButton);
    }

    private void init(CodeReviewManager reviewManager,
                      List<NOpsGitChange> changes,
                      boolean showStopButton) {
        this.navigatorPanel = new ReviewNavigatorPanel(reviewManager);
        navigatorPanel.setChanges(changes);
        // The icon must be found on the NOps class loader; if it is missing, requireNamedNonNull
        // fails with the resource path as the name, so construction fails instead of showing a
        // window with no icon.
        ImageIcon icon = new ImageIcon(NAssert.requireNamedNonNull(NOps.of().javaClassloader().getResource("net/obnevex/nops/ui/nops.png"),"net/obnevex/nops/ui/nops.png"));

        setIconImage(
                icon.getImage()
        );
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(navigatorPanel, BorderLayout.CENTER);

        Box hb = Box.createHorizontalBox();
        // Buttons
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> onCloseThis());
        bottom.add(closeButton);
        hb.add(bottom);
        // The Stop button goes into the same right-aligned panel, after Close, and only when the
        // caller asks for it.
        if (showStopButton) {
            JButton stopButton = new JButton("Stop");
            stopButton.addActionListener(e -> onStopAll());
            bottom.add(stopButton);
            hb.add(bottom);
        }

        getContentPane().add(hb, BorderLayout.SOUTH);

        // The title-bar close disposes the window, and the listener below then routes that to
        // onCancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });
        // pack sizes the window to its preferred size, and the minimum set here keeps it at least
        // 1000 by 700.
        setMinimumSize(new Dimension(1000, 700));
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * The panel's detailed stats are saved before dispose, while the panel is still in place.
     */
    private void onStopAll() {
        result = true;
        navigatorPanel.saveDetailedStats();
        dispose();
    }

    /**
     * Does the same save as Stop but records false.
     */
    private void onCloseThis() {
        result = false;
        navigatorPanel.saveDetailedStats();
        dispose();
    }

    /**
     * Runs from windowClosing (the title-bar close only, not Close or Stop); it records true but
     * does not save the panel's stats.
     */
    private void onCancel() {
        // When cancelled
        result = true;
        dispose();
    }

    public ReviewNavigatorPanel getNavigatorPanel() {
        return navigatorPanel;
    }

    /**
     * Blocks until one of the handlers disposes the modal dialog, then returns the flag.
     */
    public boolean displayDialog() {
        setVisible(true);
        return result;
    }
}
