/*
 * Shows a progress bar with three text labels docked to its right. The labels are set by index
 * through setItemText and the bar through setProgress, which keeps the value within 0 to 100.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * プログレスバーと三つのラベルからなるステータスパネル
 */
public final class ProgressPanel extends javax.swing.JPanel{

	/** 番号で引くためのラベル一覧 */
	private List labels = new ArrayList();

	/** 三つのラベル */
	private JLabel item1Label;
	private JLabel item2Label;
	private JLabel item3Label;
	private JPanel labelPanel;
	private JProgressBar progressBar;
	public ProgressPanel(){
		super();
		// initComponents must come first because it creates the bar and labels and gives the
		// labels placeholder texts, which the lines below clear.
		initComponents();

		// 初期表示は空
		this.item1Label.setText("");
		this.item2Label.setText("");
		this.item3Label.setText("");

		// リスト構築
		this.labels.add(this.item1Label);
		this.labels.add(this.item2Label);
		this.labels.add(this.item3Label);

		this.progressBar.setStringPainted(false);
		this.progressBar.setMaximum(100);
		this.progressBar.setMinimum(0);
	}
	
	public final void setItemText(final int itemNo, final String text){

		// An index outside 0 to 2, such as 3 or -1, is ignored without error.
		if((itemNo >= 0) &&
		   (itemNo < this.labels.size())){
			// Labels are looked up by their position in the list: 0 is the first label, 1 the
			// second and 2 the third.
			JLabel tmp = (JLabel) this.labels.get(itemNo);
			tmp.setText(text);
		}

	}

	public final void setProgress(final double value){

		// The cast truncates toward zero, so 42.9 becomes 42 and -0.5 becomes 0.
		int aLocalValue = (int) value;

		// 範囲外は 0 として扱う
		if(aLocalValue < 0 || aLocalValue > 100){
			// Values past either end become 0 rather than being clamped, so 150.0 shows an empty
			// bar.
			aLocalValue = 0;
		}
		
		this.progressBar.setValue(aLocalValue);

	}

    /** コンポーネントを生成して配置する */
    private void initComponents(){
        this.progressBar = new JProgressBar();
        this.labelPanel = new JPanel();
        this.item1Label = new JLabel();
        this.item2Label = new JLabel();
        this.item3Label = new JLabel();

        this.setLayout(new BorderLayout());

        this.add(this.progressBar, BorderLayout.CENTER);

        this.labelPanel.setLayout(new GridBagLayout());

        this.item1Label.setHorizontalAlignment(SwingConstants.CENTER);
        this.item1Label.setText("Item1");
        this.item1Label.setBorder(BorderFactory.createEtchedBorder());
        this.item1Label.setPreferredSize(new Dimension(80, 18));
        // Each label gets a fixed 80x18 preferred size, an etched border and default grid
        // constraints.
        this.labelPanel.add(this.item1Label, new GridBagConstraints());

        this.item2Label.setHorizontalAlignment(SwingConstants.CENTER);
        this.item2Label.setText("Item2");
        this.item2Label.setBorder(BorderFactory.createEtchedBorder());
        this.item2Label.setPreferredSize(new Dimension(80, 18));
        this.labelPanel.add(this.item2Label, new GridBagConstraints());

        this.item3Label.setHorizontalAlignment(SwingConstants.CENTER);
        this.item3Label.setText("Item3");
        this.item3Label.setBorder(BorderFactory.createEtchedBorder());
        this.item3Label.setPreferredSize(new Dimension(80, 18));
        this.labelPanel.add(this.item3Label, new GridBagConstraints());

        this.add(this.labelPanel, BorderLayout.EAST);

    }



}
