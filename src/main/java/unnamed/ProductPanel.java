/*
 * Shows the bookmark tree with add, edit and delete buttons under it, tied to a remote directory
 * controller. A double click on a bookmarked site copies the entry into a new Site, turns its path
 * into an FtpFile and asks the controller to navigate there. The three buttons run inner
 * ActionBase subclasses that read the tree's selection, and each does nothing when the controller
 * is null. Add and edit open a BookmarkManagerDialog, while delete removes the selection from the
 * tree directly.
 */
package unnamed;

import dalrinex.ui.MainContainer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

public final class ProductPanel extends JPanel {
  private RemoteDirectoryPanel controller = null;
  /**
   * Created by the field initializer, which runs before the constructor body, so initComponents
   * can already place it in the layout.
   */
  BookmarkPanel tree 
          = new BookmarkPanel(AppResources.getInstance().mainFrame, BookmarkStore2.getInstance(), null, true);
  EditAction editAction = new EditAction();
  private AddAction addAction = new AddAction();
  DeleteAction deleteAction = new DeleteAction();
  private javax.swing.JButton addButton;
  private javax.swing.JButton editButton;
  private javax.swing.JButton deleteButton;
  private javax.swing.JPanel buttonContainer;
  private javax.swing.JPanel buttonPanel;

  /** Creates new form ProductPanel */
  public ProductPanel(RemoteDirectoryPanel controller) {
    this.controller = controller;
    initComponents();
    // The listener goes on the inner tree component so that clicks on its nodes are seen.
    this.tree.tree.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          if (controller != null) {
            SiteEntry site = tree.getSelectedSite();
            if (site != null) {
              Site session = Site.createNewSite();
              session.readFromSite(site);
              FtpFile remoteFile = FtpFile.ofSite(session, session.path);
              // Site.createNewSite plus readFromSite builds the session that FtpFile.ofSite needs,
              // with session.path as the folder to open.
              controller.navigateTo(remoteFile, false);
            }
          }
        }
      }

      // The edit and delete actions compute isEnabled from the current selection rather than
      // firing property changes. The buttons therefore re-read that state on each press.
      public void mousePressed(MouseEvent e) {
        editButton.setEnabled(editAction.isEnabled());
        deleteButton.setEnabled(deleteAction.isEnabled());
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
    });

    // This runs after initComponents because setAction there copies each action's name onto its
    // button. Clearing the text here leaves flat, icon-only buttons with no margin that do not
    // take focus when clicked.
    Insets insets = new Insets(0, 0, 0, 0);
    addButton.setText("");
    addButton.setIcon(AppResources.macAddIcon);
    addButton.setMargin(insets);
    addButton.setRequestFocusEnabled(false);
    addButton.setContentAreaFilled(false);
    editButton.setText("");
    editButton.setIcon(AppResources.macEditIcon);
    editButton.setMargin(insets);
    editButton.setRequestFocusEnabled(false);
    editButton.setContentAreaFilled(false);
    deleteButton.setText("");
    deleteButton.setIcon(AppResources.macDeleteIcon);
    deleteButton.setMargin(insets);
    deleteButton.setRequestFocusEnabled(false);
    deleteButton.setContentAreaFilled(false);
  }

  private void initComponents() {
    buttonContainer = new JPanel();
    buttonPanel = new JPanel();
    addButton = new javax.swing.JButton();
    editButton = new javax.swing.JButton();
    deleteButton = new javax.swing.JButton();
    setLayout(new BorderLayout());
    buttonContainer.setLayout(new FlowLayout(FlowLayout.LEFT, 30, 4));
    buttonPanel.setLayout(new BorderLayout());
    // These texts are replaced by the actions' names as soon as setAction runs below.
    ResourceBundle bundle = ResourceBundle.getBundle("resources/bundle/strings");
    addButton.setText(bundle.getString("Add"));
    addButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    buttonPanel.add(addButton, BorderLayout.WEST);
    editButton.setText(bundle.getString("Edit"));
    editButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    buttonPanel.add(editButton, BorderLayout.CENTER);
    deleteButton.setText(bundle.getString("Delete"));
    deleteButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    buttonPanel.add(deleteButton, BorderLayout.EAST);
    buttonContainer.add(buttonPanel);
    add(buttonContainer, BorderLayout.SOUTH);
    add(tree, BorderLayout.CENTER);
    // setAction also installs the action as the button's listener and ties the button's enabled
    // state to the action's enabled property.
    addButton.setAction(addAction);
    editButton.setAction(editAction);
    deleteButton.setAction(deleteAction);
  }

  public final class AddAction extends ActionBase {
    private ProductPanel panel;

    protected AddAction() {
      super(Translations.getMessage("Add"),
              AppResources.macAddIcon,
              null,
              null,
              "site_add");
      panel = ProductPanel.this;
    }

    public final void actionPerformed(java.awt.event.ActionEvent event) {
      if (controller != null) {
        TreePath path = tree.tree.getSelectionPath();
        // No selection, or only the root (a path count of 1), starts a quick connect with this
        // controller set as the active site, and no dialog opens.
        if (path == null || path.getPathCount() <= 1) {
          AppResources.getInstance().setActiveSite(controller);
          MainContainer.quickConnect();
          return;
        }
        // Otherwise the bookmark manager opens with the same tree path selected and a new site
        // named Untitled already added. That site is selected again after setVisible returns.
        BookmarkManagerDialog dg = new BookmarkManagerDialog(AppResources.getInstance().mainFrame);
        BookmarkPanel siteList = dg.getSiteList();
        siteList.tree.setSelectionPath(path);
        dg.getSiteTree().setNoSiteShown(true);
        Site newSite = Site.createNewSite();
        newSite.setName(Translations.getMessage("Untitled"));
        dg.getSiteList().addSite(newSite);
        dg.setVisible(true);
        dg.getSiteList().selectSite(newSite);
      }
    }
  }


  public final class EditAction extends ActionBase {
    private ProductPanel panel;

    protected EditAction() {
      super(Translations.getMessage("Edit"),
              AppResources.macEditIcon,
              null,
              null,
              "site_edit");
      panel = ProductPanel.this;
    }

    public final void actionPerformed(ActionEvent event) {
      if (panel.controller != null) {
        SiteEntry site = panel.tree.getSelectedSite();
        if (site != null) {
          Site session = Site.createNewSite();
          session.readFromSite(site);
          BookmarkManagerDialog dg = new BookmarkManagerDialog(AppResources.getInstance().mainFrame);
          dg.getSiteList().selectSite(session);
          dg.getSiteTree().setNoSiteShown(true);
          dg.setVisible(true);
        }
      }
    }

      /**
       * True only while a site is selected in the tree; the mousePressed listener reads this to
       * enable the button.
       */
      public final boolean isEnabled() {
      if (panel.tree.getSelectedSite() != null) {
        return true;
      }
      return false;
    }
  }


  public final class DeleteAction extends ActionBase {
    private ProductPanel panel;

    protected DeleteAction() {
      super(Translations.getMessage("Delete"),
              AppResources.macDeleteIcon,
              null,
              null,
              "site_remove");
      panel = ProductPanel.this;
    }

    public final void actionPerformed(java.awt.event.ActionEvent event) {
      if (panel.controller != null) {
        // apply runs only when the tree's dirty flag is set after deleteSelected.
        panel.tree.deleteSelected();
        if (panel.tree.dirty) {
          panel.tree.apply();
        }
      }
    }

      public final boolean isEnabled() {
      if (panel.tree.getSelectedSite() != null) {
        return true;
      }
      return false;
    }
  }
}
