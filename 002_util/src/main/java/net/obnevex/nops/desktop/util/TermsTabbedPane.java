/*
 * A tabbed pane with its tabs at the bottom, holding TermPanels and opening with a non-closable
 * "Console" tab kept as main. A one-second Swing timer refreshes every panel's icon, so flags set
 * by worker threads become visible on the UI thread. A single right-click on a tab records its
 * index and opens a Clear/Close popup. Close is enabled by that panel's closable flag.
 */
package net.obnevex.nops.desktop.util;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class TermsTabbedPane extends JTabbedPane {
    public TermPanel main;
    /**
     * Holds the tab under the last right-click, or -1 when the click missed every tab.
     */
    private int mouseTabIndex;
    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem closeMenu = new JMenuItem("Close");
    String id;


    public TermsTabbedPane(String id) {
        this.id = id;
        setTabPlacement(JTabbedPane.BOTTOM);
        Timer timer = new Timer(1000, event -> {
            int c = getTabCount();
            for (int i = 0; i < c; i++) {
                Component cc = getComponentAt(i);
                if (cc instanceof TermPanel) {
                    ((TermPanel) cc).updateIcon();
                }
            }
        });
        timer.start();

        JMenuItem clearMenu = new JMenuItem("Clear");
        clearMenu.addActionListener(e -> {
            int i = mouseTabIndex;
            if (i >= 0) {
                findTerm(i).clearTerm();
            }
        });
        popupMenu.add(clearMenu);
        closeMenu.addActionListener(e -> {
            int i = mouseTabIndex;
            // Index 0 is the Console tab created in the constructor, so it can never be closed
            // from the menu. closeTerm may still refuse a running panel.
            if (i > 0) {
                findTerm(i).closeTerm();
            }
        });
        popupMenu.add(closeMenu);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e)) {
                    mouseTabIndex = -1;
                    // All tab bounds are scanned. If none contains the point, the index stays -1
                    // and no menu is shown.
                    for (int i = 0; i < TermsTabbedPane.this.getTabCount(); i++) {
                        if (TermsTabbedPane.this.getBoundsAt(i).contains(e.getPoint())) {
                            mouseTabIndex = i;
                        }
                    }
                    if (mouseTabIndex >= 0) {
                        TermPanel t = findTerm(mouseTabIndex);
                        if (t != null) {
                            closeMenu.setEnabled(t.closable);
                            popupMenu.show(TermsTabbedPane.this, e.getX(), e.getY());
                        }
                    }
                }
            }
        });
        main = addTerm("Console", false);
        main.closable = false;
    }

    /**
     * Returns null for an out-of-range index or a tab whose component is not a TermPanel.
     */
    private TermPanel findTerm(int index) {
        int c = getTabCount();
        if (index >= 0 && index < c) {
            Component cc = getComponentAt(index);
            if (cc instanceof TermPanel) {
                return (TermPanel) cc;
            }
        }
        return null;
    }

    /**
     * Tabs are matched by identity. TermPanel uses the result, where -1 means the panel is no
     * longer in this pane.
     */
    int indexOfTerm(TermPanel t) {
        int c = getTabCount();
        for (int i = 0; i < c; i++) {
            Component cc = getComponentAt(i);
            if (cc == t) {
                return i;
            }
        }
        return -1;
    }

    public TermPanel addTerm(String id, boolean closable) {
        // With pane id "main" and tab id "Build", the panel id is "main/Build", while the tab
        // title stays "Build".
        TermPanel t = new TermPanel(this.id + "/" + id, this, closable);
        addTab(id, t);
        setSelectedIndex(getTabCount() - 1);
        return t;
    }
}
