/*
 * Builds the main window around a Viewer made from the given ViewerEntry. The constructor creates
 * the viewer, wires its title listener and frame, lets buildUi assemble the menus and components
 * from it, then loads the file. The ready flag reports success; if no viewer is created, the
 * constructor disposes the frame. The Close action goes through closeWindow, which releases the
 * viewer together with the window.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * アプリケーションのメイン窓 <br>
 *
 * 表示内容とメニューの大部分は Viewer に任せる <br>
 */
public final class MainFrame extends JFrame{

	/** 表示を担当する Viewer */
	private Viewer viewer;
	
	/**
	 * アプリケーションのメニューバー <br>
	 * 
	 * 固定のメニュー + Viewer が作成したメニューを乗せる
	 */
	private JMenuBar menuBar = new JMenuBar();

	/** ツールバー */
	private JToolBar toolBar = null;

	/** 下部パネル：Viewer が用意する */
	private JPanel footerPanel = null;
	
	/** ウィンドウを閉じるアクション */
	private CloseAction closeAction = new CloseAction();
	
	/** 
	 * アプリケーション情報を表示するダイアログを表示する <br>
	 */
	private AboutAction aboutAction = new AboutAction();
	
	/** 
	 * ウィンドウの構築が正常に完了したかどうか <br>
	 *
	 * Viewer が作成できなかった場合は false のまま <br>
	 */
	boolean ready = false;
	
	/**
	 * Viewer の作成に失敗した場合はウィンドウを破棄する
	 */
	public MainFrame(final ViewerEntry viewer, final FileEntry file, List args){
		super();
		
		this.setIconImage(((ImageIcon) AppResources.logoIcon).getImage());
		
		// viewer が null だとエラー
		Viewer v = viewer.viewer.createViewer();
		// The assignment keeps the field equal to v. A null viewer skips every setup step, leaves
		// ready false and drops to the cleanup block below.
		if(
			((this.viewer = v) != null)
		){
			
			// タイトルリスナ：Viewer からのタイトル通知を受け取り、それをフォームに設定する
			v.setController(new TitleListener(){

				/**
				 * 
				 * @param aTitle Viewer から通知されたタイトル
				 */
				public final void titleChanged(final String aTitle){
					// A title such as "doc.txt" becomes "doc.txt - " followed by the application
					// title from AppResources.
					MainFrame.this.setTitle(aTitle + " - " + AppResources.getInstance().getAppTitle());
				}

			});
			
			// The controller and frame are handed to the viewer before buildUi asks it for menus,
			// a component and a panel.
			v.setFrame(this);
			
			this.buildUi();
			
			this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			this.pack();
			
			// ready is set before loading, so a load that returns false only skips focusing and
			// does not dispose the window.
			this.ready = true;
			
			// A null argument list is replaced with an empty Vector, so load always receives a
			// non-null list.
			if(args == null){
				args = new Vector();
			}
			GlobalOptions op = GlobalOptions.getInstance();
			// Loading uses the encoding from the shared GlobalOptions, and focus is requested only
			// when load reports success.
			if(v.load(file, args, op.viewEncoding)){
				v.focus();
			}
			
			// ウィンドウを画面いっぱい近くまで広げる
			Dimension mySize = Toolkit.getDefaultToolkit().getScreenSize();
			// For example, a 1920x1080 screen gives a 1920x1030 window placed at y=20, which
			// replaces the size chosen by pack.
			mySize.height -= 50;
			this.setSize(mySize);
			
			this.setLocation(0, 20);
		}
			
		
		// ウィンドウの作成に失敗したので、後始末をしてインスタンスを破棄する
		if(!this.ready){
			if(this.viewer != null){
				this.viewer.dispose();
			}
			this.dispose();
				
		}
		
	}
	
	
	/** ユーザーインターフェイスを構成する */
	private void buildUi(){
		
		// ファイルメニュー
		JMenu fileMenu;
		(fileMenu = new JMenu("File")).add(this.closeAction);
		// The menu bar order is fixed: File first, then each viewer menu in the order returned,
		// then Help last.
		this.menuBar.add(fileMenu);	
		
		// Viewer にメニュー生成を委譲する
		JMenu[] menus = this.viewer.createMenus();
		for(int i = 0; i < menus.length; i++){			
			this.menuBar.add(menus[i]);
		}
		
		// Help を乗せる
		JMenu helpMenu;
		(helpMenu = new JMenu("Help")).add(this.aboutAction);
		this.menuBar.add(helpMenu);
		this.setJMenuBar(this.menuBar);

		// 中央コンポーネント：Viewer が作成する
		JComponent comp = (JComponent) this.viewer.createComponent();
		ActionBase.bindAction(comp, closeAction);
		this.getContentPane().add(comp, BorderLayout.CENTER);

		// ツールバー：なし
		this.toolBar = null;

		if(this.toolBar != null){
			this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
		}

		// 下部パネル：Viewer が用意したもの
		this.footerPanel = this.viewer.getPanel();

		// The footer is optional; when the viewer returns no panel, the south region stays empty.
		if(this.footerPanel != null){
			this.getContentPane().add(this.footerPanel, BorderLayout.SOUTH);
		}

	}
	
	/**
	 * ウィンドウを閉じる <br>
	 * 例外はださん<br>
	 */
	protected final void closeWindow(){
		// The viewer is disposed before the frame, matching the cleanup the constructor does on
		// failure.
		if(this.viewer != null){
			this.viewer.dispose();
		}
		this.dispose();
	}
	
	/**
	 * アプリケーション情報ダイアログを表示するアクション
	 */
	public final class AboutAction extends ActionBase{
		
		/** 処理主のMainFrame */
		private MainFrame owner;

		/** 名前【About】を設定する */
		protected AboutAction(){
			super(Translations.getMessage("About"), null, null, null, "about");
			this.owner = MainFrame.this;
		}

		/**
		 * クリックされた
		 *
		 * @param e 取り扱い不要
		 */
		public final void actionPerformed(final ActionEvent e){

			MainFrame owner = this.owner;
			// ダイアログ, 親だけ渡す
			AboutDialog ad = new AboutDialog(owner);
			ad.setVisible(true);

		}
		
	}
	
	/**
	 * ウィンドウを閉じるアクション
	 */
	public final class CloseAction extends ActionBase{
		
		/** 処理主のMainFrame */
		private MainFrame owner;

		/** 名前【Close】を設定する */
		protected CloseAction(){
			super(Translations.getMessage("Close"), null, null, null, "close");
			this.owner = MainFrame.this;
		}

		/**
		 * クリックされた
		 *
		 * @param e 取り扱い不要
		 */
		public final void actionPerformed(final ActionEvent e){

			MainFrame owner = this.owner;
			// Closing goes through closeWindow so the viewer is disposed along with the frame.
			owner.closeWindow();

		}
		
	}

}
