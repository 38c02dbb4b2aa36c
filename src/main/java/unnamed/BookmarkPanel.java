/*
 * Shows a bookmark tree of site entries and folders in a Swing panel and lets the user create,
 * rename, delete, duplicate, cut and paste, colour, search and copy data from entries. The
 * constructor loads the shared BookmarkStore2 model if needed, wraps it in a tree with a custom
 * renderer and editor, and, unless read-only, adds a popup menu of inner action classes plus a
 * selection handler. Selection drives the Protocols options panel: leaving a modified site asks
 * whether to save, and entering a site loads it into that panel. Edits go through the tree model
 * and then set the dirty flags, and saving goes through reloadTree.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BookmarkPanel extends JPanel {
    public BookmarkPanel(Component owner, BookmarkStore2 treeModel, Protocols optionsPanel, boolean readonly) {
        this.owner = owner;
        this.optionsPanel = optionsPanel;
        this.treeModel = treeModel;
        // The model is loaded and given a root only once; a store already marked loaded is reused
        // as is, so several panels can share it.
        if (!this.treeModel.loaded) {
            this.treeModel.load();
            this.treeModel.ensureRoot();
        }
        // The model listener reloads a site into the options panel whenever one of its nodes is
        // reported as changed.
        this.treeModel.addTreeModelListener(new TreeModelHandler());
        tree = new BookmarkTransfer(this.treeModel, this);
        TreeNodeRenderer renderer = new TreeNodeRenderer();
        tree.setCellRenderer(renderer);
        // A read-only panel gets no popup menu, no key bindings and no selection handler, so
        // selecting a site there neither loads it into the options panel nor asks to save.
        if (readonly) {
            tree.setEditable(false); // tree is not editable
        } else {
            tree.setEditable(true);
            tree.addTreeSelectionListener(new SelectionHandler());
            JPopupMenu popupMenu = new JPopupMenu();
            JMenu newMenu = new JMenu(Translations.getMessage("New"));
            popupMenu.add(newMenu);
            newMenu.add(newSiteAction);
            BookmarkFolder selectedCategory = getSelectedCategory();
            // The folder with id "Quick" is offered no New Category entry; any other selection, or
            // none, gets it.
            if (selectedCategory == null || !"Quick".equals(selectedCategory.getId())) {
                newMenu.add(newCategoryAction);
            }
            popupMenu.add(copyUrlAction);
            popupMenu.add(copySiteIdAction);
            // Copying the encrypted password is disabled
            if ("false".equals("true")) {
                popupMenu.add(copyPasswordAction);
            }
            popupMenu.add(searchAction);
            popupMenu.addSeparator();
            popupMenu.add(deleteAction);
            popupMenu.add(renameAction);
            JMenu colorMenu = new JMenu(Translations.getMessage("Color Categorize"));
            popupMenu.add(colorMenu);
            colorMenu.add(new ColorAction(null));
            colorMenu.addSeparator();
            colorMenu.add(new ColorAction(Color.RED));
            colorMenu.add(new ColorAction(Color.BLUE));
            colorMenu.add(new ColorAction(Color.GREEN));
            colorMenu.add(new ColorAction(Color.ORANGE));
            colorMenu.add(new ColorAction(Color.YELLOW));
            colorMenu.add(new ColorAction(Color.MAGENTA));
            colorMenu.add(new ColorAction(Color.BLACK));
            popupMenu.addSeparator();
            popupMenu.add(cutAction);
            popupMenu.add(duplicateAction);
            popupMenu.add(pasteAction);
            // Each popup action is also bound on the tree so it can be reached by its key binding
            // without opening the menu; the search action is bound on the panel instead, further
            // down.
            ActionBase.bindAction(tree, newSiteAction);
            ActionBase.bindAction(tree, newCategoryAction);
            ActionBase.bindAction(tree, copyUrlAction);
            ActionBase.bindAction(tree, copySiteIdAction);
            ActionBase.bindAction(tree, deleteAction);
            ActionBase.bindAction(tree, renameAction);
            ActionBase.bindAction(tree, cutAction);
            ActionBase.bindAction(tree, duplicateAction);
            ActionBase.bindAction(tree, pasteAction);
            tree.addMouseListener(new PopupListener(popupMenu));
        }
        // The default editor is wrapped around TreeNodeEditor so the cell keeps the renderer's
        // icon while its text field is edited.
        tree.setCellEditor(new DefaultTreeCellEditor(tree, renderer, new TreeNodeEditor(new JTextField())));
        // Single selection matters here: getSelectedSite, getSelectedCategory, removeNode and the
        // actions all read one selection path only.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        // Runs after the renderer and model are set so the "Site" folder starts out expanded.
        expandSiteNode();

        JScrollPane scrollPane = new JScrollPane(tree);

        setLayout(new BorderLayout());

        add(scrollPane, BorderLayout.CENTER);
        // The search callback starts at the current selection and walks the tree in the chosen
        // direction; a hit is selected and scrolled into view, and no hit leaves the selection
        // unchanged.
        searchPanel.searcher = new Searcher() {
            @Override
            public final void find(String text, boolean forward, boolean caseSensitive) {
                // The filter is built anew for each search because findNode clears its
                // selectedNode while walking.
                NodeFilter filter = new NameFilter(text, caseSensitive);
                filter.forward = forward;
                TreePath selectPath = tree.getSelectionPath();
                TreeNode selectedNode = null;
                if (selectPath != null) {
                    selectedNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
                }
                filter.selectedNode = selectedNode;
                TreeNode resultNode = findNode((TreeNode) BookmarkPanel.this.treeModel.getRoot(), filter);
                if (resultNode != null) {
                    TreePath path = toTreePath(resultNode);
                    tree.setSelectionPath(path);
                    tree.scrollPathToVisible(path);
                }
            }
        };
        // The case-sensitivity box is hidden, so the user cannot toggle it from this panel.
        searchPanel.caseSensitiveBox.setVisible(false);
        add(searchPanel, BorderLayout.SOUTH);
        // The find bar stays hidden until SearchAction shows it.
        searchPanel.setVisible(false);
        ActionBase.bindActionToInputMap(this, searchAction, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Sets both the public dirty flag and the package-level changed flag to true.
     */
    public final void markDirty(boolean dirty) {
        this.dirty = true;
        changed = true;
    }

    /**
     * Looks only at the root's direct children for a folder whose id is "Site" and expands that
     * one level; if none exists nothing is expanded.
     */
    private void expandSiteNode() {
        TreeNode root = (TreeNode) treeModel.getRoot();
        TreeNode resultNode = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeNode node = root.getChildAt(i);
            Object userObject = ((DefaultMutableTreeNode) node).getUserObject();
            if (userObject instanceof BookmarkFolder) {
                if ("Site".equals(((BookmarkFolder) userObject).getId())) {
                    resultNode = node;
                    break;
                }
            }
        }
        if (resultNode != null) {
            // A two-element path, root then folder, is enough because the folder is a direct child
            // of the root.
            TreePath path = new TreePath(new TreeNode[]
                    {
                            root, resultNode
                    });
            tree.expandPath(path);
        }
    }

    /**
     * Selects the model's quick node first so that addSite, which adds below the selection, puts
     * the new site into the quick folder.
     */
    public final void addQuickSite() {
        TreeNode root = (TreeNode) treeModel.getRoot();
        TreeNode resultNode = treeModel.getQuickNode();
        if (resultNode != null) {
            TreePath path = new TreePath(new TreeNode[]
                    {
                            root, resultNode
                    });
            tree.setSelectionPath(path);
            Site site = Site.createNewSite();
            // The default name counts the existing children, e.g. a quick folder with 2 children
            // yields "Untitled 3".
            site.setName(Translations.getMessage("Untitled") + " " + (resultNode.getChildCount() + 1));
            addSite(site);
        } else {
            LOG.error("Cannot find the quick category!");
        }
    }

    /**
     * Returns the folder object behind the selected node, or null when nothing is selected or a
     * site or the root is selected.
     */
    public final BookmarkFolder getSelectedCategory() {
        TreePath selPath = tree.getSelectionPath();
        if (selPath != null) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            Object userObj = treeNode.getUserObject();
            if (userObj instanceof BookmarkFolder) {
                // This is a category
                return (BookmarkFolder) userObj;
            }
        }
        return null;
    }

    /**
     * Counterpart of getSelectedCategory for site entries; returns null for folders, the root or
     * no selection.
     */
    public final SiteEntry getSelectedSite() {
        TreePath selPath = tree.getSelectionPath();
        if (selPath != null) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            Object userObj = treeNode.getUserObject();
            if (userObj instanceof SiteEntry) {
                return (SiteEntry) userObj;
            }
        }
        return null;
    }

    /**
     * Builds the path by climbing parents into a list and reversing it, e.g. node C under B under
     * root gives list [C, B, root] and path [root, B, C]; a null node gives null.
     */
    public static TreePath toTreePath(TreeNode node) {
        if (node != null) {
            List v = new ArrayList();
            v.add(node);

            TreeNode parent = node.getParent();
            while (parent != null) {
                v.add(parent);
                parent = parent.getParent();
            }
            Object[] nodes = new Object[v.size()];
            int index = 0;
            for (int i = v.size() - 1; i >= 0; i--) {
                nodes[index++] = v.get(i);
            }
            return new TreePath(nodes);
        }
        return null;
    }

    /**
     * A null site selects the root alone, which is how deleteSelected clears the selection to a
     * neutral node.
     */
    public final void selectSite(Site site) {
        if (site == null) {
            tree.setSelectionPath(new TreePath(new Object[]
                    {
                            treeModel.getRoot()
                    }));
            return;
        }
        // Searches from the root with a forward filter whose selectedNode is null, so the first
        // entry with the same id in depth-first order is chosen.
        TreeNode node = findNode((TreeNode) treeModel.getRoot(), new SiteIdFilter(site));
        if (node != null) {
            TreePath path = toTreePath(node);
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    /**
     * Depth-first search that visits each child before that child's subtree. The filter's
     * selectedNode marks where matching may start: while it is non-null nothing matches, and it is
     * cleared once the walk reaches that node, so the hit is the first match after the selection.
     * Example, children A, B, C with B selected and forward set: A and its subtree are walked
     * without matching, B is skipped and clears the marker, then B's subtree and C are tested.
     * Nothing after the marker returns null; the search does not wrap around.
     */
    final TreeNode findNode(TreeNode root, NodeFilter filter) {
        // Clears the marker when the recursion reaches the selected node as a subtree root, e.g.
        // when the root itself is selected.
        if (root == filter.selectedNode) {
            filter.selectedNode = null;
        }
        // Backward search runs the children from last to first, but each child is still tested
        // before its own subtree.
        int start = filter.forward ? 0 : root.getChildCount() - 1;
        int finish = filter.forward ? root.getChildCount() - 1 : 0;
        int increment = filter.forward ? 1 : -1;
        for (int i = start; filter.forward ? i <= finish : i >= finish; i += increment) {
            TreeNode node = root.getChildAt(i);

            // The marker is checked before it is cleared, so the selected node itself never
            // matches and a search moves on to the next hit.
            if (filter.selectedNode == null && filter.matches(node)) {
                return node;
            }
            if (node == filter.selectedNode) {
                filter.selectedNode = null;
            }
            TreeNode resultNode = findNode(node, filter);
            if (resultNode != null) {
                return resultNode;
            }
        }
        return null;
    }

    /**
     * Removes the node both from its parent folder object and from the tree model; it succeeds
     * only when the parent's user object is a BookmarkFolder and the node holds a site entry or a
     * folder, and returns false otherwise.
     */
    private boolean removeNode(TreePath path) {
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
            if (parent != null) {
                Object parentObject = parent.getUserObject();
                // A parent with a null user object is passed over silently, while a parent of any
                // other non-folder type is logged as an error.
                if (parentObject != null) {
                    if (!(parentObject instanceof BookmarkFolder)) {
                        LOG.error("Unknown type of Parent node's user object");
                        return false;
                    }
                    BookmarkFolder category = (BookmarkFolder) parentObject;
                    Object object = node.getUserObject();
                    if (object instanceof SiteEntry) {
                        category.removeSite((SiteEntry) object);
                        treeModel.removeNodeFromParent(node);
                        return true;
                    } else if (object instanceof BookmarkFolder) {
                        category.removeFolder((BookmarkFolder) object);
                        treeModel.removeNodeFromParent(node);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds the site to the selected folder, or to the parent folder of a selected site; with
     * nothing selected it does nothing. A negative index from the model means the site was
     * rejected there and only a warning is shown.
     */
    public final void addSite(Site site) {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object object = node.getUserObject();
            if (object instanceof SiteEntry) {
                node = (DefaultMutableTreeNode) node.getParent();
            }
            int childIndex = treeModel.addSite(node, site);
            if (childIndex >= 0) {
                // Uses the path the model exposes in selectedPath after the add to select and
                // reveal the new node.
                path = new TreePath(treeModel.selectedPath);
                tree.scrollPathToVisible(path);
                tree.setSelectionPath(path);
                // Moves focus to the options panel so the new site can be filled in at once.
                optionsPanel.focusComponent.requestFocus();
                markDirty(true);
            } else {
                JOptionPane.showMessageDialog(owner, Translations.getMessage("Site cannot be added here"), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Despite its name this only saves the model, with false passed to save.
     */
    public final void reloadTree() {
        treeModel.save(false);
    }

    /**
     * Returns false only when the user cancels the save prompt; with no selection, a folder
     * selected, an unmodified site, Yes (save, then proceed) or No (discard, then proceed) it
     * returns true.
     */
    private boolean confirmSaveChanges() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object object = node.getUserObject();
            if (object instanceof SiteEntry) {
                // Get site entry before the site content is modified.
                SiteEntry siteEntry = (SiteEntry) object;
                Site site = AppResources.getInstance().findSite(siteEntry.getId());
                if (optionsPanel.isModified(site)) {
                    int result = JOptionPane.showConfirmDialog(owner, Translations.getMessage("Do you want to save the changes for the site?"), Translations.getMessage("Confirm Saving") + ": "  + site.getName(),  JOptionPane.YES_NO_CANCEL_OPTION);
                    if (result == JOptionPane.YES_OPTION) {
                        optionsPanel.saveSite(site);
                        // The panel's values are saved into the Site first and only then copied
                        // onto the tree's entry, so the entry shows the edited values.
                        site.writeToSite(siteEntry, true);
                    } else if (result == JOptionPane.CANCEL_OPTION) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Nothing is created if the user cancels saving the current site. A path of length 1 is the
     * root alone, so a folder or site below the root must be selected.
     */
    public final void createSite() {
        if (!confirmSaveChanges()) {
            return;
        }
        TreePath path = tree.getSelectionPath();
        if (path != null && path.getPathCount() > 1) {
            Site site = Site.createNewSite();
            site.setName(Translations.getMessage("Untitled"));
            addSite(site);
        } else {
            JOptionPane.showMessageDialog(owner, Translations.getMessage("Please select a category first!"), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Asks for a name after the same save and selection checks as createSite; a cancelled dialog
     * or a blank name such as "   " aborts without change.
     */
    protected final void createCategory() {
        if (!confirmSaveChanges()) {
            return;
        }
        TreePath path = tree.getSelectionPath();
        if (path != null && path.getPathCount() > 1) {
            String name = JOptionPane.showInputDialog(owner, Translations.getMessage("Category Name"), "Create new category", JOptionPane.QUESTION_MESSAGE);
            if (name == null || name.trim().equals("")) {
                return;
            }
            // Reads the selection again after the modal input dialog and adds next to a selected
            // site by moving up to its parent folder.
            TreePath tPath = tree.getSelectionPath();
            if (tPath != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) tPath.getLastPathComponent();
                Object object = node.getUserObject();
                if (object instanceof SiteEntry) {
                    node = (DefaultMutableTreeNode) node.getParent();
                }
                BookmarkFolder category = BookmarkFolderFactory.create();
                category.setName(name);
                // The id starts at the current time in milliseconds and is bumped until it is not
                // a key in the session table, e.g. "1000" taken gives "1001".
                long timestamp = System.currentTimeMillis();
                // Find an id that is not used by another category yet
                while (AppResources.getInstance().sessionTable.get(String.valueOf(timestamp)) != null) {
                    timestamp++;
                }
                category.setId(String.valueOf(timestamp));
                int childIndex = treeModel.addCategory(node, category);
                if (childIndex >= 0) {
                    path = new TreePath(treeModel.selectedPath);
                    tree.scrollPathToVisible(path);
                    tree.setSelectionPath(path);
                    markDirty(true);
                } else {
                    JOptionPane.showMessageDialog(owner, Translations.getMessage("Category cannot be added here"), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
                }
            }
        } else {
            JOptionPane.showMessageDialog(owner, Translations.getMessage("Please select a category first!"), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * The quick and site folders are protected by identity with the store's own instances, as is
     * any node that is neither a folder nor a site entry. Deletion only happens on Yes, and
     * afterwards the selection is moved to the root.
     */
    public final void deleteSelected() {
        boolean isCategory = true;
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object object = node.getUserObject();
            if (object instanceof BookmarkFolder) {
                BookmarkFolder category = (BookmarkFolder) object;
                if (category == BookmarkStore2.getInstance().getQuickCategory() || category == BookmarkStore2.getInstance().getSiteCategory()) {
                    JOptionPane.showMessageDialog(owner, Translations.getMessage("This item cannot be deleted."));
                    return;
                }
            } else if (object instanceof SiteEntry) {
                isCategory = false;
            } else {
                JOptionPane.showMessageDialog(owner, Translations.getMessage("This item cannot be deleted."));
                return;
            }
        }
        int result = JOptionPane.showConfirmDialog(
                owner,
                isCategory ?
                        Translations.getMessage("Do you want to delete the selected category and its children?") :
                        Translations.getMessage("Do you want to delete the selected site?"),
                "Confirm Deletion",
                JOptionPane.YES_NO_OPTION);

        if (result == JOptionPane.YES_OPTION) {
            removeNode(tree.getSelectionPath());
            markDirty(true);
        }
        // Selecting the root after the dialog, whatever the answer, also makes the selection
        // handler leave the previous node.
        selectSite((Site) null);
    }

    /**
     * Apply just saves the selected site's panel values and the model.
     */
    protected final void apply() {
        saveSelectedSite();
    }

    /**
     * Removes the node at targetPath and adds its object again under the folder at sourcePath, or
     * under the parent folder when sourcePath ends at a site. It returns false for a null path,
     * equal paths, a path to the root, a target that is not a site or folder, or a failed removal.
     */
    public final boolean moveNode(TreePath sourcePath, TreePath targetPath) {
        if (targetPath == null || sourcePath == null || targetPath.equals(sourcePath)) {
            return false;
        }

        if (sourcePath.getPathCount() <= 1) {
            return false; // Root node
        }
        if (targetPath.getPathCount() <= 1) {
            return false; // Root node
        }

        // Climbs the source's ancestors up to the target's depth; if that ancestor is the target
        // node, the source lies inside the target's subtree and the move is refused, so a folder
        // is never put inside itself.
        TreePath trunkPath = sourcePath.getParentPath();
        while (trunkPath.getPathCount() > targetPath.getPathCount()) {
            trunkPath = trunkPath.getParentPath();
        }
        if (trunkPath.equals(targetPath)) {
            return false; // Source node is in the target node's subtree
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) targetPath.getLastPathComponent();
        Object object = node.getUserObject();
        if (object instanceof SiteEntry || object instanceof BookmarkFolder) {
            if (sourcePath != null) {
                DefaultMutableTreeNode sourceTreeNode = (DefaultMutableTreeNode) sourcePath.getLastPathComponent();
                Object sourceObject = sourceTreeNode.getUserObject();
                if (sourceObject instanceof SiteEntry) {
                    sourceTreeNode = (DefaultMutableTreeNode) sourceTreeNode.getParent();
                }
                Object o = sourceTreeNode.getUserObject();
                if (o instanceof BookmarkFolder) {
                    // The node is taken out of its old folder before being added to the new one,
                    // so it is never in both places; if removal fails nothing is added.
                    boolean result = removeNode(targetPath);
                    if (result) {
                        if (object instanceof SiteEntry) {
                            SiteEntry siteEntry = (SiteEntry) object;
                            // The Site is looked up by the entry's id so the model can create a
                            // fresh entry for it under the new parent.
                            Site site = AppResources.getInstance().findSite(siteEntry.getId());
                            treeModel.addSite(sourceTreeNode, site);
                        } else if (object instanceof BookmarkFolder) {
                            treeModel.addCategory(sourceTreeNode, (BookmarkFolder) object);
                        }
                        markDirty(true);
                    }
                    return result;
                }
            }
        }
        return false;
    }

    /**
     * Only a selected site can be coloured; a null colour clears it. The colour is stored on the
     * Site and then saved like Apply does.
     */
    protected final void setSiteColor(Color color) {
        SiteEntry siteEntry = getSelectedSite();
        if (siteEntry != null) {
            String id = siteEntry.getId();
            if (id == null) {
                LOG.error("Ftp site id is null!");
                return;
            }
            Site site = AppResources.getInstance().findSite(id);
            site.color = color;
            saveSelectedSite();
        }
    }

    /**
     * Moves the node recorded by Cut under the currently selected folder; cutPath stays set
     * afterwards.
     */
    protected final void pasteNode() {
        if (cutPath != null) {
            moveNode(tree.getSelectionPath(), cutPath);
        }
    }

    /**
     * Order matters: the panel values go into the Site, the Site is copied onto the entry, the
     * node is refreshed so the renderer picks up a new name or colour, and the model is saved. The
     * save in reloadTree runs even when no site is selected.
     */
    protected final void saveSelectedSite() {
        // Get site entry before the site content is modified.
        SiteEntry siteEntry = getSelectedSite();
        if (siteEntry != null) {
            String id = siteEntry.getId();
            if (id == null) {
                return;
            }
            Site site = AppResources.getInstance().findSite(id);
            optionsPanel.saveSite(site);
            site.writeToSite(siteEntry, true);
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
                if (node != null) {
                    treeModel.nodeStructureChanged(node);
                }
            }
        }
        reloadTree();
    }

    public final ApplyAction getApplyAction() {
        return applyAction;
    }

    public final DeleteAction getDeleteAction() {
        return deleteAction;
    }

    public final NewCategoryAction getNewCategoryAction() {
        return newCategoryAction;
    }

    public final NewSiteAction getNewSiteAction() {
        return newSiteAction;
    }

    /**
     * Asks whether the modified site of the node being left should be saved.
     *
     * @param node the node being left
     * @return the chosen dialog option, or JOptionPane.NO_OPTION if nothing was asked
     */
    public final int confirmSaveBeforeLeaving(DefaultMutableTreeNode node) {
        // Yes saves and sets the dirty flags, No reloads the stored Site into the panel so the
        // edits are discarded, and Cancel is just returned to the caller; the selection handler
        // uses Cancel to restore the previous selection.
        if (node != null) {
            Object o = node.getUserObject();
            if (o instanceof SiteEntry) {
                // Get site entry before the site content is modified.
                SiteEntry siteEntry = (SiteEntry) o;
                Site site = AppResources.getInstance().findSite(siteEntry.getId());
                // The null check on optionsPanel lets a panel built without options skip the
                // prompt and return NO_OPTION.
                if (optionsPanel != null && optionsPanel.isModified(site)) {
                    int result = JOptionPane.showConfirmDialog(owner, Translations.getMessage("Do you want to save the changes for the site?"), Translations.getMessage("Confirm Saving") + ": "  + site.getName(), JOptionPane.YES_NO_CANCEL_OPTION);
                    if (result == JOptionPane.YES_OPTION) {
                        optionsPanel.saveSite(site);
                        site.writeToSite(siteEntry, true);
                        markDirty(true);
                    } else if (result == JOptionPane.NO_OPTION) {
                        optionsPanel.loadSite(site);
                    }
                    return result;
                }
            }
        }
        return JOptionPane.NO_OPTION;
    }

    /**
     * Shared logger for the panel and all of its inner classes.
     */
    static Log LOG = LogFactory.getLog(BookmarkPanel.class);
    protected BookmarkStore2 treeModel;
    protected Protocols optionsPanel;
    /**
     * The find bar is created with the panel and gets its searcher in the constructor.
     */
    protected FindPanel searchPanel = new FindPanel();

    /**
     * Public so callers can reach the tree directly; it is built by BookmarkTransfer from the
     * shared model.
     */
    public JTree tree;

    private ApplyAction applyAction = new ApplyAction();
    private DeleteAction deleteAction = new DeleteAction();
    private NewCategoryAction newCategoryAction = new NewCategoryAction();
    private NewSiteAction newSiteAction = new NewSiteAction();
    private CopyUrlAction copyUrlAction = new CopyUrlAction();
    private CopySiteIdAction copySiteIdAction = new CopySiteIdAction();
    private CopyPasswordAction copyPasswordAction = new CopyPasswordAction();
    private RenameAction renameAction = new RenameAction();
    private DuplicateAction duplicateAction = new DuplicateAction();
    private PasteAction pasteAction = new PasteAction();
    private CutAction cutAction = new CutAction();
    private SearchAction searchAction = new SearchAction();
    /**
     * Path recorded by CutAction and read by pasteNode; null until something is cut.
     */
    TreePath cutPath;
    /**
     * Set only through markDirty; dirty is public so outside code can see that the bookmarks were
     * edited.
     */
    public boolean dirty = false;
    boolean changed = false;
    /**
     * Parent component for every dialog this panel shows.
     */
    final Component owner;

    /**
     * Calls the default renderer first so colours and the selection look are set, then replaces
     * text and icon according to the node's user object.
     */
    final class TreeNodeRenderer extends DefaultTreeCellRenderer {
        @Override
        public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) value;
                Object object = dmtn.getUserObject();

                if (object instanceof BookmarkFolder) {
                    BookmarkFolder cate = (BookmarkFolder) object;
                    // The quick folder keeps the component already set up but gets its own icon
                    // and display name.
                    if ("Quick".equals(cate.getId())) {
                        setIcon(AppResources.bookmarksQuickIcon);
                        setText(BookmarkStore2.getCategoryDisplayName(cate));
                    } else {
                        // Other folders and the root are drawn by passing their display name
                        // string to the default renderer, so they get the standard folder or leaf
                        // icon.
                        return super.getTreeCellRendererComponent(tree, BookmarkStore2.getCategoryDisplayName(cate), selected, expanded, leaf, row, hasFocus);
                    }
                } else if (object instanceof SiteEntry) {
                    SiteEntry site = (SiteEntry) object;
                    setText(site.getName());
                    // The icon comes from the Site that has the entry's id, so a colour set on the
                    // Site shows up after the node is refreshed.
                    setIcon(AppResources.getInstance().getChooserHelper().getSiteIcon(AppResources.getInstance().findSite(site.getId())));
                } else if (object instanceof BookmarkRoot) {
                    return super.getTreeCellRendererComponent(tree, BookmarkStore2.BOOKMARKS_DISPLAY_NAME, selected, expanded, leaf, row, hasFocus);
                }
            }
            return this;
        }
    }

    /**
     * Text-field editor that loads a node's current name when editing starts and writes the edited
     * text back into the node's object when editing stops.
     */
    final class TreeNodeEditor extends DefaultCellEditor implements TreeCellEditor {
        public TreeNodeEditor(JTextField tf) {
            super(tf);
            textField = tf;
        }

        @Override
        public final Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
            // The node is kept so getCellEditorValue knows which object the text belongs to.
            this.editedValue = value;
            if (editedValue instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) editedValue;
                Object object = dmtn.getUserObject();
                if (object instanceof BookmarkFolder) {
                    BookmarkFolder category = (BookmarkFolder) object;
                    textField.setText(category.getName());
                } else if (object instanceof SiteEntry) {
                    SiteEntry siteEntry = (SiteEntry) object;
                    textField.setText(siteEntry.getName());
                }
            }
            return textField;
        }

        @Override
        public final Object getCellEditorValue() {
            String text = textField.getText();
            if (editedValue != null && editedValue instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) editedValue;
                Object object = dmtn.getUserObject();
                if (object instanceof BookmarkFolder) {
                    BookmarkFolder category = (BookmarkFolder) object;
                    if (!text.equals(category.getName())) {
                        category.setName(text);
                        markDirty(true);
                    }
                    return category;
                } else if (object instanceof SiteEntry) {
                    SiteEntry siteEntry = (SiteEntry) object;
                    if (!text.equals(siteEntry.getName())) {
                        siteEntry.setName(text);
                        markDirty(true);
                        // The Site found by the entry's id is renamed too, so it stays in step
                        // with the tree.
                        Site site = AppResources.getInstance().findSite(siteEntry.getId());
                        site.setName(text);
                    }
                    return siteEntry;
                }
            }
            return text;
        }

        private Object editedValue = null;
        private JTextField textField;
    }

    /**
     * Apply is not put in the popup menu; it is only handed out through getApplyAction.
     */
    public final class ApplyAction extends ActionBase {
        protected ApplyAction() {
            super(Translations.getMessage("Apply"),
                    null,
                    Translations.getMessage("Apply changes"),
                    new Integer(KeyEvent.VK_A),
                    "bookmark_apply");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            apply();
        }

    }

    public final class PasteAction extends ActionBase {
        protected PasteAction() {
            super(Translations.getMessage("Paste"),
                    null,
                    Translations.getMessage("Paste the node"),
                    new Integer(KeyEvent.VK_P),
                    "bookmark_paste_node");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            pasteNode();
        }
    }

    /**
     * A null colour makes a "Clear" item without an icon; other colours make an unlabelled item
     * with a 16-pixel swatch.
     */
    public final class ColorAction extends ActionBase {
        protected ColorAction(Color color) {
            super(color == null ? Translations.getMessage("Clear") : "",
                    color == null ? null : new ColorIcon(color, 16),
                    null,
                    null,
                    null
            );
            this.color = color;
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            setSiteColor(this.color);
        }

        private Color color = null;
    }

    public final class CutAction extends ActionBase {
        protected CutAction() {
            super(Translations.getMessage("Cut"),
                    null,
                    Translations.getMessage("Cut selected node"),
                    new Integer(KeyEvent.VK_U),
                    "bookmark_cut_node");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // Only remembers the selection; the node is not moved until Paste.
            cutPath = tree.getSelectionPath();
        }
    }

    public final class DuplicateAction extends ActionBase {
        protected DuplicateAction() {
            super(Translations.getMessage("Duplicate"),
                    null,
                    Translations.getMessage("Duplicate selected node"),
                    new Integer(KeyEvent.VK_C),
                    "bookmark_deplicate_node");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // Only sites can be duplicated; a folder, the root or no selection shows a warning.
            SiteEntry originNodeEntry = getSelectedSite();
            if (originNodeEntry == null) {
                JOptionPane.showMessageDialog(owner, Translations.getMessage("Category duplication is not allowed!"), Translations.getMessage("Error"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            String originName = originNodeEntry.getName();
            // The copy is named after the original plus the translated word for duplicate, e.g.
            // "Server" becomes "Server Duplicate".
            String newName = originName + " " + Translations.getMessage("Duplicate");
            // The new Site's fresh id is kept aside because readFromSite copies the original
            // entry, id included; putting it back gives the copy its own id while keeping the
            // other settings.
            Site newNodeSite = Site.createNewSite();
            String originSiteId = newNodeSite.getId();
            newNodeSite.readFromSite(originNodeEntry);
            newNodeSite.id = originSiteId;
            newNodeSite.setName(newName);
            // Added next to the original when a site is selected, because addSite moves up from a
            // site to its folder.
            addSite(newNodeSite);
        }
    }

    public final class RenameAction extends ActionBase {
        protected RenameAction() {
            super(Translations.getMessage("Rename"),
                    null,
                    Translations.getMessage("Rename selected node"),
                    new Integer(KeyEvent.VK_R),
                    "bookmark_rename_node");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // Starts in-place editing through TreeNodeEditor; the rename is committed in
            // getCellEditorValue.
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                tree.startEditingAtPath(path);
            }
        }
    }

    public final class DeleteAction extends ActionBase {
        protected DeleteAction() {
            super(Translations.getMessage("Delete"), null, Translations.getMessage("Delete selected node"), new Integer(KeyEvent.VK_D), "bookmark_delete_node");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            deleteSelected();
        }
    }

    public final class SearchAction extends ActionBase {
        protected SearchAction() {
            super(
                    Translations.getMessage("Search") + "...",
                    null,
                    null,
                    new Integer(KeyEvent.VK_F),
                    "bookmark_search_site");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // Showing the find bar and focusing its close button lets the user type or dismiss the
            // search at once.
            searchPanel.setVisible(true);
            searchPanel.closeButton.requestFocus();
        }
    }

    public final class NewCategoryAction extends ActionBase {
        protected NewCategoryAction() {
            super(Translations.getMessage("New Category"),
                    null,
                    Translations.getMessage("Create new category"),
                    new Integer(KeyEvent.VK_C),
                    "bookmark_create_category");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            createCategory();
        }
    }

    public final class NewSiteAction extends ActionBase {
        protected NewSiteAction() {
            super(
                    Translations.getMessage("New Site"),
                    null,
                    Translations.getMessage("Create new site"),
                    new Integer(KeyEvent.VK_S),
                    "bookmark_create_site");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            createSite();
        }
    }

    public final class CopyPasswordAction extends ActionBase {
        protected CopyPasswordAction() {
            super(
                    "Copy Password Encrypted",
                    null,
                    null,
                    null,
                    "bookmark_copy_password_encrypted_to_clipboard"
            );
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // Copying the encrypted password is disabled
            if (!"false".equals("true")) {
                return;
            }
            SiteEntry entry = getSelectedSite();
            if (entry != null) {
                // The entry's id is used to find the stored Site, which holds the login password.
                ActionHandler site = AppResources.getInstance().findSite(entry.getId());
                if (site != null) {
                    ClipboardTextCopier helper = new ClipboardTextCopier();
                    helper.copyToClipboard(site.loginPassword);
                } else {
                    LOG.error("Ftp site not found in the hash table!");
                }
            }
        }
    }

    /**
     * Copies the selected entry's id as is; nothing is copied when no site is selected.
     */
    public final class CopySiteIdAction extends ActionBase {
        protected CopySiteIdAction() {
            super(Translations.getMessage("Copy Site ID"),
                    null,
                    null,
                    new Integer(KeyEvent.VK_I),
                    "bookmark_copy_site_id_to_clipboard");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            SiteEntry entry = getSelectedSite();
            if (entry != null) {
                ClipboardTextCopier helper = new ClipboardTextCopier();
                helper.copyToClipboard(entry.getId());
            }
        }
    }

    public final class CopyUrlAction extends ActionBase {
        protected CopyUrlAction() {
            super(
                    Translations.getMessage("Copy URL"),
                    null,
                    Translations.getMessage("Copy the bookmark URL to the clipboard"),
                    new Integer(KeyEvent.VK_Y),
                    "bookmark_copy_url_to_clipboard");
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // Nothing is copied when no site is selected; a site id with no stored Site is only
            // logged.
            SiteEntry entry = getSelectedSite();
            if (entry != null) {
                Site site = AppResources.getInstance().findSite(entry.getId());
                if (site != null) {
                    LOG.info(site.buildUrl(false, true));
                    ClipboardTextCopier helper = new ClipboardTextCopier();
                    // The flag passed twice to buildUrl stays true unless the store's master key
                    // equals the product name and the user then answers Yes to the prompt about
                    // keeping the user name, which sets it to false.
                    boolean flag = true;
                    BookmarkStore2 bookmarkStore = BookmarkStore2.getInstance();
                    GlobalOptions options = GlobalOptions.getInstance();
                    if (bookmarkStore.masterKey.equals(options.productName)) {
                        int result = JOptionPane.showConfirmDialog(owner, Translations.getMessage("Do_you_want_to_remain_user_name"), Translations.getMessage("Question"), JOptionPane.YES_NO_OPTION);
                        flag = result != JOptionPane.YES_OPTION;
                    }
                    helper.copyToClipboard(site.buildUrl(flag, flag));
                } else {
                    LOG.error("Ftp site not found in the hash table!");
                }
            }
        }
    }

    /**
     * Only node changes are handled; inserts, removals and structure changes are ignored.
     */
    final class TreeModelHandler implements TreeModelListener {
        @Override
        public final void treeNodesInserted(TreeModelEvent event) {
        }

        @Override
        public final void treeStructureChanged(TreeModelEvent event) {
        }

        @Override
        public final void treeNodesRemoved(TreeModelEvent event) {
        }

        /**
         * After a node of a site changes, for example after a rename, the stored Site is loaded
         * again so the options panel shows the new values.
         */
        @Override
        public final void treeNodesChanged(TreeModelEvent event) {
            DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode) event.getTreePath().
                    getLastPathComponent();

            LOG.debug("Old value:" + node.getUserObject());
            /*
             * If the event lists children, then the changed
             * node is the child of the node we've already
             * gotten.  Otherwise, the changed node and the
             * specified node are the same.
             */

            try {
                // An event about the root carries no child indices, so reading index 0 fails with
                // a NullPointerException, which is caught so that the path's own last node is
                // used.
                int index = event.getChildIndices()[0];
                node = (DefaultMutableTreeNode) (node.getChildAt(index));
            } catch (NullPointerException exc) {
            }

            Object obj = node.getUserObject();
            if (obj != null && obj instanceof SiteEntry) {
                SiteEntry siteEntry = (SiteEntry) obj;
                // Reads the bookmark map directly; a missing Site or a null options panel is only
                // logged.
                Site site = AppResources.getInstance().bookmarkMap.get(siteEntry.getId());
                if (site != null && optionsPanel != null) {
                    optionsPanel.loadSite(site);
                } else {
                    LOG.error("ftp site is null, or options panel is null");
                }
            }

            LOG.debug("The user has finished editing the node.");
            LOG.debug("New value: " + node.getUserObject());
        }

        TreeModelHandler() {
        }
    }

    /**
     * Reacts to both press and release because isPopupTrigger is true on one or the other
     * depending on the platform.
     */
    final class PopupListener extends MouseAdapter {
        public PopupListener(JPopupMenu menu) {
            popupMenu = menu;
        }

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
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        private JPopupMenu popupMenu = null;
    }

    /**
     * Guards leaving a site with unsaved edits and loads each newly selected site into the options
     * panel. previousPath remembers the last accepted selection so the prompt is about the node
     * being left.
     */
    final class SelectionHandler implements TreeSelectionListener {
        SelectionHandler() {
            previousPath = null;
            ignoreNextChange = false;
        }

        @Override
        public final void valueChanged(TreeSelectionEvent e) {
            // Skips the one event caused by restoring the old selection after Cancel, so the
            // prompt is not shown again.
            if (ignoreNextChange) {
                ignoreNextChange = false;
                return;
            }
            LOG.debug("Selection changed. Previous path: " + previousPath);
            if (previousPath != null) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) previousPath.getLastPathComponent();
                // Here owner is the enclosing BookmarkPanel, set by the instance initializer, not
                // the dialog parent component of the panel.
                int result = owner.confirmSaveBeforeLeaving(treeNode);
                if (result == JOptionPane.CANCEL_OPTION) {
                    // User want to continue on old node to save it.
                    // Ignore the selection event caused by restoring the previous path.
                    ignoreNextChange = true;
                    // Cancel puts the selection back on the old node; previousPath is kept so
                    // later changes still compare against it.
                    owner.tree.setSelectionPath(previousPath);
                    return;
                }
            }
            // Recorded before loading so the next change, whatever the user answered, is measured
            // from this node.
            previousPath = owner.tree.getSelectionPath();
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) owner.tree.getLastSelectedPathComponent();
            if (treeNode != null) {
                Object o = treeNode.getUserObject();
                if (o != null && o instanceof SiteEntry) {
                    SiteEntry siteEntry = (SiteEntry) o;
                    if (siteEntry.getId() != null) {
                        Site site = AppResources.getInstance().findSite(siteEntry.getId());
                        // The flag passed to setNoSiteShown is true only when a site with an id is
                        // selected; folders, the root and sites without an id pass false.
                        owner.optionsPanel.setNoSiteShown(true);
                        owner.optionsPanel.loadSite(site);
                    } else {
                        LOG.error("Site id is null!");
                        owner.optionsPanel.setNoSiteShown(false);
                    }
                } else {
                    owner.optionsPanel.setNoSiteShown(false);
                }
            }
        }

        private TreePath previousPath;
        private BookmarkPanel owner;
        private boolean ignoreNextChange;

        {
            this.owner = BookmarkPanel.this;
        }
    }

    /**
     * Base filter that matches every node; findNode reads and clears selectedNode while it walks,
     * and forward picks the direction.
     */
    class NodeFilter {
        public boolean matches(TreeNode node) {
            return true;
        }

        boolean forward = true;
        TreeNode selectedNode = null;
    }

    /**
     * Matches a site entry whose id equals the given site's id; folders and other nodes never
     * match. The id is read once when the filter is built, so the site must not be null.
     */
    final class SiteIdFilter extends NodeFilter {
        public SiteIdFilter(Site site) {
            super();
            siteId = site.getId();
        }

        @Override
        public final boolean matches(TreeNode node) {
            Object object = ((DefaultMutableTreeNode) node).getUserObject();

            if (object instanceof SiteEntry) {
                SiteEntry entry = (SiteEntry) object;
                if (entry == null) {
                    return false;
                }
                if (siteId.equals(entry.getId())) {
                    return true;
                }
            }
            return false;
        }

        private String siteId;
    }

    /**
     * Matches a site entry when the text occurs in its name, host or path, with a null field
     * treated as empty. Without case sensitivity both sides are lowercased, e.g. "server" matches
     * the name "My Server". Folders never match.
     */
    final class NameFilter extends NodeFilter {
        public NameFilter(String text, boolean caseSensitive) {
            super();
            this.text = text;
            this.caseSensitive = caseSensitive;
        }

        private static String nullToEmpty(String s) {
            if (s == null) {
                return "";
            }
            return s;
        }

        @Override
        public final boolean matches(TreeNode node) {
            Object object = ((DefaultMutableTreeNode) node).getUserObject();

            if (object instanceof SiteEntry) {
                SiteEntry entry = (SiteEntry) object;
                if (entry == null) {
                    return false;
                }
                if (caseSensitive) {
                    if (nullToEmpty(entry.getName()).indexOf(text) >= 0) {
                        return true;
                    } else if (nullToEmpty(entry.getHost()).indexOf(text) >= 0) {
                        return true;
                    } else if (nullToEmpty(entry.getPath()).indexOf(text) >= 0) {
                        return true;
                    }
                } else {
                    // The search text is lowercased once per node before the three fields are
                    // tested in turn; the first hit returns true.
                    String lowerText = text.toLowerCase();
                    if (nullToEmpty(entry.getName()).toLowerCase().indexOf(lowerText) >= 0) {
                        return true;
                    } else if (nullToEmpty(entry.getHost()).toLowerCase().indexOf(lowerText) >= 0) {
                        return true;
                    } else if (nullToEmpty(entry.getPath()).toLowerCase().indexOf(lowerText) >= 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        private String text;
        private boolean caseSensitive = false;
    }
}
