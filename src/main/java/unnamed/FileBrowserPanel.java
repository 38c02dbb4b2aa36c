/*
 * A local file-system browser panel that keeps a current directory and keeps a path combo box, a
 * file table and a status line in step with it. Every directory change goes through
 * setCurrentDirectory. It picks a fallback when given null, climbs to a usable directory, records
 * history, clears the filter and fires "directoryChanged". The listener built in the constructor
 * reacts to that event by ending edits, clearing the chooser cache and refreshing the tab title,
 * the path combo and the action states; the file model is registered for the same events. The
 * table and a FileList share one selection model, so table rows and list indices refer to the same
 * rows. The constructor must resolve the first directory before it builds the path combo, because
 * the combo's editor is seeded with currentDirectory.
 */
package unnamed;

import dalrinex.ui.MainContainer;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import sun.awt.shell.ShellFolder;

public final class FileBrowserPanel
  extends FilePanel
  implements ContentView
{
  /**
   * Built once in the constructor from the file system view's roots, which may be swapped for the
   * shell's combo folder list, plus extra macOS entries, in that order.
   */
  FileEntry[] rootDirectories;
  private PropertyChangeListener propertyListener = null;
  JList fileList;
  public FileListModel fileModel = null;
  /**
   * Status-line counters. Folder and file counts are read from the file model on directory and
   * table changes, the selected counters are recomputed on each selection change, and totalSize is
   * set only in onTableChanged.
   */
  long folderCount = 0L;
  long fileCount = 0L;
  long selectedCount = 0L;
  long selectedSize = 0L;
  long totalSize = 0L;
  /**
   * Stays null until the constructor's setCurrentDirectory(null) resolves a fallback; many methods
   * dereference it without a check after that.
   */
  FileEntry currentDirectory = null;
  /**
   * Set just before a directory change to the directory being left (when going up), or to a
   * freshly created folder.
   */
  FileEntry entryToSelect = null;
  /**
   * First fallback for setCurrentDirectory(null), used only while it still exists.
   */
  private FileEntry initialDirectory = null;
  TreeComboBoxModel pathModel = null;
  /**
   * When true, updateSelectedFiles only rebuilds selectedItems and skips reloading the model;
   * setCurrentDirectory resets it to false.
   */
  boolean skipReload = false;
  /**
   * Given to the name cell editor. Only a permanent focus loss ends the edit; a temporary one,
   * such as the window being deactivated, leaves it open.
   */
  private FocusListener editorFocusListener = new FocusAdapter()
  {
    @Override
    public final void focusLost(FocusEvent event)
    {
      if (!event.isTemporary()) {
        FileBrowserPanel.this.commitEditing();
      }
    }
  };
  
  /**
   * Rebuilds selectedItems from the table's selected rows, with each entry as both key and value.
   * Rows whose first column is null are skipped. The model is then reloaded unless skipReload is
   * set. Failures are logged and not rethrown, so callers carry on.
   */
  public final void updateSelectedFiles()
  {
    if (this.fileTable == null) {
      return;
    }
    int[] selectedRows = this.fileTable.getSelectedRows();
    this.selectedItems.clear();
    for (int i = 0; i < selectedRows.length; i++)
    {
      FileEntry entry;
      if ((entry = (FileEntry)this.fileTable.getValueAt(selectedRows[i], 0)) != null) {
        try
        {
          this.selectedItems.put(entry, entry);
        }
        catch (Exception e)
        {
          log.error(e.getMessage());
        }
      }
    }
    if (!this.skipReload) {
      try
      {
        this.fileModel.reloadFiles();
        return;
      }
      catch (Exception e)
      {
        log.error(e.getMessage());
        System.out.println("Validate File Cache exception: " + e.getMessage());
      }
    }
  }
  
  /**
   * For an ordinary directory, the parent comes from the chooser's file system view. Inside an
   * archive, or when the view gives no parent, the entry's own getParentFile is used. At a root
   * nothing happens.
   */
  public final void openParentDirectory()
  {
    final FileEntry previous = this.currentDirectory;
    FileEntry parent;
    if ((previous.isArchive()) || ((parent = FileEntry.fromFile(AppResources.getInstance().getFileChooser().getFileSystemView().getParentDirectory(previous.getFile()))) == null)) {
      parent = previous.getParentFile();
    }
    if (parent == null) {
      return;
    }
    final FileEntry target = parent;
    // In a sandbox an unreadable parent can't be listed directly, so on the event thread a chooser
    // is opened at that parent and the user picks a folder to grant access.
    if ((Platform.isSandboxed()) && (!target.canRead()))
    {
      // a sandboxed app has to ask the user for access to the parent folder
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public final void run()
        {
          JFrame frame = AppResources.getInstance().mainFrame;
          FileChooserHelper chooser = new FileChooserHelper();
          chooser.setCurrentDirectory(target.getFile());
          chooser.setFileSelectionMode(1);
          if ((chooser.showOpenDialog(AppResources.getInstance().mainFrame) == 0) && (chooser.getSelectedFile() != null))
          {
            FileBrowserPanel.this.entryToSelect = previous;
            FileBrowserPanel.this.setCurrentDirectory(FileEntry.fromPath(chooser.getSelectedFile().getAbsolutePath()));
            return;
          }
          // If the user cancels and the current directory is missing or unreadable, the method is
          // called again. It starts from the current directory, so it may prompt once more for a
          // higher level.
          if ((FileBrowserPanel.this.currentDirectory == null) || (!FileBrowserPanel.this.currentDirectory.canRead())) {
            FileBrowserPanel.this.openParentDirectory();
          }
        }
      });
      return;
    }
    // Remember the directory being left before switching, so the change can refer back to it.
    this.entryToSelect = previous;
    setCurrentDirectory(target);
  }
  
  @Override
  public final FileEntry getSelectedItem()
  {
    return this.currentDirectory;
  }
  
  @Override
  protected final void openBookmark(String path)
  {
    // Bookmarks are only followed once a current directory has been resolved.
    if (this.currentDirectory != null) {
      setCurrentDirectory(FileEntry.fromPath(path));
    }
  }
  
  /**
   * Resolves the requested directory to one that can be listed, then records it and notifies
   * listeners. A non-null entry that doesn't exist is ignored silently. An entry equal to the
   * current directory fires no event.
   */
  public final void setCurrentDirectory(FileEntry directory)
  {
    log.debug("Set current directory:" + (directory == null ? "NULL" : directory.getPath()));
    FileEntry oldDirectory = this.currentDirectory;
    if ((directory != null) && (!directory.exists())) {
      return;
    }
    this.skipReload = false;
    if (directory == null)
    {
      // Fallback order for null: the initial directory if it exists, then the configured default
      // download path if it resolves and exists, then the chooser's default directory.
      if ((this.initialDirectory != null) && (this.initialDirectory.exists())) {
        directory = this.initialDirectory;
      } else if ((directory = FileEntry.fromPath(GlobalOptions.getInstance().getDefaultDownloadPath())) == null || !directory.exists()) {
        directory = null;
      }
      if (directory == null) {
        directory = FileEntry.fromFile(AppResources.getInstance().getFileChooser().getFileSystemView().getDefaultDirectory());
      }
    }
    // This is checked after the fallback, so a null request that resolves to the current directory
    // is also a no-op, although skipReload has already been cleared.
    if ((this.currentDirectory != null) && (this.currentDirectory.equals(directory))) {
      return;
    }
    FileEntry previous = null;
    // The climb below stops at the first directory, or when getParentFile hands back the entry
    // just tried.
    if (directory.isArchive())
    {
      // climb up inside the archive until a directory is reached
      for (; (!directory.isDirectory()) && (previous != directory); directory = directory.getParentFile()) {
        previous = directory;
      }
    }
    else
    {
      // climb up until the file chooser can traverse the directory
      do
      {
        // Walks up through the view's parents until the chooser can traverse one. For example, a
        // regular file /a/b.txt is not traversable, so /a becomes current. If the walk runs out of
        // parents, the last entry tried is used.
        if ((AppResources.getInstance().getFileChooser().isTraversable(directory.getFile())) || (previous == directory)) {
          break;
        }
        previous = directory;
      } while ((directory = FileEntry.fromFile(AppResources.getInstance().getFileChooser().getFileSystemView().getParentDirectory(directory.getFile()))) != null);
      if (directory == null) {
        directory = previous;
      }
    }
    // The history gets the old and new directories before the field is overwritten.
    recordHistory(this.currentDirectory, directory);
    this.currentDirectory = directory;
    // The name filter is cleared so the new listing isn't narrowed by the filter typed for the
    // previous directory.
    setFilter("");
    firePropertyChange("directoryChanged", oldDirectory, this.currentDirectory);
  }
  
  /**
   * Re-reads the directory shown in the path combo and lists it again. The full path is used when
   * it ends with the display path (full "/home/u/docs", display "docs"); otherwise the display
   * path is used. The path becomes a file object through the view if it can, else it is resolved
   * against the current directory.
   */
  @Override
  public final void reloadListing()
  {
    String path = null;
    if ((this.pathCombo != null) && (this.pathModel.selectedItem.exists()) && (this.pathModel.selectedItem.isDirectory()))
    {
      String fullPath = this.pathModel.selectedItem.getPath();
      String displayPath = this.pathModel.selectedItem.getDisplayPath();
      path = fullPath.endsWith(displayPath) ? fullPath : displayPath;
    }
    if (path == null) {
      return;
    }
    FileEntry entry;
    File file;
    if ((file = AppResources.getInstance().getFileChooser().getFileSystemView().createFileObject(path)) != null) {
      entry = FileEntry.fromFile(file);
    } else {
      entry = FileEntry.resolve(this.currentDirectory, path);
    }
    // setCurrentDirectory clears skipReload (unless the entry doesn't exist), so the
    // updateSelectedFiles that follows reloads the model even when the directory is unchanged.
    setCurrentDirectory(entry);
    updateSelectedFiles();
  }
  
  @Override
  protected final void deleteSelected(boolean flag)
  {
    // The work runs on a new thread built around the file model, so the event thread is not held
    // up.
    PNClosure reloadTask = new PNClosure(this.fileModel);
    Thread thread;
    (thread = new Thread(reloadTask)).start();
  }
  
  @Override
  public final void showRawDirectory()
  {
    // Does nothing without a directory. Otherwise it starts the model's callback thread with a
    // LocalRawListingCallback for that directory.
    FileListModel model;
    FileEntry directory;
    if ((directory = (model = this.fileModel).owner.currentDirectory) != null)
    {
      LocalRawListingCallback callback = new LocalRawListingCallback(model);
      FileListModel.CallbackThread thread;
      (thread = model.new CallbackThread(callback, directory, null)).start();
    }
  }
  
  @Override
  protected final void openShell()
  {
    // Needs both a current directory and a non-empty configured shell command; otherwise it
    // returns quietly. The command runs with the configured arguments and the current directory's
    // file.
    FileEntry directory = this.currentDirectory;
    String command = GlobalOptions.getInstance().getShellCommand();
    String arguments = GlobalOptions.getInstance().getShellArguments();
    if ((directory == null) || (command == null) || (command.equals(""))) {
      return;
    }
    try
    {
      if (Platform.isMacOs()) {
        Platform.execute(command, arguments, directory.getFile(), null);
      } else if (Platform.isWindows()) {
        Platform.execute(command, arguments, directory.getFile(), null);
      } else {
        Platform.execute(command, arguments, directory.getFile(), null);
      }
    }
    catch (IOException e)
    {
      // A failed launch is reported only as a debug notice, and only when a source panel is
      // available.
      if (AppResources.getInstance().createSourcePanel((ContentView)null) != null) {
        AppResources.getInstance().createSourcePanel((ContentView)null).notifyDebug("Failed to execute: " + command);
      }
    }
  }
  
  /**
   * Asks for a name and creates it under the current directory, or inside the archive when
   * browsing one. Cancel or a blank name just returns focus to the table. The name is passed on as
   * typed; trimming is only used to reject blank input such as "  ".
   */
  @Override
  protected final void createFolder()
  {
    FileEntry directory;
    if ((directory = this.currentDirectory) == null) {
      return;
    }
    this.fileTable.requestFocus();
    String name;
    if ((name = JOptionPane.showInputDialog(Translations.getMessage("New directory name") + ":")) == null)
    {
      this.fileTable.requestFocus();
      return;
    }
    if (name.trim().equals(""))
    {
      this.fileTable.requestFocus();
      return;
    }
    FileEntry newFolder;
    try
    {
      if (!directory.isArchive()) {
        newFolder = FileEntry.resolve(directory, name);
      } else {
        newFolder = ArchiveFile.resolveChild((ArchiveFile)directory, name, false);
      }
      // A false result from applyOperation means nothing was created, and an error dialog is
      // shown. Exceptions show an error dialog too, with their message appended.
      if (!newFolder.applyOperation(null, null))
      {
        JOptionPane.showMessageDialog(this, Translations.getMessage("Failed to create the new folder."), AppResources.newFolderErrorText, 0);
        return;
      }
      // After a successful create, the selection is cleared and the new folder is remembered, and
      // updateSelectedFiles reloads the listing.
      this.fileTable.clearSelection();
      this.entryToSelect = newFolder;
    }
    catch (Exception e)
    {
      JOptionPane.showMessageDialog(this, AppResources.newFolderErrorText + AppResources.newFolderErrorSeparator + e.getMessage(), AppResources.newFolderErrorText, 0);
      return;
    }
    this.fileTable.requestFocus();
    updateSelectedFiles();
  }
  
  @Override
  protected final void goParent()
  {
    // Logs the parent before the checks.
    if (this.currentDirectory.getParentFile() == null) {
      log.info("parent file is null");
    } else {
      log.info("parent file: " + this.currentDirectory.getParentFile().getPath());
      log.info("parent file's last modified is: " + this.currentDirectory.getParentFile().getLastModified());
    }
    if (this.currentDirectory.getParentFile() == null) {
      return;
    }
    // The Up binding does nothing while a text component owns focus, so keys typed into the path
    // combo or a name editor don't navigate.
    Component focusOwner;
    if (((focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()) != null) && ((focusOwner instanceof JTextComponent))) {
      return;
    }
    openParentDirectory();
  }
  
  @Override
  protected final boolean canGoUp()
  {
    // Requires a resolved current directory; inside archives getParentFile decides, not the file
    // system view.
    if (this.currentDirectory.getParentFile() != null) {
      return true;
    }
    return false;
  }
  
  /**
   * A local panel is always reported as connected and never as remote; its site is the shared
   * HandlerRegistry instance.
   */
  @Override
  public final boolean isConnected()
  {
    return true;
  }
  
  @Override
  public final ActionHandler getCurrentSite()
  {
    return HandlerRegistry.getInstance();
  }
  
  @Override
  public final boolean isRemote()
  {
    return false;
  }
  
  /**
   * Order matters. The model and listeners come first, then the roots, then the first directory
   * (resolved while pathModel is still null), then the path combo seeded with that directory, and
   * finally the table and the layout.
   */
  public FileBrowserPanel(MainContainer container, FileEntry initialDirectory, Comparator comparator, boolean editing)
  {
    super(container);
    this.editing = editing;
    this.fileModel = new FileListModel(this, comparator);
    this.initialDirectory = initialDirectory;
    this.propertyListener = new PropertyChangeListener()
    {
      @Override
      public final void propertyChange(PropertyChangeEvent event)
      {
        String name;
        if ((name = event.getPropertyName()).equals("directoryChanged"))
        {
          // A directory change ends any edit, drops the chooser cache, retitles the tab and gives
          // the new directory to its site as the working directory.
          log.debug("Do directory changed");
          commitEditing();
          clearCache();
          AppResources.getInstance().mainContainer.updateTabTitle(FileBrowserPanel.this);
          ActionHandler handler = currentDirectory.getSite();
          handler.setWorkingDirectory(currentDirectory);
          selectionModel.clearSelection();
          // An early return happens during construction, before pathModel exists, and when the
          // combo already shows this directory. In those cases the action states, counters, host
          // icon and prompt below are left as they were.
          if ((pathModel == null) || (currentDirectory == null) || (currentDirectory.equals(pathModel.getSelectedItem())))
          {
            if (currentDirectory == null) {
              log.debug("#3 Error: Current Directory is null");
            }
            return;
          }
          pathModel.addPathItems(currentDirectory);
          // New Folder is enabled only when the directory is writable.
          FileBrowserPanel.this.getNewFolderAction().setEnabled(currentDirectory.canWrite());
          // Up stays enabled inside an archive, which can always be left for its containing
          // folder. Elsewhere it is disabled only at file system roots.
          if (currentDirectory.isArchive()) {
            FileBrowserPanel.this.getUpAction().setEnabled(true);
          } else {
            FileBrowserPanel.this.getUpAction().setEnabled(!AppResources.getInstance().getFileChooser().getFileSystemView().isRoot(currentDirectory.getFile()));
          }
          folderCount = fileModel.directoryItems.size();
          fileCount = fileModel.nonDirectoryItems.size();
          updateHostIcon(HandlerRegistry.getInstance());
          AppResources.getInstance().mainContainer.commandLinePanel.updatePrompt(FileBrowserPanel.this);
          
          return;
        }
        // Filter and selection-change events both end editing, clear the cache and drop the table
        // selection.
        if (name.equals("fileFilterChanged"))
        {
          commitEditing();
          clearCache();
          selectionModel.clearSelection();
        }
        else
        {
          if (name.equals("fileSelectionChanged"))
          {
            commitEditing();
            clearCache();
            selectionModel.clearSelection();
            currentDirectory.getFile();
          }
          else
          {
            if (name.equals("componentOrientation"))
            {
              // The event source is cast to JFileChooser, so this branch assumes the event comes
              // from a chooser. The new orientation goes to the chooser, the table and the table's
              // grandparent, which for a table inside a scroll pane is the scroll pane.
              ComponentOrientation orientation = (ComponentOrientation)event.getNewValue();
              JFileChooser chooser = (JFileChooser)event.getSource();
              if (orientation != (ComponentOrientation)event.getOldValue()) {
                chooser.applyComponentOrientation(orientation);
              }
              if (fileTable != null)
              {
                fileTable.setComponentOrientation(orientation);
                fileTable.getParent().getParent().setComponentOrientation(orientation);
              }
              return;
            }
            if ((name.equals("ancestor")) && (event.getOldValue() == null))
            {
              event.getNewValue();
            }
          }
        }
      }
    };
    if (this.propertyListener != null) {
      addPropertyChangeListener(this.propertyListener);
    }
    // The file model is registered after the panel's own listener and receives the same property
    // events.
    addPropertyChangeListener(this.fileModel);
    ActionMap actionMap;
    (actionMap = new ActionMap()).put("Go Up", getUpAction());
    SwingUtilities.replaceUIActionMap(this, actionMap);
    // Shell folders are used only when the view reports exactly one root and that root is the same
    // object as the first folder of the shell's chooser combo list; that list then replaces the
    // roots.
    AppResources.useShellFolder = false;
    File[] roots = AppResources.getInstance().getFileChooser().getFileSystemView().getRoots();
    List entries = new ArrayList();
    if ((roots != null) && (roots.length == 1))
    {
      File[] shellFolders;
      if (((shellFolders = (File[])ShellFolder.get("fileChooserComboBoxFolders")) != null) && (shellFolders.length > 0) && (roots[0] == shellFolders[0]))
      {
        AppResources.useShellFolder = true;
        roots = shellFolders;
        log.debug("Use shell folder.");
      }
    }
    if (roots != null) {
      for (int j = 0; j < roots.length; j++) {
        entries.add(FileEntry.fromFile(roots[j]));
      }
    }
    // On macOS, /Volumes is added as a root. In a sandbox the user's Downloads folder is added
    // before it.
    if (Platform.isMacOs())
    {
      String home;
      if (Platform.isSandboxed()) {
        if ((home = System.getProperty("user.home")) != null) {
          entries.add(FileEntry.resolve(FileEntry.fromPath(home), "Downloads"));
        }
      }
      entries.add(FileEntry.fromFile(new File("/Volumes")));
    }
    this.rootDirectories = new FileEntry[entries.size()];
    for (int i = 0; i < entries.size(); i++) {
      this.rootDirectories[i] = ((FileEntry)entries.get(i));
    }
    // Resolves the starting directory. The directoryChanged listener returns early here because
    // pathModel is still null.
    setCurrentDirectory(null);
    this.pathCombo = new JComboBox();
    this.pathCombo.putClientProperty("JComboBox.lightweightKeyboardNavigation", "Lightweight");
    this.pathCombo.setEditable(true);
    this.pathModel = new TreeComboBoxModel(this);
    this.pathCombo.setModel(this.pathModel);
    this.pathCombo.setRenderer(new DirectoryCellRenderer());
    // The editor is seeded with the directory just resolved, so it shows that entry's name and
    // icon.
    this.pathCombo.setEditor(new PathComboEditor(this.currentDirectory));
    this.pathCombo.setAlignmentX(0.0F);
    this.pathCombo.setAlignmentY(0.5F);
    this.pathCombo.setMaximumRowCount(8);
    this.fileTable = createFileTable();
    buildUi();
  }
  
  @Override
  public final Comparator getComparator()
  {
    return this.fileModel.comparator;
  }
  
  /**
   * Builds the file table and wires it to the shared selection model, the sort header, the cell
   * renderers, the name editor and the FileList that handles mouse input.
   */
  private QueueTable createFileTable()
  {
    ParentDirTableModel tableModel = new ParentDirTableModel(this);
    this.fileTable = new QueueTable(tableModel);
    Action upAction = getUpAction();
    // The Up and Tab actions are bound while the table has focus, using each action's accelerator
    // key as the stroke and its name as the action map key.
    this.fileTable.getInputMap(0).put((KeyStroke)upAction.getValue("AcceleratorKey"), upAction.getValue("Name"));
    this.fileTable.getActionMap().put(upAction.getValue("Name"), upAction);
    Action tabAction = getTabAction();
    this.fileTable.getInputMap(0).put((KeyStroke)tabAction.getValue("AcceleratorKey"), tabAction.getValue("Name"));
    this.fileTable.getActionMap().put(tabAction.getValue("Name"), tabAction);
    this.fileTable.setComponentOrientation(AppResources.getInstance().getFileChooser().getComponentOrientation());
    // Auto-resize is turned off, so columns keep their widths and the table scrolls horizontally.
    this.fileTable.setAutoResizeMode(0);
    this.fileTable.setShowGrid(false);
    this.fileTable.setSelectionModel(this.selectionModel);
    this.selectionModel.addListSelectionListener(new SelectionStatusListener(this.statusLabel, this.selectionModel));
    this.fileTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
    Font tablesFont = GlobalOptions.getInstance().getTablesFont();
    // Rows are at least 19 pixels high: a 12-point font gives max(12,17)+2 = 19, and a 20-point
    // font gives 22.
    this.fileTable.setRowHeight(Math.max(tablesFont.getSize(), 17) + 2);
    this.fileTable.setRowMargin(0);
    this.fileTable.setColumnModel(getColumnModel2());
    // The comparator must be a FileComparator; its sort key and direction seed the header's sort
    // indicator.
    FileComparator fileComparator = (FileComparator)this.fileModel.comparator;
    SortHeaderRenderer sortRenderer = new SortHeaderRenderer(fileComparator.sortKey, fileComparator.ascending);
    JTableHeader tableHeader;
    (tableHeader = this.fileTable.getTableHeader()).setReorderingAllowed(false);
    tableHeader.addMouseListener(new HeaderSortListener(tableHeader, sortRenderer));
    FileTableCellRenderer cellRenderer = new FileTableCellRenderer(this, true);
    // One renderer is set for the column classes of model columns 0 to 7, so every column of these
    // types is drawn the same way.
    for (int i = 0; i <= 7; i++) {
      this.fileTable.setDefaultRenderer(tableModel.getColumnClass(i), cellRenderer);
    }
    // Only the first (name) column gets the editor that commits on permanent focus loss.
    this.cellEditor = new FileCellEditor(this.fileTable, this.editorFocusListener);
    getColumnModel2().getColumn(0).setCellEditor(this.cellEditor);
    FileList list;
    (list = new FileList(this, tableModel.listModel)).setSelectionModel(this.selectionModel);
    this.fileTable.addMouseListener(new FilePanel.ListMouseHandler(list));
    this.fileList = list;
    return this.fileTable;
  }
  
  /**
   * With several rows selected nothing happens. With none, row is -1 and selectRow ignores it.
   */
  @Override
  public final void enterSelected()
  {
    int row;
    if ((row = this.fileTable.getSelectedRow()) >= 0) {
      if (this.fileTable.getSelectedRowCount() != 1) {
        return;
      }
    }
    selectRow(row);
  }
  
  /**
   * Row 0 acts as the parent-directory row. A directory row opens that directory. A file whose
   * canonical path has an archive name and opens as a directory is browsed as an archive.
   */
  @Override
  public final void selectRow(int row)
  {
    if (row == 0)
    {
      if (this.currentDirectory.getParentFile() != null) {
        openParentDirectory();
      }
    }
    else if (row > 0)
    {
      FileEntry entry = (FileEntry)this.fileTable.getModel().getValueAt(row, 0);
      if (entry.isDirectory())
      {
        this.fileList.clearSelection();
        setCurrentDirectory(entry);
        return;
      }
      String path = null;
      try
      {
        path = entry.getCanonicalPath();
      }
      catch (IOException e)
      {
        log.error(e);
      }
      ArchiveFile archive = null;
      if (ArchiveFile.isArchiveName(path)) {
        archive = ArchiveFile.fromPath(path);
      }
      if ((archive != null) && (archive.isDirectory()))
      {
        setCurrentDirectory(archive);
        return;
      }
      // Other non-archive files follow the double-click option: 3 opens the item, 0 transfers the
      // selection, 1 calls download, and any other value does nothing.
      if (!entry.isArchive())
      {
        GlobalOptions options;
        if ((options = GlobalOptions.getInstance()).doubleClickLocal == 3)
        {
          openItem(entry);
          return;
        }
        if ((options = GlobalOptions.getInstance()).doubleClickLocal == 0)
        {
          transferSelectedTo(false, false);
          return;
        }
        if ((options = GlobalOptions.getInstance()).doubleClickLocal == 1) {
          download();
        }
      }
    }
  }
  
  /**
   * stopCellEditing is tried first so a typed name is kept. If the editor refuses and the table is
   * still editing, the edit is cancelled, so the table never stays in edit mode after this call.
   */
  private void commitEditing()
  {
    if ((this.fileTable != null) && (this.fileTable.isEditing())) {
      this.fileTable.getCellEditor().stopCellEditing();
    }
    if ((this.fileTable != null) && (this.fileTable.isEditing())) {
      this.fileTable.getCellEditor().cancelCellEditing();
    }
  }
  
  private static void clearCache()
  {
    AppResources.getInstance().getChooserHelper().clearCache();
  }
  
  /**
   * Interrupts any running search and starts a new one with a higher generation number. For
   * example, generation 4 becomes 5, so each search carries a number larger than any earlier one.
   */
  @Override
  public final void onFilterChanged()
  {
    FileListModel model;
    if ((model = this.fileModel).searchThread != null) {
      model.searchThread.interrupt();
    }
    model.searchGeneration += 1;
    model.searchThread = model.new SearchFilesThread(model.searchGeneration);
    model.searchThread.start();
  }
  
  // Refreshes the counters and the status line after the table model changed.
  static void onTableChanged(FileBrowserPanel panel, TableModelEvent event)
  {
    // fileList exists only after createFileTable, so table events that arrive earlier are ignored.
    if (panel.fileList != null)
    {
      panel.folderCount = panel.fileModel.directoryItems.size();
      panel.fileCount = panel.fileModel.nonDirectoryItems.size();
      panel.totalSize = panel.fileModel.totalFileSize;
      int[] selectedIndices = panel.fileList.getSelectedIndices();
      StringBuffer buffer = new StringBuffer();
      // Renaming is disabled while more than one row is selected.
      if (selectedIndices.length > 1) {
        ((FileNameEditorTable)panel.fileTable.getModel()).setEditingDisabled(true);
      } else {
        ((FileNameEditorTable)panel.fileTable.getModel()).setEditingDisabled(false);
      }
      panel.selectedCount = selectedIndices.length;
      panel.selectedSize = 0L;
      for (int i = 0; i < selectedIndices.length; i++)
      {
        FileEntry entry;
        // Only existing non-directory entries add to the selected size. A selection of two folders
        // and a 1 KB file counts 3 selected but only 1 KB.
        if (((entry = (FileEntry)panel.fileTable.getModel().getValueAt(selectedIndices[i], 0)) != null) && (entry.exists()) && (!entry.isDirectory())) {
          panel.selectedSize += entry.getSize();
        }
      }
      // The status line reads like "3 Folders, 10 Files, 2 Selected (selected size / total size)",
      // with both sizes formatted by IndexFormatter.
      buffer.append(panel.folderCount + " " + Translations.getMessage("Folders") + ", " + panel.fileCount + " " + Translations.getMessage("Files") + ", " + panel.selectedCount + " " + Translations.getMessage("Selected") + " (" + IndexFormatter.formatSize(panel.selectedSize) + " / " + IndexFormatter.formatSize(panel.totalSize) + ")");
      panel.statusLabel.setText(buffer.toString());
    }
  }
  
  /**
   * Sorts the file table when a header cell is left-clicked and shows the view menu on a popup
   * trigger.
   */
  final class HeaderSortListener
    extends MouseAdapter
  {
    private JTableHeader header;
    private SortHeaderRenderer sorter;
    
    HeaderSortListener(JTableHeader header, SortHeaderRenderer sorter)
    {
      this.header = header;
      this.sorter = sorter;
    }
    
    @Override
    public final void mouseClicked(MouseEvent event)
    {
      if (Platform.isLeftClick(event))
      {
        JTable table = ((JTableHeader)event.getSource()).getTable();
        TableColumnModel columnModel = table.getColumnModel();
        // A click beyond the last column gives -1 and is ignored.
        int column = columnModel.getColumnIndexAtX(event.getX());
        table.convertColumnIndexToModel(column);
        if (column == -1) {
          return;
        }
        Rectangle headerRect = table.getTableHeader().getHeaderRect(column);
        // keep clicks on the column borders from sorting
        if (column == 0) {
          // Column 0 has no left neighbour, so only its right edge is trimmed. Other columns lose
          // 3 pixels on each side, so clicks near a border can resize without sorting.
          headerRect.width -= 3;
        } else {
          headerRect.grow(-3, 0);
        }
        if (headerRect.contains(event.getX(), event.getY()))
        {
          int modelColumn = this.header.getTable().convertColumnIndexToModel(column);
          // The sort state is toggled by view column, while the model reload uses the model
          // column.
          this.sorter.toggleSort(column);
          if (this.header.getTable().isEditing()) {
            this.header.getTable().getCellEditor().stopCellEditing();
          }
          // A sort state of 1 maps to descending; any other state is ascending.
          boolean sortAscending = 1 == this.sorter.getSortState(column) ? false : true;
          ((ParentDirTableModel)this.header.getTable().getModel()).scheduleReload(modelColumn, sortAscending);
          this.header.repaint();
        }
      }
    }
    
    @Override
    public final void mousePressed(MouseEvent event)
    {
      if (Platform.isPopupTrigger(event))
      {
        // The view menu is rebuilt before each showing, so it reflects the current state.
        FileBrowserPanel.this.rebuildViewMenu();
        FileBrowserPanel.this.viewMenu.show(event.getComponent(), event.getX(), event.getY());
      }
    }
    
    @Override
    public final void mouseReleased(MouseEvent event) {}
  }
  
  /**
   * Recomputes the selected count and size, the remembered rows and the status line when a
   * selection change settles; events that are still adjusting are skipped.
   */
  public final class SelectionStatusListener
    implements ListSelectionListener
  {
    private JLabel statusLabel;
    
    public SelectionStatusListener(JLabel statusLabel, ListSelectionModel selectionModel)
    {
      this.statusLabel = statusLabel;
    }
    
    @Override
    public final void valueChanged(ListSelectionEvent event)
    {
      if (event.getValueIsAdjusting()) {
        return;
      }
      FileBrowserPanel panel = FileBrowserPanel.this;
      int[] selectedIndices = panel.fileList.getSelectedIndices();
      StringBuffer buffer = new StringBuffer();
      if (selectedIndices.length > 1)
      {
        ((FileNameEditorTable)panel.fileTable.getModel()).setEditingDisabled(true);
      }
      else
      {
        if (selectedIndices.length == 1) {
          // lastClickRow follows a single selection only. lastMatchRow takes the first selected
          // row whenever there is a selection.
          panel.lastClickRow = selectedIndices[0];
        }
        ((FileNameEditorTable)panel.fileTable.getModel()).setEditingDisabled(false);
      }
      panel.selectedCount = selectedIndices.length;
      panel.selectedSize = 0L;
      if (selectedIndices.length > 0) {
        panel.lastMatchRow = selectedIndices[0];
      }
      for (int i = 0; i < selectedIndices.length; i++)
      {
        FileEntry entry;
        if (((entry = (FileEntry)panel.fileTable.getModel().getValueAt(selectedIndices[i], 0)) != null) && (entry.exists()) && (!entry.isDirectory())) {
          panel.selectedSize += entry.getSize();
        }
        // The navigation panel is updated only for a single selection, and only while this panel
        // is the active site.
        if ((selectedIndices.length == 1) && (AppResources.getInstance().activeSite == panel) && (AppResources.getInstance().navigationPanel != null)) {
          AppResources.getInstance().navigationPanel.showEntry(entry);
        }
      }
      buffer.append(panel.folderCount + " " + Translations.getMessage("Folders") + ", " + panel.fileCount + " " + Translations.getMessage("Files") + ", " + panel.selectedCount + " " + Translations.getMessage("Selected") + " (" + IndexFormatter.formatSize(panel.selectedSize) + " / " + IndexFormatter.formatSize(panel.totalSize) + ")");
      
      this.statusLabel.setText(buffer.toString());
      
      // Every settled selection change records its time.
      panel.lastClickTime = System.currentTimeMillis();
    }
  }
  
  /**
   * The editor for the path combo. getItem returns the raw typed text, not a FileEntry, so the
   * model receives strings from typing and entries from selection.
   */
  public final class PathComboEditor
    implements ComboBoxEditor
  {
    private PathEditorField editorField;
    
    public PathComboEditor(Object value)
    {
      this.editorField = new PathEditorField(value);
    }
    
    @Override
    public final void setItem(Object value)
    {
      if (value != null)
      {
        FileEntry item = (FileEntry)value;
        FileEntry typed = FileEntry.fromPath(this.editorField.getText());
        // Right after Enter, the typed text is kept when it names the same entry; otherwise it is
        // replaced by the item's full path. The flag is then reset.
        if (this.editorField.enterPressed)
        {
          if (!item.equals(typed)) {
            this.editorField.setText(item.getPath());
          }
          this.editorField.enterPressed = false;
        }
        else
        {
          // Without Enter, root entries are shown by name only and every other entry by its full
          // path.
          List roots = new ArrayList();
          roots.addAll(Arrays.asList(FileBrowserPanel.this.pathModel.roots));
          if (roots.contains(item)) {
            this.editorField.setText(item.getName());
          } else {
            this.editorField.setText(item.getPath());
          }
        }
        Icon icon;
        // Archives get the archive icon. Others get the chooser's icon, or the plain directory
        // icon when the chooser has none.
        if (item.isArchive()) {
          icon = AppResources.archiveIcon;
        } else {
          icon = AppResources.getInstance().getChooserHelper().getIcon(item);
        }
        if (icon != null) {
          this.editorField.setIcon(icon);
          return;
        }
        this.editorField.setIcon(AppResources.directoryIcon);
      }
    }
    
    @Override
    public final Component getEditorComponent()
    {
      return this.editorField;
    }
    
    @Override
    public final Object getItem()
    {
      return this.editorField.getText();
    }
    
    @Override
    public final void selectAll()
    {
      this.editorField.selectAll();
    }
    
    @Override
    public final void addActionListener(ActionListener listener)
    {
      this.editorField.addActionListener(listener);
    }
    
    @Override
    public final void removeActionListener(ActionListener listener)
    {
      this.editorField.removeActionListener(listener);
    }
    
    final FileBrowserPanel getFileBrowserPanel()
    {
      return FileBrowserPanel.this;
    }
    
    /**
     * Sends each key press in the text field to handleEnterKey.
     */
    final class EditorKeyListener
      extends KeyAdapter
    {
      private PathEditorField field;
      
      EditorKeyListener(PathEditorField field)
      {
        this.field = field;
      }
      
      @Override
      public final void keyPressed(KeyEvent event)
      {
        this.field.handleEnterKey(event);
      }
    }
    
    final class PathEditorField
      extends LabeledField
    {
      boolean enterPressed = false;
      
      public PathEditorField(Object value)
      {
        if (value == null)
        {
          FilePanel.log.debug("# 1, value is null!");
          FileBrowserPanel.this.setCurrentDirectory(null);
          this.textField.setBorder(null);
          this.textField.setFocusTraversalKeysEnabled(false);
          this.textField.addKeyListener(new EditorKeyListener(this));
        }
        // Shows the entry's name with its icon. Focus traversal keys are disabled, so Tab reaches
        // the key listener instead of moving focus.
        FileEntry entry = (FileEntry)value;
        Icon icon;
        if (entry.isArchive()) {
          icon = AppResources.archiveIcon;
        } else {
          icon = AppResources.getInstance().getChooserHelper().getIcon(entry);
        }
        this.iconLabel.setIcon(icon);
        this.iconLabel.setText(" ");
        this.textField.setText(entry.getName());
        this.textField.setBorder(null);
        this.textField.setFocusTraversalKeysEnabled(false);
        this.textField.addKeyListener(new EditorKeyListener(this));
      }
      
      /**
       * Acts only on Enter (key code 10). It sets enterPressed so the next setItem knows the text
       * was typed, then turns the text into a path.
       */
      final void handleEnterKey(KeyEvent event)
      {
        if (event.getKeyCode() != 10)
        {
          event.getKeyCode();
          return;
        }
        this.enterPressed = true;
        if (getFileBrowserPanel().currentDirectory == null)
        {
          FilePanel.log.error("jTextField_keyPressed, currentDir is null. Probably has not connected");
          return;
        }
        if ((this.textField.getText() == null) || (this.textField.getText().equals(""))) {
          return;
        }
        // If the text equals the selected item's display path, it is expanded to that item's
        // canonical path when that is a directory, and cleared otherwise.
        String displayPath = getFileBrowserPanel().pathModel.selectedItem.getDisplayPath();
        if (this.textField.getText().equals(displayPath))
        {
          try
          {
            String path = getFileBrowserPanel().pathModel.selectedItem.getCanonicalPath();
            if (!new File(path).isDirectory())
            {
              this.textField.setText("");
              return;
            }
            this.textField.setText(getFileBrowserPanel().pathModel.selectedItem.getCanonicalPath());
            getFileBrowserPanel().pathModel.unusedFlag = true;
          }
          catch (IOException e)
          {
            FilePanel.log.error(e);
          }
          return;
        }
        FileEntry typed;
        // An existing directory is added to the path model when it differs from the selection and
        // shown by its path. An existing file puts its parent in the combo; for example
        // "/tmp/a.txt" becomes "/tmp".
        if (((typed = FileEntry.fromPath(this.textField.getText())) != null) && (typed.exists()))
        {
          if (typed.isDirectory())
          {
            if (!typed.equals(getFileBrowserPanel().pathModel.selectedItem)) {
              getFileBrowserPanel().pathModel.addPathItems(typed);
            }
            this.textField.setText(typed.getPath());
            return;
          }
          FileEntry parent;
          if ((parent = typed.getParentFile()) != null)
          {
            getFileBrowserPanel().pathModel.addPathItems(parent);
            this.textField.setText(parent.getPath());
            return;
          }
          try
          {
            this.textField.setText(getFileBrowserPanel().pathModel.selectedItem.getCanonicalPath());
            return;
          }
          catch (IOException e)
          {
            FilePanel.log.error(e);
            return;
          }
        }
        // Text that names nothing existing goes back to the selected item's canonical path, or is
        // cleared when that isn't a directory.
        try
        {
          String path = getFileBrowserPanel().pathModel.selectedItem.getCanonicalPath();
          if (!new File(path).isDirectory())
          {
            this.textField.setText("");
            return;
          }
          this.textField.setText(getFileBrowserPanel().pathModel.selectedItem.getCanonicalPath());
        }
        catch (IOException e)
        {
          FilePanel.log.error(e);
        }
      }
    }
  }
  
  /**
   * Wraps an icon and reserves 10 pixels per indent level. In left-to-right layout the icon is
   * shifted right by that amount; otherwise it is drawn at x and the extra width falls on its
   * right. Indent 2 gives a shift of 20 pixels and a width of the icon width plus 20.
   */
  final class IndentedIcon
    implements Icon
  {
    Icon icon = null;
    int indent = 0;
    
    IndentedIcon() {}
    
    @Override
    public final void paintIcon(Component component, Graphics graphics, int x, int y)
    {
      if (component.getComponentOrientation().isLeftToRight()) {
        this.icon.paintIcon(component, graphics, x + this.indent * 10, y);
      } else {
        this.icon.paintIcon(component, graphics, x, y);
      }
    }
    
    @Override
    public final int getIconWidth()
    {
      return this.icon.getIconWidth() + this.indent * 10;
    }
    
    @Override
    public final int getIconHeight()
    {
      return this.icon.getIconHeight();
    }
  }
  
  /**
   * Draws path combo entries with their name, a type icon and an indent taken from the path
   * model's depths.
   */
  public final class DirectoryCellRenderer
    extends DefaultListCellRenderer
  {
    private IndentedIcon indentIcon;
    
    public DirectoryCellRenderer()
    {
      this.indentIcon = new IndentedIcon();
    }
    
    @Override
    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // Selected rows take the file table's selection colours, so the popup matches the table;
      // other rows use the combo's own colours and font.
      if (isSelected)
      {
        setForeground(FileBrowserPanel.this.fileTable.getSelectionForeground());
        setBackground(FileBrowserPanel.this.fileTable.getSelectionBackground());
      }
      else
      {
        setBackground(FileBrowserPanel.this.pathCombo.getBackground());
        setForeground(FileBrowserPanel.this.pathCombo.getForeground());
      }
      setFont(FileBrowserPanel.this.pathCombo.getFont());
      if (value == null)
      {
        setText("");
        return this;
      }
      Icon icon;
      if ((value instanceof FileEntry))
      {
        FileEntry entry = (FileEntry)value;
        setText(entry.getName());
        icon = entry.isArchive() ? AppResources.archiveIcon : AppResources.getInstance().getChooserHelper().getIcon(entry);
      }
      else
      {
        setText(value.toString());
        icon = AppResources.directoryIcon;
      }
      // One IndentedIcon is reused for every cell, so its icon and indent are set again on each
      // call before it is handed out.
      this.indentIcon.icon = icon;
      TreeComboBoxModel model = FileBrowserPanel.this.pathModel;
      // The depth is used only when the index is inside depths. Index -1, which the combo uses for
      // its closed display, and any out-of-range index get no indent.
      this.indentIcon.indent = ((model.depths != null) && (index >= 0) && (index < model.depths.length) ? model.depths[index] : 0);
      setIcon(this.indentIcon);
      return this;
    }
  }
}
