/*
 * Carries a viewer entry, a file and an argument list to a thread whose run builds a MainFrame and
 * shows it.
 */
package unnamed;

import java.util.List;

/**
 * メインウィンドウを作成し、構築に成功したら表示するスレッド<br>
 */
public final class MainWindowThread extends Thread{

	/** 表示対象 */
	private FileEntry config;

	/** メインウィンドウに渡す引数 */
	private List args;

	/** 使用する Viewer の登録情報 */
	private ViewerEntry entry;

	/**
	 * Constructor
	 */
	public MainWindowThread( ViewerEntry entry,
							 FileEntry config,
							 List args){
		this.entry = entry;
		this.config = config;
		this.args = args;

	}

	/**
	 * ウィンドウを作成して表示する
	 */
	public final void run(){

		MainFrame frame = new MainFrame(this.entry, this.config, this.args);
		// A frame that is not ready has already disposed itself, so it is never shown.
		if(frame.ready){
			frame.setVisible(true);
		}

	}
	
}
