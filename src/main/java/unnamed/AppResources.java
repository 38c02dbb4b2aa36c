/*
 * Holds the application's shared UI state and resources. One object, kept by getInstance, carries
 * per-window state: the left, right and active site panels, the log panes, the bookmarks and the
 * file chooser. Static fields carry icons, cursors, colors, column layouts and translated labels,
 * and these stay null until loadIcons and loadTexts fill them. appendLine looks up text styles by
 * the names that setupStatusPane registers, so each pane must go through setupStatusPane before
 * lines are appended to it. isPermitted and compareSizes are pure static checks, while
 * getOtherSite and getSelectedFtpSite read the active-site state through getInstance.
 */
package unnamed;

import dalrinex.ui.MainContainer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.XMLReader;

import resources.images.ImageLoader;

/**
 * The constructor is the implicit public one, so other code may create more objects. getOtherSite
 * and getSelectedFtpSite, however, only read the object cached by getInstance.
 */
public class AppResources {

    private static Log log = LogFactory.getLog(AppResources.class);

    /**
     * Static fields initialize from top to bottom, so this base must stay declared above every
     * address built from it below.
     */
    public static String HOME_PAGE = "http://www.filemover.example/";
    public String sessionName = null;
    // the nightly suffix depends on a build flag that is always "false" here
    public String appName = "FileMover" + ("false".equals("true") ? " Nightly" : "");

    /**
     * The enterprise check comes first and wins over registration. An enterprise license gives
     * appName plus " Enterprise", a registered non-enterprise license gives appName plus " Pro",
     * and otherwise appName is returned alone with no trailing space.
     */
    public final String getAppTitle() {
        String name = "";
        if (LicenseInfo.getInstance().isEnterprise()) {
            name = "Enterprise";
        } else if (LicenseInfo.getInstance().registered) {
            name = "Pro";
        }
        return appName + ("".equals(name) ? "" : " " + name);
    }

    /**
     * Each page address is built once, at class initialization, by joining HOME_PAGE and a fixed
     * path. Reassigning HOME_PAGE later leaves these strings unchanged.
     */
    public static String INDEX_URL = HOME_PAGE + "index.htm";
    public static String BUY_URL = HOME_PAGE + "purchase.htm";
    public static String VERSION_URL = HOME_PAGE + ("false".equals("true") ? "v_nightly.php" : "v.php");
    public static String SUPPORT_URL = HOME_PAGE + "support.htm";
    public static String GET_EVAL_LICENSE = HOME_PAGE + "purchase.htm#eva_license";
    public static String WHATNEW_URL = "http://blog.filemover.example/";
    public static String HELP_URL = HOME_PAGE + "manual.htm";
    public static String FEATURE_PAGE = HOME_PAGE + "features.htm#compare";
    public static String DONWLOAD_URL = HOME_PAGE + ("false".equals("true") ? "download_nightly.htm" : "download.htm");
    public static String FORUM_URL = HOME_PAGE + "forum/";
    /**
     * These are instance fields, so each new instance rebuilds them from the HOME_PAGE value
     * current at the time it is constructed.
     */
    public String clientJnlpUrl = HOME_PAGE + "filemover" + ("false".equals("true") ? "_nightly" : "") + ".jnlp";
    public String serverJnlpUrl = HOME_PAGE + "filemoverserver" + ("false".equals("true") ? "_nightly" : "") + ".jnlp";

    public boolean visible = true;
    public QueueModel filePanel = null;
    public boolean enabled = true;
    /**
     * appendLine trims a pane from the top once its root element count exceeds this value.
     */
    private static int maxStyledLines = 500;

    /**
     * Equals 1,048,576 (1024 times 1024).
     */
    public static long EDIT_SAVE_SIZE = 1024 * 1024;
    public static final String ENCODING_UTF_8 = "UTF-8";
    public static final short colorCategaryIconSize = 16;
    public static Set charsetKeys = null;
    private static AppResources instance = null;
    public static final String T = "T";
    public static final String F = "F";
    /**
     * These are indexes 0 to 7 into columnNames, which loadTexts fills in the same order.
     */
    public static final int COLUMN_FILENAME = 0;
    public static final int COLUMN_FILESIZE = 1;
    public static final int COLUMN_FILETYPE = 2;
    public static final int COLUMN_FILEDATE = 3;
    public static final int COLUMN_FILEOWNER = 4;
    public static final int COLUMN_FILEGROUP = 5;
    public static final int COLUMN_STORAGECLASS = 6;
    public static final int COLUMN_FILEATTR = 7;
    
    private NameSorter chooserHelper = null;
    /**
     * Built lazily on first call, wrapping the chooser returned by getFileChooser. That means the
     * chooser is also created at this point if it does not exist yet.
     */
    public final NameSorter getChooserHelper() {
        if (chooserHelper == null) {
            chooserHelper = new NameSorter(getFileChooser());
        }
        return chooserHelper;
    }

    public JFrame mainFrame = null;

    public MainContainer mainContainer = null;
    public StatusPanel navigationPanel = null;
    public ThreadLinePanel queuePanel = null;
    public JTextPane statusPane = null;

    private boolean loaded = false;

    /**
     * Holds five widths, so the valid indexes are 0 to 4.
     */
    public static int[] COLUMN_WIDTHS = {150, 70, 90, 90, 30};
    public static String[] columnNames = null;
    /**
     * Holds eleven widths, one per QUEUE_ index from 0 to 10. For example, QUEUE_NAME (2) maps to
     * 250 and QUEUE_REMARK (10) maps to 200.
     */
    public static int[] QUEUE_COLUMN_WIDTHS = {22, 22, 250, 50, 80, 60, 70, 50, 50, 250, 200};
    public static final int QUEUE_STATUS = 0;
    public static final int QUEUE_DIRECTION = 1;
    public static final int QUEUE_NAME = 2;
    public static final int QUEUE_SIZE = 3;
    public static final int QUEUE_PROGRESS = 4;
    public static final int QUEUE_SPEED = 5;
    public static final int QUEUE_LEFT = 6;
    public static final int QUEUE_ELAPSED = 7;
    public static final int QUEUE_RETRY = 8;
    public static final int QUEUE_TARGET = 9;
    public static final int QUEUE_REMARK = 10;

    /**
     * loadTexts fills this with eleven labels, at the positions given by the QUEUE_ constants.
     */
    public static String[] queueColumnNames = null;

    public static Color tableRowUnfocusedColor = Color.LIGHT_GRAY;
    public static Color warningColor = Color.PINK;
    public static Color noticeColor = Color.YELLOW;
    public static Color disconnectedColor = Color.GRAY;
    public static Color tabBackgroundColor = Color.GRAY;

    /**
     * activeSite is compared against leftSite by equals in getOtherSite, so it is expected to hold
     * one of the two panels or null.
     */
    public ContentView leftSite = null;
    public ContentView rightSite = null;
    public ContentView activeSite = null;

    public QueuePanel bookmarkTree = null;
    public ThreadPanel transferPanel = null;
    public JTextPane logPane;

    /**
     * mainContainer must be set before this is called, because updateActions is always called on
     * it. The prompt is refreshed only when a command-line panel exists. The actions are updated
     * after activeSite changes, so they see the new site.
     */
    public final void setActiveSite(ContentView site) {
        activeSite = site;
        if (mainContainer.commandLinePanel != null) {
            mainContainer.commandLinePanel.updatePrompt(site);
        }
        mainContainer.updateActions();
    }

    /**
     * Returns null when no site is active. When the active site equals leftSite, the right panel
     * is returned; for any other active site, including one that is neither panel, leftSite is
     * returned.
     */
    public final ContentView getOtherSite() {
        if (activeSite == null) {
            return null;
        }
        if (activeSite.equals(AppResources.getInstance().leftSite)) {
            return AppResources.getInstance().rightSite;
        } else {
            return AppResources.getInstance().leftSite;
        }
    }

    public static final short FILE_EXIST_USE_DEFUALT = 0;
    public static final short FILE_EXIST_ASK = 0;
    public static final short FILE_EXIST_OVERWRITE = 1;
    public static final short FILE_EXIST_SKIP = 2;
    public static final short FILE_EXIST_RESUME = 3;

    public static final short FILE_EXIST_RENAME = 4;
    public static final short FILE_EXIST_OVERWRITE_ONCE = 5;

    public static String FILE_EXIST_STRING_USE_SITE = null;
    public static String FILE_EXIST_STRINGS[] = null;

    /**
     * These are the results of compareSizes and describe the target relative to the subject.
     */
    public static final int SIZE_SMALLER = 0;
    public static final int SIZE_SAME = 1;
    public static final int SIZE_LARGER = 2;

    /**
     * The result reports how target compares with subject. For example, compareSizes(100, 50)
     * gives SIZE_SMALLER (0), compareSizes(100, 100) gives SIZE_SAME (1), and compareSizes(100,
     * 150) gives SIZE_LARGER (2).
     */
    public static int compareSizes(long subject, long target) {
        if (target < subject) {
            return SIZE_SMALLER;
        } else if (target == subject) {
            return SIZE_SAME;
        } else {
            return SIZE_LARGER;
        }
    }

    /**
     * A null site returns the shared defaultSource, which is itself null until something assigns
     * it. Any other site gets a new logger that writes into logPane, is linked back to the site,
     * and has its side set from the site's remote flag.
     */
    public final TextPaneLogger createSourcePanel(ContentView site) {
        if (site == null) {
            return defaultSource;
        }
        final TextPaneLogger source = new TextPaneLogger(logPane);
        source.sourcePanel = site;
        source.setSourcePanelSide(site.isRemote(), true);
        return source;
    }

    private JFileChooser fileChooser = null;
    /**
     * This field is the logger handed out by createSourcePanel when no site is given.
     */
    public TextPaneLogger defaultSource = null;

    public static String fileNameHeaderText = null;
    public static String fileSizeHeaderText = null;
    public static String fileTypeHeaderText = null;
    public static String fileDateHeaderText = null;
    public static String fileAttrHeaderText = null;
    public static String newFolderErrorSeparator = null;
    public static String newFolderErrorText = null;

    public static String fileDescriptionText = null;
    public static String directoryDescriptionText = null;
    /**
     * Every icon field below stays null until loadIcons runs. Some may also stay null afterwards,
     * when the look and feel has no matching entry.
     */
    public static Icon directoryIcon = null;
    public static Icon fileIcon = null;
    public static Icon computerIcon = null;
    public static Icon hardDriveIcon = null;
    public static Icon floppyDriveIcon = null;

    public static Icon protocolFTP = null;
    public static Icon protocolSFTP = null;
    public static Icon protocolWebDav = null;
    public static Icon protocolS3 = null;
    public static Icon protocolGS = null;
    public static Icon protocolGlacier = null;
    public static Icon protocolMobileMeIDisk = null;
    public static Icon protocolWalrus = null;
    public static Icon protocolDreamObjects = null;

    public static Icon newFolderIcon = null;
    public static Icon newFolderBigIcon = null;
    public static Icon upFolderIcon = null;
    public static Icon upFolderTwoDotsIcon = null;
    public static Icon homeFolderIcon = null;
    public static Icon listViewIcon = null;
    public static Icon detailsViewIcon = null;
    public static Icon actionsIcon = null;
    public static Icon actionsBigIcon = null;
    public static Icon secureIcon = null;

    public static Icon newTabIcon = null;
    public static Icon newTabBigIcon = null;
    public static Icon viewIcon = null;
    public static Icon viewBigIcon = null;
    public static Icon searchIcon = null;
    public static Icon archiveIcon = null;
    public static Icon bucketIcon = null;
    public static Icon bucketMountedIcon = null;
    public static Icon bucketDownloadDistIcon = null;
    public static Icon bucketStreamingDistIcon = null;
    public static Icon bucketBothDistIcon = null;
    public static Icon connectIcon = null;
    public static Icon connectBigIcon = null;
    public static Icon disconnectIcon = null;
    public static Icon disconnectBigIcon = null;
    public static Icon editIcon = null;
    public static Icon editBigIcon = null;
    public static Icon trashBigIcon = null;
    public static Icon siteManagerIcon = null;
    public static Icon refreshIcon = null;
    public static Icon refreshBigIcon = null;
    public static Icon nextIcon = null;
    public static Icon previousIcon = null;
    public static Icon zoomInIcon = null;
    public static Icon zoomOutIcon = null;
    public static Icon zoomFitIcon = null;
    public static Icon rotateLeftIcon = null;
    public static Icon rotateRightIcon = null;

    public static Icon startIcon = null;
    public static Icon startBigIcon = null;
    public static Icon pauseIcon = null;
    public static Icon pauseBigIcon = null;
    public static Icon abortIcon = null;
    public static Icon abortBigIcon = null;
    public static Icon stopIcon = null;
    public static Icon transferIcon = null;
    public static Icon transferBigIcon = null;
    public static Icon thumbIcon = null;
    public static Icon arrowFxpIcon = null;
    public static Icon arrowLocalIcon = null;

    public static Icon arrowUpIcon = null;
    public static Icon arrowUpChildIcon = null;
    public static Icon arrowDownChildIcon = null;
    public static Icon arrowDownIcon = null;
    public static Icon arrowMoveFgIcon = null;
    public static Icon arrowSyncIcon = null;

    public static Icon chmodIcon = null;
    public static Icon dirLeftIcon = null;
    public static Icon dirRightIcon = null;
    public static Icon dirEqualIcon = null;

    public static Icon dirUnequalIcon = null;
    public static Icon dirDeleteIcon = null;
    public static Icon closeHooveredIcon = null;
    public static Icon closePressedIcon = null;
    public static Icon deleteIcon = null;
    public static Icon statusFailIcon = null;
    public static Icon statusQueuingIcon = null;
    public static Icon statusTransferringIcon = null;
    public static Icon statusScheduledIcon = null;
    public static Icon logoPaneIcon = null;
    public static Icon logoIcon = null;
    public static Icon logoBigIcon = null;
    public static Icon proIcon = null;

    public static Icon serverLogoIcon = null;
    public static Icon javaIcon = null;
    public static Icon historyIcon = null;
    public static Icon collapsedIcon = null;
    public static Icon bookmarkIcon = null;
    public static Icon bookmarksGenericIcon = null;
    public static Icon bookmarksGenericGreyIcon = null;
    public static Icon bookmarksSecureIcon = null;
    public static Icon bookmarksSecureGreyIcon = null;
    public static Icon bookmarksBonjourIcon = null;
    public static Icon bookmarksQuickIcon = null;
    public static Icon macAddIcon = null;
    public static Icon macEditIcon = null;
    public static Icon macDeleteIcon = null;

    /**
     * These cursors are created once when the class initializes and are shared by all users of the
     * class.
     */
    public static Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
    public static Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    public static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    public static boolean useShellFolder;

    public Hashtable sessionTable = new Hashtable();

    /**
     * These flags are passed to appendLine as styleFlag, where each one selects a named text
     * style.
     */
    public static final int STATUS_COMMAND = 1;
    public static final int STATUS_REPLY = 2;
    public static final int STATUS_INFO = 3;
    public static final int STATUS_QUEUE_COMPLETE = 4;
    public static final int STATUS_ERROR = 5;

    /**
     * Keyed by bookmark name; findSite reads it.
     */
    public Map<String, Site> bookmarkMap = new HashMap<String, Site>();
    public static XMLReader xmlReader = null;

    /**
     * The next getInstance call then builds a fresh object. Static fields, such as icons and
     * labels, keep their values.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * The object is created lazily, without locking. Two threads making the first call at the same
     * moment could each create an object, and the last one written would be kept.
     */
    public static AppResources getInstance() {
        if (instance == null) {
            instance = new AppResources();
        }
        return instance;
    }

    /**
     * The checks nest in the order side, then perspective, then type, and the operation only
     * matters in one case. For example, side 1, perspective 0, type 3 with operation 10 gives
     * false, but the same call with operation 7 gives true. Side 2, perspective 0, type 3 with
     * operation 10 gives true, because the refusal applies to side 1 only.
     */
    public static boolean isPermitted(int operation, int currentSide, int currentPerspective, int currentType) {
        switch (currentSide) {
            case 0:
            case 1:
            case 2:
                switch (currentPerspective) {
                    case 0:
                        switch (currentType) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                                return true;
                            case 3:
                                // operations 8 to 16 are refused on side 1 for this type
                                if (currentSide == 1 && operation >= 8 && operation <= 16) {
                                    return false;
                                }
                                return true;
                            default:
                                return false;
                        }
                    // Perspectives 1 and 2 share one rule: types 0, 1, 2 and 4 are allowed, and
                    // type 3 is refused whatever the operation.
                    case 1:
                    case 2:
                        switch (currentType) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            // On side 3 with perspective 0, type 3 is allowed for every operation, unlike the side
            // 1 case above.
            case 3:
                switch (currentPerspective) {
                    case 0:
                        switch (currentType) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                return true;
                            default:
                                return false;
                        }
                    case 1:
                    case 2:
                        switch (currentType) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            // Side 8 ignores both perspective and operation. Types 0 to 2 pass, and type 4 is
            // refused here, although it passes on sides 0 to 3.
            case 8:
                switch (currentType) {
                    case 0:
                    case 1:
                    case 2:
                        return true;
                }
                return false;
            // Any other side, for example 4 to 7, is refused outright.
            default:
                return false;
        }
    }

    /**
     * Appends one styled line to the end of the pane, then trims old lines and may scroll to the
     * end. The style names must match those registered by setupStatusPane; a missing name makes
     * getStyle return null, and the text is then inserted without a named style.
     */
    public final void appendLine(
            final JTextPane pane, String text, int styleFlag, int sourcePanelSide, String sourceTag) {

        final StyledDocument doc = (StyledDocument) pane.getDocument();
        Style style = null;
        switch (styleFlag) {
            case STATUS_COMMAND:
                style = doc.getStyle("commandStyle");
                break;
            case STATUS_REPLY:
                // For replies, side 1 uses the left-reply color and side 2 uses the right-reply
                // color. Any other side value, such as the no-source value used by
                // setupStatusPane, falls back to the command color.
                if (sourcePanelSide == 1) {
                    style = doc.getStyle("leftReplyStyle");
                } else if (sourcePanelSide == 2) {
                    style = doc.getStyle("rightReplyStyle");
                } else {
                    style = doc.getStyle("commandStyle");
                }
                break;
            case STATUS_INFO:
                style = doc.getStyle("infoStyle");
                break;
            case STATUS_QUEUE_COMPLETE:
                style = doc.getStyle("queueCompleteStyle");
                break;
            case STATUS_ERROR:
                style = doc.getStyle("errorStyle");
                break;
            // An unknown flag still appends the line, in the info style, and writes a notice to
            // standard output.
            default:
                style = doc.getStyle("infoStyle");
                System.out.println("Default style used.");
                break;
        }
        final String tag = sourceTag;

        // Locking the document keeps the insert, the trimming and the caret move together as one
        // step, relative to any other code that also locks this document.
        synchronized (doc) {

            try {
                // The line is the tag, a space, the text and a newline. For example, tag "[L]"
                // with text "OK" appends "[L] OK\n", and an empty tag gives a line that starts
                // with a space. A failed insert is only logged, and trimming still runs.
                doc.insertString(doc.getLength(), tag + " " + text + '\n', style);

            } catch (Exception e) {
                log.error(e);
            }
            Element root = pane.getDocument().getDefaultRootElement();
            // Whole paragraphs are removed from the top until the root element count is no more
            // than maxStyledLines, which is 500.
            while (root.getElementCount() > maxStyledLines) {
                Element firstLine = root.getElement(0);
                try {
                    // The removal runs up to the first paragraph's end offset, so its trailing
                    // newline goes with it and the next line becomes element 0.
                    pane.getDocument().remove(0, firstLine.getEndOffset());
                } catch (BadLocationException ble) {
                    log.error(ble);
                }
            }
            // Auto-scroll happens only on the pane stored in statusPane, and only for replies,
            // info and errors. Commands and queue-complete lines are appended without moving the
            // caret.
            if (pane == this.statusPane && (styleFlag == STATUS_REPLY || styleFlag == STATUS_INFO || styleFlag == STATUS_ERROR)) {
                pane.setCaretPosition(doc.getLength());
            }
        }
    }

    /**
     * Makes the pane read-only and adds a popup listener. It then registers a base style and six
     * derived styles under the names that appendLine looks up, so it must run before any line is
     * appended to this pane.
     */
    public static void setupStatusPane(JTextPane statusPane, boolean logPane) {
        statusPane.setEditable(false);
        statusPane.addMouseListener(new TextPopupListener(statusPane));

        //Set up styles
        StyledDocument doc = (StyledDocument) statusPane.getDocument();
        // The base style takes its font family and size from the log font and sets plain, black
        // text. Each derived style inherits these settings and overrides only its foreground
        // color.
        Style style = doc.addStyle("statusPaneStyle", null);
        javax.swing.text.StyleConstants.setItalic(style, false);
        javax.swing.text.StyleConstants.setBold(style, false);
        Font logFont = GlobalOptions.getInstance().getLogFont();
        javax.swing.text.StyleConstants.setFontFamily(style, logFont.getFontName());
        javax.swing.text.StyleConstants.setFontSize(style, logFont.getSize());
        javax.swing.text.StyleConstants.setForeground(style, Color.BLACK);

        // every log style derives from the base pane style
        Style commandStyle = doc.addStyle("commandStyle", style);
        // The colors are read from GlobalOptions as packed RGB ints, once, at setup time. Changing
        // the options later only affects panes that are set up again.
        javax.swing.text.StyleConstants.setForeground(commandStyle, new Color(GlobalOptions.getInstance().logCommandColor));
        Style leftReplyStyle = doc.addStyle("leftReplyStyle", style);
        javax.swing.text.StyleConstants.setForeground(leftReplyStyle, new Color(GlobalOptions.getInstance().logLeftReplyColor));
        Style rightReplyStyle = doc.addStyle("rightReplyStyle", style);
        javax.swing.text.StyleConstants.setForeground(rightReplyStyle, new Color(GlobalOptions.getInstance().logRightReplyColor));
        Style infoStyle = doc.addStyle("infoStyle", style);
        javax.swing.text.StyleConstants.setForeground(infoStyle, new Color(GlobalOptions.getInstance().logInfoColor));
        Style queueCompleteStyle = doc.addStyle("queueCompleteStyle", style);
        // This color is fixed rather than read from the options.
        javax.swing.text.StyleConstants.setForeground(queueCompleteStyle, Color.MAGENTA);
        Style errorStyle = doc.addStyle("errorStyle", style);
        javax.swing.text.StyleConstants.setForeground(errorStyle, new Color(GlobalOptions.getInstance().logErrorColor));
        // With the flag set, the pane opens with an info line that holds the title string and an
        // empty tag.
        if (logPane) {
            AppResources.getInstance().appendLine(
                    statusPane, AppResources.getInstance().getAppTitle() + " 1.99.4", AppResources.STATUS_INFO,
                    TextPaneLogger.NO_SOURCE_PANEL, "");
        }
    }

    /**
     * Fills the static icon fields. Platform icons come from UIManager, and the rest are loaded
     * through ImageLoader by file name. Directory, file and up-folder icons fall back to bundled
     * images when the platform has none or system icons are turned off.
     */
    public static void loadIcons() {
        //The file/directory icons depend on platform
        if (GlobalOptions.getInstance().fileSystemIcon) {
            directoryIcon = UIManager.getIcon("FileView.directoryIcon");
        }
        // Fields are static, so when system icons are off this check also sees a value left by an
        // earlier call, and it keeps that value instead of loading the bundled image.
        if (directoryIcon == null) {
            directoryIcon = ImageLoader.installIcon("directoryIcon.png");
        }

        if (GlobalOptions.getInstance().fileSystemIcon) {
            fileIcon = UIManager.getIcon("FileView.fileIcon");
        }
        if (fileIcon == null) {
            fileIcon = ImageLoader.installIcon("fileIcon.png");
        }

        // These six platform icons have no bundled fallback, so they stay null when the look and
        // feel does not define them.
        computerIcon = UIManager.getIcon("FileView.computerIcon");
        hardDriveIcon = UIManager.getIcon("FileView.hardDriveIcon");
        floppyDriveIcon = UIManager.getIcon("FileView.floppyDriveIcon");

        newFolderIcon = UIManager.getIcon("FileChooser.newFolderIcon");
        newFolderBigIcon = ImageLoader.installIcon("newFolderBig.png");
        // The up-folder icon is chosen in order: the Windows 6 image, then the platform icon if
        // system icons are on, then the bundled image if the field is still null.
        if (Platform.isWindows6()) {
            upFolderIcon= ImageLoader.installIcon("upFolderWin6.png");
        } else if (GlobalOptions.getInstance().fileSystemIcon) {
            upFolderIcon = UIManager.getIcon("FileChooser.upFolderIcon");
        }
        if (upFolderIcon == null) {
            upFolderIcon = ImageLoader.installIcon("upFolder.png");
        }
        // Only macOS loads this icon; on other platforms the field is left as it was.
        if (Platform.isMacOs()) {
            upFolderTwoDotsIcon = ImageLoader.installIcon("upFolderTwoDots.png");
        }
        homeFolderIcon = UIManager.getIcon("FileChooser.homeFolderIcon");
        detailsViewIcon = UIManager.getIcon("FileChooser.detailsViewIcon");
        listViewIcon = UIManager.getIcon("FileChooser.listViewIcon");
        actionsIcon = ImageLoader.installIcon("actions.png");
        actionsBigIcon = ImageLoader.installIcon("actionsBig.png");
        secureIcon = ImageLoader.installIcon("secure.png");

        protocolFTP = ImageLoader.installIcon("bookmarks_generic.png");
        protocolSFTP = ImageLoader.installIcon("bookmarks_secure.png");
        protocolWebDav = ImageLoader.installIcon("protocolWebDav.png");
        protocolS3 = ImageLoader.installIcon("protocolS3.png");
        protocolGS = ImageLoader.installIcon("protocolGS.png");
        protocolGlacier = ImageLoader.installIcon("protocolGlacier.png");
        protocolMobileMeIDisk = ImageLoader.installIcon("protocolMobileMeIDisk.png");
        protocolWalrus = ImageLoader.installIcon("protocolWalrus.png");
        protocolDreamObjects = ImageLoader.installIcon("protocolDreamObjects.png");

        newTabIcon = ImageLoader.installIcon("newTab.png");
        newTabBigIcon = ImageLoader.installIcon("newTabBig.png");
        viewIcon = ImageLoader.installIcon("view.png");
        viewBigIcon = ImageLoader.installIcon("viewBig.png");
        searchIcon = ImageLoader.installIcon("search.png");
        archiveIcon = ImageLoader.installIcon("archive.png");

        bucketIcon = ImageLoader.installIcon("bucket.png");
        bucketMountedIcon = ImageLoader.installIcon("bucketMounted.png");
        bucketDownloadDistIcon = ImageLoader.installIcon("bucketDownloadDist.png");
        bucketStreamingDistIcon = ImageLoader.installIcon("bucketStreamingDist.png");
        bucketBothDistIcon = ImageLoader.installIcon("bucketBothDist.png");

        connectIcon = ImageLoader.installIcon("connect.png");
        connectBigIcon = ImageLoader.installIcon("connectBig.png");
        disconnectIcon = ImageLoader.installIcon("disconnect.png");
        disconnectBigIcon = ImageLoader.installIcon("disconnectBig.png");
        editIcon = ImageLoader.installIcon("edit.png");
        editBigIcon = ImageLoader.installIcon("editBig.png");
        trashBigIcon = ImageLoader.installIcon("trashBig.png");
        siteManagerIcon = ImageLoader.installIcon("siteManager.png");
        startIcon = ImageLoader.installIcon("start.png");
        startBigIcon = ImageLoader.installIcon("startBig.png");

        pauseIcon = ImageLoader.installIcon("pause.png");
        pauseBigIcon = ImageLoader.installIcon("pauseBig.png");
        abortIcon = ImageLoader.installIcon("abort.png");
        abortBigIcon = ImageLoader.installIcon("abortBig.png");
        stopIcon = ImageLoader.installIcon("stop.png");
        refreshIcon = ImageLoader.installIcon("refresh.png");
        nextIcon = ImageLoader.installIcon("next.png");
        previousIcon = ImageLoader.installIcon("previous.png");
        zoomInIcon = ImageLoader.installIcon("zoomIn.png");
        zoomOutIcon = ImageLoader.installIcon("zoomOut.png");
        zoomFitIcon = ImageLoader.installIcon("zoomFit.png");
        rotateLeftIcon = ImageLoader.installIcon("rotateLeft.png");
        rotateRightIcon = ImageLoader.installIcon("rotateRight.png");
        refreshBigIcon = ImageLoader.installIcon("refreshBig.png");
        transferIcon = ImageLoader.installIcon("transfer.png");
        transferBigIcon = ImageLoader.installIcon("transferBig.png");
        thumbIcon = ImageLoader.installIcon("thumb.png");
        arrowFxpIcon = ImageLoader.installIcon("arrow_fxp.png");
        arrowLocalIcon = ImageLoader.installIcon("dir_right.png");
        arrowUpIcon = ImageLoader.installIcon("arrow_up.png");
        arrowUpChildIcon = ImageLoader.installIcon("arrow_up_child.png");
        arrowDownIcon = ImageLoader.installIcon("arrow_down.png");
        arrowDownChildIcon = ImageLoader.installIcon("arrow_down_child.png");
        arrowMoveFgIcon = ImageLoader.installIcon("arrow_move_fg.png");
        dirLeftIcon = ImageLoader.installIcon("dir_left.png");
        dirRightIcon = ImageLoader.installIcon("dir_right.png");
        dirEqualIcon = ImageLoader.installIcon("dir_equal.png");
        dirUnequalIcon = ImageLoader.installIcon("dir_unequal.png");
        dirDeleteIcon = ImageLoader.installIcon("dir_delete.png");
        closeHooveredIcon = ImageLoader.installIcon("closeHoovered.png");
        closePressedIcon = ImageLoader.installIcon("closePressed.png");
        arrowSyncIcon = ImageLoader.installIcon("sync.png");
        chmodIcon = ImageLoader.installIcon("chmod.png");

        deleteIcon = ImageLoader.installIcon("delete.png");
        statusFailIcon = ImageLoader.installIcon("status_fail.png");
        statusQueuingIcon = ImageLoader.installIcon("status_queuing.png");
        statusTransferringIcon = ImageLoader.installIcon("status_transferring.png");
        statusScheduledIcon = ImageLoader.installIcon("status_scheduled.png");

        // Reset to null on each call rather than loaded.
        proIcon = null;
        logoPaneIcon = ImageLoader.installIcon("splash.png");
        // Reuses the same image file as connectBigIcon. In the same way, arrowLocalIcon and
        // dirRightIcon share one file, and protocolFTP and bookmarksGenericIcon share one file.
        logoIcon = ImageLoader.installIcon("connectBig.png");
        logoBigIcon = ImageLoader.installIcon("logo_big.png");
        serverLogoIcon = ImageLoader.installIcon("server_logo.gif");
        javaIcon = ImageLoader.installIcon("java.png");

        bookmarkIcon = ImageLoader.installIcon("bookmark.png");
        historyIcon = ImageLoader.installIcon("history.png");
        collapsedIcon = ImageLoader.installIcon("collapsed.png");

        bookmarksGenericIcon = ImageLoader.installIcon("bookmarks_generic.png");
        if (bookmarksGenericIcon != null) {
            try {
                // The grey copy needs the underlying Image, so the loaded icon is cast to
                // ImageIcon. Any failure, including a cast failure, only prints its message and
                // leaves the grey icon unchanged.
                bookmarksGenericGreyIcon = new ImageIcon(javax.swing.GrayFilter.createDisabledImage(((ImageIcon) bookmarksGenericIcon).getImage()));
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        bookmarksSecureIcon = ImageLoader.installIcon("bookmarks_secure.png");
        if (bookmarksSecureIcon != null) {
            try {
                bookmarksSecureGreyIcon = new ImageIcon(javax.swing.GrayFilter.createDisabledImage(((ImageIcon) bookmarksSecureIcon).getImage()));
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }

        bookmarksBonjourIcon = ImageLoader.installIcon("bookmarks_bonjour.png");
        bookmarksQuickIcon = ImageLoader.installIcon("bookmarks_quick.png");
        macAddIcon = ImageLoader.installIcon("siteAdd.png");
        macEditIcon = ImageLoader.installIcon("siteEdit.png");
        macDeleteIcon = ImageLoader.installIcon("siteRemove.png");
    }

    /**
     * Fills the header texts and column-name arrays. The new-folder texts come from UIManager for
     * the default locale, and the other labels come from Translations. The arrays are rebuilt on
     * each call, so callers that hold an old array do not see new labels.
     */
    public static void loadTexts() {
        Locale locale = Locale.getDefault();
        newFolderErrorText = UIManager.getString("FileChooser.newFolderErrorText", locale);
        newFolderErrorSeparator = UIManager.getString("FileChooser.newFolderErrorSeparator", locale);
        directoryDescriptionText = Translations.getMessage("File Folder");
        fileDescriptionText = Translations.getMessage("Normal File");
        fileNameHeaderText = Translations.getMessage("Name");
        fileSizeHeaderText = Translations.getMessage("Size");
        fileTypeHeaderText = Translations.getMessage("File Type");
        fileDateHeaderText = Translations.getMessage("Last Modified");
        fileAttrHeaderText = Translations.getMessage("Attributes");
        // Eight names, placed at the COLUMN_ indexes. Name, size, type, date and attributes reuse
        // the header texts loaded just above.
        columnNames = new String[8];
        columnNames[0] = fileNameHeaderText;
        columnNames[1] = fileSizeHeaderText;
        columnNames[2] = fileTypeHeaderText;
        columnNames[3] = fileDateHeaderText;
        columnNames[4] = Translations.getMessage("Owner");
        columnNames[5] = Translations.getMessage("Group");
        columnNames[6] = Translations.getMessage("Storage Class");
        columnNames[7] = fileAttrHeaderText;

        queueColumnNames = new String[11];
        // The first two queue columns, status and direction, get fixed, untranslated labels. The
        // assignments below fill indexes 2 to 10; their order does not matter, because each one
        // writes to its own index.
        queueColumnNames[0] = " ";
        queueColumnNames[1] = "-";
        queueColumnNames[2] = Translations.getMessage("Name");
        queueColumnNames[3] = Translations.getMessage("Size");
        queueColumnNames[4] = Translations.getMessage("Progress");
        queueColumnNames[5] = Translations.getMessage("Speed");
        queueColumnNames[6] = Translations.getMessage("Remaining");
        queueColumnNames[8] = Translations.getMessage("Retry");
        queueColumnNames[7] = Translations.getMessage("Elapsed");
        queueColumnNames[9] = Translations.getMessage("Target");
        queueColumnNames[10] = Translations.getMessage("Remarks");
    }

    /**
     * Created lazily, with hidden files filtered out. The method is synchronized, so concurrent
     * first calls still share one chooser.
     */
    public final synchronized JFileChooser getFileChooser() {
        if (this.fileChooser == null) {
            this.fileChooser = new JFileChooser();
            this.fileChooser.setFileHidingEnabled(true);
        }
        return this.fileChooser;
    }

    /**
     * A name that is missing from bookmarkMap, null included, gives the site from
     * Site.getUnknownSite, so a missing name never yields null here.
     */
    public final Site findSite(String name) {
        Site site = AppResources.this.bookmarkMap.get(name);
        if (site == null) {
            site = Site.getUnknownSite();
        }
        return site;
    }

    /**
     * Type 1 explains the single-file placeholders %file and %filename, and type 2 explains the
     * two-file placeholders %file1 and %file2. Any other type shows nothing. The dialog is
     * parented on mainFrame.
     */
    public final void showParametersHelp(int type) {

        if (type == 1) {
            JOptionPane.showMessageDialog(mainFrame, "%file " + Translations.getMessage("stands for the full file path and its name")
                    + "\n" + "%filename " + Translations.getMessage("stands for the short file name"),
                    Translations.getMessage("Parameters"), JOptionPane.INFORMATION_MESSAGE);
        } else if (type == 2) {
            JOptionPane.showMessageDialog(mainFrame, "%file1 " + Translations.getMessage("stands for the full file path and its name")
                    + "\n" + "%file2 " + Translations.getMessage("stands for the full file path and its name"),
                    Translations.getMessage("Parameters"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Returns the first remote panel that is neither connected nor bundled, or null when there is
     * none.
     */
    public static RemoteDirectoryPanel getSelectedFtpSite() {
            ContentView firstSite = AppResources.getInstance().activeSite;
            ContentView secondSite = AppResources.getInstance().getOtherSite();
            // The other site is checked only when the active site is not a RemoteDirectoryPanel.
            // An active remote panel that is connected or bundled leads straight to null, without
            // looking at the other site.
            if (firstSite != null && firstSite instanceof RemoteDirectoryPanel) {
               if (!((RemoteDirectoryPanel) firstSite).isConnected() && !((RemoteDirectoryPanel) firstSite).bundled) {
                   return (RemoteDirectoryPanel) firstSite;
               }
            } else if (secondSite != null && secondSite instanceof RemoteDirectoryPanel) {
                if (!((RemoteDirectoryPanel) secondSite).isConnected() && !((RemoteDirectoryPanel) secondSite).bundled) {
                    return (RemoteDirectoryPanel) secondSite;
                }
            }
        return null;
    }
}
