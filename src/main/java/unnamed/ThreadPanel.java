/*
 * Builds the transfer view: a queue panel with a thread-info column, optionally shown in a split
 * pane beside a tabbed log area that has a Main tab and one tab per concurrent connection. The
 * list panes is kept aligned with tab indexes, so tab i shows panes.get(i), and the change
 * listener publishes the selected pane as the application's status pane. initComponents registers
 * this panel and its parts in AppResources. updateThreadTabs adds tabs to match the connection
 * count, recolours their icons and hands the panes to the queue controller. A resize listener
 * keeps the divider at the same fraction of the width.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadPanel extends JPanel {
	
	private static Log log = LogFactory.getLog(ThreadPanel.class);
		
	private ThreadLinePanel infoPanel = null;
	private BorderLayout layout = new BorderLayout();

	public QueuePanel threadView = null;

	private JTextPane pane = null;
	
	private JScrollPane scrollPane = null;
	
	public JTabbedPane tabbedPane = null;
	
	public JPanel centerPanel = null;
	
	public JSplitPane splitPane = new JSplitPane();
	
	List<JTextPane> panes = new ArrayList<JTextPane>();
	
	public JFrame frame = null;
	
	public static final int TAB_ICON_SIZE = 9;
	
	public final void updateTitles(boolean bundled) {
		if (bundled) {
			// Bundled mode renames tab 0 to the Main text followed by the Thread text and " 1" in
			// brackets, and adds a tooltip; otherwise the plain Main title and an empty tooltip
			// are set.
			tabbedPane.setTitleAt(0, ResourceBundle.getBundle("resources/bundle/strings").getString("Main")+" ["+ResourceBundle.getBundle("resources/bundle/strings").getString("Thread")+ " 1]");
			this.setTabTooltip(0, ResourceBundle.getBundle("resources/bundle/strings").getString("Bundled_with")+" "+ResourceBundle.getBundle("resources/bundle/strings").getString("Thread")+" 1");
		} else {
			tabbedPane.setTitleAt(0, ResourceBundle.getBundle("resources/bundle/strings").getString("Main"));
			this.setTabTooltip(0, "");
		}
		tabbedPane.invalidate();
    }	
	
	public final void setTabTooltip(int index, String text) {
		// Indexes at or beyond the tab count are ignored instead of letting the tabbed pane reject
		// them.
		if (index < tabbedPane.getTabCount()) {
			tabbedPane.setToolTipTextAt(index, text);
		}
	}
	
	/**
	 * Creates a new instance of ThreadPanel.
	 * 
	 * @param frame
	 */
	public ThreadPanel(JFrame frame) {
		this.frame = frame;
		try {
			// A failure while building is logged and not rethrown, so the panel may be left only
			// partly built.
			this.initComponents();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * A position of 2 puts the tabs on the right; any other value puts them on the left. Both
	 * children are removed first so they can be re-added on either side.
	 */
	public final void arrangeTabs(int tabspos) {
		splitPane.remove(tabbedPane);
		splitPane.remove(centerPanel);
		if (tabspos == 2) {
			splitPane.add(tabbedPane, JSplitPane.RIGHT);
			splitPane.add(centerPanel, JSplitPane.LEFT);				
		} else {
			splitPane.add(tabbedPane, JSplitPane.LEFT);
			splitPane.add(centerPanel, JSplitPane.RIGHT);				
			
		}
		splitPane.setBorder(null);
		BookmarkStore store = BookmarkStore.getInstance();
		int loc = store.splitBot;
		// A stored value of 0 means no saved divider position, so the split falls back to half the
		// width, for example 400 for a width of 800, or 0 if the panel has not been laid out yet.
		if (loc == 0) {
			loc = splitPane.getWidth()/2;
		}
		splitPane.setDividerLocation(loc);
	}
	
	
	public final void updateThreadTabs() {
		int newcount = GlobalOptions.getInstance().getConcurrentConnections();
		int tabcount = tabbedPane.getTabCount();
		int panecount = panes.size();
		// tabcount - 1 is the number of thread tabs, excluding Main. When the count shrinks, tabs
		// and panes are kept and only logged; the loops below clear the icons of the extra tabs.
		if (newcount < tabcount - 1) {

			if (newcount <= 0) {
				log.error("Too few threads");
			} else {
				log.debug("The thread number is reduced.");
			}
		}

		else if (newcount > tabcount - 1) {
			// Panes are added starting from panecount, not tabcount, because initComponents
			// already creates connections + 1 panes but only the Main tab. Starting with 3
			// connections gives 4 panes and 1 tab: this loop adds nothing, and the next adds tabs
			// 1 to 3 using panes 1 to 3.
			for (int i = panecount; i < newcount + 1; i++) {
				pane = new JTextPane();			
				panes.add(pane);
				AppResources.getInstance().setupStatusPane(pane, true);
				pane.setBorder(null);
			}			
			for (int i = tabcount; i < newcount + 1; i++) {
				this.scrollPane = new JScrollPane();
				scrollPane.setBorder(null);				
				JTextPane jtxPanel = panes.get(i);
				scrollPane.getViewport().setBackground(GlobalOptions.getInstance().getLogBackgroundColor());
				jtxPanel.setBackground(GlobalOptions.getInstance().getLogBackgroundColor());

				scrollPane.getViewport().add(jtxPanel, null);
				scrollPane.setBorder(null);
				tabbedPane.add(Translations.getMessage("Thread") + " " + String.valueOf(i), scrollPane);
				// Thread colours are numbered from 0 while thread tabs start at index 1, hence
				// i-1.
				tabbedPane.setIconAt(i, new ColorIcon(GlobalOptions.getInstance().getThreadColor(i-1), ThreadPanel.TAB_ICON_SIZE));
			}						
		}		
		// Every active thread tab is recoloured, so colour changes in the options apply even when
		// the count is unchanged.
		for (int i = 1; i < newcount + 1; i++) {	
			tabbedPane.setIconAt(i, new ColorIcon(GlobalOptions.getInstance().getThreadColor(i-1), ThreadPanel.TAB_ICON_SIZE));
		}
		for (int i = (newcount + 1); i < tabbedPane.getTabCount(); i++) {
			tabbedPane.setIconAt(i, null);
		}			
		if (AppResources.getInstance().bookmarkTree != null) {
			// The whole pane list is passed, Main pane at index 0 included, along with any panes
			// beyond the current count.
			AppResources.getInstance().bookmarkTree.queueController.setThreadCount(GlobalOptions.getInstance().getConcurrentConnections(), panes);			
		}
	}
	
	private void initComponents() throws java.lang.Exception {
		this.setLayout(layout);
		splitPane.setDividerSize(2);
		tabbedPane = new JTabbedPane(SwingConstants.BOTTOM);
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabbedPane.addMouseListener(new TabMouseListener(tabbedPane));

		// one text pane per thread plus the main pane; only the main one gets a tab here
		for (int i = 0; i < GlobalOptions.getInstance().getConcurrentConnections() + 1; i++) {
			pane = new JTextPane();			
			panes.add(pane);
			AppResources.getInstance().setupStatusPane(pane, true);
			pane.setBorder(null);
			if (i == 0) {
				this.scrollPane = new JScrollPane();
				scrollPane.setBorder(null);
				scrollPane.getViewport().setBackground(GlobalOptions.getInstance().getLogBackgroundColor());
				pane.setBackground(GlobalOptions.getInstance().getLogBackgroundColor());

				scrollPane.getViewport().add(pane, null);
				scrollPane.setBorder(null);
				tabbedPane.add(scrollPane);
				// The Main pane serves as both the log pane and the initial status pane until
				// another tab is selected.
				AppResources.getInstance().logPane = pane;
				updateTitles(false);
				AppResources.getInstance().statusPane = pane;
			}
		}		
		tabbedPane.addChangeListener(new ChangeListener() {
			public final void stateChanged(ChangeEvent e) {
				JTabbedPane source = (JTabbedPane) e.getSource();
				// The selected tab index is used directly as an index into panes, which depends on
				// tab i always showing panes.get(i).
				AppResources.getInstance().statusPane = panes.get(source.getSelectedIndex());
			}
		});		
				
		infoPanel = new ThreadLinePanel();
		AppResources.getInstance().queuePanel = infoPanel;
		this.threadView = new QueuePanel(frame);
		AppResources.getInstance().bookmarkTree = this.threadView;
		AppResources.getInstance().filePanel = threadView.queueModel;
		AppResources.getInstance().transferPanel = this;

		centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(threadView, BorderLayout.CENTER);
		
		JPanel temp = new JPanel(new BorderLayout());
		
		JButton button = new JButton(AppResources.getInstance().mainContainer.showThreadWorkersAction);
		button.setText("T");	
		button.setToolTipText("Thread Worders Information");
		IndexFormatter.applyStyle(button);
		temp.add(button, BorderLayout.NORTH);
		temp.add(infoPanel, BorderLayout.CENTER);
		centerPanel.add(temp, BorderLayout.EAST);
		// When thread tabs are hidden, the split pane is never added, and only the queue side is
		// shown.
		if (GlobalOptions.getInstance().showThreadTabs) {
			arrangeTabs(GlobalOptions.getInstance().queueTabPosition);
			
			add(splitPane, BorderLayout.CENTER);		
		} else {
			add(centerPanel, BorderLayout.CENTER);	
		}
		
	    this.addComponentListener(new ComponentListener(){
	    	
	    	public final void componentHidden(ComponentEvent event) {
	    		
	    	}
	    	
	    	public final void componentMoved(ComponentEvent event) {
	    		
	    	}
	    	
	    	public final void componentShown(ComponentEvent event) {
	    		
	    	}
	    	
	    	public final void componentResized(ComponentEvent event) {
	    		// The first resize only records the width. Later ones keep the divider's
	    		// proportion: a divider at 300 with width 600 gives 0.5, so a new width of 800
	    		// moves it to 400.
	    		if (lastWidth == 0) {
	    			lastWidth = getWidth();
	    			return;
	    		}
	    		int loc = splitPane.getDividerLocation();
	    		double oldW = (double)loc/lastWidth;
	    		lastWidth = getWidth();
	    		
	    		int newLoc = (int)(lastWidth*oldW);
	    		
				splitPane.setDividerLocation(newLoc);	    		

	    	}
	    });
	}
	
	/**
	 * Width seen at the last resize, 0 until the first one; it is the base for rescaling the
	 * divider.
	 */
	int lastWidth;
	
	public final class TabMouseListener extends MouseAdapter {
			
		public TabMouseListener(JTabbedPane pane) {
			super();
		}

		public final void mousePressed(MouseEvent event) {
			event.isPopupTrigger();
		}

		public final void mouseReleased(MouseEvent event) {
			event.isPopupTrigger();
		}
	}
}
