/*
 * A read-only text viewer: load decodes a file entry into a JTextArea, and a status bar shows the
 * caret's line, its relative position and the file size. Edit and Options menus plus key-bound
 * actions drive copy, select-all, wrapping and text search. Search state is split between the
 * shared FindDialog, which holds the word, the case flag and the direction, and searchOffset,
 * which a caret listener keeps at the selection edge ahead in the current direction. find scans
 * from searchOffset and selects the hit, and that selection change moves searchOffset past the hit
 * for the next call. createComponent builds the FindDialog that searches and the caret listener
 * read, and it uses the frame field, so the frame must be set before it runs.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextViewPanel extends BaseViewer implements Viewer {
    private static Log log = LogFactory.getLog(TextViewPanel.class);
    FindDialog findDialog = null;
    StatusBar statusBar = new StatusBar();
    /**
     * Offset where the next search starts; load resets it to 0, the caret listener moves it, and
     * the wrap prompts in find and the reverse branch of findNext adjust it.
     */
    int searchOffset = 0;


    JTextArea textArea = new JTextArea();
    JCheckBoxMenuItem wrapItem = null;
    private FindAction findAction = new FindAction();
    private FindNextAction findNextAction = new FindNextAction();

    private ReverseFindAction reverseFindAction = new ReverseFindAction();

    private WrapAction wrapAction = new WrapAction();
    /**
     * Text area actions keyed by their Action.NAME; getAction relies on createMenus having filled
     * this map first.
     */
    private HashMap actionMap;

    private Action getAction(String action) {
        return (Action) actionMap.get(action);
    }

    public TextViewPanel() {
        super();
    }

    public final boolean confirmOpen(FileEntry entry) {
        long size;
        // Entries larger than 1048576 bytes (1 MiB) need a Yes answer before opening. For example,
        // a 2,000,000-byte entry prompts and a 1048576-byte entry does not. Any answer other than
        // Yes, including closing the prompt, returns false.
        if ((size = entry.getSize()) > 1048576) {
            int res = JOptionPane.showConfirmDialog(null,
                    Translations.getMessage(
                            "File size") + " " + IndexFormatter.formatSize(size) +
                    ". " + Translations.getMessage("Are you sure to view it") + "?",
                    Translations.getMessage("Confirm"),
                    JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.YES_OPTION) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    public final JMenu[] createMenus() {

        // Create Action map from default text area action
        JTextComponent c = textArea;
        TextViewPanel _this = this;
        {
            TextViewPanel this_ = _this;
            {
                // Rebuilt on every call from the text area's own actions, so the menu items run
                // the editor kit's copy and select-all behaviour.
                actionMap = new HashMap();

                Action[] actions = c.getActions();

                for (int i = 0; i < actions.length; i++) {
                    Action a = actions[i];

                    actionMap.put(a.getValue(Action.NAME), a);
                }
            }
        }

        // Creates "Edit" menu
        JMenu edit = new JMenu("Edit");
        // DefaultEditorKit.copyAction is the NAME value under which the text area registers its
        // copy action, which is why the map is keyed by name.
        Action a = getAction(DefaultEditorKit.copyAction);
        JMenuItem copy = new JMenuItem(a);
        copy.setText("Copy");
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
                Event.CTRL_MASK));
        edit.add(copy);

        a = getAction(DefaultEditorKit.selectAllAction);
        JMenuItem selectAll = new JMenuItem(a);
        selectAll.setText("Select All");
        selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
                Event.CTRL_MASK));
        edit.add(selectAll);
        edit.addSeparator();

        _this = this;
        edit.add(findAction);
        _this = this;
        edit.add(findNextAction);

        // Creates "Options" menu
        JMenu options = new JMenu("Options");

        _this = this;
        // Stored in a field so that WrapAction can read its checked state.
        wrapItem = new JCheckBoxMenuItem(wrapAction);
        options.add(wrapItem);
        return new JMenu[] {edit, options};

    }

    public final Component createComponent() {
        TextViewPanel _this = this;
        {
            TextViewPanel this_ = _this;
            // The dialog is owned by this viewer's frame, which showFindDialog later centers it
            // on.
            findDialog = new FindDialog(this_.frame);
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(null);

        JScrollPane sp = new JScrollPane(textArea);
        textArea.setFont(GlobalOptions.getInstance().getTablesFont());
        textArea.setEditable(false);
        // On every caret move, label 0 shows the 1-based line over the total, and label 1 shows
        // Top on the first line, Bottom on the last line, and otherwise a rounded percentage.
        // Example: line index 49 of 200 lines gives "50/200", and 4900/200 = 24.5 rounds to "25%".
        // A one-line text shows Top.
        textArea.addCaretListener(new CaretListener() {
            public final void caretUpdate(CaretEvent e) {
                int lineno;
                try {
                    lineno = textArea.getLineOfOffset(e.getDot());
                }
                catch (BadLocationException ex) {
                    return;
                }
                int lineCount = textArea.getLineCount();
                statusBar.setLabel(0, lineno + 1 + "/" + lineCount);
                if (lineno == 0) {
                    statusBar.setLabel(1, "Top");
                }
                else if (lineno == lineCount - 1) {
                    statusBar.setLabel(1, "Bottom");
                }
                else {
                    statusBar.setLabel(1, Math.round((double) lineno * 100 / (double) lineCount) + "%");
                }
            }
        });


        sp.setBorder(null);
        TextViewPanel _this_1 = this;
        {
            ActionBase.bindAction(textArea, _this_1.findAction);
            ActionBase.bindAction(textArea, _this_1.findNextAction);
            ActionBase.bindAction(textArea, _this_1.reverseFindAction);
            // Puts searchOffset at the selection edge ahead in the current direction: the larger
            // of dot and mark for forward search, the smaller for backward. Example: a selection
            // from 10 to 15 gives 15 forward and 10 backward, so the next search steps past the
            // current match.
            textArea.addCaretListener(new CaretListener() {
                public final void caretUpdate(CaretEvent e) {
                    int caret = e.getDot();
                    int mark = e.getMark();
                    if (findDialog.forward) {
                        if (mark <= caret) {
                            searchOffset = caret;
                        }
                        else {
                            searchOffset = mark;
                        }
                    }
                    else {
                        if (mark > caret) {
                            searchOffset = caret;
                        }
                        else {
                            searchOffset = mark;
                        }
                    }
                }
            });
        }

        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        panel.add(sp, BorderLayout.CENTER);

        return panel;
    }


    public final void focus() {
        textArea.requestFocus();
    }

    public final boolean load(FileEntry entry, List messages, String encoding) {
        if (entry != null) {
            // Label 2 holds the formatted file size and is set once per load.
            statusBar.setLabel(2, IndexFormatter.formatSize(entry.getSize()));
            searchOffset = 0;
            TextViewPanel _this = this;
            {
                TextViewPanel this_ = _this;
                this_.showTitle(entry.getPath());
                InputStreamReader isr = null;
                // Initial capacity is the entry size in bytes cast to int; the decoded text may
                // need fewer chars, and the buffer grows if it needs more.
                StringBuffer buf = new StringBuffer((int) entry.getSize());
                try {
                    isr = new InputStreamReader(entry.openInputStream(), encoding);
                    char[] cb = new char[33536];
                    int len;
                    // Reads in 33536-char chunks until read returns -1, appending only the len
                    // chars that were actually filled.
                    while ((len = isr.read(cb)) >= 0) {
                        buf.append(cb, 0, len);
                    }
                    isr.close();
                }
                catch (FileNotFoundException e) {
                    log.error(e.getMessage(), e);
                }
                catch (IOException e) {
                    log.error(e);
                    return false;
                }
                finally {
                    if (isr != null) {
                        try {
                            isr.close();
                        }
                        catch (IOException e) {
                        }
                    }
                }
                textArea.setWrapStyleWord(true);
                textArea.setLineWrap(false);
                textArea.setText(buf.toString());
                textArea.setCaretPosition(0);
                return true;
            }
        }
        return false;
    }

    public final JPanel getPanel() {
        return statusBar;
    }

    public final void dispose() {
        if (findDialog != null) {
            findDialog.dispose();
        }
    }

    /**
     * Searches from searchOffset and selects the first hit, asking whether to wrap at either end.
     * Forward search scans from searchOffset to the end; backward search looks only at the text
     * before searchOffset and takes the last hit. On a miss that did not start at the far end, the
     * user is asked to wrap, and find calls itself once from that end. A second miss after the
     * restart shows "not found!".
     */
    private void find(String searchWord, boolean caseSensitive, boolean forward) {
        int index = 0;
        Document doc = textArea.getDocument();
        if (forward) {
            // At or past the last character a forward search has nothing left to scan, so the user
            // is offered a restart from 0; declining ends the search.
            if (searchOffset >= doc.getLength() - 1) {
                TextViewPanel _this = this;
                int ans = JOptionPane.showConfirmDialog(frame, "Search has reached bottom, do you want to search from top again?", "Search hits boundary", JOptionPane.YES_NO_OPTION);
                if (ans == JOptionPane.YES_OPTION) {
                    searchOffset = 0;
                }
                else {
                    return;
                }
            }
            try {
                String text = doc.getText(0, doc.getLength());
                index = indexOf(text, searchWord, caseSensitive, searchOffset);
            }
            catch (BadLocationException e) {
                log.error(e);
            }
        }
        else {
            if (searchOffset <= 0) {
                TextViewPanel _this = this;
                int ans = JOptionPane.showConfirmDialog(frame, "Search has reached top, do you want to search from bottom again?", "Search hits boundary", JOptionPane.YES_NO_OPTION);
                if (ans == JOptionPane.YES_OPTION) {
                    searchOffset = doc.getLength() - 1;
                }
                else {
                    return;
                }
            }
            try {
                // Only the text before searchOffset is searched, so a match must end at or before
                // it. Example: with the offset at 10, a word at 8..11 is not found.
                String text = doc.getText(0, searchOffset);
                index = lastIndexOf(text, searchWord, caseSensitive);
            }
            catch (BadLocationException e) {
                log.error(e);
            }
        }
        if (index >= 0) {
            textArea.setSelectionStart(index);
            // Selecting puts the mark at the match start and the dot at its end, and the caret
            // listener turns these into the next searchOffset.
            textArea.setSelectionEnd(index + searchWord.length());
        }
        else {
            if (forward) {
                // A forward miss that started at offset 0 has covered the whole text, so no wrap
                // is offered.
                if (searchOffset <= 0) {
                    TextViewPanel _this = this;
                    JOptionPane.showMessageDialog(frame, "not found!");
                }
                else {
                    TextViewPanel _this = this;
                    {
                        int ans = JOptionPane.showConfirmDialog(frame, "Search has reached bottom, do you want to search from top again?", "Search hits boundary", JOptionPane.YES_NO_OPTION);
                        if (ans == JOptionPane.YES_OPTION) {
                            searchOffset = 0;
                            find(searchWord, caseSensitive, forward);
                        }
                    }
                }
            }
            else {
                // A backward miss that started before the last character is offered a wrap; one
                // that started from length - 1 has covered the whole text.
                if (searchOffset < doc.getLength() - 1) {
                    TextViewPanel _this = this;
                    {
                        int ans = JOptionPane.showConfirmDialog(frame, "Search has reached top, do you want to search from bottom again?", "Search hits boundary", JOptionPane.YES_NO_OPTION);
                        if (ans == JOptionPane.YES_OPTION) {
                            searchOffset = doc.getLength() - 1;
                            find(searchWord, caseSensitive, forward);
                        }
                    }
                }
                else {
                    TextViewPanel _this = this;
                    {
                        JOptionPane.showMessageDialog(frame, "not found!");
                    }
                }
            }
        }
    }

    // Forward search from the given offset; -1 when nothing matches
    private static int indexOf(String text, String searchWord, boolean caseSensitive, int fromIndex) {
        int index = -1;
        // A fromIndex at or past the end of the text returns -1 without searching; for a
        // case-insensitive match, both strings are lowercased before comparing.
        if (text != null && searchWord != null && fromIndex < text.length()) {
            if (caseSensitive) {
                index = text.indexOf(searchWord, fromIndex);
            }
            else {
                index = text.toLowerCase().indexOf(searchWord.toLowerCase(), fromIndex);
            }
        }
        return index;
    }

    // Backward search over the whole text; -1 when nothing matches
    private static int lastIndexOf(String text, String searchWord, boolean caseSensitive) {
        int index = -1;
        // A null text or null search word gives -1.
        if (text != null && searchWord != null) {
            if (caseSensitive) {
                index = text.lastIndexOf(searchWord);
            }
            else {
                index = text.toLowerCase().lastIndexOf(searchWord.toLowerCase());
            }
        }
        return index;
    }

    /**
     * Centers the modal dialog on the frame and blocks in setVisible until it closes; the search
     * runs only if the user confirmed.
     */
    protected final void showFindDialog() {
        TextViewPanel _this = this;
        {
            TextViewPanel this_ = _this;
            DialogUtils.center(this_.frame, findDialog);
        }
        findDialog.setVisible(true);
        if (findDialog.confirmed) {
            TextViewPanel _this_1 = this;
            _this_1.find(findDialog.findText, findDialog.caseSensitive, findDialog.forward);
        }
    }

    /**
     * Repeats the last dialog search. With reverse set to true, it searches in the opposite
     * direction without changing the dialog's stored direction, and first moves searchOffset back
     * over the current match so that match is not found again. Example: a forward search selected
     * a 3-char word at 10..13, leaving searchOffset at 13; reverse moves it to 10 and searches the
     * text before 10. The offset is clamped to the range 0 through the document length.
     */
    protected final void findNext(boolean reverse) {
        String searchWord;
        boolean caseSensitive;
        boolean forward;
        if (!reverse) {
            searchWord = findDialog.findText;
            caseSensitive = findDialog.caseSensitive;
            forward = findDialog.forward;
        }
        else {
            if (findDialog.forward) {
                searchOffset -= findDialog.findText.length();
                if (searchOffset < 0) {
                    searchOffset = 0;
                }
            }
            else {
                searchOffset += findDialog.findText.length();
                if (searchOffset > textArea.getDocument().getLength()) {
                    searchOffset = textArea.getDocument().getLength();
                }
            }
            searchWord = findDialog.findText;
            caseSensitive = findDialog.caseSensitive;
            forward = !findDialog.forward;
        }
        TextViewPanel _this = this;
        _this.find(searchWord, caseSensitive, forward);
    }

    public final Viewer createViewer() {
        return new TextViewPanel();
    }

    /**
     * Key-bound action that runs findNext(true).
     */
    public final class ReverseFindAction extends ActionBase {
        private TextViewPanel owner;

        protected ReverseFindAction() {
            super("Reverse Find Next", null, "Reverse Find Next",
                    null,
                    "reverse_find_next");
            owner = TextViewPanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            owner.findNext(true);
        }
    }

    /**
     * Menu and key action that repeats the last search in the dialog's direction.
     */
    public final class FindNextAction extends ActionBase {
        private TextViewPanel owner;

        protected FindNextAction() {
            super("Find Next", null, "Find Next",
                    null,
                    "find_next");
            owner = TextViewPanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            owner.findNext(false);
        }
    }

    public final class WrapAction extends ActionBase {
        private TextViewPanel owner;

        protected WrapAction() {
            super("Wrap Text", null, "Wrap Text",
                    new Integer(KeyEvent.VK_W),
                    "wrap_text");
            owner = TextViewPanel.this;
        }

        /**
         * Reads the menu item's checked state instead of toggling it, because the
         * JCheckBoxMenuItem has already flipped its state by the time the action fires.
         */
        public final void actionPerformed(ActionEvent e) {
            owner.textArea.setLineWrap(owner.wrapItem.isSelected());
        }
    }

    /**
     * Menu and key action that opens the Find dialog and searches if the user confirms.
     */
    public final class FindAction extends ActionBase {
        private TextViewPanel owner;

        protected FindAction() {
            super("Find", null, "Find", new Integer(KeyEvent.VK_F),
                    "find");
            owner = TextViewPanel.this;
        }

        public final void actionPerformed(ActionEvent e) {
            owner.showFindDialog();
        }
    }

}
