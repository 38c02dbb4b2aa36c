/*
 * Builds the main window of a two-pane file-transfer client and holds the commands behind its
 * menus. The constructor loads resources, runs the first-start license and upgrade prompts, and
 * lays out the window. A quick-connect bar sits on top and the status panel at the bottom. Between
 * them is a vertical split of the file view (the left/right split plus a command line) and the
 * queue/log panel. Each side of the left/right split shows either one FilePanel directly or, from
 * the second tab on, a ClosableTabbedPane; leftTabCount and rightTabCount record which form is
 * live, and openTab and closeTab move panels between the two forms. The AppResources singleton
 * holds the frame, the left, right and active panels and the queue objects that the static command
 * methods read, and the inner ActionBase subclasses only forward to those methods. On exit the
 * window size, divider positions and open tabs are written to BookmarkStore before the process
 * ends.
 */
package dalrinex.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import resources.images.ImageLoader;

import unnamed.AboutDialog;
import unnamed.TransferException;
import unnamed.ActionBase;
import unnamed.ActionHandler;
import unnamed.AddBatchDownloadDialog;
import unnamed.AppPaths;
import unnamed.AppResources;
import unnamed.ArgValues;
import unnamed.ArchivePromptDialog;
import unnamed.BackgroundTasks;
import unnamed.BookmarkDialog;
import unnamed.BookmarkStore;
import unnamed.BookmarkStore2;
import unnamed.BookmarkTransferDialog;
import unnamed.BonjourServiceMenu;
import unnamed.BonjourServiceRegistry;
import unnamed.CacheEntry;
import unnamed.CertificateManagerDialog;
import unnamed.CipherSettingsDialog;
import unnamed.ClearSessionCacheDialog;
import unnamed.ClosableTabbedPane;
import unnamed.CombineDialog;
import unnamed.CommandPanel;
import unnamed.ContentView;
import unnamed.DiagnoseReportDialog;
import unnamed.DialogUtils;
import unnamed.DumpCache;
import unnamed.EvaluationLicenseDialog;
import unnamed.FileBrowserPanel;
import unnamed.FileComparator;
import unnamed.FileEntry;
import unnamed.FileListModel;
import unnamed.FilePanel;
import unnamed.FilterDialog;
import unnamed.GlobalOptions;
import unnamed.GlobalOptionsDialog;
import unnamed.IdentServerDialog;
import unnamed.LaunchParams;
import unnamed.LicenseInfo;
import unnamed.LicenseValidator;
import unnamed.LogDialog;
import unnamed.MemorySample;
import unnamed.MimeTypeConfig;
import unnamed.NameSorter;
import unnamed.PasswordDialog;
import unnamed.Platform;
import unnamed.PolicyListDialog;
import unnamed.ProductChooserDialog;
import unnamed.ProgressDialog;
import unnamed.QueueModel;
import unnamed.QueuePanel;
import unnamed.ThreadPanel;
import unnamed.RegisterDialog;
import unnamed.RemoteDirectoryPanel;
import unnamed.FtpFile;
import unnamed.Site;
import unnamed.BookmarkManagerDialog;
import unnamed.Protocols;
import unnamed.ProxyEntry;
import unnamed.SizeFormatter;
import unnamed.SpeedSample;
import unnamed.SplashScreen;
import unnamed.SplitDialog;
import unnamed.SslProtocolsDialog;
import unnamed.StatusMonitor;
import unnamed.StatusPanel;
import unnamed.SyncDialog;
import unnamed.TabClosingListener;
import unnamed.TabState;
import unnamed.TextPaneLogger;
import unnamed.ToolBarPanel;
import unnamed.Translations;
import unnamed.UpdateChecker;
import unnamed.UpgradeDialog;
import unnamed.WorkerManager;

public class MainContainer {

  /**
   * the log for this component
   */
  static Log LOG = LogFactory.getLog(MainContainer.class);

  /**
   * Gets the BorderLayout in the constructor: quick-connect bar NORTH, bottomSplitPane CENTER,
   * status panel SOUTH.
   */
  private Container rootContainer = null;
  /**
   * The JFrame or JApplet that hosts the UI; its current size drives the divider rescaling on
   * resize and is saved as the window size on exit.
   */
  Container hostContainer = null;

  /**
   * Left/right split of the file view; each side holds either a lone FilePanel or that side's
   * tabbed pane, depending on the side's tab count.
   */
  JSplitPane mainSplitPane = new JSplitPane();
  /**
   * Splits centerPanel from the queue/log panel; setQueuePosition decides which of the two is on
   * top.
   */
  JSplitPane bottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  /**
   * Holds mainSplitPane in its center and the command line panel below it; it is one half of
   * bottomSplitPane.
   */
  private JPanel centerPanel = null;
  public CommandPanel commandLinePanel = null;
  public ToolBarPanel quickConnectPanel = null;
  /**
   * The queue/log panel in bottomSplitPane; both visibility setters hide it when neither the
   * message view nor the queue view is enabled.
   */
  ThreadPanel queueStatusPanel = null;
  private StatusPanel statusPane = new StatusPanel();

  /**
   * Shared site manager action with no preselected site, opening on the general tab; public so
   * other components can reuse it.
   */
  public SiteManagerItem siteManagerAction = new SiteManagerItem(null, Protocols.TAB_GENERAL);
  private GlobalOptionsItem globalOptionsAction = new GlobalOptionsItem();
  private AboutItem aboutAction = new AboutItem();
  private FeedbackItem feedbackAction = new FeedbackItem();

  private NewWindowItem newWindowAction = new NewWindowItem();

  private FtpServerItem ftpServerAction = new FtpServerItem();
  private IdentServerItem identServerAction = new IdentServerItem();
  private ExitItem exitAction = new ExitItem();
  RegisterItem registerAction = new RegisterItem();
  private ReleaseLicenseItem releaseLicenseAction = new ReleaseLicenseItem();
  private ImportBookmarksItem importBookmarksAction = new ImportBookmarksItem();
  private CommitBookmarksItem commitBookmarksAction = new CommitBookmarksItem();
  private RetrieveBookmarksItem retrieveBookmarksAction = new RetrieveBookmarksItem();
  private ExportBookmarksItem exportBookmarksAction = new ExportBookmarksItem();
  private FiltersItem filtersAction = new FiltersItem();
  private MimeTypesItem mimeTypesAction = new MimeTypesItem();
  private PoliciesItem policiesAction = new PoliciesItem();
  private SplitFileItem splitFileAction = new SplitFileItem();
  private CombineFilesItem combineFilesAction = new CombineFilesItem();
  private AllowedHostnamesItem allowedHostnamesAction = new AllowedHostnamesItem();
  private ClearCacheItem clearCacheAction = new ClearCacheItem();
  private CheckUpdateItem checkUpdateAction = new CheckUpdateItem();
  private DiskReportItem diskReportAction = new DiskReportItem();
  private SupportItem supportAction = new SupportItem();
  private WhatsNewItem whatsNewAction = new WhatsNewItem();
  private BatchDownloadItem batchDownloadAction = new BatchDownloadItem();
  private HelpContentsItem helpContentsAction = new HelpContentsItem();
  private TransferLogsItem transferLogsAction = new TransferLogsItem();
  private ConfigWebStartItem configWebStartAction = new ConfigWebStartItem();
  /**
   * Shared actions for the File > Tab menu; unlike the per-tab copies made by createNewTabAction,
   * they pick the pane only when clicked.
   */
  private NewLocalTabItem newLocalTabAction = new NewLocalTabItem(false);
  private NewLocalTabItem newRemoteTabAction = new NewLocalTabItem(true);
  private RawDirectoryItem rawDirectoryAction = new RawDirectoryItem();
  private SynchronizeItem synchronizeAction = new SynchronizeItem();
  public ShowThreadWorkersItem showThreadWorkersAction = new ShowThreadWorkersItem();
  private CreateCrcItem createCrcAction = new CreateCrcItem();
  private VerifyCrcItem verifyCrcAction = new VerifyCrcItem();
  private ClientCertItem clientCertAction = new ClientCertItem();
  private TrustedServersItem trustedServersAction = new TrustedServersItem();

  /**
   * Each tabbed pane is placed into mainSplitPane only while its side has two or more panels; with
   * a single panel the panel itself sits in the split.
   */
  public ClosableTabbedPane leftTabbedPane = new ClosableTabbedPane();
  public ClosableTabbedPane rightTabbedPane = new ClosableTabbedPane();
  /**
   * Panels on each side, including the lone panel shown without tabs. It is 0 before the first
   * openTab, and closeTab refuses to take it below 1, so values above 1 mean the tabbed pane is in
   * use.
   */
  public int leftTabCount = 0;
  public int rightTabCount = 0;

  /**
   * Host size seen at the last resize event; 0 until the first event, which only records the size.
   */
  int lastWidth = 0;
  int lastHeight = 0;

  public QuickConnectItem quickConnectAction = new QuickConnectItem();
  /**
   * Monitor panels and their dialogs are built on the first use of the Monitor menu items and then
   * reused.
   */
  StatusMonitor memoryMonitorPanel = null;
  StatusMonitor speedMonitorPanel = null;
  JDialog memoryDialog = null;
  JDialog speedDialog = null;
  /**
   * Kept by buildMenus so the monitor check items can be reached after the menu bar is built.
   */
  JMenuItem memoryMenuItem;
  JMenuItem speedMenuItem;
  private LaunchParams appContext = null;

  /**
   * Creates and installs containers for DalriNexPane.
   * 
   * @param hostContainer
   *          container hosting DalriNexPane, it could be either a JFrame or a JApplet.
   * @param rootContainer
   *          container to use for BorderLayout and other containers
   */
  public MainContainer(Container hostContainer, Container rootContainer, LaunchParams appContext) {
    // init() runs first because the update flag read below comes from these launch parameters.
    this.appContext = appContext;
    this.appContext.init();
    AppResources.loadIcons();
    AppResources.loadTexts();
    // The update check is made only when the checkUpdate launch value parses as true (false when
    // absent), and it passes false so no message appears when there is no update.
    if (ArgValues.parseBoolean(appContext.checkUpdate, false)) {
      checkForUpdate(false);
    }
    // the ident server runs from the start when the options say so
    IdentServerDialog.restartServer();
    // services announced on the local network (Bonjour): discovery in the background
    Thread bonjour = new Thread(new Runnable() {
      @Override
      public void run() {
        BonjourServiceRegistry.setActive(true);
      }
    }, "Bonjour discovery");
    // A daemon thread cannot keep the JVM alive, so discovery never holds up exit.
    bonjour.setDaemon(true);
    bonjour.start();

    // Set here, after the texts are loaded, so the file-exists labels are translated; the array
    // order follows the six messages listed.
    AppResources.FILE_EXIST_STRING_USE_SITE = Translations.getMessage("Use Site Rules");

    AppResources.FILE_EXIST_STRINGS =
        new String[] {Translations.getMessage("Ask"), Translations.getMessage("Overwrite"), Translations.getMessage("Skip"),
                      Translations.getMessage("Resume"), Translations.getMessage("Rename"), Translations.getMessage("Overwrite_once")};
    this.rootContainer = rootContainer;
    this.hostContainer = hostContainer;
    // Final alias so the anonymous listeners below can reach this instance.
    final MainContainer container = this;

    AppResources appResources = AppResources.getInstance();
    appResources.mainContainer = container;
    // the host can be a JFrame or a JApplet
    if (container.hostContainer instanceof JFrame) {
      // mainFrame becomes the parent of every dialog the command methods open; the frame starts at
      // the window size saved by the last exit.
      AppResources.getInstance().mainFrame = (JFrame) container.hostContainer;
      ((JFrame) container.hostContainer).setSize(BookmarkStore.getInstance().windowWidth,
                                                 BookmarkStore.getInstance().windowHeight);

      // main frame icon
      ((JFrame) container.hostContainer).setIconImage(((ImageIcon) AppResources.logoIcon).getImage());

      ((JFrame) container.hostContainer).setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      ((JFrame) container.hostContainer).addWindowListener(new WindowAdapter() {
        // ! listener for the exit request
        @Override
        public final void windowClosing(WindowEvent e) {
          // Closing the window takes the same path as File > Exit: with false, a still-running
          // queue asks for confirmation and No keeps the window open.
          container.doExitCommand(false);
        }
      });
    } else {
      // An applet has no frame of its own, so dialogs are parented to the splash screen's frame
      // and the applet is given a fixed 950 x 650 size.
      AppResources.getInstance().mainFrame = SplashScreen.getInstance().splashFrame;
      ((JApplet) container.hostContainer).setSize(950, 650);
    }

    // offer an evaluation license when no license is present
    boolean firstRun = false;

    // The first-start flow runs only when no license is registered, the lite option is off, the
    // stored license key is empty and the program is not in silent mode; firstRun then suppresses
    // the upgrade prompt below.
    if (!LicenseInfo.getInstance().registered && !GlobalOptions.getInstance().liteVersion
        && GlobalOptions.getInstance().getLicenseKey().equals("") && !Platform.isSilentMode()) {
      firstRun = true;

      final ProductChooserDialog chooser = new ProductChooserDialog(AppResources.getInstance().mainFrame);
      chooser.setVisible(true);
      // Choices 0 and 1 both request an evaluation license and differ only in the license type
      // sent; choice 2 stores the lite flag; any other value leaves everything unchanged.
      switch (chooser.selectedProduct) {
        case 0:
        case 1: {
          final EvaluationLicenseDialog licenseDialog =
              new EvaluationLicenseDialog(AppResources.getInstance().mainFrame);
          licenseDialog.setVisible(true);
          // Nothing is requested unless the user accepts the evaluation dialog; the trimmed name
          // and email go into the request.
          if (licenseDialog.accepted) {
            String name = licenseDialog.nameField.getText().trim();
            String email = licenseDialog.emailField.getText().trim();

            final ProgressDialog trd;

            // The code after trd.setVisible reads fetcher.finished, so it relies on setVisible
            // returning only once the dialog has been disposed or closed.
            DialogUtils.center(trd = new ProgressDialog(AppResources.getInstance().mainFrame,
                                                           Translations.getMessage("Retrieve Evaluation License"),
                                                           Translations.getMessage("Retrieving"), true));
            trd.setExpanded(false, true);

            // The license type goes into the licType query parameter: 0 for choice 0, 3 for choice
            // 1.
            int licenseType = 0;

            if (chooser.selectedProduct == 1) {
              licenseType = 3;
            }

            // EvalLicenseFetcher is an inner class, so it must be created through this instance.
            final EvalLicenseFetcher fetcher = container.new EvalLicenseFetcher(name, email, licenseType, trd);
            // fetch once the progress dialog is up, so that the fetcher always finds it open to close
            trd.addWindowListener(new WindowAdapter() {
              @Override
              public void windowOpened(WindowEvent e) {
                fetcher.start();
              }
            });

            trd.setVisible(true);

            // If the dialog was closed before the fetcher ended, finished is still false and no
            // failure prompt appears; otherwise a failed fetch offers to open the evaluation
            // license page in the browser.
            if (fetcher.finished) {
              boolean yes = fetcher.success;
              if (yes == false) {
                int answer = JOptionPane.showConfirmDialog(AppResources.getInstance().mainFrame,
                                                           Translations.getMessage("Failed to retrieve the evaluation license. Press OK to go to web site and get one."),
                                                           Translations.getMessage("Message"),
                                                           JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) {
                  Platform.openUrl(AppResources.GET_EVAL_LICENSE);
                }
              }
            }
          }
          break;
        }

        case 2: {
          // The lite choice only sets and saves the option; no license is requested.
          GlobalOptions options = GlobalOptions.getInstance();
          options.liteVersion = true;
          GlobalOptions.getInstance().saveOptions();
          break;
        }

        default:
          break;
      }
    }

    // show the upgrade prompt unless it was hidden for this version
    if (!firstRun) {
      final LicenseInfo license = LicenseInfo.getInstance();
      boolean proUserOrEvalLicense = false;
      // proUserOrEvalLicense becomes true for a registered type-0 license with a real expiry time
      // (positive and not Long.MAX_VALUE), or for a registered license of type 3, 5 or 10.
      if (license.registered) {
        final LicenseInfo license2 = LicenseInfo.getInstance();
        if (license2.registered) {
          if (license2.licenseType == 0 && license2.expiryTime != Long.MAX_VALUE
              && license2.expiryTime > 0L) {
            proUserOrEvalLicense = true;
          } else if (license2.licenseType == 3 || license2.licenseType == 5 || license2.licenseType == 10) {
            proUserOrEvalLicense = true;
          }
        }
      }
      // Unregistered users and the license cases above see the upgrade dialog, unless
      // hidePromptVersion already equals this build's version string.
      if (!license.registered || proUserOrEvalLicense) {
        if (!"1.99.4".equals(GlobalOptions.getInstance().hidePromptVersion)) {
          UpgradeDialog prompt = new UpgradeDialog(AppResources.getInstance().mainFrame);
          prompt.setVisible(true);
        }
      }
    }

    if (container.hostContainer instanceof JFrame) {
      ((JFrame) container.hostContainer).setTitle(AppResources.getInstance().getAppTitle());
    }

    // Created before the layout because setQueuePosition and the visibility setters below place
    // and hide this panel.
    container.queueStatusPanel = new ThreadPanel(AppResources.getInstance().mainFrame);

    // status panel
    container.rootContainer.setLayout(new BorderLayout());

    AppResources resources = AppResources.getInstance();
    // Log output goes to the shared log pane through a TextPaneLogger stored as the default
    // source.
    resources.defaultSource = new TextPaneLogger(resources.logPane);
    resources.defaultSource.setSourcePanelSide(true, false);

    // archive support
    if (de.schlichtherle.io.ArchiveDetector.ALL == null) {
      // With no archive detector available, AppResources.enabled is cleared and a warning is
      // posted through the log source panel.
      AppResources.getInstance().enabled = false;
      AppResources.getInstance().createSourcePanel((ContentView) null)
          .notifyWarning("Please upgrade your Java to support archive browsing and operating.");
    }

    // One listener serves both panes; it takes the pane from the event source.
    final TabChangeListener changeListener = container.new TabChangeListener();
    container.leftTabbedPane.addChangeListener(changeListener);
    container.leftTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    container.leftTabbedPane.setBorder(null);
    container.leftTabbedPane.setFont(GlobalOptions.getInstance().getTablesFont());
    // Each pane gets its own mouse handler, which finds its side by comparing the pane with
    // leftTabbedPane.
    container.leftTabbedPane.addMouseListener(container.new TabMouseHandler(container.leftTabbedPane));

    container.rightTabbedPane.addChangeListener(changeListener);
    container.rightTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    container.rightTabbedPane.setBorder(null);
    // the panels' toolbars are wider than half the window: let the divider go anywhere
    container.leftTabbedPane.setMinimumSize(new Dimension(0, 0));
    container.rightTabbedPane.setMinimumSize(new Dimension(0, 0));
    container.rightTabbedPane.setFont(GlobalOptions.getInstance().getTablesFont());
    container.rightTabbedPane.addMouseListener(container.new TabMouseHandler(container.rightTabbedPane));

    // Both panes share the tab placement stored in the options.
    final int tempPlacement = GlobalOptions.getInstance().tabPlacement;
    container.setTabPlacement(tempPlacement);

    // Both dividers are 2 px; the visibility setters set the bottom one to 0 when both bottom
    // views are off and back to 2 otherwise.
    container.mainSplitPane.setDividerSize(2);
    container.bottomSplitPane.setDividerSize(2);

    // ! Main center panel for view menu action
    container.centerPanel = new JPanel(new BorderLayout());

    // The quick-connect bar's inner divider is restored from the value saved on exit.
    container.quickConnectPanel = new ToolBarPanel();
    container.quickConnectPanel.splitPane.setDividerLocation(BookmarkStore.getInstance().splitSearch);
    container.quickConnectPanel.setVisible(GlobalOptions.getInstance().viewQuickConnectBar);
    container.rootContainer.add(container.quickConnectPanel, BorderLayout.NORTH);

    container.centerPanel.add(container.mainSplitPane, BorderLayout.CENTER);

    // The command line sits under mainSplitPane inside centerPanel, so hiding it leaves the file
    // view the full height.
    container.commandLinePanel = new CommandPanel();

    container.centerPanel.add(container.commandLinePanel, BorderLayout.SOUTH);
    container.commandLinePanel.setVisible(GlobalOptions.getInstance().viewCommandLine);
    // The status panel doubles as AppResources.navigationPanel for other components.
    AppResources.getInstance().navigationPanel = container.statusPane;

    container.rootContainer.add(container.statusPane, BorderLayout.SOUTH);
    container.bottomSplitPane.setOneTouchExpandable(true);

    // setQueuePosition removes and re-adds centerPanel and queueStatusPanel, so both must exist
    // before this call.
    final int tempQueuePos = GlobalOptions.getInstance().viewQueuePanelVPos;
    container.setQueuePosition(tempQueuePos);

    container.rootContainer.add(container.bottomSplitPane, BorderLayout.CENTER);
    final boolean tempView = GlobalOptions.getInstance().viewMessagePanel;
    // save is false because these values come straight from the options; both setters read
    // AppResources.transferPanel, which must already be set by this point.
    container.setMessagePanelVisible(tempView, false);
    final boolean tempViewQueue = GlobalOptions.getInstance().viewQueuePanel;
    container.setQueuePanelVisible(tempViewQueue, false);

    // keep the split proportions when the window is resized
    container.rootContainer.addComponentListener(new ComponentListener() {
      @Override
      public final void componentResized(ComponentEvent evt) {
        // Each divider keeps its share of the window. Example: bottom divider at 300 with
        // lastHeight 600 is 0.5; when the host becomes 800 high the divider moves to 400. The
        // first event only records the size because there is no old size to scale from.
        if (container.lastHeight != 0 && container.lastWidth != 0) {
          int orgDeviderLoc = container.bottomSplitPane.getDividerLocation();
          double perct = ((double) orgDeviderLoc) / container.lastHeight;
          container.lastHeight = container.hostContainer.getHeight();
          int locOfDevider = (int) (perct * (double) container.lastHeight);
          container.bottomSplitPane.setDividerLocation(locOfDevider);

          int orgDeviderLoc2 = container.mainSplitPane.getDividerLocation();
          double perct2 = ((double) orgDeviderLoc2) / container.lastWidth;
          container.lastWidth = container.hostContainer.getWidth();
          int locOfDevider2 = (int) (perct2 * (double) container.lastWidth);
          container.mainSplitPane.setDividerLocation(locOfDevider2);
        } else {
          // Both sizes are recorded together, so later events always have a non-zero width and
          // height to divide by.
          container.lastWidth = container.hostContainer.getWidth();
          container.lastHeight = container.hostContainer.getHeight();
        }
      }

      @Override
      public final void componentMoved(ComponentEvent e) {
      }

      @Override
      public final void componentShown(ComponentEvent e) {
      }

      @Override
      public final void componentHidden(ComponentEvent e) {
      }
    });

    // ! create menu bar for main frame
    JMenuBar bar = new JMenuBar();
    // The menus are always built, which fills memoryMenuItem and speedMenuItem, but the bar is
    // attached to the host only when showMenuBar is on.
    container.buildMenus(bar);
    if (GlobalOptions.getInstance().showMenuBar) {
      if (container.hostContainer instanceof JApplet) {
        ((JApplet) container.hostContainer).setJMenuBar(bar);
      } else {
        ((JFrame) container.hostContainer).setJMenuBar(bar);
      }
    }
    // Passing the action's own isEnabled result back through setEnabled makes components bound to
    // the action show its current state.
    container.quickConnectAction.setEnabled(container.quickConnectAction.isEnabled());

    // The listener closes the tab through closeTab, which keeps the tab counts and the
    // AppResources side references in step.
    container.leftTabbedPane.addTabClosingListener(container.new TabPlacementListener(true));
    container.rightTabbedPane.addTabClosingListener(container.new TabPlacementListener(false));

    // With the left pane turned off the split has no left component and no divider; openTab then
    // refuses every left-side tab.
    if (GlobalOptions.getInstance().showLeftPane) {
      container.mainSplitPane.add(container.leftTabbedPane, JSplitPane.LEFT);
    } else {
      container.mainSplitPane.setLeftComponent(null);
      container.mainSplitPane.setDividerSize(0);
    }
    container.mainSplitPane.add(container.rightTabbedPane, JSplitPane.RIGHT);

    container.mainSplitPane.setBorder(null);
    // The saved split is applied here; restoreTabs replaces it with half the width when the saved
    // value is -1.
    container.mainSplitPane.setDividerLocation(BookmarkStore.getInstance().splitMain);
    container.mainSplitPane.setRightComponent(container.rightTabbedPane);
  }

  /**
   * Shows or hides the log tabs of the transfer panel; with save true the choice is stored first.
   * The bottom divider follows the stored flags, not v, so the queue/log panel stays visible while
   * either view is enabled.
   */
  public final void setMessagePanelVisible(boolean v, boolean save) {
    if (save) {
      GlobalOptions options = GlobalOptions.getInstance();
      options.viewMessagePanel = v;
      GlobalOptions.getInstance().saveOptions();
    }
    // Both views off: the divider is collapsed and the queue/log panel hidden.
    if (!GlobalOptions.getInstance().viewMessagePanel
        && !GlobalOptions.getInstance().viewQueuePanel) {
      bottomSplitPane.setDividerSize(0);
      queueStatusPanel.setVisible(false);
    } else {
      bottomSplitPane.setDividerSize(2);
      queueStatusPanel.setVisible(true);
      // A divider within 20 px of either edge counts as collapsed and is reset: to two thirds of
      // the host height when the queue is at the bottom (position 3), otherwise to one third.
      // Example: host 900 high with the divider at 890 and position 3 gives 600.
      int location = bottomSplitPane.getDividerLocation();
      if (hostContainer.getHeight() - location <= 20 || location <= 20) {
        if (GlobalOptions.getInstance().viewQueuePanelVPos == 3) {
          location = hostContainer.getHeight() * 2 / 3;
        } else {
          location = hostContainer.getHeight() / 3;
        }
      }
      bottomSplitPane.setDividerLocation(location);
    }
    AppResources f1 = AppResources.getInstance();
    ThreadPanel w1 = f1.transferPanel;
    // Only the tabbed part of the transfer panel follows v; the queue part is handled by
    // setQueuePanelVisible.
    w1.tabbedPane.setVisible(v);

    // With both views on, the horizontal divider inside the transfer panel is restored from
    // splitBot. A value within 20 px of an edge falls back to half the panel width, or half the
    // host width before layout (width 0). Example: host 1000 wide before layout gives 500.
    if (GlobalOptions.getInstance().viewMessagePanel
        && GlobalOptions.getInstance().viewQueuePanel) {
      int splitBot = BookmarkStore.getInstance().splitBot;

      if (w1.getWidth() - splitBot <= 20 || splitBot <= 20) {
        splitBot = (w1.getWidth() > 0 ? w1.getWidth() : hostContainer.getWidth()) / 2; // not laid out yet: half the window
      }
      w1.splitPane.setDividerLocation(splitBot);
    }
  }

  /**
   * Same as setMessagePanelVisible, but the option stored is viewQueuePanel and the part toggled
   * is the transfer panel's centerPanel.
   */
  public final void setQueuePanelVisible(final boolean v, boolean save) {
    if (save) {
      GlobalOptions options = GlobalOptions.getInstance();
      options.viewQueuePanel = v;
      GlobalOptions.getInstance().saveOptions();
    }

    if (!GlobalOptions.getInstance().viewMessagePanel
        && !GlobalOptions.getInstance().viewQueuePanel) {
      bottomSplitPane.setDividerSize(0);
      queueStatusPanel.setVisible(false);
    } else {
      bottomSplitPane.setDividerSize(2);
      queueStatusPanel.setVisible(true);
      int location = bottomSplitPane.getDividerLocation();
      if (hostContainer.getHeight() - location <= 20 || location <= 20) {
        if (GlobalOptions.getInstance().viewQueuePanelVPos == 3) {
          location = hostContainer.getHeight() * 2 / 3;
        } else {
          location = hostContainer.getHeight() / 3;
        }
      }
      bottomSplitPane.setDividerLocation(location);
    }
    AppResources f1 = AppResources.getInstance();
    ThreadPanel w1 = f1.transferPanel;
    // Only the queue part follows v; the log tabs keep their state.
    w1.centerPanel.setVisible(v);
    if (GlobalOptions.getInstance().viewMessagePanel
        && GlobalOptions.getInstance().viewQueuePanel) {
      int splitBot = BookmarkStore.getInstance().splitBot;
      if (w1.getWidth() - splitBot <= 20 || splitBot <= 20) {
        splitBot = (w1.getWidth() > 0 ? w1.getWidth() : hostContainer.getWidth()) / 2; // not laid out yet: half the window
      }
      w1.splitPane.setDividerLocation(splitBot);
    }

  }

  /**
   * Sets the position of queue status pane
   * 
   * @param position
   *          3 puts the queue at the bottom, any other value puts it at the top
   */
  public final void setQueuePosition(int position) {
    // Both children are removed first so they can be re-added on the opposite sides of the split.
    bottomSplitPane.remove(centerPanel);
    bottomSplitPane.remove(queueStatusPanel);

    if (position == 3) {
      // center on top, queue on bottom
      bottomSplitPane.add(centerPanel, JSplitPane.TOP);
      bottomSplitPane.add(queueStatusPanel, JSplitPane.BOTTOM);
    } else {
      // center on bottom, queue on top
      bottomSplitPane.add(centerPanel, JSplitPane.BOTTOM);
      bottomSplitPane.add(queueStatusPanel, JSplitPane.TOP);
    }

    bottomSplitPane.setBorder(null);
    // splitTop is the bottom divider saved on exit; 0 means none was saved, so two thirds of the
    // current height is used.
    int width = BookmarkStore.getInstance().splitTop;
    if (width == 0) {
      width = bottomSplitPane.getHeight() / 3 * 2; // initial split
    }
    // Position 3 keeps the larger share above the divider, any other position the smaller.
    // Example: height 600 with a saved 200 gives max(200, 400) = 400 for position 3 and min(200,
    // 400) = 200 otherwise.
    if (position == 3) {
      width = Math.max(width, bottomSplitPane.getHeight() - width);
      bottomSplitPane.setDividerLocation(width);
    } else {
      width = Math.min(width, bottomSplitPane.getHeight() - width);
      bottomSplitPane.setDividerLocation(width);
    }
  }

  /**
   * Maps the check state to the JTabbedPane LEFT or RIGHT constant, rearranges the transfer
   * panel's tabs and stores the constant so buildMenus can set the check item next time.
   */
  public static void setQueueTabLeft(boolean left) {
    int position = left ? JTabbedPane.LEFT : JTabbedPane.RIGHT;
    AppResources f1 = AppResources.getInstance();
    f1.transferPanel.arrangeTabs(position);
    GlobalOptions options = GlobalOptions.getInstance();
    options.queueTabPosition = position;
    GlobalOptions.getInstance().saveOptions();
  }

  /**
   * Null until the constructor has created the queue/log panel.
   */
  public final QueuePanel getQueueSession() {
    return queueStatusPanel == null ? null : queueStatusPanel.threadView;
  }

  /**
   * With loadTabs each side reopens its saved tabs; otherwise the left side gets one local panel
   * and the right side one remote panel (the first argument of openTab selects a remote panel).
   */
  protected final void restoreTabs() {
    if (GlobalOptions.getInstance().loadTabs) {
      restoreSideTabs(true);
      restoreSideTabs(false);
    } else {
      // create the first tab
      openTab(true, false, null, null, false);

      openTab(false, true, null, null, false);
    }
    // no saved split yet: each pane gets half of the window
    if (BookmarkStore.getInstance().splitMain == -1) {
      mainSplitPane.setDividerLocation(0.5);
    }
  }

  /**
   * For each saved tab, siteId "-1" reopens a remote panel with no start directory and "0" a local
   * panel in its saved directory. Any other id is looked up in bookmarkMap and reopened as a
   * remote panel in the saved remote path, and a bookmark that no longer exists skips that tab.
   * privateSite is passed to openTab as the remote flag.
   */
  private void restoreSideTabs(boolean left) {
    try {
      if (GlobalOptions.getInstance().loadTabs) {
        BookmarkStore store = BookmarkStore.getInstance();
        final List<TabState> tabs = left ? store.leftTabs : store.rightTabs;
        for (TabState tpi : tabs) {
          boolean privateSite = true;
          FileEntry pf = null;
          if (tpi.siteId.equals("-1")) {
            privateSite = true;
          } else {
            if (tpi.siteId.equals("0")) {
              privateSite = false;
            }
            if (tpi.remotePath != null) {
              if (privateSite) {
                Site dst = (Site) AppResources.getInstance().bookmarkMap.get(tpi.siteId);
                if (dst == null) {
                  continue;
                }
                pf = FtpFile.ofSite(dst, tpi.remotePath);
              } else {
                pf = FileEntry.fromPath(tpi.remotePath);
                // A saved local path that no longer names a directory is dropped, so the panel
                // opens with no start directory.
                if (pf != null) {
                  if (!pf.isDirectory()) {
                    pf = null;
                  }
                }
              }
            }
          }
          int sortIndex = tpi.sortField;
          // Each tab keeps its saved sort column and direction through a new FileComparator.
          openTab(privateSite, left, pf, new FileComparator(sortIndex, tpi.ascending), false);
        }
        // The saved selection is applied only when it is a valid index for the tabs actually
        // opened, since skipped bookmarks can leave fewer tabs than were saved.
        final JTabbedPane pane = left ? leftTabbedPane : rightTabbedPane;
        if (pane.getTabCount() > 0 && BookmarkStore.getInstance().getSelectedTab(left) < pane
            .getTabCount()) {
          pane.setSelectedIndex(BookmarkStore.getInstance().getSelectedTab(left));
        }
      }
    } catch (Exception e) {
      AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(e.getMessage());
    }
    // Each side always ends with at least one panel, even when nothing was saved or restoring
    // failed: a local panel on the left, a remote one on the right.
    if (left && leftTabCount == 0) {
      openTab(false, true, null, null, false);
    }
    if (!left && rightTabCount == 0) {
      openTab(true, false, null, null, false);
    }
  }

  /**
   * Adds the main menus to the given component
   * 
   * @param component
   *          the item that "receives" the menu bar
   */
  public final void buildMenus(final JComponent component) {
    // Adds the File, Edit, View, Sites, Security, Logs, Tools and help menus to the given
    // component, and the Queue menu as well when AppResources.bookmarkTree is set. The constructor
    // passes its JMenuBar; the View check items take their initial state from the current options.
    JMenu menu = null;
    JMenuItem menuItem = null;

    menu = new JMenu(Translations.getMessage("File"));

    JMenu tabMenu = new JMenu(Translations.getMessage("Tab"));
    tabMenu.add(getNewTabAction(false));
    tabMenu.add(getNewTabAction(true));
    menu.add(tabMenu);
    // another client window through Java Web Start
    menu.add(newWindowAction);

    // The menu copy drops the icon; the action itself keeps it for other components.
    menuItem = new JMenuItem(quickConnectAction);
    menuItem.setIcon(null);
    menu.add(menuItem);
    menu.add(new JMenuItem(batchDownloadAction));

    // Exit appears only when the host is a frame and the platform is not macOS.
    if (hostContainer instanceof JFrame && !Platform.isMacOs()) {
      menu.addSeparator();
      menu.add(exitAction);
    }
    component.add(menu);

    menu = new JMenu(Translations.getMessage("Edit"));
    menu.add(new JMenuItem(new SelectAllItem()));
    menu.add(new JMenuItem(new UnselectAllItem()));
    menu.add(new JMenuItem(new InvertSelectionItem()));
    menu.add(new JMenuItem(new SelectSameTypeItem()));

    menu.add(new JMenuItem(new SelectMatchedItem()));
    menu.add(new JMenuItem(new UnselectMatchedItem()));
    menu.add(new JMenuItem(new SelectDiffNamesItem()));

    component.add(menu);

    JMenu viewMenu = new JMenu(Translations.getMessage("View"));

    // The check item actions read isSelected from the event source, so the initial state set here
    // must match the stored option.
    JCheckBoxMenuItem checkItem = new JCheckBoxMenuItem(new QuickConnectBarItem());

    viewMenu.add(checkItem);
    checkItem.setSelected(GlobalOptions.getInstance().viewQuickConnectBar);

    checkItem = new JCheckBoxMenuItem(new CommandLineItem());
    viewMenu.add(checkItem);
    checkItem.setSelected(GlobalOptions.getInstance().viewCommandLine);
    viewMenu.addSeparator();
    checkItem = new JCheckBoxMenuItem(new QueueViewItem());
    checkItem.setSelected(GlobalOptions.getInstance().viewQueuePanel);
    viewMenu.add(checkItem);

    checkItem = new JCheckBoxMenuItem(new LogMessageViewItem());
    checkItem.setSelected(GlobalOptions.getInstance().viewMessagePanel);
    viewMenu.add(checkItem);
    JMenu queuePos = new JMenu(Translations.getMessage("Queue Position"));
    viewMenu.add(queuePos);
    // Checked when the queue is at the bottom (position 3); unchecking stores position 1.
    checkItem = new JCheckBoxMenuItem(new BottomQueueItem());
    queuePos.add(checkItem);
    checkItem.setSelected(GlobalOptions.getInstance().viewQueuePanelVPos == 3);
    checkItem = new JCheckBoxMenuItem(new LeftPanelToggleItem());
    queuePos.add(checkItem);
    checkItem.setSelected(GlobalOptions.getInstance().queueTabPosition == JTabbedPane.LEFT);
    component.add(viewMenu);

    viewMenu.addSeparator();
    JMenu monitorMenu = new JMenu(Translations.getMessage("Monitor"));
    viewMenu.add(monitorMenu);
    // Kept in fields so the monitor closers can reach the check items.
    memoryMenuItem = new JCheckBoxMenuItem(new MemoryMonitorItem());
    monitorMenu.add(memoryMenuItem);
    speedMenuItem = new JCheckBoxMenuItem(new SpeedMonitorItem());
    monitorMenu.add(speedMenuItem);

    // ! add site menu
    menu = new JMenu(Translations.getMessage("Sites"));

    menu.add(new JMenuItem(siteManagerAction));
    // services announced on the local network (Bonjour), discovered from the start
    menu.add(new BonjourServiceMenu(null));

    menu.addSeparator();
    JMenu tempMenu = new JMenu(Translations.getMessage("Password Protection"));
    menu.add(tempMenu);
    tempMenu.add(new SetMasterPasswordItem());
    tempMenu.add(new ChangeMasterPasswordItem());
    tempMenu.add(new ClearMasterPasswordItem());

    menu.add(new LockItem());
    menu.addSeparator();
    menu.add(new JMenuItem(importBookmarksAction));

    menu.add(new JMenuItem(exportBookmarksAction));

    JMenu remoteMen = new JMenu(Translations.getMessage("Online Bookmarks"));
    menu.add(remoteMen);
    remoteMen.add(commitBookmarksAction);
    remoteMen.add(retrieveBookmarksAction);

    component.add(menu);

    // ! add security menu
    menu = new JMenu(Translations.getMessage("Security"));
    menu.add(new JMenuItem(trustedServersAction));
    menu.add(new JMenuItem(clientCertAction));
    menu.add(new JMenuItem(allowedHostnamesAction));
    menu.addSeparator();
    menu.add(new JMenuItem(new CipherSettingsItem()));
    menu.add(new JMenuItem(new TlsSslItem()));
    component.add(menu);

    // ! add queue menu
    if (AppResources.getInstance().bookmarkTree != null) {
      // The queue actions are the queue panel's own, so these menu items share their enabled state
      // with the queue panel's controls.
      AppResources f1 = AppResources.getInstance();
      final QueuePanel btree = f1.bookmarkTree;

      menu = new JMenu(Translations.getMessage("Queue"));
      menu.add(new JMenuItem(btree.startAction));
      menu.add(new JMenuItem(btree.pauseAction));
      menu.add(new JMenuItem(btree.abortTransferAction));
      menu.add(new JMenuItem(btree.abortSelectedAction));
      menu.add(new JMenuItem(btree.scheduleAction));
      menu.addSeparator();

      JMenu tmenu2 = new JMenu(Translations.getMessage("Select"));
      menu.add(tmenu2);
      tmenu2.add(new JMenuItem(btree.selectAllAction));
      tmenu2.add(new JMenuItem(btree.unselectAllAction));
      tmenu2.add(new JMenuItem(btree.invertSelectionAction));
      tmenu2.add(new JMenuItem(btree.selectSameSourceAction));
      tmenu2.add(new JMenuItem(btree.selectSameTargetAction));

      tmenu2 = new JMenu(Translations.getMessage("Failed"));
      menu.add(tmenu2);
      tmenu2.add(new JMenuItem(btree.resetSelectionAction));
      tmenu2.addSeparator();
      tmenu2.add(new JMenuItem(btree.deleteAllFailedAction));
      tmenu2.add(new JMenuItem(btree.resetAllFailedAction));
      tmenu2.add(new JMenuItem(btree.markFailedAction));
      menu.add(new JMenuItem(btree.editAction));

      tmenu2 = new JMenu(Translations.getMessage("Move"));
      menu.add(tmenu2);
      tmenu2.add(new JMenuItem(btree.moveTopAction));
      tmenu2.add(new JMenuItem(btree.moveUpAction));
      tmenu2.add(new JMenuItem(btree.moveDownAction));
      tmenu2.add(new JMenuItem(btree.moveBottomAction));
      menu.add(new JMenuItem(btree.deleteAction));
      menu.addSeparator();
      tmenu2 = new JMenu(Translations.getMessage("Manage_Queue"));
      menu.add(tmenu2);

      tmenu2.add(new JMenuItem(btree.saveQueueAction));
      tmenu2.add(new JMenuItem(btree.loadQueueAction));
      tmenu2.add(new JMenuItem(btree.restoreQueueAction));
      tmenu2.addSeparator();
      tmenu2.add(new JMenuItem(btree.clearQueueAction));
      menu.add(new JMenuItem(btree.propertiesAction));
      component.add(menu);
    }

    menu = new JMenu(Translations.getMessage("Logs"));
    menu.add(new JMenuItem(transferLogsAction));
    component.add(menu);

    menu = new JMenu(Translations.getMessage("Tools"));
    menu.add(new JMenuItem(synchronizeAction));
    menu.add(new JMenuItem(createCrcAction));
    menu.add(new JMenuItem(verifyCrcAction));
    menu.add(new JMenuItem(splitFileAction));
    menu.add(new JMenuItem(combineFilesAction));

    menu.addSeparator();
    menu.add(new JMenuItem(rawDirectoryAction));
    menu.add(new JMenuItem(showThreadWorkersAction));
    menu.add(new JMenuItem(clearCacheAction));
    menu.addSeparator();
    menu.add(new JMenuItem(ftpServerAction));
    menu.add(new JMenuItem(this.identServerAction));
    menu.add(new JMenuItem(diskReportAction));
    menu.addSeparator();
    menu.add(new JMenuItem(globalOptionsAction));
    menu.add(new JMenuItem(policiesAction));
    menu.add(new JMenuItem(filtersAction));
    menu.add(new JMenuItem(mimeTypesAction));

    menuItem = new JMenuItem(configWebStartAction);
    menuItem.setIcon(null);
    menu.add(menuItem);
    component.add(menu);

    menu = new JMenu(Translations.getMessage("help"));
    menu.add(new JMenuItem(helpContentsAction));
    menu.add(new JMenuItem(feedbackAction));

    // Register and release-license entries are hidden when updates are disabled; release also
    // needs a registered license.
    if (Platform.isUpdateDisabled() == false) {
      menu.add(new JMenuItem(registerAction));
      if (LicenseInfo.getInstance().registered) {
        menu.add(new JMenuItem(releaseLicenseAction));
      }
    }

    menuItem = new JMenuItem(supportAction);
    menu.add(menuItem);

    menu.addSeparator();
    if (Platform.isUpdateDisabled() == false) {
      menuItem = new JMenuItem(checkUpdateAction);
      menu.add(menuItem);
    }

    menu.add(new JMenuItem(whatsNewAction));

    menu.addSeparator();
    menu.add(new JMenuItem(aboutAction));
    component.add(menu);
  }

  /**
   * Opens the site manager, optionally preselecting a site and a settings tab; any exception is
   * shown to the user as a message dialog with its text.
   */
  public static void openSiteManager(Site preferSite, int preferTab) {
    try {
      AppResources f1 = AppResources.getInstance();
      final BookmarkManagerDialog dialog = new BookmarkManagerDialog(f1.mainFrame);
      if (preferSite != null) {
        dialog.getSiteList().selectSite(preferSite);
      }
      final Protocols settingsPanel = dialog.getSiteTree();
      settingsPanel.selectTab(preferTab);
      dialog.setVisible(true);
    } catch (Exception e) {
      AppResources f1 = AppResources.getInstance();
      JOptionPane.showMessageDialog(f1.mainFrame, e.getMessage());
    }
  }

  /**
   * The true flag opens the transfer dialog for import; exportBookmarks passes false.
   */
  protected static void importBookmarks() {
    AppResources f1 = AppResources.getInstance();
    final BookmarkTransferDialog dialog = new BookmarkTransferDialog(f1.mainFrame, true);
    dialog.setVisible(true);
  }

  protected static void addBatchDownload() {
    AppResources f1 = AppResources.getInstance();
    final AddBatchDownloadDialog dialog = new AddBatchDownloadDialog(f1.mainFrame);
    dialog.setVisible(true);
  }

  /**
   * Posts the queue controller's toString as a debug message in the log panel, then asks
   * WorkerManager to print its status.
   */
  protected static void showThreadWorkers() {
    AppResources f1 = AppResources.getInstance();
    final QueuePanel session = f1.bookmarkTree;
    final String msg = session.queueController.toString();

    AppResources.getInstance().createSourcePanel((ContentView) null).notifyDebug(msg);

    WorkerManager.printStatus();
  }

  protected static void showPolicies() {
    AppResources f1 = AppResources.getInstance();
    final PolicyListDialog dialog = new PolicyListDialog(f1.mainFrame);
    dialog.setVisible(true);
  }

  /**
   * Preselects the file in the active panel's selected row, but only when the panel has a current
   * item that is not the root; with no active panel or no selection the dialog gets null. The
   * listing is reloaded after the dialog closes.
   */
  protected static void splitFile() {
    AppResources f1 = AppResources.getInstance();
    FilePanel tp1 = (FilePanel) f1.activeSite;
    FileEntry pf1 = null;
    if (tp1 != null) {
      FileEntry workingDir = tp1.getSelectedItem();
      if (workingDir != null && !workingDir.isRoot()) {
        int row = tp1.fileTable.getSelectedRow();
        if (row >= 0) {
          pf1 = (FileEntry) tp1.fileTable.getValueAt(row, 0);
        }
      }
    }
    f1 = AppResources.getInstance();
    final SplitDialog dialog = new SplitDialog(f1.mainFrame, pf1);
    dialog.setVisible(true);

    if (tp1 != null) {
      tp1.reloadListing();
    }
  }

  /**
   * Same selection rules as splitFile, with the combine dialog; the listing is reloaded
   * afterwards.
   */
  protected static void combineFiles() {
    AppResources f1 = AppResources.getInstance();
    FilePanel tp1 = (FilePanel) f1.activeSite;
    FileEntry pf1 = null;
    if (tp1 != null) {
      FileEntry workingDir = tp1.getSelectedItem();
      if (workingDir != null && !workingDir.isRoot()) {
        int row = tp1.fileTable.getSelectedRow();
        if (row >= 0) {
          pf1 = (FileEntry) tp1.fileTable.getValueAt(row, 0);
        }
      }
    }
    f1 = AppResources.getInstance();
    final CombineDialog dialog = new CombineDialog(f1.mainFrame, pf1);
    dialog.setVisible(true);
    if (tp1 != null) {
      tp1.reloadListing();
    }
  }

  protected static void editMimeTypes() {
    // Nothing happens when there is no MIME type configuration file.
    FileEntry pf1 = MimeTypeConfig.getConfigFile();

    if (pf1 == null) {
      return;
    }

    AppResources f1 = AppResources.getInstance();
    // The file is opened from the active panel, then the user may reload the MIME types at once;
    // with no active panel nothing is opened.
    final FilePanel activeSite = (FilePanel) f1.activeSite;
    if (activeSite != null) {
      activeSite.openItem(pf1);
      f1 = AppResources.getInstance();
      if (JOptionPane.showConfirmDialog(f1.mainFrame, Translations.getMessage("Press Yes to reload the MIME types immediately")
                                        + ":\n" + pf1.getPath(), Translations.getMessage("MIME types"),
                                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        MimeTypeConfig.reload();
      }
    }
  }

  protected static void editAllowedHostnames() {
    AppResources f1 = AppResources.getInstance();
    // Same FilterDialog as editFilters, opened with 1 instead of 0.
    final FilterDialog dialog = new FilterDialog(f1.mainFrame, 1);
    dialog.setVisible(true);
  }

  protected static void exportBookmarks() {
    AppResources f1 = AppResources.getInstance();
    BookmarkTransferDialog dialog = new BookmarkTransferDialog(f1.mainFrame, false);
    dialog.setVisible(true);
  }

  protected static void retrieveBookmarks() {
    AppResources f1 = AppResources.getInstance();
    final BookmarkDialog dialog = new BookmarkDialog(f1.mainFrame, false);
    dialog.setVisible(true);
  }

  public static void checkForUpdate(final boolean alertNoUpdate) {
    if (!Platform.isUpdateDisabled()) {
      // The check runs on the checker's own thread; alertNoUpdate is true only when started from
      // the menu.
      UpdateChecker checker = new UpdateChecker(alertNoUpdate);
      checker.start();
    }
  }

  public static void showCipherSettings() {
    AppResources f1 = AppResources.getInstance();
    CipherSettingsDialog dialog = new CipherSettingsDialog(f1.mainFrame, true);
    dialog.setVisible(true);
  }

  public static void showSslProtocols() {
    AppResources f1 = AppResources.getInstance();
    SslProtocolsDialog dialog = new SslProtocolsDialog(f1.mainFrame);
    dialog.setVisible(true);
  }

  protected static void selectAll() {
    AppResources f1 = AppResources.getInstance();
    FilePanel activeSite = (FilePanel) f1.activeSite;
    if (activeSite != null) {
      activeSite.selectAll();
    }
  }

  /**
   * Rebuilds the selection from the first selected row's extension. Every row from index 1 with
   * the same extension is selected and put into the panel's selected-items map; every other row is
   * deselected and removed, and row 0 is always deselected. Example: with a.txt selected, b.txt is
   * selected and c.log deselected; a file without an extension changes nothing.
   */
  protected static void selectSameFileTypes() {
    AppResources f1 = AppResources.getInstance();
    FilePanel activeSite = (FilePanel) f1.activeSite;
    int row = -1;
    if (activeSite != null && (row = activeSite.fileTable.getSelectedRow()) >= 0) {
      FileEntry df1 = (FileEntry) activeSite.fileTable.getValueAt(row, 0);
      if (df1 == null) {
        return;
      }

      String ext = NameSorter.getExtension(df1.getName());
      if (ext == null) {
        return;
      }
      activeSite.fileTable.removeRowSelectionInterval(0, 0);

      for (int i = 1; i < activeSite.fileTable.getRowCount(); ++i) {
        df1 = (FileEntry) activeSite.fileTable.getValueAt(i, 0);
        if (df1 != null && ext.equals(NameSorter.getExtension(df1.getName()))) {
          activeSite.fileTable.addRowSelectionInterval(i, i);
          activeSite.getSelectedItems().put(df1, df1);
        } else {
          activeSite.fileTable.removeRowSelectionInterval(i, i);
          activeSite.getSelectedItems().remove(df1);
        }
      }
    }
  }

  /**
   * Selects (or, with select false, deselects) rows whose names appear in both panels. Left names
   * from row 1 go into a map as FALSE; a right row whose name is in the map marks it TRUE and is
   * handled, then left rows marked TRUE are handled. In select mode unmatched rows are deselected.
   * Example: left {a, b}, right {b, c} selects b on both sides and deselects a and c.
   */
  protected static void selectMatchedNames(boolean select) {
    AppResources f1 = AppResources.getInstance();
    FilePanel left = (FilePanel) f1.leftSite;
    f1 = AppResources.getInstance();
    FilePanel right = (FilePanel) f1.rightSite;
    if (left == null || right == null) {
      return;
    }

    Map map = new HashMap();
    // The left map starts at row 1, so a name found only in the left table's row 0 never counts as
    // a match.
    for (int i = 1; i < left.fileTable.getRowCount(); ++i) {
      FileEntry df1 = (FileEntry) left.fileTable.getValueAt(i, 0);
      if (df1 == null) {
        continue;
      }
      map.put(df1.getName(), Boolean.FALSE);
    }

    // Each match also updates the panel's selected-items map so it agrees with the table
    // selection.
    for (int i = 0; i < right.fileTable.getRowCount(); ++i) {
      FileEntry df1 = (FileEntry) right.fileTable.getValueAt(i, 0);
      if (df1 == null) {
        continue;
      } else {
        String name = df1.getName();
        if (map.containsKey(name)) {
          map.put(name, Boolean.TRUE);
          if (select) {
            right.fileTable.addRowSelectionInterval(i, i);
            right.getSelectedItems().put(df1, df1);
          } else {
            right.fileTable.removeRowSelectionInterval(i, i);
            right.getSelectedItems().remove(df1);
          }
        } else if (select) {
          right.fileTable.removeRowSelectionInterval(i, i);
          right.getSelectedItems().remove(df1);
        }
      }
    }

    for (int i = 0; i < left.fileTable.getRowCount(); ++i) {
      FileEntry df1 = (FileEntry) left.fileTable.getValueAt(i, 0);
      if (df1 == null) {
        continue;
      } else {
        String name = df1.getName();
        if (map.get(name) != null && ((Boolean) map.get(name)).booleanValue() == true) {
          if (select) {
            left.fileTable.addRowSelectionInterval(i, i);
            left.getSelectedItems().put(df1, df1);
          } else {
            left.fileTable.removeRowSelectionInterval(i, i);
            left.getSelectedItems().remove(df1);
          }
        } else if (select) {
          left.fileTable.removeRowSelectionInterval(i, i);
          left.getSelectedItems().remove(df1);
        }
      }
    }

    // In select mode row 0 of each table is finally deselected.
    if (select) {
      left.fileTable.removeRowSelectionInterval(0, 0);
      right.fileTable.removeRowSelectionInterval(0, 0);
    }
  }

  /**
   * The inverse of selectMatchedNames: a row is selected when its name appears in only one of the
   * panels, and deselected when the other panel has it. Example: left {a, b}, right {b, c} selects
   * a and c and deselects b.
   */
  protected static void selectDiffNames() {
    AppResources f1 = AppResources.getInstance();
    FilePanel left = (FilePanel) f1.leftSite;
    f1 = AppResources.getInstance();
    FilePanel right = (FilePanel) f1.rightSite;
    if (left == null || right == null) {
      return;
    }

    Map map = new HashMap();

    for (int i = 1; i < left.fileTable.getRowCount(); ++i) {
      FileEntry df1 = (FileEntry) left.fileTable.getValueAt(i, 0);
      if (df1 == null) {
        continue;
      }
      map.put(df1.getName(), Boolean.FALSE);
    }

    for (int i = 0; i < right.fileTable.getRowCount(); ++i) {
      FileEntry df1 = (FileEntry) right.fileTable.getValueAt(i, 0);
      if (df1 == null) {
        continue;
      } else {
        String name = df1.getName();
        if (map.containsKey(name)) {
          map.put(name, Boolean.TRUE);
          right.fileTable.removeRowSelectionInterval(i, i);
          right.getSelectedItems().remove(df1);
        } else {
          right.fileTable.addRowSelectionInterval(i, i);
          right.getSelectedItems().put(df1, df1);
        }
      }
    }

    for (int i = 0; i < left.fileTable.getRowCount(); ++i) {
      FileEntry df1 = (FileEntry) left.fileTable.getValueAt(i, 0);
      if (df1 == null) {
        continue;
      } else {
        String name = df1.getName();
        if (map.get(name) != null && ((Boolean) map.get(name)).booleanValue() == true) {
          left.fileTable.removeRowSelectionInterval(i, i);
          left.getSelectedItems().remove(df1);
        } else {
          left.fileTable.addRowSelectionInterval(i, i);
          left.getSelectedItems().put(df1, df1);
        }
      }
    }

    // Row 0 of both tables is deselected at the end, whatever the loops did with it.
    left.fileTable.removeRowSelectionInterval(0, 0);
    right.fileTable.removeRowSelectionInterval(0, 0);
  }

  /**
   * Writes an SFV checksum file for the selected local files; a remote active panel is refused
   * with a warning.
   */
  protected static void createCrcChecksums() {
    AppResources f1 = AppResources.getInstance();
    if (f1.activeSite.isRemote()) {
      f1 = AppResources.getInstance();
      JOptionPane.showMessageDialog(f1.mainFrame, Translations.getMessage("Please select only LOCAL files") + ".",
                                    Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    f1 = AppResources.getInstance();
    // The panel's current item is the directory that the SFV file is written to.
    FileEntry srcDir = ((FilePanel) f1.activeSite).getSelectedItem();
    if (srcDir != null) {
      f1 = AppResources.getInstance();
      FilePanel tp1 = (FilePanel) f1.activeSite;
      int[] selectedRows = tp1.fileTable.getSelectedRows();
      Vector v = new Vector();
      for (int i = 0; i < selectedRows.length; ++i) {
        FileEntry df1 = (FileEntry) tp1.fileTable.getValueAt(selectedRows[i], 0);
        if (df1 != null) {
          v.add(df1);
        }
      }
      if (v.size() == 0) {
        f1 = AppResources.getInstance();
        JOptionPane.showMessageDialog(f1.mainFrame, Translations.getMessage("Please select some files first") + ".",
                                      Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
        return;
      }
      FileEntry workingDir = null;
      // The suggested name follows the selection. Example: one file report.txt suggests
      // report.sfv; several files inside a directory named logs suggest logs.sfv.
      if (v.size() == 1) {
        FileEntry selectedItem = (FileEntry) v.get(0);
        String nonExtName = NameSorter.stripExtension(selectedItem.getName());
        workingDir = FileEntry.resolve(srcDir, nonExtName + ".sfv");
      } else {
        workingDir = FileEntry.resolve(srcDir, srcDir.getName() + ".sfv");
      }
      String wd = workingDir.getName();

      f1 = AppResources.getInstance();
      ArchivePromptDialog pi1 = new ArchivePromptDialog(f1.mainFrame, true,
                                                        Translations.getMessage("Create CRC Checksums"),
                                                        Translations.getMessage("Save CRC file to") + ":",
                                                        new String[] {wd}, wd, true);
      pi1.extension = "sfv";
      pi1.description = Translations.getMessage("SFV Checksum File(s)");

      pi1.setVisible(true);
      // A result of 0 is treated as acceptance; any other result writes nothing.
      if (pi1.result == 0) {
        try {
          FileEntry targetFile = FileEntry.resolve(srcDir, pi1.selectedValue);
          if (targetFile == null) {
            return;
          }

          // An existing file is replaced only after Yes; No or Cancel stops, and a failed delete
          // stops with a warning.
          if (targetFile.exists()) {
            f1 = AppResources.getInstance();
            if (JOptionPane.showConfirmDialog(f1.mainFrame, Translations.getMessage("Overwrite the existing file") + "?",
                                              Translations.getMessage("Confirm"),
                                              JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) {
              return;
            } else {
              try {
                targetFile.delete();
              } catch (Exception y) {
                AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(y.getMessage());
                return;
              }
            }
          }
          // The file is created before the writer thread starts, which then writes the checksums
          // of the files in v.
          targetFile.createNewFile();

          // The cast relies on the remote check above: local panels are created by openTab as
          // FileBrowserPanel.
          final FileBrowserPanel fb = (FileBrowserPanel) tp1;
          final FileListModel.CrcWriterThread ft = fb.fileModel.new CrcWriterThread(targetFile, v);
          ft.start();

        } catch (IOException x) {
          AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning(x.getMessage());
        }
      }
    }
  }

  /**
   * Verifies SFV files selected in a local panel; remote panels are refused, and only selected
   * rows whose extension is sfv in any case are passed to the file model's verifyCrc.
   */
  protected static void verifyCrcChecksums() {
    AppResources f1 = AppResources.getInstance();
    if (f1.activeSite.isRemote()) {
      f1 = AppResources.getInstance();
      JOptionPane.showMessageDialog(f1.mainFrame, Translations.getMessage("Please select only LOCAL files") + ".",
                                    Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    f1 = AppResources.getInstance();
    FilePanel tp1 = (FilePanel) f1.activeSite;
    int[] selectedRows = tp1.fileTable.getSelectedRows();
    Vector v = new Vector();
    for (int i = 0; i < selectedRows.length; ++i) {
      FileEntry df1 = (FileEntry) tp1.fileTable.getValueAt(selectedRows[i], 0);
      if (df1 != null) {
        String ext = NameSorter.getExtension(df1.getName());
        if ("SFV".equalsIgnoreCase(ext)) {
          v.add(df1);
        }
      }
    }
    if (v.size() == 0) {
      f1 = AppResources.getInstance();
      JOptionPane.showMessageDialog(f1.mainFrame, Translations.getMessage("Please select only SFV files") + ".",
                                    Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    FileBrowserPanel fb = (FileBrowserPanel) tp1;

    fb.fileModel.verifyCrc((List) v);
  }

  /**
   * A masterKey equal to productName or to the license key is treated as a default key. Any other
   * key means a real password exists, so the change dialog is shown instead.
   */
  protected final void setMasterPassword() {
    // a real master password is already set, so change it instead
    BookmarkStore2 store = BookmarkStore2.getInstance();
    if (store.masterKey != null
        && !BookmarkStore2.getInstance().masterKey.equals(GlobalOptions.getInstance().productName)
        && !BookmarkStore2.getInstance().masterKey.equals(GlobalOptions.getInstance().getLicenseKey())) {
      changeMasterPassword();
      return;
    }

    AppResources f1 = AppResources.getInstance();
    // get the master password
    final PasswordDialog jr1 =
        new PasswordDialog(f1.mainFrame,
                           ResourceBundle.getBundle("resources/bundle/strings").getString("Set_Master_Password"),
                           new String[] {
                               Translations.getMessage("This screen allows you to enter"),
                               Translations.getMessage("a new master password") + ".",
                               Translations.getMessage("Make sure you remember!")},
                           false);

    // Repeats until both new fields match and re-encryption succeeds, or until Cancel; a mismatch
    // or a failed re-encryption shows an error and reopens the dialog.
    while (!jr1.cancelled) {
      jr1.setVisible(true);
      if (jr1.cancelled) {
        return; // if "Cancel" was clicked
      }
      char[] secondPassword = jr1.newPasswordField.getPassword();

      if (Arrays.equals(secondPassword, jr1.confirmPasswordField.getPassword())) {
        // we have identical passwords; the sites are encrypted with the default key so far
        boolean successPwd = BookmarkStore2.getInstance().reencrypt(store.masterKey,
                                                                    String.valueOf(secondPassword));
        if (successPwd) {
          BookmarkStore2.getInstance().save(false);
          f1 = AppResources.getInstance();
          JOptionPane.showMessageDialog(f1.mainFrame, Translations.getMessage("Passwords successfully set up!"),
                                        "Success!", JOptionPane.INFORMATION_MESSAGE);
          break;
        }

        f1 = AppResources.getInstance();
        SizeFormatter.showError(f1.mainFrame,
                                Translations.getMessage("Unable to change password - incorrect password entered?"), null);
      } else {
        f1 = AppResources.getInstance();
        SizeFormatter.showError(f1.mainFrame, Translations.getMessage("The new passwords were not identical!"), null);
      }
    }
  }

  /**
   * The old password is the key re-encryption starts from, so a wrong old password makes reencrypt
   * fail and the loop shows an error.
   */
  protected static void changeMasterPassword() {
    AppResources f1 = AppResources.getInstance();
    // get the master password
    final PasswordDialog jr1 =
        new PasswordDialog(f1.mainFrame, Translations.getMessage("Change Master Password"),
                           new String[] {
                               Translations.getMessage("This screen allows you to change"),
                               Translations.getMessage("a new master password") + ".",
                               Translations.getMessage("Make sure you remember!")}, true);

    while (!jr1.cancelled) {
      jr1.setVisible(true);
      if (jr1.cancelled) {
        return; // if "Cancel" was clicked
      }
      char[] firstPassword = jr1.oldPasswordField.getPassword();
      char[] secondPassword = jr1.newPasswordField.getPassword();

      if (Arrays.equals(secondPassword, jr1.confirmPasswordField.getPassword())) {
        // check the default password
        GlobalOptions options = GlobalOptions.getInstance();
        // A new password equal to productName is refused because that value counts as a default
        // key elsewhere in this class.
        if (options.productName.equals(String.valueOf(secondPassword))) {
          f1 = AppResources.getInstance();
          SizeFormatter.showError(f1.mainFrame,
                                  Translations.getMessage("Unable to change password - password not allowed."), null);
          continue;
        } // we have identical passwords
        boolean successPwd = BookmarkStore2.getInstance().reencrypt(String.valueOf(firstPassword),
                                                                         String.valueOf(secondPassword));
        if (successPwd) {
          BookmarkStore2.getInstance().save(false);
          f1 = AppResources.getInstance();
          JOptionPane.showMessageDialog(f1.mainFrame, Translations.getMessage("Passwords successfully changed!"),
                                        "Success!", JOptionPane.INFORMATION_MESSAGE);
          break;
        }
        f1 = AppResources.getInstance();
        SizeFormatter.showError(f1.mainFrame,
                                Translations.getMessage("Unable to change password - incorrect password entered?"), null);
      } else {
        f1 = AppResources.getInstance();
        SizeFormatter.showError(f1.mainFrame, Translations.getMessage("The new passwords were not identical!"), null);
      }
    }
  }

  /**
   * Clearing re-encrypts the sites from the entered password to the license key, one of the
   * default keys. When the current key already is a default, only a notice is shown.
   */
  protected static void clearMasterPassword() {
    BookmarkStore2 store = BookmarkStore2.getInstance();
    if (store.masterKey != null) {
      // all possible default passwords
      if (BookmarkStore2.getInstance().masterKey.equals(GlobalOptions.getInstance().productName)
          || BookmarkStore2.getInstance().masterKey.equals(GlobalOptions.getInstance().getLicenseKey())) {
        AppResources f1 = AppResources.getInstance();
        JOptionPane.showMessageDialog(f1.mainFrame,
                                      Translations.getMessage("There is no need to clear the default password."));
        return;
      }
    }

    // get the master password
    final PasswordDialog t1 = new PasswordDialog("Master password for site manager", false);
    while (t1.cancelled == false) {
      t1.setVisible(true);

      String password = t1.password;
      if (t1.cancelled) {
        return;
      }
      // The entered password must equal the stored masterKey before any re-encryption; otherwise
      // the same error is shown and the dialog reopens.
      if (password != null && password.equals(BookmarkStore2.getInstance().masterKey)) {
        // we have identical passwords
        boolean successPwd = BookmarkStore2.getInstance().reencrypt(password,
                                                                         GlobalOptions.getInstance().getLicenseKey());
        if (successPwd) {
          BookmarkStore2.getInstance().save(false);
          AppResources f1 = AppResources.getInstance();
          JOptionPane.showMessageDialog(f1.mainFrame, Translations.getMessage("The master password has been cleared."),
                                        Translations.getMessage("Clear_Master_Password"),
                                        JOptionPane.INFORMATION_MESSAGE);
          break;
        }

        AppResources f1 = AppResources.getInstance();
        SizeFormatter.showError(f1.mainFrame,
                                Translations.getMessage("Unable to clear password - incorrect password entered?"), null);
      } else {
        AppResources f1 = AppResources.getInstance();
        SizeFormatter.showError(f1.mainFrame,
                                Translations.getMessage("Unable to clear password - incorrect password entered?"), null);
      }
    }

  }

  /**
   * The dialog is centered on the main frame before it is shown.
   */
  protected static void showTransferLogs() {
    AppResources f1 = AppResources.getInstance();
    final LogDialog dialog = new LogDialog(f1.mainFrame);
    f1 = AppResources.getInstance();
    DialogUtils.center(f1.mainFrame, dialog);
    dialog.setVisible(true);
  }

  /**
   * With a default key the user is told to set a master password first. Otherwise the dialog asks
   * for the master password until it matches or is cancelled; a match ends the method without
   * changing any state here.
   */
  protected static void lock() {
    BookmarkStore2 store = BookmarkStore2.getInstance();
    if (store.masterKey != null) {
      // all possible default passwords
      if (BookmarkStore2.getInstance().masterKey.equals(GlobalOptions.getInstance().productName)
          || BookmarkStore2.getInstance().masterKey.equals(GlobalOptions.getInstance().getLicenseKey())) {
        AppResources f1 = AppResources.getInstance();
        JOptionPane.showMessageDialog(f1.mainFrame, Translations.getMessage("Please setup a master password first"));
        return;
      }
    }

    // get the master password
    final PasswordDialog t1 =
        new PasswordDialog(Translations.getMessage("Master password for site manager"), false);

    String passwd;
    while (true) {
      t1.setVisible(true);

      passwd = t1.password;
      if (t1.cancelled) {
        return;
      }
      if (passwd != null && passwd.equals(BookmarkStore2.getInstance().masterKey)) {
        break;
      }
      AppResources f1 = AppResources.getInstance();
      SizeFormatter.showError(f1.mainFrame, Translations.getMessage("Unable to unlock because of incorrect password"), null);
    }

  }

  protected static void invertSelection() {
    AppResources f1 = AppResources.getInstance();
    FilePanel activeSite = (FilePanel) f1.activeSite;
    if (activeSite != null) {
      activeSite.invertSelection();
    }
  }

  protected static void unselectAll() {
    AppResources f1 = AppResources.getInstance();
    FilePanel activeSite = (FilePanel) f1.activeSite;
    if (activeSite != null) {
      activeSite.clearSelection();
    }

  }

  /**
   * Starts Java Web Start with a remote JNLP; if javaws cannot be run, a warning is posted when
   * the log source panel exists.
   */
  protected static void showDiskReport() {
    try {
      Platform.execute("javaws", "http://www.jgoodies.com/download/jdiskreport/jdiskreport.jnlp", null, null);
    } catch (IOException e) {
      if (AppResources.getInstance().createSourcePanel((ContentView) null) != null) {
        AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning("Failed to execute: javaws");
      }
    }

  }

  /**
   * javaws -viewer opens the Java Web Start control viewer; failures are handled as in
   * showDiskReport.
   */
  protected static void configWebStart() {
    try {
      Platform.execute("javaws", "-viewer", null, null);
    } catch (IOException e) {
      if (AppResources.getInstance().createSourcePanel((ContentView) null) != null) {
        AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning("Failed to execute: javaws");
      }
    }
  }

  /**
   * The true flag selects commit; retrieveBookmarks uses false.
   */
  protected static void commitBookmarks() {
    AppResources f1 = AppResources.getInstance();
    final BookmarkDialog dialog = new BookmarkDialog(f1.mainFrame, true);
    dialog.setVisible(true);
  }

  protected static void synchronizeDirectories() {
    AppResources f1 = AppResources.getInstance();
    final SyncDialog dialog = new SyncDialog(f1.mainFrame, null, false);
    dialog.setVisible(true);
  }

  /**
   * The busy cursor covers only the dialog's construction and is reset before the dialog is shown.
   */
  public void doGlobalOptionsCommand() {
    rootContainer.setCursor(AppResources.hourglassCursor);
    AppResources f1 = AppResources.getInstance();
    final GlobalOptionsDialog dialog = new GlobalOptionsDialog(f1.mainFrame);
    rootContainer.setCursor(AppResources.normalCursor);
    dialog.setVisible(true);
  }

  public final void setTabPlacement(final int tabPlacement) {
    leftTabbedPane.setTabPlacement(tabPlacement);
    rightTabbedPane.setTabPlacement(tabPlacement);
  }

  // *********************************************************
  // Help
  // *********************************************************
  public void doAboutCommand() {
    AppResources f1 = AppResources.getInstance();
    final AboutDialog about = new AboutDialog(f1.mainFrame);
    about.setVisible(true);
  }

  protected static void sendDiagnoseReport() {
    AppResources f1 = AppResources.getInstance();
    final DiagnoseReportDialog dialog = new DiagnoseReportDialog(f1.mainFrame);
    dialog.setVisible(true);
  }

  protected static void showWhatsNew() {
    Platform.openUrl(AppResources.WHATNEW_URL);
  }

  protected static void showFeedback() {
    Platform.openUrl(AppResources.FORUM_URL);
  }

  /**
   * Opens the certificate manager on the trust store from AppPaths (true selects it), a JKS store
   * protected by productName; create is false. Nothing opens when AppPaths returns no file.
   */
  protected static void manageTrustedServers() {
    // show the certificates in the truststore
    GlobalOptions options;
    File locationFile;
    if ((locationFile = AppPaths.getKeyStoreFile(true, (options = GlobalOptions.getInstance()).certStoreLocation,
                                                 GlobalOptions.getInstance().getCertStoreFolder(),
                                                 GlobalOptions.getInstance().productName)) == null) {
      return;
    }
    AppResources f1 = AppResources.getInstance();
    JFrame f = f1.mainFrame;
    final Properties props = new Properties();
    final String store_path = locationFile.getAbsolutePath();
    final GlobalOptions options2 = GlobalOptions.getInstance();
    final char[] password = options2.productName.toCharArray();
    final String store_type = "JKS";

    final String title = Translations.getMessage("Manage Your Trusted Server Certificates");
    boolean create = false;
    final CertificateManagerDialog certDialog =
        new CertificateManagerDialog(f, props, store_path, password, store_type, title, create, null);
    certDialog.setSize(450, 320);
    f1 = AppResources.getInstance();
    DialogUtils.center(f1.mainFrame, certDialog);
    certDialog.setVisible(true);
  }

  // Ident Server dialog
  protected static void showIdentServer() {
    AppResources f1 = AppResources.getInstance();
    final IdentServerDialog dialog = new IdentServerDialog(f1.mainFrame);
    dialog.setVisible(true);
  }

  // Client's Cert Manager dialog
  protected static void manageClientCertificates() {
    // Same as manageTrustedServers but on the key store (false), protected by the configured key
    // store password, with create true and a taller dialog.
    GlobalOptions options;
    File locationFile;
    if ((locationFile = AppPaths.getKeyStoreFile(false, (options = GlobalOptions.getInstance()).certStoreLocation,
                                                 GlobalOptions.getInstance().getCertStoreFolder(),
                                                 GlobalOptions.getInstance().productName)) == null) {
      return;
    }
    AppResources f1 = AppResources.getInstance();
    final JFrame f = f1.mainFrame;
    final Properties props = new Properties();
    final String store_path = locationFile.getAbsolutePath();
    final char[] password = GlobalOptions.getInstance().getKeyStorePassword().toCharArray();
    final String store_type = "JKS";
    final String title = Translations.getMessage("Manage Your Own Private Keys and Certificates");
    boolean create = true;
    final CertificateManagerDialog certDialog =
        new CertificateManagerDialog(f, props, store_path, password, store_type, title, create, null);
    certDialog.setSize(450, 440);
    f1 = AppResources.getInstance();
    DialogUtils.center(f1.mainFrame, certDialog);
    certDialog.setVisible(true);
  }

  public final int getSelectedTabIndex(final boolean left) {
    final JTabbedPane pane = left ? leftTabbedPane : rightTabbedPane;
    return pane.getSelectedIndex();
  }

  // update show hidden files for all file browser panels
  public final void updateFileViews(final boolean showHiddenFiles, final int sortField,
                                    final boolean sortAscendent) {
    // A side with one panel or none has no tabs, so its panel is reached through AppResources;
    // with tabs each tab's panel is updated.
    JTabbedPane tpane = null;
    tpane = leftTabbedPane;
    int count = leftTabCount;
    FilePanel tp = (FilePanel) AppResources.getInstance().leftSite;
    if (count <= 1) {
      if (tp != null) {
        tp.updateView(showHiddenFiles, sortField, sortAscendent);
      }
    } else {
      for (int i = 0; i < tpane.getTabCount(); ++i) {
        ((FilePanel) tpane.getComponentAt(i)).updateView(showHiddenFiles, sortField, sortAscendent);
      }

    }

    tpane = rightTabbedPane;
    count = rightTabCount;
    tp = (FilePanel) AppResources.getInstance().rightSite;
    if (count <= 1) {
      // only 1
      if (tp != null) {
        tp.updateView(showHiddenFiles, sortField, sortAscendent);
      }
    } else {
      for (int i = 0; i < tpane.getTabCount(); ++i) {
        ((FilePanel) tpane.getComponentAt(i)).updateView(showHiddenFiles, sortField, sortAscendent);
      }
    }

  }

  /**
   * Shows or hides a column in every local (or remote) file panel of both panes.
   */
  public final void updateColumn(final boolean local, final int column, final boolean visible) {
    // Both sides are covered because either may hold local or remote panels.
    for (FilePanel tp : getPanels(true)) {
      tp.setColumnVisible(local, column, visible);
    }
    for (FilePanel tp : getPanels(false)) {
      tp.setColumnVisible(local, column, visible);
    }
  }

  /**
   * Returns the file panels of one pane: the tabs, or the single panel when the pane has no tabs.
   */
  private List<FilePanel> getPanels(boolean left) {
    // With one panel or none, the side's panel is taken from AppResources and added only when it
    // is a FilePanel; otherwise every tab's component is added.
    List<FilePanel> panels = new ArrayList<>();
    final JTabbedPane pane = left ? leftTabbedPane : rightTabbedPane;
    final int count = left ? leftTabCount : rightTabCount;
    if (count <= 1) {
      final ContentView tp = left ? AppResources.getInstance().leftSite : AppResources.getInstance().rightSite;
      if (tp instanceof FilePanel) {
        panels.add((FilePanel) tp);
      }
    } else {
      for (int i = 0; i < pane.getTabCount(); ++i) {
        panels.add((FilePanel) pane.getComponentAt(i));
      }
    }
    return panels;
  }

  /**
   * Opens a new tab in the pane that shows the given site (the active pane when neither does).
   */
  public final void connect(final boolean remote, final ActionHandler site, final FileEntry dir, final Comparator fc,
                            final boolean allowEmptyName) {
    // Picks the side whose panel already shows the given site; when neither does, the left side is
    // used only if it is the active panel. Example: site open on the right gives left false.
    AppResources resources = AppResources.getInstance();
    boolean left;
    if (resources.leftSite != null && site != null && resources.leftSite.getCurrentSite() == site) {
      left = true;
    } else if (resources.rightSite != null && site != null && resources.rightSite.getCurrentSite() == site) {
      left = false;
    } else {
      left = resources.activeSite != null && resources.activeSite == resources.leftSite;
    }
    openTab(remote, left, dir, fc, allowEmptyName);
  }

  /**
   * Builds one TabState per panel on the side; id starts as "0" for local and "-1" for remote and
   * is replaced by the current item's site id when there is a current item. restoreSideTabs reads
   * these ids back.
   */
  public final List<TabState> getTabStates(boolean left) {
    List<TabState> list = new ArrayList<>(); // side, siteId, currentDir, sortField, sortAscendent

    FilePanel tp = null;
    JTabbedPane pane = null;
    int count = 0;
    if (left) {
      pane = leftTabbedPane;
      count = leftTabCount;
    } else {
      pane = rightTabbedPane;
      count = rightTabCount;
    }
    String dir = null;
    int sortField = 0;
    boolean sortAscendent = true;
    // A side without tabs contributes its lone panel from AppResources, or nothing when that is
    // null.
    if (count <= 1) {
      if (left) {
        tp = (FilePanel) AppResources.getInstance().leftSite;
      } else {
        tp = (FilePanel) AppResources.getInstance().rightSite;
      }
      if (tp != null) {
        String id = null;
        if (!tp.isRemote()) {
          id = "0";
        } else {
          id = "-1";
        }
        FileEntry wk = tp.getSelectedItem();
        if (wk != null) {
          id = wk.getSite().getId();
          dir = wk.getPath();
          final FileComparator comparator = (FileComparator) tp.getComparator();
          sortField = comparator.sortKey;
          sortAscendent = comparator.ascending;
        }
        list.add(new TabState(id, dir, sortField, sortAscendent));
      }
    } else {
      for (int i = 0; i < pane.getTabCount(); ++i) {
        tp = ((FilePanel) pane.getComponentAt(i));
        String id = null;
        if (!tp.isRemote()) {
          id = "0";
        } else {
          id = "-1";
        }
        FileEntry wk = tp.getSelectedItem();
        if (wk != null) {
          id = wk.getSite().getId();
          dir = wk.getPath();
          final FileComparator comparator = (FileComparator) tp.getComparator();
          sortField = comparator.sortKey;
          sortAscendent = comparator.ascending;
        }
        list.add(new TabState(id, dir, sortField, sortAscendent));
      }
    }
    return list;
  }

  /**
   * Refreshes the title of every tab on one side, one panel at a time.
   */
  public final void updateTabTitles(boolean left) {
    final JTabbedPane pane = left ? leftTabbedPane : rightTabbedPane;
    for (int i = 0; i < pane.getTabCount(); ++i) {
      FilePanel tp = (FilePanel) pane.getComponentAt(i);

      updateTabTitle(tp);
    }
  }

  /**
   * The panel's editing flag selects the left pane, as in openTab. A side with one panel has no
   * tab to title, and a panel not yet in the pane is skipped. With a null panel every side that
   * has tabs is refreshed.
   */
  public final void updateTabTitle(FilePanel panel) {
    if (panel != null) {
      JTabbedPane pane = null;
      if (panel.editing) {
        if (leftTabCount <= 1) {
          return;
        }
        pane = leftTabbedPane;
      } else {
        if (rightTabCount <= 1) {
          return;
        }
        pane = rightTabbedPane;
      }
      if (pane.indexOfComponent(panel) < 0) {
        return; // not added yet: openTab sets its title
      }
      refreshTabTitles(pane, panel);
    } else {
      if (leftTabCount > 1) {
        refreshTabTitles(leftTabbedPane, null);
      }
      if (rightTabCount > 1) {
        refreshTabTitles(rightTabbedPane, null);
      }

    }
  }

  /**
   * Sets title, icon and tooltip for one panel, or for every tab when panel is null. The tooltip
   * reads like [L2] plus protocol and path; with tabTitleContent 1 the title is the site name,
   * otherwise the item name, or its path when the name is empty.
   */
  private static void refreshTabTitles(final JTabbedPane pane, final FilePanel panel) {
    FilePanel tp = null;
    Icon icon = null;
    String title = null;
    String toolTipText = null;
    FilePanel fp = null;
    for (int i = 0; i < pane.getTabCount(); ++i) {
      fp = (FilePanel) pane.getComponentAt(i);
      if (panel != null && fp != panel) {
        continue;
      }
      tp = fp;
      icon = AppResources.bookmarksGenericIcon;
      // L or R follows the editing flag and the number is the 1-based tab index.
      toolTipText = (tp.editing ? "[L" : "[R") + (i + 1) + "]";
      title = Translations.getMessage("Untitled");
      toolTipText += " ";
      FileEntry pf5;
      ActionHandler site;
      if ((pf5 = tp.getSelectedItem()) != null) {
        site = pf5.getSite();
        final int type2 = GlobalOptions.getInstance().tabTitleContent;

        switch (type2) {
          case 1: { // site name
            if (site != null) {
              icon = site.getIcon();
              title = site.getName();
              toolTipText += site.getProtocol();
              toolTipText += ": " + pf5.getPath();
            }
            break;
          }
          default:
            if (site != null) {
              icon = site.getIcon();
              toolTipText += site.getProtocol();
              toolTipText += ": " + pf5.getPath();
            }
            title = pf5.getName();
            if (title == null || title.equals("")) {
              title = pf5.getPath();
            }
            break;
        }
      }
      String status = "";
      // A panel that can disconnect gets a "[Thread 1]" marker after its title.
      if (tp.canDisconnect()) {
        status += "[" + Translations.getMessage("Thread") + " 1]";
      }
      // Short titles are padded and long ones cut to their last 13 characters. Example: tmp
      // becomes " tmp ", and documents-backup-folder (23 characters) becomes ...backup-folder.
      if (title.length() < 5) {
        title = " " + title + " ";
      } else if (title.length() > 15) {
        title = "..." + title.substring(title.length() - 13);
      }
      pane.setTitleAt(i, " " + title + " " + status);
      pane.setIconAt(i, icon);
      pane.setToolTipTextAt(i, toolTipText);
      // When refreshing a single panel, the loop stops at that panel.
      if (panel != null) {
        pane.invalidate();
        return;
      }
    }
    // A specific panel that was never found is logged as an error; a full refresh just invalidates
    // the pane.
    if (panel == null) {
      pane.invalidate();
    } else {
      LOG.error("Failed to find the Panel in Tabs");
    }
  }

  /**
   * Removes one panel from a side; leftRight true is the left side. The last panel of a side is
   * never closed.
   */
  public final void closeTab(final FilePanel panel, boolean leftRight) {
    if (panel == null) {
      LOG.error("panel is null and cannot be removed");
      return;
    }
    JTabbedPane pane = null;
    int count = 0;
    if (leftRight) {
      // The count drops before removal, so count holds the number of panels left.
      if (leftTabCount == 1) {
        return;
      }
      pane = leftTabbedPane;
      --leftTabCount;
      count = leftTabCount;
    } else {
      if (rightTabCount == 1) {
        return;
      }
      pane = rightTabbedPane;
      --rightTabCount;
      count = rightTabCount;
    }

    pane.remove(panel);

    // When one panel is left, the tabbed pane is taken out and the remaining panel goes straight
    // into the split; the divider position is read first and put back after the swap.
    if (count == 1) // only one tab left, remove the tabbed Pane
    {
      if (pane.getTabCount() != 1) {
        // it is not consistent
        LOG.error("Tab count is not consistent!");
        return;
      }
      final FilePanel tp = (FilePanel) pane.getComponentAt(0);
      pane.remove(0);
      int dialerLoc = mainSplitPane.getDividerLocation();

      if (leftRight) {
        mainSplitPane.add(tp, JSplitPane.LEFT);
        AppResources.getInstance().leftSite = tp;
      } else {
        mainSplitPane.add(tp, JSplitPane.RIGHT);
        AppResources.getInstance().rightSite = tp;
      }
      AppResources.getInstance().setActiveSite(tp);
      tp.activate();

      mainSplitPane.setDividerLocation(dialerLoc);
    } else {
      // Otherwise the tab the pane now selects becomes the side's panel and the active one.
      final FilePanel tp2 = (FilePanel) pane.getSelectedComponent();
      if (leftRight) {
        AppResources.getInstance().leftSite = tp2;
      } else {
        AppResources.getInstance().rightSite = tp2;
      }
      AppResources.getInstance().setActiveSite(tp2);
      tp2.activate();
    }
    // Cleanup runs after the layout change: sync browsing stops, then a remote panel is unbundled
    // when bundled, else disconnected when connected, else its pending connect is aborted.
    if (panel.isSyncBrowsing()) {
      panel.stopSyncBrowsing();
    }
    if (panel.isRemote()) {
      final RemoteDirectoryPanel tpr2 = (RemoteDirectoryPanel) panel;
      if (tpr2.bundled) {
        ((RemoteDirectoryPanel) panel).unbundle(true);
        return;
      } else if (((RemoteDirectoryPanel) panel).isConnected()) {
        ((RemoteDirectoryPanel) panel).disconnect();
        return;
      }
      ((RemoteDirectoryPanel) panel).directoryModel.abortConnect();
    }
  }

  /**
   * Opens a panel on one side; createIfEmpty true makes a remote panel, false a local one, and
   * leftRight true is the left side. Left-side calls do nothing while the left pane is hidden, and
   * a null comparator becomes column 0 ascending.
   */
  public final void openTab(final boolean createIfEmpty, boolean leftRight, final FileEntry fp, Comparator fc,
                            final boolean allowEmptyName) {
    if (!GlobalOptions.getInstance().showLeftPane && leftRight) {
      return;
    }

    if (fc == null) {
      fc = new FileComparator(0, true);
    }

    JTabbedPane pane = null;
    int count = 0;
    if (leftRight) {
      pane = leftTabbedPane;
      count = leftTabCount;
    } else {
      pane = rightTabbedPane;
      count = rightTabCount;
    }

    // The divider position is read before any layout change and put back at the end, since
    // swapping components can move it.
    int dialerLoc = mainSplitPane.getDividerLocation();

    // skip when a tab for the same site is already open
    if (allowEmptyName && createIfEmpty && fp != null) {
      // With allowEmptyName, a remote request and a start directory, nothing opens if a remote
      // panel on that side already started in the same site.
      if (count == 1) {
        final FilePanel old = leftRight ? (FilePanel) mainSplitPane.getLeftComponent()
                                        : (FilePanel) mainSplitPane.getRightComponent();
        if (old != null) {
          if (old.isRemote()) {
            RemoteDirectoryPanel tpr = (RemoteDirectoryPanel) old;
            if (tpr.initialDir != null) {
              FtpFile oldPf = tpr.initialDir;
              if (oldPf != null && oldPf.getSite() != null && fp.getSite() != null
                  && ((Site) fp.getSite()).isSameSite((Site) oldPf.getSite(), false)) {
                return;
              }
            }
          }
        }
      } else if (count > 1) {
        for (int i = 0; i < pane.getTabCount(); ++i) {
          final FilePanel old = (FilePanel) pane.getComponentAt(i);
          if (old != null && old.isRemote()) {
            RemoteDirectoryPanel tpr = (RemoteDirectoryPanel) old;
            if (tpr.initialDir != null) {
              final FtpFile oldPf = tpr.initialDir;
              if (oldPf != null && oldPf.getSite() != null && fp.getSite() != null
                  && ((Site) fp.getSite()).isSameSite((Site) oldPf.getSite(), false)) {
                return;
              }
            }
          }
        }
      }
    }

    // The count is raised before the panel is built, so the old value in count still tells which
    // layout case applies.
    if (leftRight) {
      ++leftTabCount;
    } else {
      ++rightTabCount;
    }

    final FilePanel tp = createIfEmpty ? (FilePanel) new RemoteDirectoryPanel(this, fp, fc, leftRight)
                                       : (FilePanel) new FileBrowserPanel(this, fp, fc, leftRight);
    tp.setMinimumSize(new Dimension(0, 0));

    // First panel: it goes straight into the split with no tabs.
    if (count == 0) { // only one panel
      if (leftRight) {
        mainSplitPane.setLeftComponent(tp);
      } else {
        mainSplitPane.setRightComponent(tp);
      }
    } else if (count == 1) { // only one panel but switch to another tabbed panel
      // add existing panel to Pane
      final FilePanel old = leftRight ? (FilePanel) mainSplitPane.getLeftComponent()
                                      : (FilePanel) mainSplitPane.getRightComponent();
      // Second panel: the lone panel is moved out of the split into the tabbed pane at index 0,
      // the pane takes its place in the split, and the old panel's tab is titled.
      mainSplitPane.remove(old);

      if (leftRight) {
        mainSplitPane.add(pane, JSplitPane.LEFT);
      } else {
        mainSplitPane.add(pane, JSplitPane.RIGHT);
      }

      pane.add(old, 0);
      updateTabTitle(old);
    }

    if (count > 0) {
      // The new tab is inserted right after the selected one and selected. Example: tabs A, B, C
      // with B selected puts the new tab at index 2.
      int index = pane.getSelectedIndex() + 1;
      pane.add(tp, index);
      updateTabTitle(tp);
      pane.setSelectedIndex(index);
    }

    // The editing flag decides which side reference the new panel becomes; it is also made the
    // active panel and takes the keyboard focus.
    if (tp.editing) {
      AppResources.getInstance().leftSite = tp;
    } else {
      AppResources.getInstance().rightSite = tp;
    }

    AppResources.getInstance().setActiveSite(tp);

    tp.activate();
    if (tp.fileTable != null) {
      tp.fileTable.requestFocus();
    }
    // -1 means the split has no divider position yet, so half the split width is used.
    if (dialerLoc == -1) {
      dialerLoc = mainSplitPane.getWidth() / 2;
    }
    mainSplitPane.setDividerLocation(dialerLoc);
  }

  /**
   * Opens the site manager with no site selected and a new quick-connect site added.
   */
  public static void quickConnect() {
    AppResources f1 = AppResources.getInstance();
    final BookmarkManagerDialog dialog = new BookmarkManagerDialog(f1.mainFrame);
    dialog.getSiteList().selectSite((Site) null);
    dialog.getSiteList().addQuickSite();
    dialog.setVisible(true);
  }

  /**
   * Starts another client instance with javaws -offline and the client JNLP URL; failures are
   * handled as in showDiskReport.
   */
  protected static void openNewWindow() {
    try {
      Platform.execute("javaws", "-offline " + AppResources.getInstance().clientJnlpUrl, null, null);
    } catch (IOException e) {
      if (AppResources.getInstance().createSourcePanel((ContentView) null) != null) {
        AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning("Failed to execute: javaws");
      }
    }
  }

  protected static void showHelp() {
    Platform.openUrl(AppResources.HELP_URL);
  }

  // -------------------------------------------------------------
  // Java Web Start support
  // -------------------------------------------------------------
  protected static void launchFtpServer() {
    // Starts the server through javaws and the server JNLP URL; failures are handled as in
    // showDiskReport.
    try {
      Platform.execute("javaws", AppResources.getInstance().serverJnlpUrl, null, null);
    } catch (IOException e) {
      if (AppResources.getInstance().createSourcePanel((ContentView) null) != null) {
        AppResources.getInstance().createSourcePanel((ContentView) null).notifyWarning("Failed to execute: javaws");
      }
    }
  }

  /**
   * Re-applies each action's own isEnabled result so components bound to it refresh; the bar's
   * connect action only when the bar exists.
   */
  public final void updateActions() {
    quickConnectAction.setEnabled(quickConnectAction.isEnabled());
    if (quickConnectPanel != null) {
      quickConnectPanel.connectAction.setEnabled(quickConnectPanel.connectAction.isEnabled());
    }
  }

  /**
   * On Yes, the current key is shown in an input dialog, whose return value is ignored, before
   * GlobalOptions.releaseLicense runs; No or Cancel does nothing.
   */
  protected static void releaseLicense() {
    AppResources f1 = AppResources.getInstance();
    int yes = JOptionPane.showConfirmDialog(f1.mainFrame,
                                            Translations.getMessage("Do you want to release the license?"),
                                            Translations.getMessage("Release License"),
                                            JOptionPane.YES_NO_CANCEL_OPTION);
    if (yes == JOptionPane.YES_OPTION) {
      // show the content of the license
      f1 = AppResources.getInstance();
      JOptionPane.showInputDialog(f1.mainFrame, Translations.getMessage("The following is the released license"),
                                  GlobalOptions.getInstance().getLicenseKey());

      GlobalOptions.getInstance().releaseLicense();
    }
  }

  protected static void editFilters() {
    AppResources f1 = AppResources.getInstance();
    final FilterDialog dialog = new FilterDialog(f1.mainFrame, 0);
    dialog.setVisible(true);
  }

  protected static void clearCache() {
    AppResources f1 = AppResources.getInstance();
    final ClearSessionCacheDialog dialog = new ClearSessionCacheDialog(f1.mainFrame);
    dialog.setVisible(true);
  }

  /**
   * With confirm true no question is asked. With false, the user is asked only while the queue
   * controller's status is not 2, and No cancels the exit.
   */
  public void doExitCommand(boolean confirm) {
    int decision = 1;
    if (!confirm) {
      QueuePanel session;
      WorkerManager task;
      AppResources f1;
      int answer;
      if (getQueueSession() != null
          && (task = (session = getQueueSession()).queueController).status != 2
          && (answer = JOptionPane.showConfirmDialog((f1 = AppResources.getInstance()).mainFrame,
                                                     Translations.getMessage("Are you sure to exit while the queue is still transferring?"),
                                                     Translations.getMessage("Confirm"),
                                                     JOptionPane.YES_NO_OPTION)) == JOptionPane.NO_OPTION) {
        decision = 0;
      }
    }

    if (decision == 0) {
      return;
    }
    // AppResources.enabled is cleared before any saving begins.
    AppResources.getInstance().enabled = false;

    try {
      // A non-empty queue is auto-saved to the configuration folder before the controller shuts
      // down.
      if (AppResources.getInstance().filePanel.getRowCount() > 0) // queue is not empty
      {
        // store the queue to the configuration folder
        getQueueSession().autoSaveQueue(false);
      }
      if (getQueueSession() != null) {
        AppResources f1 = AppResources.getInstance();
        f1.bookmarkTree.queueController.shutdown(true);

        getQueueSession();
        // The recovery file name is built from QueueModel.now() and the recovery postfix; a file
        // with that name is deleted when it exists, and a failed delete is only logged.
        String id = String.valueOf(QueueModel.now());
        FileEntry qf = FileEntry.fromFile(new File(AppPaths.getConfigDir(),
                                                   id + "." + QueuePanel.QUEUE_RECOVERY_STORE_POSTFIX));
        if (qf.exists()) {
          try {
            qf.delete();
          } catch (TransferException y) {
            QueuePanel.log.error(y);
          }
        }
      }
      // Window size, all divider positions and each side's tabs with the selected index are stored
      // and saved here; restoreTabs and the constructor read them back at the next start.
      final BookmarkStore store = BookmarkStore.getInstance();
      store.windowWidth = hostContainer.getWidth();
      store.windowHeight = hostContainer.getHeight();
      store.splitTop = bottomSplitPane.getDividerLocation();
      store.splitMain = mainSplitPane.getDividerLocation();

      AppResources f1 = AppResources.getInstance();
      ThreadPanel w1 = f1.transferPanel;
      store.splitBot = w1.splitPane.getDividerLocation();

      store.splitSearch = quickConnectPanel.splitPane.getDividerLocation();
      store.setTabs(true, getTabStates(true), getSelectedTabIndex(true));
      store.setTabs(false, getTabStates(false), getSelectedTabIndex(false));
      store.save();

      hostContainer.setVisible(false);

      f1 = AppResources.getInstance();
      f1.filePanel.flushLog();

      // Cache entries are purged up to now, background tasks stop and the instance lock is
      // released.
      DumpCache.getInstance().purge(null, new Date());

      BackgroundTasks.stopAll();
      GlobalOptions.releaseInstanceLock();
      // Open remote connections of the active and the other panel are closed on a daemon thread,
      // so exit does not wait for them.
      final Runnable r = new Runnable() {
        @Override
        public final void run() {
          AppResources f1;
          ContentView tp1 = (f1 = AppResources.getInstance()).activeSite;
          if (tp1 instanceof RemoteDirectoryPanel && ((RemoteDirectoryPanel) tp1).isConnected()) {
            ((RemoteDirectoryPanel) tp1).disconnect();
          }
          ContentView tp2;
          if ((tp2 = AppResources.getInstance().getOtherSite()) instanceof RemoteDirectoryPanel
              && ((RemoteDirectoryPanel) tp2).isConnected()) {
            ((RemoteDirectoryPanel) tp2).disconnect();
          }
        }
      };
      final Thread t = new Thread(r);
      t.setDaemon(true);
      t.start();
      if (hostContainer instanceof JFrame) {
        ((JFrame) hostContainer).dispose();
      }
    } catch (Exception e) {
      // On failure the error is logged and the method returns, but the finally block still ends
      // the process.
      LOG.error(e.getMessage(), e);
      return;
    } finally {
      // System.exit(0) in finally ends the JVM on every path past the confirmation, including
      // after an exception.
      LOG.info("Exit");
      System.exit(0);
    }
  }

  /**
   * Builds the popup's duplicate-to-other-pane action; the caller passes the other side.
   */
  public final DuplicateOtherPaneItem createDuplicateToOtherAction(final boolean isRemote, final boolean isLeftTab,
                                                                   final FileEntry f, final Comparator comparator) {
    return new DuplicateOtherPaneItem(isRemote, isLeftTab, f, comparator);
  }

  public final DuplicateItem createDuplicateAction(final boolean isRemote, final boolean isLeftTab,
                                                   final FileEntry f, final Comparator comparator) {
    return new DuplicateItem(isRemote, isLeftTab, f, comparator);
  }

  /**
   * Returns one of the two shared File > Tab actions.
   */
  private NewLocalTabItem getNewTabAction(boolean remote) {
    if (remote) {
      return newRemoteTabAction;
    }
    return newLocalTabAction;
  }

  /**
   * The new tab keeps the side and comparator but opens with no start directory.
   */
  public final NewLocalTabItem createNewTabAction(final boolean isRemote, final boolean isLeftTab,
                                                  final FileEntry f, final Comparator comparator) {
    return new NewLocalTabItem(isRemote, isLeftTab, null, comparator);
  }

  /**
   * Type 1 gives the site-name title action; any other value the folder-name action, stored as 0.
   */
  public final TabTitleItem createTabTitleAction(final int type) {
    switch (type) {
      case 1:
        return new TabTitleItem(Translations.getMessage("Site name"), 1);
      default:
        return new TabTitleItem(Translations.getMessage("Folder name"), 0);
    }
  }

  /**
   * Fetches a file from http url. It should not download large file using this method
   */
  public static String fetchTextFrom(String url) throws IOException {
    // Returns the body of a 2xx response decoded with the platform default charset, or null for
    // any other status. Read in 1024-byte chunks, so it suits short texts only.
    String line = null;
    BufferedInputStream in = null;
    ByteArrayOutputStream s2 = null;

    // the default proxy of the options applies
    final ProxyEntry proxyEntry = GlobalOptions.getInstance()
        .findProxyEntry(GlobalOptions.getInstance().getDefaultProxyName());
    // The default proxy from the options is used; a null proxy means a direct connection.
    final Proxy proxy = GlobalOptions.toNetProxy(proxyEntry);
    final URL target = new URL(url);
    final HttpURLConnection req = (HttpURLConnection) (proxy == null ? target.openConnection()
                                                                     : target.openConnection(proxy));
    // Only an HTTP proxy with a non-empty user gets a Basic Proxy-Authorization header, built from
    // user:password with an empty password when none is set.
    if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxyEntry.getUser() != null
        && proxyEntry.getUser().length() > 0) {
      String credentials = proxyEntry.getUser() + ":" + (proxyEntry.getPassword() == null ? "" : proxyEntry.getPassword());
      req.setRequestProperty("Proxy-Authorization",
                             "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    // Connect and read timeouts are each 30 seconds, so a slow server fails with an exception
    // instead of blocking.
    req.setConnectTimeout(30000); // connection timeout 30 secs
    req.setReadTimeout(30000);
    try {
      int response = req.getResponseCode();
      if (response >= 200 && response < 300) {
        // get input stream
        s2 = new ByteArrayOutputStream();
        InputStream binput = req.getInputStream();
        in = new BufferedInputStream(binput);
        byte[] buff = new byte[1024];
        int read;
        while ((read = in.read(buff, 0, 1024)) >= 0) {
          s2.write(buff, 0, read);
        }
        line = s2.toString();
      }
    } finally {
      // Streams are closed quietly; close failures are ignored.
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
      if (s2 != null) {
        try {
          s2.close();
        } catch (IOException e) {
        }
      }
    }
    return line;
  }

  /**
   * Encodes text for a query parameter in UTF-8; if encoding fails the text is kept as it is, and
   * null becomes an empty string.
   */
  private static String urlEncode(String text) {
    String newText = text;
    try {
      newText = URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      LOG.error("URL Encode error:" + e.getMessage());
    }
    if (newText == null) {
      newText = "";
    }
    return newText;
  }

  /**
   * Builds the evaluation request from the version string, the OS as name v version, the user
   * name, email and license type, each URL-encoded. It returns true only when the reply passes
   * LicenseValidator, after storing the license, request time and version.
   */
  private static boolean fetchEvalLicense(String name, String email, int licenseType) {
    String fullURL = GlobalOptions.getLicenseServerUrl() + "geteval.php?";
    fullURL += "ver=1.99.4";
    fullURL += "&os=";

    String osName = System.getProperty("os.name");
    if (osName == null) {
      osName = "Unknown";
    }
    String safeOS = osName + " v " + System.getProperty("os.version");

    fullURL += urlEncode(safeOS);
    fullURL += "&userName=" + urlEncode(name);
    fullURL += "&email=" + urlEncode(email);
    fullURL += "&licType=" + urlEncode(String.valueOf(licenseType));

    try {
      String evalLicense = fetchTextFrom(fullURL);

      // A non-empty reply that fails validation returns false without updating the request time.
      if (evalLicense != null && !evalLicense.equals("")) {
        // validate
        if (LicenseValidator.isValid(evalLicense)) {
          GlobalOptions options = GlobalOptions.getInstance();
          options.licenseCode = evalLicense;
          GlobalOptions.getInstance().lastEvalRequestTime = System.currentTimeMillis();
          GlobalOptions.getInstance().licenseVersion = "1.99.4";
          GlobalOptions.getInstance().saveOptions();
          return true;
        }
        return false;
      }
      // An empty or missing reply still stores the request time before returning false.
      GlobalOptions options = GlobalOptions.getInstance();
      options.lastEvalRequestTime = System.currentTimeMillis();
      GlobalOptions.getInstance().saveOptions();
      return false;
    } catch (Exception e) {
      LOG.warn("Failed to retrieve evaluation license", e);
      return false;
    }
  }

  /**
   * Fetches the evaluation license off the UI thread; the constructor reads success and finished
   * after the progress dialog stops blocking.
   */
  final class EvalLicenseFetcher extends Thread {
    boolean success = false;
    boolean finished = false;
    private ProgressDialog progressDialog = null;
    private String name;
    private String email;
    private int licenseType;

    public EvalLicenseFetcher(final String name, final String email, final int licenseType,
                              final ProgressDialog progressDialog) {
      super();
      this.progressDialog = progressDialog;
      this.name = name;
      this.email = email;
      this.licenseType = licenseType;
    }

    /**
     * The result is stored before finished is set, so a true finished always comes with the final
     * success value.
     */
    @Override
    public final void run() {
      success = MainContainer.fetchEvalLicense(name, email, licenseType);
      // wake up the waiting thread
      finished = true;
      // The dialog is disposed only if still visible, which releases the blocked setVisible in the
      // constructor.
      if (progressDialog.isVisible()) {
        progressDialog.dispose();
      }
    }
  }

  /**
   * Shows the tab popup on a right click in either pane; the side is fixed at construction.
   */
  public final class TabMouseHandler extends MouseAdapter {
    private JTabbedPane pane = null;
    private boolean left = false;

    public TabMouseHandler(JTabbedPane pane) {
      super();
      this.pane = pane;
      if (pane == MainContainer.this.leftTabbedPane) {
        left = true;
        return;
      }
      left = false;
    }

    /**
     * Both press and release are handled because platforms differ on which event is the popup
     * trigger.
     */
    @Override
    public final void mousePressed(MouseEvent e) {
      showPopup(e);
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
      showPopup(e);
    }

    private void showPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        int tabIndex = pane.indexAtLocation(e.getX(), e.getY());
        // A click off any tab gives -1 from indexAtLocation and only logs an error.
        if (tabIndex >= pane.getTabCount() || tabIndex < 0) {
          MainContainer.LOG.error("Out of tabbed pane's index");
          return;
        }

        final FilePanel fp = (FilePanel) pane.getComponentAt(tabIndex);
        JPopupMenu fmenu = new JPopupMenu();
        fmenu.add(fp.getCloseTabAction());
        fmenu.addSeparator();

        // New local and remote tabs open on the same side with this tab's comparator; duplicates
        // copy its current item and comparator, the second one onto the other side.
        fmenu.add(MainContainer.this.createNewTabAction(false, left, null, fp.getComparator()));
        fmenu.add(MainContainer.this.createNewTabAction(true, left, null, fp.getComparator()));
        fmenu.addSeparator();

        fmenu.add(MainContainer.this.createDuplicateAction(fp.isRemote(), left, fp.getSelectedItem(),
                                                           fp.getComparator()));
        fmenu.add(MainContainer.this.createDuplicateToOtherAction(fp.isRemote(), !left, fp.getSelectedItem(),
                                                                  fp.getComparator()));
        fmenu.addSeparator();

        // The check items mark the title mode stored in the options.
        JMenu preferMenu = new JMenu(Translations.getMessage("Tab title"));
        JCheckBoxMenuItem tempMenuItem = new JCheckBoxMenuItem(MainContainer.this.createTabTitleAction(0));
        tempMenuItem.setSelected(GlobalOptions.getInstance().tabTitleContent == 0);
        preferMenu.add(tempMenuItem);

        tempMenuItem = new JCheckBoxMenuItem(MainContainer.this.createTabTitleAction(1));
        tempMenuItem.setSelected(GlobalOptions.getInstance().tabTitleContent == 1);
        preferMenu.add(tempMenuItem);
        fmenu.add(preferMenu);
        fmenu.show(e.getComponent(), e.getX(), e.getY());
      }
    }

  }

  /**
   * Makes the selected tab the active panel of its side when the selection changes.
   */
  public final class TabChangeListener implements ChangeListener {
    protected TabChangeListener() {
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
      JTabbedPane pane = null;
      pane = (JTabbedPane) e.getSource();
      final FilePanel tp = (FilePanel) pane.getSelectedComponent();
      if (tp == null) {
        return;
      }
      AppResources f1 = AppResources.getInstance();
      // Events for a panel that is already active are ignored, so activate and focus are not
      // repeated.
      if (tp == f1.activeSite) {
        return;
      }

      // The editing flag decides the side reference, as in openTab.
      if (tp.editing) {
        AppResources.getInstance().leftSite = tp;
      } else {
        AppResources.getInstance().rightSite = tp;
      }
      AppResources.getInstance().setActiveSite(tp);
      tp.activate();
      if (tp.fileTable != null) {
        tp.fileTable.requestFocus();
      }
    }

  }

  // toggles the queue tabs between the left and the right side
  public final class LeftPanelToggleItem extends ActionBase {
    protected LeftPanelToggleItem() {
      super(Translations.getMessage("Left"), null, null, null, "queue_panel_left");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.setQueueTabLeft(((JCheckBoxMenuItem) e.getSource()).isSelected());
    }
  }

  /**
   * Builds the speed monitor and its non-modal dialog once, then starts the monitor and shows the
   * dialog when the item is checked, or stops its sampler and hides the dialog when unchecked.
   */
  public final class SpeedMonitorItem extends ActionBase {
    protected SpeedMonitorItem() {
      super(Translations.getMessage("Speed"), null, null, null, "speed_monitor");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      boolean v = ((JCheckBoxMenuItem) e.getSource()).isSelected();
      final MainContainer container = MainContainer.this;
      if (container.speedMonitorPanel == null) { // not defined, create one
        container.speedMonitorPanel = new StatusMonitor(new SpeedSample(), "KB/s limit", "KB/s current");
        AppResources f1 = AppResources.getInstance();
        container.speedDialog = new JDialog(f1.mainFrame,
                                            ResourceBundle.getBundle("resources/bundle/strings").getString("Speed"),
                                            false);
        container.speedDialog.addWindowListener(new SpeedMonitorCloser(container));
        container.speedDialog.getContentPane().add(container.speedMonitorPanel);
        container.speedDialog.setSize(400, 180);
      }
      if (v) {
        container.speedMonitorPanel.start();
        container.speedDialog.setVisible(true);
        return;
      }
      container.speedMonitorPanel.sampler.stop();
      container.speedDialog.setVisible(false);
    }
  }

  /**
   * Same as SpeedMonitorItem, for the memory monitor.
   */
  public final class MemoryMonitorItem extends ActionBase {
    protected MemoryMonitorItem() {
      super(Translations.getMessage("Memory"), null, null, null, "memory_monitor");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      boolean v = ((JCheckBoxMenuItem) e.getSource()).isSelected();
      final MainContainer container = MainContainer.this;
      if (container.memoryMonitorPanel == null) { // not defined, create one
        container.memoryMonitorPanel = new StatusMonitor(new MemorySample(), "K allocated", "K used");
        AppResources f1 = AppResources.getInstance();
        container.memoryDialog = new JDialog(f1.mainFrame,
                                             ResourceBundle.getBundle("resources/bundle/strings").getString("Memory"),
                                             false);
        container.memoryDialog.addWindowListener(new MemoryMonitorCloser(container));
        container.memoryDialog.getContentPane().add(container.memoryMonitorPanel);
        container.memoryDialog.setSize(400, 180);
      }
      if (v) {
        container.memoryMonitorPanel.start();
        container.memoryDialog.setVisible(true);
        return;
      }
      container.memoryMonitorPanel.sampler.stop();
      container.memoryDialog.setVisible(false);
    }
  }

  public final class BottomQueueItem extends ActionBase {
    protected BottomQueueItem() {
      super(Translations.getMessage("Bottom"), null, null, null, "queue_panel_bottom");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      boolean v = ((JCheckBoxMenuItem) e.getSource()).isSelected();
      // Checked stores position 3 (queue at the bottom), unchecked stores 1; the position is saved
      // and then applied.
      int position = v ? 3 : 1;
      GlobalOptions options = GlobalOptions.getInstance();
      options.viewQueuePanelVPos = position;
      GlobalOptions.getInstance().saveOptions();
      MainContainer.this.setQueuePosition(position);
    }
  }

  /**
   * Toggles the log tabs and saves the choice.
   */
  public final class LogMessageViewItem extends ActionBase {
    protected LogMessageViewItem() {
      super(Translations.getMessage("Log Message"), null, null, null, "view_queue_panel");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.this.setMessagePanelVisible(((JCheckBoxMenuItem) e.getSource()).isSelected(), true);
    }
  }

  /**
   * Toggles the queue part and saves the choice.
   */
  public final class QueueViewItem extends ActionBase {
    protected QueueViewItem() {
      super(Translations.getMessage("Queue"), null, null, null, "view_queue_panel");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.this.setQueuePanelVisible(((JCheckBoxMenuItem) e.getSource()).isSelected(), true);
    }
  }

  // ---------------------------------------------------------------
  public final class QuickConnectBarItem extends ActionBase {
    protected QuickConnectBarItem() {
      super(Translations.getMessage("Quick Connect"), null, Translations.getMessage("View Quick Connect Toolbar"), null,
            "view_quick_connect_bar");
    }

    /**
     * The choice is saved to the options before the bar's visibility changes.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
      boolean v = ((JCheckBoxMenuItem) e.getSource()).isSelected();
      final GlobalOptions options = GlobalOptions.getInstance();
      options.viewQuickConnectBar = v;
      GlobalOptions.getInstance().saveOptions();
      MainContainer.this.quickConnectPanel.setVisible(v);
    }
  }

  // ---------------------------------------------------------------
  public final class CommandLineItem extends ActionBase {
    protected CommandLineItem() {
      super(Translations.getMessage("Command Line"), null, Translations.getMessage("View Command Line ToolBar"), null,
            "view_toolbar_input");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      boolean v = ((JCheckBoxMenuItem) e.getSource()).isSelected();
      MainContainer.this.commandLinePanel.setVisible(v);
      final GlobalOptions options = GlobalOptions.getInstance();
      options.viewCommandLine = v;
      GlobalOptions.getInstance().saveOptions();
    }
  }

  public final class HelpContentsItem extends ActionBase {
    protected HelpContentsItem() {
      super(Translations.getMessage("Help Contents"), null, null, null, "help_contents");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showHelp();
    }
  }

  public final class TransferLogsItem extends ActionBase {
    protected TransferLogsItem() {
      super(Translations.getMessage("Transfer Logs") + "...", null, null, null, "reports_manager");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showTransferLogs();
    }
  }

  // ---------------------------------------------------------------
  public final class LockItem extends ActionBase {
    protected LockItem() {
      super(Translations.getMessage("Lock") + "...", null, null, null, "lock");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.lock();
    }
  }

  // ---------------------------------------------------------------
  public final class ClearMasterPasswordItem extends ActionBase {
    protected ClearMasterPasswordItem() {
      super(Translations.getMessage("Clear Master Password") + "...", null, null, null, "clear_master_password");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.clearMasterPassword();
    }
  }

  // ---------------------------------------------------------------
  public final class ChangeMasterPasswordItem extends ActionBase {
    protected ChangeMasterPasswordItem() {
      super(Translations.getMessage("Change Master Password") + "...", null, null, null, "change_master_password");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.changeMasterPassword();
    }
  }

  // ---------------------------------------------------------------
  public final class SetMasterPasswordItem extends ActionBase {
    protected SetMasterPasswordItem() {
      super(Translations.getMessage("Set Master Password") + "...", null, null, null, "set_master_password");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.this.setMasterPassword();
    }
  }

  // ---------------------------------------------------------------
  public final class ClearCacheItem extends ActionBase {
    protected ClearCacheItem() {
      super(Translations.getMessage("Clear Cached Data") + "...", null, null, null, "clear_cache");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.clearCache();
    }
  }

  // ---------------------------------------------------------------
  public final class WhatsNewItem extends ActionBase {
    protected WhatsNewItem() {
      super(Translations.getMessage("What's New"), null, null, null, "what_new");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showWhatsNew();
    }
  }

  // ---------------------------------------------------------------
  public final class SupportItem extends ActionBase {
    protected SupportItem() {
      super(Translations.getMessage("Send Diagnose Report"), null, null, null, "support");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.sendDiagnoseReport();
    }
  }

  // ---------------------------------------------------------------
  public final class BatchDownloadItem extends ActionBase {
    protected BatchDownloadItem() {
      super(Translations.getMessage("Add Batch Download") + "...", null, Translations.getMessage("Add Batch Download URL to the Queue"),
            null, "batch_download");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.addBatchDownload();
    }
  }

  // ---------------------------------------------------------------
  public final class FiltersItem extends ActionBase {
    protected FiltersItem() {
      super(Translations.getMessage("Filters") + "...", null, Translations.getMessage("Modify Filters"), null, "filters");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.editFilters();
    }
  }

  // ---------------------------------------------------------------
  public final class DiskReportItem extends ActionBase {
    protected DiskReportItem() {
      super(Translations.getMessage("Disk Report"), null, null, null, "disk_report");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showDiskReport();
    }
  }

  // ---------------------------------------------------------------
  public final class CipherSettingsItem extends ActionBase {
    protected CipherSettingsItem() {
      super(Translations.getMessage("Cipher Settings") + "...", null, null, null, "cipher_settings");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showCipherSettings();
    }
  }

  // ---------------------------------------------------------------
  public final class TlsSslItem extends ActionBase {
    protected TlsSslItem() {
      super(Translations.getMessage("TLS/SSL Protocols") + "...", null, null, null, "tls_ssl_protocols");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showSslProtocols();
    }
  }

  // ---------------------------------------------
  public final class CheckUpdateItem extends ActionBase {
    protected CheckUpdateItem() {
      super(Translations.getMessage("Check for Update"), null, Translations.getMessage("Check for CrossFTPs update"), null, "update");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.checkForUpdate(true);
    }
  }

  public final class ConfigWebStartItem extends ActionBase {
    protected ConfigWebStartItem() {
      super(Translations.getMessage("Config Java Web Start"), AppResources.javaIcon, null, null, "config_java_web_start");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.configWebStart();
    }
  }

  // -------------------------------------------------------------
  public final class SelectAllItem extends ActionBase {
    protected SelectAllItem() {
      super(Translations.getMessage("Select All"), null, null, null, "select_all");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.selectAll();
    }
  }

  public final class UnselectAllItem extends ActionBase {
    protected UnselectAllItem() {
      super(Translations.getMessage("Unselect All"), null, null, null, "unselect_all");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.unselectAll();
    }
  }

  public final class InvertSelectionItem extends ActionBase {
    protected InvertSelectionItem() {
      super(Translations.getMessage("Invert Selection"), null, null, null, "invert_selection");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.invertSelection();
    }
  }

  /**
   * The label gets the pro prefix when unregistered, and isEnabled reports the registration state.
   */
  public final class VerifyCrcItem extends ActionBase {
    protected VerifyCrcItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Verify CRC Checksums") + "...", AppResources.proIcon, null, null,
            "verify_crc_checksums");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.verifyCrcChecksums();
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }
  }

  public final class CreateCrcItem extends ActionBase {
    protected CreateCrcItem() {
      super(Translations.getMessage("Create CRC Checksums") + "...", null, null, null, "create_crc_checksums");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.createCrcChecksums();
    }
  }

  public final class SelectDiffNamesItem extends ActionBase {
    protected SelectDiffNamesItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Select Diff Names"), null, null, null, "select_diff_names");
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.selectDiffNames();
    }
  }

  public final class UnselectMatchedItem extends ActionBase {
    protected UnselectMatchedItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Unselect Matched Names"), null, null, null, "unselect_matched_names");
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.selectMatchedNames(false);
    }
  }

  public final class SelectMatchedItem extends ActionBase {
    protected SelectMatchedItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Select Matched Names"), null, null, null, "select_matched_names");
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.selectMatchedNames(true);
    }
  }

  public final class SelectSameTypeItem extends ActionBase {
    protected SelectSameTypeItem() {
      super(Translations.getMessage("Select Same File Types"), null, null, null, "select_same_file_types");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.selectSameFileTypes();
    }
  }

  // -----------------------------------------------------------------
  public final class ExitItem extends ActionBase {
    protected ExitItem() {
      super(Translations.getMessage("Exit"), null, null, null, "exit");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.this.doExitCommand(false);
    }
  }

  // -----------------------------------------------------------------
  public final class ReleaseLicenseItem extends ActionBase {
    protected ReleaseLicenseItem() {
      super(Translations.getMessage("Release License") + "...", null, Translations.getMessage("Release License") + "...", null,
            "release_license");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.releaseLicense();
    }
  }

  // -----------------------------------------------------------------
  public final class RegisterItem extends ActionBase {
    /**
     * Opens the registration dialog when the action is enabled. A code GlobalOptions accepts shows
     * a thank-you and refreshes the action's state; a rejected code shows an error, and Cancel
     * shows nothing.
     */
    protected RegisterItem() {
      super(Translations.getMessage("Register") + "...", null, Translations.getMessage("Register") + "...", null, "register");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      final MainContainer mng = MainContainer.this;
      if (mng.registerAction.isEnabled()) {
        AppResources f1 = AppResources.getInstance();
        final RegisterDialog dialog = new RegisterDialog(f1.mainFrame, AppResources.BUY_URL);
        dialog.setVisible(true);
        if (dialog.licenseCode != null) {
          String message = Translations.getMessage("The_registration_code_is_not_correct") + "!";
          String regCode = dialog.licenseCode;
          if (GlobalOptions.getInstance().register(regCode)) {
            JOptionPane.showMessageDialog(mng.hostContainer,
                                          Translations.getFormattedMessage("Dear_someone", LicenseInfo.getInstance().holderName)
                                              + ":\n" + Translations.getMessage("Thank_you_for_the_registration"));
            f1 = AppResources.getInstance();
            f1.mainContainer.registerAction.setEnabled(mng.registerAction.isEnabled());
            return;
          }
          JOptionPane.showMessageDialog(mng.hostContainer, message);
        }
        return;
      }
      // A disabled action is set disabled again when triggered.
      mng.registerAction.setEnabled(false);
    }
  }

  public final class QuickConnectItem extends ActionBase {
    protected QuickConnectItem() {
      super(Translations.getMessage("Connect") + "...", AppResources.connectIcon,
            Translations.getMessage("Connect_to_a_new_site") + "...", null, "new_quick_connect");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.quickConnect();
    }
  }

  public final class RawDirectoryItem extends ActionBase {
    protected RawDirectoryItem() {
      super(Translations.getMessage("Show_Raw_Directory"), null, null, null, "raw_directory");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      AppResources f1 = AppResources.getInstance();
      ((FilePanel) f1.activeSite).showRawDirectory();
    }
  }

  public final class TabTitleItem extends ActionBase {
    private int type = 0;

    protected TabTitleItem(String title, int type) {
      super(title, null, null, null, "change_tab_title_content_" + type);
      this.type = type;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      GlobalOptions options = GlobalOptions.getInstance();
      options.tabTitleContent = type;
      GlobalOptions.getInstance().saveOptions();
      MainContainer.this.updateTabTitles(true);
      MainContainer.this.updateTabTitles(false);
    }
  }

  /**
   * The shared instances (custom false) choose the left side when the active panel is the left
   * one. Instances built with a side, file and comparator keep those values.
   */
  public final class NewLocalTabItem extends ActionBase {
    private boolean remote = false;
    private boolean custom = false;
    private boolean left = false;
    private FileEntry file = null;
    private Comparator comparator = null;

    protected NewLocalTabItem(boolean remoteTab) {
      super(remoteTab ? Translations.getMessage("New Remote Tab") : Translations.getMessage("New Local Tab"), null, null, null,
            remoteTab ? "new_remote_tab" : "new_local_tab");
      remote = remoteTab;
    }

    protected NewLocalTabItem(boolean remoteTab, boolean forLeft, FileEntry f, Comparator comparator) {
      this(remoteTab);
      left = forLeft;
      custom = true;
      file = f;
      this.comparator = comparator;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      if (!custom) {
        left = false;
        if (AppResources.getInstance().activeSite == AppResources.getInstance().leftSite) {
          left = true;
        }
      }

      MainContainer.this.openTab(remote, left, file, comparator, false);
    }
  }

  /**
   * The constructor's first flag is stored as remote and passed to openTab as the remote-panel
   * flag, so the copy matches the original panel's kind.
   */
  public final class DuplicateItem extends ActionBase {
    private boolean remote = false;
    private boolean left = false;
    private FileEntry file = null;
    private Comparator comparator = null;

    protected DuplicateItem(boolean openOtherTab, boolean forLeftPane, FileEntry f, Comparator comparator) {
      super(Translations.getMessage("Duplicate"), null, null, null, "duplicate_tab");
      remote = openOtherTab;
      left = forLeftPane;
      file = f;
      this.comparator = comparator;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.this.openTab(remote, left, file, comparator, false);
    }
  }

  /**
   * Same as DuplicateItem; TabMouseHandler passes the opposite side so the copy opens in the other
   * pane.
   */
  public final class DuplicateOtherPaneItem extends ActionBase {
    private boolean remote = false;
    private boolean left = false;
    private FileEntry file = null;
    private Comparator comparator = null;

    protected DuplicateOtherPaneItem(boolean openOtherTab, boolean forLeftPane, FileEntry f,
                                     Comparator comparator) {
      super(Translations.getMessage("Duplicate to Other Pane"), null, null, null, "duplicate_tab_to_other");
      remote = openOtherTab;
      left = forLeftPane;
      file = f;
      this.comparator = comparator;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.this.openTab(remote, left, file, comparator, false);
    }
  }

  /**
   * Pro-only like VerifyCrcItem: pro prefix when unregistered, enabled only when registered.
   */
  public final class SynchronizeItem extends ActionBase {
    protected SynchronizeItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Synchronize Directories") + "...", AppResources.proIcon, null, null,
            "synchronize_directories");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.synchronizeDirectories();
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }
  }

  // ---------------------------------------------------------------
  public final class IdentServerItem extends ActionBase {
    protected IdentServerItem() {
      super(Translations.getMessage("Ident Server"), null, null, null, "ident_server");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showIdentServer();
    }
  }

  // ---------------------------------------------------------------
  public final class FtpServerItem extends ActionBase {
    protected FtpServerItem() {
      super(Translations.getMessage("DalriNex Server"), AppResources.serverLogoIcon, Translations.getMessage("Launch DalriNex Server"),
            null, "new_ftp_server");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.launchFtpServer();
    }
  }

  /**
   * Enabled only with a registered license; the dialog opens in retrieve mode.
   */
  public final class RetrieveBookmarksItem extends ActionBase {
    protected RetrieveBookmarksItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Retrieve") + "...", AppResources.proIcon, Translations.getMessage("Retrieve the bookmarks"), null,
            "bookmarks_retrieve");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.retrieveBookmarks();
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }
  }

  public final class CommitBookmarksItem extends ActionBase {
    protected CommitBookmarksItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Commit") + "...", AppResources.proIcon, Translations.getMessage("Commit the bookmarks"), null,
            "bookmarks_commit");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.commitBookmarks();
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }
  }

  public final class ShowThreadWorkersItem extends ActionBase {
    protected ShowThreadWorkersItem() {
      super(Translations.getMessage("Show Thread Workers"), null, Translations.getMessage("Show Thread Workers"), null,
            "show_thread_workers");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showThreadWorkers();
    }
  }

  public final class MimeTypesItem extends ActionBase {
    protected MimeTypesItem() {
      super(Translations.getMessage("MIME Types") + "...", null, null, null, "mime_types");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.editMimeTypes();
    }
  }

  public final class CombineFilesItem extends ActionBase {
    protected CombineFilesItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Combine Files") + "...", null, null, null, "combine");
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.combineFiles();
    }
  }

  public final class SplitFileItem extends ActionBase {
    protected SplitFileItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Split File") + "...", null, null, null, "split");
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.splitFile();
    }
  }

  public final class PoliciesItem extends ActionBase {
    protected PoliciesItem() {
      super(Translations.getMessage("Policies") + "...", null, null, null, "policies");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showPolicies();
    }
  }

  public final class AllowedHostnamesItem extends ActionBase {
    protected AllowedHostnamesItem() {
      super(Translations.getMessage("Extra Allowed Hostnames"), null, null, null, "extra_allowed_hostnames");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.editAllowedHostnames();
    }
  }

  public final class ExportBookmarksItem extends ActionBase {
    protected ExportBookmarksItem() {
      super(((LicenseInfo.getInstance().registered == false) ? Translations.PRO_PREFIX : "")
            + Translations.getMessage("Export") + "...", AppResources.proIcon, Translations.getMessage("Export the bookmarks"),
            new Integer(KeyEvent.VK_E), "bookmarks_export");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.exportBookmarks();
    }

    @Override
    public final boolean isEnabled() {
      return LicenseInfo.getInstance().registered;
    }
  }

  public final class ImportBookmarksItem extends ActionBase {
    protected ImportBookmarksItem() {
      super(Translations.getMessage("Import") + "...", null, Translations.getMessage("Import the bookmarks"),
            new Integer(KeyEvent.VK_I), "bookmarks_import");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.importBookmarks();
    }
  }

  // Java Web Start support
  public final class NewWindowItem extends ActionBase {
    protected NewWindowItem() {
      super(Translations.getMessage("New Window"), null, Translations.getMessage("Open a new DalriNex client Window"), null,
            "new_session");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.openNewWindow();
    }
  }

  // --------------------------------------------------------------------
  public final class ClientCertItem extends ActionBase {
    protected ClientCertItem() {
      super(Translations.getMessage("Client_Certificates"), ImageLoader.installIcon("sslkeycert.gif"), null, null,
            "client_cert_ssl");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.manageClientCertificates();
    }
  }

  // --------------------------------------------------------------------
  public final class TrustedServersItem extends ActionBase {
    protected TrustedServersItem() {
      super(Translations.getMessage("Trusted Servers and CAs"), ImageLoader.installIcon("sslcert.gif"), null, null,
            "server_cert_ssl");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.manageTrustedServers();
    }
  }

  public final class FeedbackItem extends ActionBase {
    protected FeedbackItem() {
      super(Translations.getMessage("Feedback"), null, Translations.getMessage("Feedback on the Forum"), null, "feedback");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.showFeedback();
    }
  }

  // *********************************************************
  // Options
  // *********************************************************
  public final class GlobalOptionsItem extends ActionBase {
    protected GlobalOptionsItem() {
      super(Translations.getMessage("Global Options") + "...", null, Translations.getMessage("Change global options"),
            new Integer(KeyEvent.VK_O), "global_options");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.this.doGlobalOptionsCommand();
    }
  }

  // *********************************************************
  // Tools
  // *********************************************************
  public final class SiteManagerItem extends ActionBase {
    /**
     * Preselection passed to openSiteManager when the action fires.
     */
    private int preferTab = 0;
    private Site preferSite = null;

    protected SiteManagerItem(Site preferSite, int preferTab) {
      super(Translations.getMessage("Site Manager") + "...", AppResources.siteManagerIcon,
            Translations.getMessage("Open the site manager"), new Integer(KeyEvent.VK_S), "site_manager");
      this.preferSite = preferSite;
      this.preferTab = preferTab;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.openSiteManager(preferSite, preferTab);
    }
  }

  // *********************************************************
  // Help
  // *********************************************************
  public final class AboutItem extends ActionBase {
    protected AboutItem() {
      super(Translations.getMessage("About"), null, Translations.getMessage("About_the_DalriNex"), null, "about");
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      MainContainer.this.doAboutCommand();
    }
  }

  /**
   * Closes a tab when its close button is pressed
   */
  final class TabPlacementListener implements TabClosingListener {

    /**
     * Side whose tabbed pane this listener watches; true is the left pane.
     */
    private boolean left;

    public TabPlacementListener(boolean left) {
      this.left = false;
      this.left = left;
    }

    /**
     * Closes the tab itself through closeTab and returns true when the tab holds a panel; a tab
     * without one returns false.
     */
    @Override
    public final boolean allowsClose(int tabIndex) {
      JTabbedPane pane = null;
      if (left) {
        pane = MainContainer.this.leftTabbedPane;
      } else {
        pane = MainContainer.this.rightTabbedPane;
      }
      FilePanel fp = (FilePanel) pane.getComponentAt(tabIndex);
      if (fp != null) {
        MainContainer.this.closeTab(fp, left);
        return true;
      }
      return false;
    }

  }

}
