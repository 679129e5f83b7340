/*
 * Presents git changes one at a time for code review: each change's deleted and added lines appear
 * in a read-only syntax area, and the reviewer tags, comments, approves, invalidates or copies an
 * earlier review of identical content. setChanges sorts the changes by commit date, loads and
 * re-saves each one's review record through CodeReviewManager, computes stats and opens the first
 * pending change. Every navigation follows the same order: startLoadingHeavyItem disables
 * controls, the edited reviews are optionally saved, then showChange loads the record and
 * modelToView refreshes labels, list, code and buttons. currentReviews and reviewListModel are
 * kept index-aligned.
 */
package net.obnevex.nops.module.gitreview.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;

import net.obnevex.nops.NOps;
import net.obnevex.nops.module.gitreview.CodeReviewManager;
import net.obnevex.nops.module.gitreview.LoadCommitReviewResult;
import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.QualityTag;
import net.obnevex.nops.module.gitreview.model.ReviewItem;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;
import net.obnevex.nops.module.gitreview.model.ReviewStatus;
import net.obnevex.nops.module.gitreview.report.GitReviewHtmlReporter;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NChronometer;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;

/**
 * Holds one review session: the sorted change list, a cursor into it, and the record being edited
 * for the change under the cursor. Callers feed it with setChanges and can switch the destructive
 * controls with setEditEnabled.
 */
public class ReviewNavigatorPanel extends JPanel {

    /**
     * Shared palette for prepareButton and the status colors; public static, so the public
     * prepareButton overload can be used with these colors from outside this panel.
     */
    public final static Color ORANGE = new Color(0xFFA500);
    public final static Color CYAN = new Color(0x00CED1);
    public final static Color PINK = new Color(0xFF69B4);
    public final static Color GREEN = new Color(0x0CB371);
    public final static Color BLUE = new Color(0x187BCD);
    public final static Color YELLOW = new Color(0xFFD700);
    public final static Color DARK_RED = new Color(0x8B0000);


    // Left: Code display
    private final JLabel timeLabel;
    private final JLabel filePathLabel;
    private final JLabel authorLabel;
    private final JLabel statusIconLabel;
    private final JProgressBar progressBar;
    private final RSyntaxTextArea codeArea;
    /**
     * Created at declaration because createHintComponent adds it during setupLayout, whereas
     * reviewHintShow only comes into existence inside createHintComponent and so cannot be final.
     */
    private final JLabel reviewHintLabel = new JLabel();
    /**
     * Runs doReviewHintCopy; showReviewHint enables it and hideReviewHint or startLoadingHeavyItem
     * disable it, so it is usable only while a same-content hint is on screen.
     */
    private JButton reviewHintCopyButton;
    private JButton reviewHintShow;

    // Right: Input + Review list
    private final JLabel positionLabel;
    /**
     * Holds the display strings of currentReviews, one entry per ReviewItem at the same index;
     * add, delete, edit and modelToView all update both so list selection indices also address
     * currentReviews.
     */
    private final DefaultListModel<String> reviewListModel;
    private final JList<String> reviewList;
    private final JComboBox<String> tagCombo;
    private final JTextArea commentField;

    // Navigation
    private final JButton nextButton;
    private final JButton nextObsButton;
    private final JButton nextPendingButton;
    private final JButton lastButton;
    private final JButton firstButton;
    private final JButton prevObsButton;
    private final JButton prevButton;
    private final JButton prevPendingButton;

    // Actions
    private final JButton approveButton;
    private final JButton skipButton;
    private final JButton saveButton;
    private final JButton rearmButton;
    private final JButton rearmAllButton;
    private final JButton deleteReviewButton;
    private final JButton editReviewButton;
    private final JButton generateReportButton;
    /**
     * Value labels filled by updateStatusIndicators from currentStats; stats_byTag follows
     * QualityTag.values() order, matching the index order of currentStats.byTag.
     */
    private JLabel stats_total;
    private JLabel stats_comments;
    private JLabel stats_reviewed;
    private JLabel stats_commented;
    private JLabel stats_pending;
    private JLabel[] stats_byTag;
    /**
     * Recomputed over the whole change list in setChanges and again on each modelToView;
     * updatePositionLabel uses its total as the denominator and updateStatusIndicators reads it
     * without a null check.
     */
    CodeReviewManager.Stat currentStats;

    private final CodeReviewManager reviewManager;
    /**
     * The panel's own sorted copy of the list given to setChanges; currentIndex, showChange and
     * the reviewManager find*Index calls all use positions in this list.
     */
    private List<NOpsGitChange> changes = new ArrayList<>();
    /**
     * -1 means nothing is shown; after a successful showChange it lies between 0 and
     * changes.size() - 1.
     */
    private int currentIndex = -1;

    /**
     * Record for currentChange as returned by loadCommitReviewResult; its status and reviews are
     * changed in place and written back by saveCurrentReviewsOnly. null when nothing is shown,
     * which someCurrentReview tests.
     */
    private ReviewRecord currentReviewRecord = null;
    /**
     * Last load result; besides the record it carries the same-content hash, timestamp, reviews
     * and validated flag used by the hint and by doReviewHintCopy.
     */
    private LoadCommitReviewResult currentLoadCommitReviewResult = null;
    private NOpsGitChange currentChange = null;
    /**
     * Working copy edited through the form; it is copied into currentReviewRecord.reviews only
     * when saved, and showChange reloads the record, so unsaved deletions and edits are dropped
     * when a change is shown again without saving.
     */
    private List<ReviewItem> currentReviews = new ArrayList<>();
    /**
     * Read by updateNavigationState to show and enable the invalidate, invalidate-all and delete
     * buttons.
     */
    private boolean editEnabled = true;



    /**
     * Every component must exist before setupLayout places it and setupListeners wires it; resetUI
     * runs last so the panel shows the empty state until setChanges supplies changes.
     */
    public ReviewNavigatorPanel(CodeReviewManager reviewManager) {
        this.reviewManager = reviewManager;

        // Initialize components
        this.codeArea = new RSyntaxTextArea(20, 80);
        this.codeArea.setSyntaxEditingStyle(RSyntaxTextArea.SYNTAX_STYLE_JAVA);
        this.codeArea.setCodeFoldingEnabled(true);
        this.codeArea.setAntiAliasingEnabled(true);
        try {
            // Loads the dark theme from the classpath; an IOException leaves the area with its
            // default colors.
            Theme theme = Theme.load(NOps.of().javaClassloader().getResourceAsStream("org/fife/ui/rsyntaxtextarea/themes/dark.xml"));
            theme.apply(codeArea);
        } catch (IOException e) {
            // ignore
        }
        // Read-only because the text is a generated diff view built by updateCodeDisplay, not the
        // file itself.
        this.codeArea.setEditable(false);

        this.filePathLabel = new JLabel();
        filePathLabel.setFont(filePathLabel.getFont().deriveFont(Font.BOLD, 14));
        filePathLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
        filePathLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A click copies the current change's file path to the system clipboard; with no record
        // loaded the click does nothing.
        filePathLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (someCurrentReview()) {
                    String path = currentChange.filePath;
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(path), null);
                }
            }
        });

        this.timeLabel = new JLabel();
        timeLabel.setFont(timeLabel.getFont().deriveFont(Font.BOLD, 14));
        timeLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
        timeLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Copies the commit date in the same text formatDate produces for the label.
        timeLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (someCurrentReview()) {
                    String value = formatDate(currentChange.commitDate);
                    Toolkit.getDefaultToolkit().getSystemClipboard()
                            .setContents(new StringSelection(value), null);
                }
            }
        });
        this.authorLabel = new JLabel();
        this.authorLabel.setFont(this.authorLabel.getFont().deriveFont(Font.ITALIC, 14));
        this.authorLabel.setForeground(Color.GRAY);
        this.statusIconLabel = new JLabel("\u2753");
        this.statusIconLabel.setFont(this.statusIconLabel.getFont().deriveFont(18f));

        // Range 0 to 100 so currentStats.completedPercent can be set directly; the painted string
        // is replaced by the "% done" text in updateStatusIndicators.
        this.progressBar = new JProgressBar(0, 100);

        progressBar.setStringPainted(true);


        this.reviewListModel = new DefaultListModel<>();
        this.reviewList = new JList<>(reviewListModel);
        // Single selection because delete and edit act on the one index from getSelectedIndex.
        this.reviewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        this.tagCombo = new JComboBox<>();
        // The combo holds labels only; addReview and tryAddReview map the selected label back with
        // QualityTag.fromLabel and add nothing when that returns null.
        for (QualityTag tag : QualityTag.values()) {
            tagCombo.addItem(tag.label);
        }

        this.commentField = new JTextArea();
        this.positionLabel = new JLabel(" ");

        this.prevButton = createNavigationButton("<");
        this.prevPendingButton = createNavigationButton("< Pending");
        this.prevObsButton = createNavigationButton("< Comment");
        this.firstButton = createNavigationButton("<<");
        this.lastButton = createNavigationButton(">>");
        this.nextButton = createNavigationButton(">");
        this.nextPendingButton = createNavigationButton("Pending >");
        this.nextObsButton = createNavigationButton("Comment >");

        // createNavigationButton is reused here only for its small bold font; prepareButton then
        // adds the colors and hover behavior.
        this.approveButton = createNavigationButton("\u2705 Validate");
        prepareButton(this.approveButton, Color.BLACK, GREEN);
        this.skipButton = createNavigationButton("Skip >");
        prepareButton(this.skipButton, Color.BLACK, BLUE);
        this.reviewHintCopyButton = new JButton("Copy");
        prepareButton(this.reviewHintCopyButton, Color.BLACK, PINK);

        this.saveButton = createNavigationButton("\ud83d\udcbe Save");
        prepareButton(this.saveButton, Color.BLACK, CYAN);
        this.rearmButton = createNavigationButton("\ud83d\udd04 Invalidate");
        prepareButton(this.rearmButton, Color.BLACK, ORANGE);
        this.rearmAllButton = createNavigationButton("\ud83d\udd04 Invalidate All");
        this.deleteReviewButton = createNavigationButton("\ud83d\uddd1\ufe0f Delete");
        this.editReviewButton = createNavigationButton("\u270f\ufe0f Edit");
        this.generateReportButton = createNavigationButton("\ud83d\udcca Report");


        // setupListeners disables delete and edit, and resetUI calls updateNavigationState, which
        // touches every button, so both must follow construction of all components.
        setupLayout();
        setupListeners();
        setupKeyboardShortcuts();

        // Initial UI state
        resetUI();
    }

    /**
     * Applies a bold 10pt font; shared by navigation and action buttons.
     */
    private static JButton createNavigationButton(String text) {
        JButton jButton = new JButton(text);
        jButton.setFont(jButton.getFont().deriveFont(Font.BOLD, 10f));
        return jButton;
    }

    public boolean isEditEnabled() {
        return editEnabled;
    }

    /**
     * Returns this for chaining. The flag is applied by updateNavigationState, which runs on the
     * next resetUI or displayed change; updateUI here is the inherited Swing look-and-feel
     * refresh.
     */
    public ReviewNavigatorPanel setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
        updateUI();
        return this;
    }

    /**
     * True only with two or more changes; with zero or one, updateNavigationState hides every
     * navigation button.
     */
    public boolean isListOfChanges() {
        return changes != null && changes.size() > 1;
    }

    /**
     * Produces date, 24-hour time and the full English weekday name in the JVM default zone; null
     * gives an empty string so the label and the clipboard copy stay blank.
     */
    private String formatDate(Instant commitDate) {
        if (commitDate == null) {
            return "";
        }
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss EEEE", Locale.ENGLISH)
                .withZone(ZoneId.systemDefault());
        return dtf.format(commitDate);
    }

    /**
     * Copies the input (null becomes empty) so later changes to the caller's list do not affect
     * the panel, then orders it oldest first.
     */
    public void setChanges(List<NOpsGitChange> changes) {
        NChronometer nChronometer = NChronometer.of();
        this.changes = changes != null ? new ArrayList<>(changes) : new ArrayList<>();
        // Ascending by commitDate with null dates first; for example dates [t2, null, t1] with t1
        // before t2 become [null, t1, t2].
        this.changes.sort((a, b) -> {
            Instant date1 = a.commitDate;
            Instant date2 = b.commitDate;
            if (date1 == null && date2 == null) return 0;
            if (date1 == null) return -1;
            if (date2 == null) return 1;
            return date1.compareTo(date2);
        });
        // Loads each change's record and immediately saves it back with its change, so every
        // change has a stored record before stats are computed; this costs one load and one save
        // per change.
        for (NOpsGitChange change : this.changes) {
            LoadCommitReviewResult loaded = reviewManager.loadCommitReviewResult(change);
            reviewManager.saveReview(loaded.currentReviewRecord, change);
        }
        NLog.ofScoped(getClass()).log(NMsg.ofC("Loaded %s git changing into ui in %s...", this.changes.size(), nChronometer.stop().duration()));
        // Restarted so the second log line measures only computeStats.
        nChronometer.start();
        currentStats = reviewManager.computeStats(this.changes);
        NLog.ofScoped(getClass()).log(NMsg.ofC("Computed stats in %s...", nChronometer.stop().duration()));

        // navigate to first non-reviewed or last
        navigateToFirstPendingOrLast();
    }

    /**
     * Returns a copy so callers cannot reorder or shrink the list that currentIndex points into.
     */
    public List<NOpsGitChange> getChanges() {
        return new ArrayList<>(changes);
    }

    private void updateSelectedIndex(int i) {
        currentIndex = i;
        if (i >= 0 && i < reviewListModel.getSize()) {
            reviewList.setSelectedIndex(i);
        }
    }

    /**
     * Linear scan using isCommitReviewed; for example with states [reviewed, pending, pending] it
     * shows index 1, and with three reviewed changes it shows index 2. An empty list goes through
     * showChange(-1) to the reset view.
     */
    private void navigateToFirstPendingOrLast() {
        NChronometer nChronometer = NChronometer.of();
        if (changes.isEmpty()) {
            showChange(-1);
            return;
        }
        int firstPendingIndex = -1;
        for (int i = 0; i < changes.size(); i++) {
            NOpsGitChange change = changes.get(i);
            if (!reviewManager.isCommitReviewed(change)) {
                firstPendingIndex = i;
                break;
            }
        }

        if (firstPendingIndex != -1) {
            showChange(firstPendingIndex);
        } else {
            // all reviewed -> go to last
            showChange(changes.size() - 1);
        }
        NLog.ofScoped(getClass()).log(NMsg.ofC("Computed stats in %s", nChronometer.stop().duration()));
    }

    /**
     * Any index outside the list, including -1, clears cursor, record and change and shows the
     * reset view; currentLoadCommitReviewResult keeps its last value in that case.
     */
    private void showChange(int index) {
        if (index < 0 || index >= changes.size()) {
            currentIndex = -1;
            currentReviewRecord = null;
            this.currentChange = null;
            UIHelper.invokeInUi(this::resetUI);
            return;
        }
        currentIndex = index;
        this.currentChange = changes.get(currentIndex);
        // Reloads from reviewManager on every call, even for the same index, so the view reflects
        // stored state and unsaved edits to currentReviews are replaced.
        LoadCommitReviewResult r = reviewManager.loadCommitReviewResult(currentChange);
        this.currentLoadCommitReviewResult = r;
        currentReviewRecord = r.currentReviewRecord;
        // Model fields are set before modelToView is handed to UIHelper.invokeInUi, so code right
        // after showChange, such as the loop in navigateNextPending, already sees the new record.
        UIHelper.invokeInUi(this::modelToView);
    }

    private void modelToView() {
        // copySupported decides whether the hint is shown; substring(0, 8) needs a hash of at
        // least 8 characters and Instant.parse needs the timestamp as ISO-8601 text, or these
        // lines throw.
        if (currentLoadCommitReviewResult != null && currentLoadCommitReviewResult.copySupported()) {
            String previousCommit = currentLoadCommitReviewResult.sameContentReviewHash.substring(0, 8);
            String previousDate = formatDate(
                    Instant.parse(currentLoadCommitReviewResult.sameContentReviewTimestamp)
            );
            // The finding shown is the tag name of the first same-content review, or APPROVED when
            // that list is null or empty.
            String prevTag = currentLoadCommitReviewResult.sameContentReviews != null && !currentLoadCommitReviewResult.sameContentReviews.isEmpty() ?
                    currentLoadCommitReviewResult.sameContentReviews.stream().findFirst().get().tag.name()
                    : "APPROVED";
            String text = String.format(
                    "\ud83d\udca1 Previously reviewed in commit %s on %s" +
                            "\nLast finding: %s",
                    previousCommit, previousDate, prevTag
            );
            showReviewHint(text);
        } else {
            hideReviewHint();
        }
        // Both collections are cleared and refilled together so each list row keeps the index of
        // its ReviewItem.
        currentReviews.clear();
        reviewListModel.clear();
        if (currentReviewRecord != null && currentReviewRecord.reviews != null) {
            currentReviews.addAll(currentReviewRecord.reviews);
            for (ReviewItem item : currentReviews) {
                reviewListModel.addElement(item.toDisplayString());
            }
        }
        // Stats are recomputed over all changes for every displayed change; updateStatusIndicators
        // reads currentStats, so the refresh of code, status, buttons and comment field is queued
        // after that assignment.
        UIHelper.invokeInUi(new Runnable() {
            @Override
            public void run() {
                currentStats=reviewManager.computeStats(changes);
                UIHelper.invokeInUi(() -> {
                    updateCodeDisplay();
                    updateStatusIndicators();
                    updateNavigationState();
                    // Drops any leftover comment text so it is not carried into the next change.
                    commentField.setText("");
                });
            }
        });
    }

    /**
     * Delegates to reviewManager with the full sorted list.
     */
    public void saveDetailedStats() {
        reviewManager.saveDetailedStats(changes);
    }

    public CodeReviewManager getReviewManager() {
        return reviewManager;
    }

    /**
     * Builds the hint row and creates reviewHintShow, so showReviewHint and hideReviewHint can
     * only run once setupLayout has called this.
     */
    private JComponent createHintComponent() {
        Box b = Box.createHorizontalBox();
        b.add(reviewHintLabel);
        reviewHintShow = new JButton("show...");
        b.add(reviewHintShow);
        reviewHintShow.addActionListener(e -> {
            doReviewHintShow();
        });
        return b;
    }

    /**
     * Replaces the current reviews with copy() of each same-content review, or an empty list when
     * there are none; the ternary binds the stream only to the non-null branch.
     */
    private void doReviewHintCopy() {
        currentReviewRecord.reviews = currentLoadCommitReviewResult.sameContentReviews == null ? new ArrayList<>() : new ArrayList<>(currentLoadCommitReviewResult.sameContentReviews)
                .stream().map(x -> x.copy()).collect(Collectors.toList());
        // Rebinds the record to the current commit, change hash, path and added line numbers so it
        // is stored for this change rather than the earlier one.
        currentReviewRecord.commitHash = currentChange.commitHash;
        currentReviewRecord.changeHash = currentChange.changeHash;
        currentReviewRecord.filePath = currentChange.filePath;
        currentReviewRecord.lineNumbers = new ArrayList<>(currentChange.addedLineNumbers);
        // Marks it REVIEWED only when the earlier review was validated; otherwise the current
        // status is kept.
        currentReviewRecord.status =currentLoadCommitReviewResult.sameContentReviewValidated?ReviewStatus.REVIEWED:currentReviewRecord.status;
        reviewManager.saveReview(currentReviewRecord);
        // Passes false because the record was just saved; that also skips tryAddReview, so text
        // typed in the comment field is not added here.
        navigateNext(false);
    }

    private void doReviewHintShow() {
        // Opens a ReviewNavigatorDialog with a null owner over only the changes whose changeHash
        // equals the earlier review's hash.
        ReviewNavigatorDialog dialog = new ReviewNavigatorDialog((JFrame) null, reviewManager, changes.stream().filter(x -> Objects.equals(x.changeHash, currentLoadCommitReviewResult.sameContentReviewHash)).collect(Collectors.toList()), false);
        dialog.displayDialog();
    }

    /**
     * Code panel goes in CENTER and takes the remaining space; the input side goes EAST and
     * navigation SOUTH.
     */
    private void setupLayout() {
        setLayout(new BorderLayout());

        // Top: time, file path, author, status and hint
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(timeLabel, BorderLayout.NORTH);
        topPanel.add(filePathLabel, BorderLayout.CENTER);
        topPanel.add(authorLabel, BorderLayout.EAST);
        topPanel.add(statusIconLabel, BorderLayout.WEST);
        topPanel.add(createHintComponent(), BorderLayout.SOUTH);
        topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Center: Code area
        JScrollPane codeScroll = new JScrollPane(codeArea);
        JPanel codePanel = new JPanel(new BorderLayout());
        codePanel.add(topPanel, BorderLayout.NORTH);
        codePanel.add(codeScroll, BorderLayout.CENTER);

        add(codePanel, BorderLayout.CENTER);

        // Right: Input form
        JPanel rightPanel = new JPanel(new BorderLayout());
        // Width 480 is the preferred width; the 0 height leaves the height to BorderLayout.
        rightPanel.setPreferredSize(new Dimension(480, 0));

        // Input form (top)
        JPanel inputForm = createInputForm();
        rightPanel.add(inputForm, BorderLayout.NORTH);

        // Review list (center)
        rightPanel.add(new JScrollPane(reviewList), BorderLayout.CENTER);

        // Stacks the review-item buttons, the save/approve buttons and the stats grid under the
        // review list.
        Box vbox = Box.createVerticalBox();

        // Review buttons, action buttons and stats (bottom)
        rightPanel.add(vbox, BorderLayout.SOUTH);

        JPanel reviewBtns = new JPanel(new FlowLayout());
        reviewBtns.add(editReviewButton);
        reviewBtns.add(deleteReviewButton);
        vbox.add(reviewBtns);

        JPanel saveBtns = new JPanel(new FlowLayout());
        saveBtns.add(approveButton);
        saveBtns.add(skipButton);
        saveBtns.add(reviewHintCopyButton);
        saveBtns.add(saveButton);
        saveBtns.add(rearmButton);
        vbox.add(saveBtns);
        vbox.add(createStatPanel());


        add(rightPanel, BorderLayout.EAST);

        // Bottom: Navigation + Progress
        JPanel bottomPanel = new JPanel(new BorderLayout());

        // Navigation buttons
        JPanel progressNav = new JPanel(new BorderLayout());
        JPanel navPanel = new JPanel(new FlowLayout());
        navPanel.add(firstButton);
        navPanel.add(prevObsButton);
        navPanel.add(prevPendingButton);
        navPanel.add(prevButton);
        navPanel.add(positionLabel);
        navPanel.add(nextButton);
        navPanel.add(nextPendingButton);
        navPanel.add(nextObsButton);
        navPanel.add(lastButton);

        progressNav.add(navPanel, BorderLayout.CENTER);
        progressNav.add(progressBar, BorderLayout.SOUTH);
        bottomPanel.add(progressNav, BorderLayout.CENTER);

        Box genbtns = Box.createHorizontalBox();
        genbtns.add(rearmAllButton);
        genbtns.add(generateReportButton);

        bottomPanel.add(genbtns, BorderLayout.EAST);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Rows 0 to 4 hold the fixed stats and tag rows start at 5 in QualityTag.values() order; for
     * example with three tags the tag rows are 5, 6 and 7.
     */
    private JPanel createStatPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);

        stats_total = prepareStatLabel(p, "Total", 0);
        stats_reviewed = prepareStatLabel(p, "Reviewed", 1);
        stats_comments = prepareStatLabel(p, "Comments", 2);
        stats_commented = prepareStatLabel(p, "Commented", 3);
        stats_pending = prepareStatLabel(p, "Pending", 4);
        stats_byTag = new JLabel[QualityTag.values().length];
        for (int i = 0; i < QualityTag.values().length; i++) {
            stats_byTag[i] = prepareStatLabel(p, QualityTag.values()[i].label, 5 + i);
        }
        return p;
    }

    /**
     * Puts the title in column 0 and a value label filling column 1 on row i, and returns the
     * value label for later updates.
     */
    private JLabel prepareStatLabel(JPanel p, String title, int i) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = i;
        gbc.anchor = GridBagConstraints.WEST;
        p.add(new JLabel(title + ":"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel c = new JLabel();
        p.add(c, gbc);
        return c;
    }

    /**
     * The tag row and comment label use the grid; the comment area goes in the BorderLayout center
     * so it can grow, and the Add button in SOUTH calls addReview, which saves at once.
     */
    private JPanel createInputForm() {
        JPanel form = new JPanel(new BorderLayout());

        JPanel f = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        f.add(new JLabel("Tag:"), gbc);

        gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        f.add(tagCombo, gbc);

        // Do not use GridBagLayout for text areas, as they will be constrained
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(2, 2, 2, 2);
        f.add(new JLabel("Comment:"), gbc);


        form.add(f, BorderLayout.NORTH);

        JScrollPane scrollableTextArea = new JScrollPane(commentField);
        // Keeps the comment area at least 100 by 200 pixels.
        scrollableTextArea.setMinimumSize(new Dimension(100, 200));
        form.add(scrollableTextArea, BorderLayout.CENTER);
        Box box = Box.createHorizontalBox();
        JButton addButton = new JButton("Add");
        addButton.addActionListener(e -> addReview());
        box.add(addButton);
        form.add(addButton, BorderLayout.SOUTH);

        return form;
    }

    /**
     * Shows neutral gray and zero progress when nothing is loaded; otherwise reads
     * currentReviewRecord.status directly, relying on showChange setting the record together with
     * the change.
     */
    private void updateStatusIndicators() {
        if (currentChange == null) {
            statusIconLabel.setText("\u2753");
            statusIconLabel.setForeground(Color.GRAY);
            progressBar.setValue(0);
            positionLabel.setForeground(UIManager.getColor("Label.foreground"));
            return;
        }

        NOpsGitChange cur = currentChange;

        boolean isReviewed = currentReviewRecord.status == ReviewStatus.REVIEWED;

        filePathLabel.setOpaque(true);
        filePathLabel.setFont(filePathLabel.getFont().deriveFont(Font.PLAIN, 12));

        if (isReviewed) {
            statusIconLabel.setForeground(GREEN);
            statusIconLabel.setText("\u2611");
            filePathLabel.setBackground(GREEN);
            filePathLabel.setForeground(Color.DARK_GRAY); // dark gray
        } else {
            statusIconLabel.setForeground(YELLOW);
            statusIconLabel.setText("\u26a0\ufe0f");
            filePathLabel.setBackground(Color.YELLOW);
            filePathLabel.setForeground(Color.DARK_GRAY);
        }

        // Joins name and bracketed email, either of which may be null; for example a null name
        // with email e gives " <e>", and both null gives an empty label.
        String author = cur.authorName != null ? cur.authorName : "";
        if (cur.authorEmail != null) {
            author += " <" + cur.authorEmail + ">";
        }
        authorLabel.setText(author.isEmpty() ? "" : "\ud83d\udc64 " + author);
        timeLabel.setText(formatDate(cur.commitDate));
        progressBar.setValue(currentStats.completedPercent);
        progressBar.setString(String.format("%d%% done", currentStats.completedPercent));
        // The position label turns dark red while any change in the whole list is pending and
        // green once none are.
        if (currentStats.pending > 0) {
            positionLabel.setForeground(DARK_RED);
        } else {
            positionLabel.setForeground(GREEN);
        }
        stats_total.setText(String.valueOf(currentStats.total));
        stats_commented.setText(String.valueOf(currentStats.commented));
        stats_comments.setText(String.valueOf(currentStats.comments));
        stats_reviewed.setText(String.valueOf(currentStats.reviewed));
        stats_pending.setText(String.valueOf(currentStats.pending));
        // stats_byTag and currentStats.byTag are both indexed by QualityTag order.
        for (int i = 0; i < stats_byTag.length; i++) {
            stats_byTag[i].setText(String.valueOf(currentStats.byTag[i]));
        }
    }

    /**
     * Shows a 1-based position over currentStats.total; for example currentIndex 4 with a total of
     * 10 shows "5 / 10".
     */
    private void updatePositionLabel() {
        if (changes.isEmpty()) {
            positionLabel.setText("No changes");
        } else {
            positionLabel.setText(String.format("%d / %d", currentIndex + 1, this.currentStats.total));
        }
    }

    /**
     * Navigation and approve actions run through UIHelper.invokeOutOfUi, while delete, edit,
     * report and invalidate-all run inside the listener itself. Save means save then advance, and
     * Skip also saves before jumping to the next pending change.
     */
    private void setupListeners() {
        firstButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigateFirst(true)));
        lastButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigateLast(true)));
        prevPendingButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigatePrevPending(true)));
        prevButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigatePrev(true)));
        nextButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigateNext(true)));
        nextPendingButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigateNextPending(true)));
        prevObsButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigatePrevCommented(true)));
        nextObsButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigateNextCommented(true)));

        approveButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> approveCurrent(true)));
        skipButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigateNextPending(true)));
        saveButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> navigateNext(true)));
        deleteReviewButton.addActionListener(e -> deleteSelectedReview());
        editReviewButton.addActionListener(e -> editSelectedReview());
        generateReportButton.addActionListener(e -> generateHtmlReport());
        rearmButton.addActionListener(e -> UIHelper.invokeOutOfUi(this::rearmCurrent));
        rearmAllButton.addActionListener(e -> rearmAllReviews());
        reviewHintCopyButton.addActionListener(e -> UIHelper.invokeOutOfUi(() -> doReviewHintCopy()));

        reviewList.addListSelectionListener(this::onReviewSelected);

        // Enable/disable buttons
        deleteReviewButton.setEnabled(false);
        editReviewButton.setEnabled(false);
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes the shortcuts fire while focus is in any child, such as the
     * comment area. These actions call the navigation methods directly rather than through
     * invokeOutOfUi, and Ctrl+S saves then advances like the Save button.
     */
    private void setupKeyboardShortcuts() {
        InputMap im = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = getActionMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK), "next");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK), "prev");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "nextPending");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "prevPending");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK), "first");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK), "last");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "save");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "approve");

        am.put("next", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateNext(true);
            }
        });
        am.put("prev", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigatePrev(true);
            }
        });
        am.put("nextPending", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateNextPending(true);
            }
        });
        am.put("prevPending", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigatePrevPending(true);
            }
        });
        am.put("first", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateFirst(true);
            }
        });
        am.put("last", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                navigateLast(true);
            }
        });
        am.put("save", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveCurrentReviews();
            }
        });
        am.put("approve", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                approveCurrent(true);
            }
        });
    }

    private void updateCodeDisplay() {
        if (currentChange == null) {
            filePathLabel.setText("No changes to review.");
            codeArea.setText("");
            updatePositionLabel();
            return;
        }

        NOpsGitChange change = currentChange;
        filePathLabel.setText("\ud83d\udcc4 " + change.filePath);

        // Build diff view: - for deleted, + for added
        StringBuilder sb = new StringBuilder();
        if (change.deletedLines != null && !change.deletedLines.isEmpty()) {
            List<String> deleted = change.deletedLines;
            for (int i = 0; i < deleted.size(); i++) {
                String line = deleted.get(i);
                Object lineNo = (change.removedLineNumbers != null && i < change.removedLineNumbers.size())
                        ? formatLineNumber(change.removedLineNumbers.get(i))
                        : "";
                sb.append("[").append(lineNo).append("]").append("- ").append(line).append("\n");
            }
        }

        if (change.addedLines != null) {
            List<String> added = change.addedLines;
            for (int i = 0; i < added.size(); i++) {
                String line = added.get(i);
                Object lineNo = (change.addedLineNumbers != null && i < change.addedLineNumbers.size())
                        ? formatLineNumber(change.addedLineNumbers.get(i))
                        : "";
                sb.append("[").append(lineNo).append("]").append("+ ").append(line).append("\n");
            }
        }

        codeArea.setText(sb.toString());
        // Moves the caret to the start so the view scrolls to the top for each new change.
        codeArea.setCaretPosition(0);
        updatePositionLabel();
    }

    /**
     * Pads to at least four digits; for example 7 gives 0007, and numbers above 9999 print in
     * full.
     */
    private String formatLineNumber(int i) {
        return String.format("%04d", i);
    }

    /**
     * Also re-enables the copy button, which startLoadingHeavyItem disabled.
     */
    private void showReviewHint(String text) {
        reviewHintLabel.setText(text);
        reviewHintLabel.setForeground(Color.GRAY);
        reviewHintLabel.setFont(reviewHintLabel.getFont().deriveFont(Font.ITALIC, 12f));
        reviewHintCopyButton.setEnabled(true);
        reviewHintShow.setVisible(true);
    }

    private void hideReviewHint() {
        reviewHintLabel.setText("");
        reviewHintCopyButton.setEnabled(false);
        reviewHintShow.setVisible(false);
    }

    /**
     * Previous and first need an index above 0; next and last need one below size - 1. Approve is
     * offered only for non-REVIEWED records and invalidate only for non-PENDING ones.
     */
    private void updateNavigationState() {
        boolean hasChange = !changes.isEmpty() && currentIndex >= 0;
        prevButton.setEnabled(hasChange && currentIndex > 0);
        nextButton.setEnabled(hasChange && currentIndex < changes.size() - 1);
        firstButton.setEnabled(hasChange && currentIndex > 0);
        lastButton.setEnabled(hasChange && currentIndex < changes.size() - 1);
        approveButton.setEnabled(hasChange && currentReviewRecord != null && currentReviewRecord.status != ReviewStatus.REVIEWED);
        saveButton.setEnabled(hasChange && currentReviewRecord != null);
        skipButton.setEnabled(hasChange);
        rearmButton.setEnabled(hasChange && currentReviewRecord != null && currentReviewRecord.status != ReviewStatus.PENDING);
        nextObsButton.setEnabled(currentIndex < changes.size() - 1);
        nextPendingButton.setEnabled(currentIndex < changes.size() - 1);
        prevObsButton.setEnabled(currentIndex > 0);
        prevPendingButton.setEnabled(currentIndex > 0);
        boolean listOfChange = isListOfChanges();
        nextButton.setVisible(listOfChange);
        nextObsButton.setVisible(listOfChange);
        nextPendingButton.setVisible(listOfChange);
        prevButton.setVisible(listOfChange);
        prevObsButton.setVisible(listOfChange);
        prevPendingButton.setVisible(listOfChange);
        firstButton.setVisible(listOfChange);
        lastButton.setVisible(listOfChange);
        // These lines run after the status-based settings, so editEnabled decides the final
        // enabled and visible state of rearmButton, rearmAllButton and deleteReviewButton.
        rearmAllButton.setVisible(isEditEnabled());
        rearmAllButton.setEnabled(isEditEnabled());
        deleteReviewButton.setEnabled(isEditEnabled());
        deleteReviewButton.setVisible(isEditEnabled());
        rearmButton.setEnabled(isEditEnabled());
        rearmButton.setVisible(isEditEnabled());
    }

    /**
     * Disables delete and edit after updateNavigationState, since that method enables delete
     * whenever editing is on even with no review selected.
     */
    private void resetUI() {
        codeArea.setText("No changes to review.");
        positionLabel.setText("");
        reviewListModel.clear();
        currentReviews.clear();
        commentField.setText("");
        updateNavigationState();
        deleteReviewButton.setEnabled(false);
        editReviewButton.setEnabled(false);
    }

    /**
     * Disables the action and navigation buttons while a change loads; they return through
     * updateNavigationState and showReviewHint in the next refresh, and edit only when a review is
     * selected again.
     */
    public void startLoadingHeavyItem() {
        approveButton.setEnabled(false);
        saveButton.setEnabled(false);
        skipButton.setEnabled(false);
        reviewHintCopyButton.setEnabled(false);
        deleteReviewButton.setEnabled(false);
        editReviewButton.setEnabled(false);
        prevButton.setEnabled(false);
        prevObsButton.setEnabled(false);
        prevPendingButton.setEnabled(false);
        nextButton.setEnabled(false);
        nextObsButton.setEnabled(false);
        nextPendingButton.setEnabled(false);
        firstButton.setEnabled(false);
        lastButton.setEnabled(false);
        rearmAllButton.setEnabled(false);
    }

    /**
     * With save true, pending comment text and the current status are written before the cursor
     * moves; the same pattern holds for every navigate method below.
     */
    private void navigateFirst(boolean save) {
        startLoadingHeavyItem();
        if (save) {
            saveCurrentReviewsOnly();
        }
        showChange(0);
    }

    private void navigateLast(boolean save) {
        startLoadingHeavyItem();
        if (save) {
            saveCurrentReviewsOnly();
        }
        showChange(changes.size() - 1);
    }

    private void navigatePrev(boolean save) {
        startLoadingHeavyItem();
        if (save) {
            saveCurrentReviewsOnly();
        }
        // showing the same change again ends the loading state when there is nowhere to go
        showChange(currentIndex > 0 ? currentIndex - 1 : currentIndex);
    }

    /**
     * At the last index the same change is shown again; with currentIndex -1 and a non-empty list,
     * -1 is below size - 1, so index 0 is shown.
     */
    private void navigateNext(boolean save) {
        startLoadingHeavyItem();
        if (save) {
            saveCurrentReviewsOnly();
        }
        showChange(currentIndex < changes.size() - 1 ? currentIndex + 1 : currentIndex);
    }

    /**
     * With no current change it falls back to the first pending or last change.
     */
    private void navigateNextPending(boolean save) {
        startLoadingHeavyItem();
        if (save) {
            saveCurrentReviewsOnly();
        }
        if (currentIndex < 0) {
            // no current selection
            navigateToFirstPendingOrLast();
            return;
        }
        int index;
        // Searches from the current index and shows the hit; the loop repeats while the freshly
        // loaded record is not PENDING and the cursor moved. For example a hit at 7 whose record
        // loads as REVIEWED searches again from 7. A result of -1 re-shows the current change and
        // stops.
        do {
            index = currentIndex;

            int next = reviewManager.findNextPendingIndex(currentIndex, changes);
            if (next == -1) { // no more pending
                showChange(currentIndex);
                return;
            }
            showChange(next);
        } while (this.currentLoadCommitReviewResult.currentReviewRecord.status != ReviewStatus.PENDING && index != currentIndex);
    }

    private void navigateNextCommented(boolean save) {
        startLoadingHeavyItem();
        if (save) {
            saveCurrentReviewsOnly();
        }
        if (currentIndex < 0) {
            // no current selection
            navigateToFirstPendingOrLast();
            return;
        }
        // A result of -1 re-shows the current change, which also ends the loading state; the same
        // applies in the two methods below.
        int next = reviewManager.findNextCommentedIndex(currentIndex, changes);
        showChange(next != -1 ? next : currentIndex);
    }

    private void navigatePrevCommented(boolean save) {
        startLoadingHeavyItem();
        if (save) {
            saveCurrentReviewsOnly();
        }
        if (currentIndex < 0) {
            // no current selection
            navigateToFirstPendingOrLast();
            return;
        }
        int prev = reviewManager.findPreviousCommentedIndex(currentIndex, changes);
        showChange(prev != -1 ? prev : currentIndex);
    }

    public void navigatePrevPending(boolean save) {
        startLoadingHeavyItem();
        if (save) {
            saveCurrentReviewsOnly();
        }
        if (currentIndex < 0) {
            navigateToFirstPendingOrLast();
            return;
        }
        int prev = reviewManager.findPreviousPendingIndex(currentIndex, changes);
        showChange(prev != -1 ? prev : currentIndex);
    }

    /**
     * Warns and stops on blank text; otherwise appends the item to both collections and saves at
     * once.
     */
    private void addReview() {
        String comment = commentField.getText().trim();
        if (comment.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Comment required.", "Input", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String selectedLabel = (String) tagCombo.getSelectedItem();
        QualityTag tag = QualityTag.fromLabel(selectedLabel);
        if (tag == null) return;

        ReviewItem item = new ReviewItem(tag, comment);
        currentReviews.add(item);
        reviewListModel.addElement(item.toDisplayString());

        // The field is cleared before saving because saveCurrentReviewsOnly calls tryAddReview,
        // which would otherwise add the same comment a second time.
        commentField.setText("");
        saveCurrentReviewsOnly();
        commentField.requestFocus();
    }

    /**
     * Folds typed but not yet added text into the reviews during saves; blank text or an unknown
     * tag adds nothing, and the field is cleared in every case.
     */
    private void tryAddReview() {
        String comment = commentField.getText().trim();
        if (!comment.trim().isEmpty()) {

            String selectedLabel = (String) tagCombo.getSelectedItem();
            QualityTag tag = QualityTag.fromLabel(selectedLabel);
            if (tag != null) {
                ReviewItem item = new ReviewItem(tag, comment);
                currentReviews.add(item);
                reviewListModel.addElement(item.toDisplayString());
            }
        }

        commentField.setText("");
    }

    public boolean someCurrentReview() {
        return currentReviewRecord != null;
    }

    /**
     * Does nothing without a record. The status is set before saving so the stored record is
     * REVIEWED; navigateNextPending(false) then moves on without saving again.
     */
    private void approveCurrent(boolean save) {
        if (!someCurrentReview()) {
            return;
        }

        startLoadingHeavyItem();
        currentReviewRecord.status = ReviewStatus.REVIEWED;
        if (save) {
            saveCurrentReviewsOnly();
        }
        navigateNextPending(false);
    }

    /**
     * Sets PENDING, saves, and reloads the same index so the status, buttons and stats refresh.
     */
    private void rearmCurrent() {
        if (!someCurrentReview()) {
            return;
        }
        currentReviewRecord.status = ReviewStatus.PENDING;
        saveCurrentReviewsOnly();
        showChange(currentIndex);
    }

    private void skipCurrent(boolean save) {
        navigateNextPending(save);
    }

    /**
     * Opaque with no border so the background color is visible. The hover color applies only while
     * enabled, and the property listener swaps to the disabled color whenever setEnabled changes
     * the state.
     */
    private static void prepareButton(JButton button, Color foreground, Color enabled, Color disabled, Color hover) {
        button.setOpaque(true);
        button.setBorderPainted(false);
        button.setForeground(foreground);
        button.setBackground(enabled);

        // Hover effect
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) button.setBackground(hover);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (button.isEnabled()) button.setBackground(enabled);
            }
        });

        // Disabled state color override
        button.addPropertyChangeListener("enabled", evt -> {
            boolean enabledState = (Boolean) evt.getNewValue();
            button.setBackground(enabledState ? enabled : disabled);
        });

        // Ensure disabled initial state
        if (!button.isEnabled()) {
            button.setBackground(disabled);
        }
    }

    /**
     * Derives the disabled and hover colors from the base color through UIHelper.darker and
     * UIHelper.brighter with factors 1.5 and 1.3.
     */
    public static void prepareButton(JButton button, Color foreground, Color enabled) {
        Color disabled = UIHelper.darker(enabled, 1.5f);   // Darker but not gray
        Color hover = UIHelper.brighter(enabled, 1.3f);
        prepareButton(button, foreground, enabled, disabled, hover);
    }

    /**
     * Does nothing without a record. Otherwise it first adds any typed comment, then stores a new
     * list built from currentReviews so later edits to the working list do not alter the saved
     * list object, and saves with the current change.
     */
    private void saveCurrentReviewsOnly() {
        if (!someCurrentReview()) {
            return;
        }
        tryAddReview();
        currentReviewRecord.reviews = new ArrayList<>(currentReviews);
        reviewManager.saveReview(currentReviewRecord, currentChange);
    }

    /**
     * Saving from the keyboard also advances, matching the Save button.
     */
    private void saveCurrentReviews() {
        navigateNext(true);
    }

    /**
     * Runs on every selection change, including the clear caused by reviewListModel.clear, so the
     * buttons follow the current selection.
     */
    private void onReviewSelected(ListSelectionEvent e) {
        boolean selected = !reviewList.isSelectionEmpty();
        deleteReviewButton.setEnabled(selected);
        editReviewButton.setEnabled(selected);
    }

    /**
     * Removes the same index from both collections; the deletion is stored only on the next save
     * through Add or navigation with saving.
     */
    private void deleteSelectedReview() {
        int idx = reviewList.getSelectedIndex();
        if (idx >= 0 && idx < currentReviews.size()) {
            currentReviews.remove(idx);
            reviewListModel.remove(idx);
        }
    }

    /**
     * Changes the ReviewItem in place and redraws its row; a cancelled dialog (null) or blank text
     * leaves it unchanged, and the new text is trimmed. Like delete, it is stored only on the next
     * save.
     */
    private void editSelectedReview() {
        int idx = reviewList.getSelectedIndex();
        if (idx < 0 || idx >= currentReviews.size()) return;

        ReviewItem item = currentReviews.get(idx);
        String newComment = JOptionPane.showInputDialog(this, "Edit comment:", item.comment);
        if (newComment != null && !newComment.trim().isEmpty()) {
            item.comment = newComment.trim();
            reviewListModel.set(idx, item.toDisplayString());
        }
    }

    /**
     * Writes the report for all changes into reviewManager's reports folder, then reports that
     * folder in a dialog.
     */
    private void generateHtmlReport() {
        NPath report = reviewManager.getReviewReportsFolder();
        new GitReviewHtmlReporter(reviewManager, changes).generateReport(report);
        JOptionPane.showMessageDialog(this,
                "Report generated successfully at " + report,
                "Success", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Asks for confirmation first; only YES clears anything.
     */
    private void rearmAllReviews() {
        int result = JOptionPane.showConfirmDialog(this,
                "Mark ALL changes as 'not reviewed'?\nYou will see them again in next session.",
                "Confirm Re-arm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if (result == JOptionPane.YES_OPTION) {
            reviewManager.clearAllReviews();
            List<NOpsGitChange> currentChanges = new ArrayList<>(changes);
            // Re-running setChanges on a copy reloads and re-saves every record, recomputes stats
            // and opens the first pending change.
            setChanges(currentChanges); // refresh
            JOptionPane.showMessageDialog(this, "All reviews reset.", "Done", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
