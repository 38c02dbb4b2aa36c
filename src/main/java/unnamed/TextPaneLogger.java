/*
 * Writes step messages into a text pane through AppResources.appendLine, passing a numeric level
 * per method (1 info, 5 warning, 2 error, 3 debug), the panel side and a source tag.
 * formatSourceTag builds that tag from a side code and a panel: "[L]" or "[R]", with a one-based
 * tab number when the panel's tab can be found, or an empty string when there is no side.
 * sourcePanel and sourcePanelSide are public fields read on every message, so they should be set
 * before messages arrive.
 */
package unnamed;

import dalrinex.ui.MainContainer;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

/**
 * StepListener that appends messages to a JTextPane, tagged with the side
 * and tab of the panel they come from.
 */
public final class TextPaneLogger implements StepListener {

    /**
     * Side codes; formatSourceTag's switch matches the literals 1 and 2, which equal LEFT and
     * RIGHT here.
     */
    public static int NO_SOURCE_PANEL = 0;
    public static int LEFT_SOURCE_PANEL = 1;
    public static int RIGHT_SOURCE_PANEL = 2;

    private JTextPane textPane = null;
    public ContentView sourcePanel = null;
    public int sourcePanelSide = 0;

    public TextPaneLogger(JTextPane textPane) {
        this.textPane = textPane;
    }

    /**
     * A panel that is not a tab panel gets no side, whatever isLeft says.
     */
    public final void setSourcePanelSide(boolean isLeft, boolean isTabPlanel) {
        if (!isTabPlanel) {
            this.sourcePanelSide = NO_SOURCE_PANEL;
        } else if (isLeft) {
            this.sourcePanelSide = LEFT_SOURCE_PANEL;
        } else {
            this.sourcePanelSide = RIGHT_SOURCE_PANEL;
        }
    }

    @Override
    public final void notifyInfo(String message) {
        // Strip the arrow marker and the character after it
        if (message.startsWith("--->")) {
            // Drops the four-character marker and the one character after it, so "---> Done" is
            // written as "Done".
            AppResources.getInstance().appendLine(textPane,
                    message.substring(5), 1,
                    sourcePanelSide, formatSourceTag(sourcePanelSide, sourcePanel));
        } else {
            AppResources.getInstance().appendLine(textPane, message,
                    1, sourcePanelSide,
                    formatSourceTag(sourcePanelSide, sourcePanel));
        }
    }

    @Override
    public final void notifyWarning(String message) {
        AppResources.getInstance().appendLine(textPane, message,
                5, sourcePanelSide,
                formatSourceTag(sourcePanelSide, sourcePanel));
    }

    @Override
    public final void notifyError(String message) {
        AppResources.getInstance().appendLine(textPane, message,
                2, sourcePanelSide,
                formatSourceTag(sourcePanelSide, sourcePanel));
    }

    @Override
    public final void notifyDebug(String message) {
        AppResources.getInstance().appendLine(textPane, message,
                3, sourcePanelSide,
                formatSourceTag(sourcePanelSide, sourcePanel));
    }

    /**
     * For a given panel, returns the source tag assigned to that panel
     * in the console
     * 
     * @param panel The panel to query
     * 
     * @return The source tag (eg "[L1]" or "[R2]") which would be found in
     *         console messages from this panel
     */
    public static String getSourceTag(ContentView panel) {
        // A null panel keeps NO_SOURCE_PANEL, so its tag is the empty string.
        int sourcePanelSide = TextPaneLogger.NO_SOURCE_PANEL;
        if (panel != null) {
            sourcePanelSide = panel.isLeft() ? LEFT_SOURCE_PANEL : RIGHT_SOURCE_PANEL;
        }

        return formatSourceTag(sourcePanelSide, panel);
    }

    public static String formatSourceTag(int sourcePanelSide, ContentView panel) {
        final String ret;

        // if we have the panel...
        if (panel != null
                && AppResources.getInstance().mainContainer != null) {
            // determine the tab number this panel is within
            int tabIndex = -1;
            MainContainer mainContainer = AppResources.getInstance().mainContainer;
            // Any ContentView passed here must be a FilePanel, or the cast throws
            // ClassCastException.
            FilePanel filePanel = (FilePanel) panel;

            if (filePanel != null) {
                JTabbedPane tabbedPane = null;
                // The editing flag chooses which tab set is searched: the left one when true, the
                // right one otherwise.
                if (filePanel.editing) {
                    // With at most one tab there is no tabbed pane to search: index 0 if this
                    // panel is the current left site, else -1.
                    if (mainContainer.leftTabCount <= 1) {
                        tabIndex = (AppResources.getInstance().leftSite == filePanel) ? 0
                                : -1;
                    } else {
                        tabbedPane = mainContainer.leftTabbedPane;
                    }
                } else {
                    if (mainContainer.rightTabCount <= 1) {
                        tabIndex = (AppResources.getInstance().rightSite == filePanel) ? 0
                                : -1;
                    } else {
                        tabbedPane = mainContainer.rightTabbedPane;
                    }
                }

                if (tabbedPane != null) {
                    // Identity search over the tabs; a panel not found leaves tabIndex at -1.
                    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                        FilePanel tab_panel = (FilePanel) tabbedPane.getComponentAt(i);
                        if (tab_panel == filePanel) {
                            tabIndex = i;
                            break;
                        }
                    }
                }
            }

            // build the return string
            final String prefix;

            // For example, side 1 with tabIndex 1 gives "[L2]", and side 2 with tabIndex -1 gives
            // "[R]"; any other side gives "".
            switch (sourcePanelSide) {
                case 1:
                    prefix = "[L";
                    if (tabIndex >= 0) {
                        ret = prefix + (tabIndex + 1) + "]";
                    } else {
                        ret = prefix + "]";
                    }
                    break;
                case 2:
                    prefix = "[R";
                    if (tabIndex >= 0) {
                        ret = prefix + (tabIndex + 1) + "]";
                    } else {
                        ret = prefix + "]";
                    }
                    break;
                default:
                    ret = "";
            }
        } else { // handle the null panel case
            final String prefix;

            // Without a panel only the side letter is available.
            switch (sourcePanelSide) {
                case 1:
                    prefix = "[L]";
                    ret = prefix;
                    break;
                case 2:
                    prefix = "[R]";
                    ret = prefix;
                    break;
                default:
                    ret = "";
            }
        }

        return ret;
    }

} // TextPaneLogger
