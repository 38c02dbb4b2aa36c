/*
 * Modal dialog for setting when the selected items are scheduled: a start date and time, plus an
 * optional repeat count and unit. The constructor fills the spinners from the given schedule or
 * the current time, lays out the controls, sets the check boxes and syncs enabled states. OK
 * merges the date spinner's day with the time spinner's clock into a start time. It stores a new
 * Schedule, or null when scheduling is off, and sets confirmed. Cancel only disposes, so confirmed
 * stays false and schedule keeps the value passed in; callers read both fields after the modal
 * dialog returns.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

public final class ScheduleDialog
extends JDialog
{
	/**
	 * This calendar is used only to set the first value of the two date spinner models.
	 */
	private Calendar calendar = new GregorianCalendar();
	private SpinnerDateModel dateModel;
	private SpinnerDateModel timeModel;
	private SpinnerNumberModel repeatModel;
	/**
	 * Only the OK button sets this flag, and it does so even when scheduling is switched off.
	 */
	public boolean confirmed = false;
	public Schedule schedule = null;
	private JButton cancelButton;
	private JButton okButton;
	private JCheckBox recurrenceCheckBox;
	private JCheckBox scheduleCheckBox;
	private JComboBox unitComboBox;
	private JLabel dateHintLabel;
	private JLabel spacerLabel;
	private JLabel spacerLabel2;
	private JLabel iconLabel;
	private JLabel repeatLabel;
	private JLabel startLabel;
	private JLabel timeHintLabel;
	private JPanel buttonPanel;
	private JSpinner dateSpinner;
	private JSpinner repeatSpinner;
	private JSpinner timeSpinner;


	/**
	 * A null schedule, an interval of zero or less, or a startTime of -1 each falls back to the
	 * defaults: interval 1 and the current time.
	 */
	public ScheduleDialog(Frame parent,	Schedule s)
	{
		super(parent, Translations.getMessage("Scheduling Properties"), true);
		schedule = s;

		final ScheduleDialog self = this;

		int interval = 1;
		Date startDate = null;

		if (schedule != null)
		{
			if (schedule.interval > 0)
				interval = schedule.interval;

			if (schedule.startTime != -1)
				startDate = new Date(schedule.startTime);
		}

		if (startDate == null) {
			startDate = new Date(System.currentTimeMillis());
		}

		calendar.setTime(startDate);

		// Both models start at the same instant and have no minimum or maximum. The DATE and
		// HOUR_OF_DAY step fields choose which unit the spinner arrows change.
		dateModel = new SpinnerDateModel(calendar.getTime(), null, null, Calendar.DATE);
		timeModel = new SpinnerDateModel(calendar.getTime(), null, null, Calendar.HOUR_OF_DAY);
		// The repeat count runs from 1 to Integer.MAX_VALUE in steps of 1, so zero or negative
		// intervals cannot be entered.
		repeatModel = new SpinnerNumberModel(interval, 1, Integer.MAX_VALUE, 1);

		ButtonGroup buttonGroup1 = new ButtonGroup();
		scheduleCheckBox = new JCheckBox();
		startLabel = new JLabel();
		timeSpinner = new JSpinner();
		recurrenceCheckBox = new JCheckBox();
		repeatSpinner = new JSpinner();
		spacerLabel = new JLabel();
		spacerLabel2 = new JLabel();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		dateSpinner = new JSpinner();
		repeatLabel = new JLabel();
		unitComboBox = new JComboBox();
		dateHintLabel = new JLabel();
		timeHintLabel = new JLabel();
		iconLabel = new JLabel();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new GridBagLayout());
		// Control labels come from this resource bundle, while the title and unit names come from
		// Translations.
		ResourceBundle res = ResourceBundle.getBundle("resources/bundle/strings");
		scheduleCheckBox.setText(res.getString("Schedule_the_selected_items"));
		scheduleCheckBox.setMargin(new Insets(0, 0, 0, 0));
		scheduleCheckBox.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				self.updateEnabledState();
			}
		});

		// The grid has the icon in column 0 and the check boxes and spacer labels in column 1, so
		// rows 1 and 4 are indented. Columns 2 to 4 hold the label, value and unit or time, and
		// the button panel spans row 6.
		GridBagConstraints gbc3 = new GridBagConstraints();
		gbc3.gridx = 1;
		gbc3.gridy = 0;
		gbc3.gridwidth = 4;
		gbc3.anchor = GridBagConstraints.WEST;
		gbc3.insets = new Insets(6, 6, 3, 6);
		getContentPane().add(scheduleCheckBox, gbc3);
		startLabel.setText(res.getString("Start_on"));
		GridBagConstraints gbc5 = new GridBagConstraints();
		gbc5.gridx = 2;
		gbc5.gridy = 1;
		gbc5.fill = GridBagConstraints.HORIZONTAL;
		gbc5.anchor = GridBagConstraints.WEST;
		gbc5.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(startLabel, gbc5);
		timeSpinner.setModel(timeModel);
		timeSpinner.setPreferredSize(new Dimension(100, 20));
		GridBagConstraints gbc6 = new GridBagConstraints();
		gbc6.gridx = 4;
		gbc6.gridy = 1;
		gbc6.insets = new Insets(3, 3, 3, 6);
		getContentPane().add(timeSpinner, gbc6);
		recurrenceCheckBox.setText(res.getString("Enable_recurrence"));
		recurrenceCheckBox.setMargin(new Insets(0, 0, 0, 0));
		recurrenceCheckBox.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				self.updateEnabledState();
			}
		});

		GridBagConstraints gbc7 = new GridBagConstraints();
		gbc7.gridx = 1;
		gbc7.gridy = 3;
		gbc7.gridwidth = 4;
		gbc7.anchor = GridBagConstraints.WEST;
		gbc7.insets = new Insets(3, 6, 3, 3);
		getContentPane().add(recurrenceCheckBox, gbc7);
		repeatSpinner.setModel(repeatModel);
		repeatSpinner.setPreferredSize(new Dimension(100, 20));
		GridBagConstraints gbc8 = new GridBagConstraints();
		gbc8.gridx = 3;
		gbc8.gridy = 4;
		gbc8.anchor = GridBagConstraints.EAST;
		gbc8.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(repeatSpinner, gbc8);
		spacerLabel.setText("       ");
		GridBagConstraints gbc9 = new GridBagConstraints();
		gbc9.gridx = 1;
		gbc9.gridy = 4;
		gbc9.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(spacerLabel, gbc9);
		spacerLabel2.setText("     ");
		GridBagConstraints gbc10 = new GridBagConstraints();
		gbc10.gridx = 1;
		gbc10.gridy = 1;
		gbc10.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(spacerLabel2, gbc10);
		okButton.setText(res.getString("ok"));
		okButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				self.confirmed = true;

				Date date = (Date)dateSpinner.getValue();
				Date time = (Date)timeSpinner.getValue();

				// The date spinner value supplies the day and the time spinner supplies hours,
				// minutes and seconds. For example, day D with any clock, combined with a time of
				// 14:30:15, gives D at 14:30:15; milliseconds come from the date value.
				Calendar startCal = new GregorianCalendar();
				Calendar timeCal = new GregorianCalendar();

				startCal.setTime(date);
				timeCal.setTime(time);

				startCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
				startCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
				startCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));

				// The incoming schedule is always replaced, so leaving scheduling unchecked
				// returns null.
				schedule = null;

				if (self.scheduleCheckBox.isSelected())
				{
					self.schedule = new Schedule();
					self.schedule.startTime = startCal.getTime().getTime();
					// enabled holds the recurrence check box, not whether scheduling is on; a
					// schedule with recurrence off still keeps its start time.
					self.schedule.enabled = self.recurrenceCheckBox.isSelected();
					self.schedule.interval = ((Integer)self.repeatSpinner.getValue());
					// The unit is stored as the combo index minus one. Minutes at index 0 becomes
					// -1, Hours becomes 0, and so on up to Years as 4. The constructor adds the
					// one back when it loads a schedule.
					self.schedule.intervalType = self.unitComboBox.getSelectedIndex()-1;
				}

				AppResources appRes = AppResources.getInstance();
				appRes.filePanel.repaintVisible();
				self.dispose();
			}
		});
		buttonPanel.add(okButton);
		cancelButton.setText(res.getString("cancel"));

		cancelButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				self.dispose();
			}
		});

		buttonPanel.add(cancelButton);
		GridBagConstraints gbc13 = new GridBagConstraints();
		gbc13.gridx = 0;
		gbc13.gridy = 6;
		gbc13.gridwidth = 5;
		gbc13.insets = new Insets(5, 8, 8, 8);
		getContentPane().add(buttonPanel, gbc13);
		dateSpinner.setModel(dateModel);
		dateSpinner.setPreferredSize(new Dimension(100, 20));
		GridBagConstraints gbc14 = new GridBagConstraints();
		gbc14.gridx = 3;
		gbc14.gridy = 1;
		gbc14.fill = GridBagConstraints.HORIZONTAL;
		gbc14.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(dateSpinner, gbc14);
		repeatLabel.setText(res.getString("Repeat_every"));
		GridBagConstraints gbc15 = new GridBagConstraints();
		gbc15.gridx = 2;
		gbc15.gridy = 4;
		gbc15.fill = GridBagConstraints.HORIZONTAL;
		gbc15.anchor = GridBagConstraints.WEST;
		gbc15.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(repeatLabel, gbc15);
		// The order of these six units fixes the index-to-intervalType mapping used when saving
		// and when loading.
		unitComboBox.setModel(new DefaultComboBoxModel(new String[] {
					Translations.getMessage("Minutes"),
					Translations.getMessage("Hours"),
					Translations.getMessage("Days"),
					Translations.getMessage("Weeks"),
					Translations.getMessage("Months"),
					Translations.getMessage("Years")
			}));
		GridBagConstraints gbc16 = new GridBagConstraints();
		gbc16.gridx = 4;
		gbc16.gridy = 4;
		gbc16.anchor = GridBagConstraints.WEST;
		gbc16.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(unitComboBox, gbc16);
		dateHintLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dateHintLabel.setText("(DD/MM/YYYY)");
		GridBagConstraints gbc17 = new GridBagConstraints();
		gbc17.gridx = 3;
		gbc17.gridy = 2;
		gbc17.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(dateHintLabel, gbc17);
		timeHintLabel.setHorizontalAlignment(SwingConstants.CENTER);
		timeHintLabel.setText("(HH:MM:SS)");
		GridBagConstraints gbc20 = new GridBagConstraints();
		gbc20.gridx = 4;
		gbc20.gridy = 2;
		gbc20.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(timeHintLabel, gbc20);
		iconLabel.setIcon(AppResources.proIcon);
		GridBagConstraints gbc21 = new GridBagConstraints();
		gbc21.gridx = 0;
		gbc21.gridy = 0;
		gbc21.insets = new Insets(6, 3, 3, 0);
		getContentPane().add(iconLabel, gbc21);

		pack();

		// The spinners get editors with a day-first date pattern and a 24-hour time pattern,
		// matching the two hint labels.
		dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd/MM/yyyy"));
		timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "HH:mm:ss"));

		// The unit is selected only for an incoming schedule. Otherwise the combo model keeps its
		// first item, Minutes, selected.
		if (schedule != null)
		{
			scheduleCheckBox.setSelected(true);
			recurrenceCheckBox.setSelected(schedule.enabled);
			unitComboBox.setSelectedIndex(schedule.intervalType+1);
		}
		else
		{
			scheduleCheckBox.setSelected(false);
			recurrenceCheckBox.setSelected(false);
		}

		// This call is needed because the check-box listeners fire only on user action, so without
		// it the first enabled states would not match the boxes set above.
		updateEnabledState();
		DialogUtils.center(parent, this);
	}


	/**
	 * With scheduling off, every control except the schedule check box is disabled. With it on,
	 * the start controls and the recurrence box are enabled, and the repeat spinner, unit combo
	 * and label follow the recurrence box. Values are never cleared, so they return when a box is
	 * checked again.
	 */
	private void updateEnabledState()
	{
		if (!scheduleCheckBox.isSelected())
		{
			dateSpinner.setEnabled(false);
			timeSpinner.setEnabled(false);
			recurrenceCheckBox.setEnabled(false);
			repeatSpinner.setEnabled(false);
			unitComboBox.setEnabled(false);
			repeatLabel.setEnabled(false);
			startLabel.setEnabled(false);

			dateHintLabel.setEnabled(false);
			timeHintLabel.setEnabled(false);
			return;
		}

		dateSpinner.setEnabled(true);
		timeSpinner.setEnabled(true);
		startLabel.setEnabled(true);
		dateHintLabel.setEnabled(true);
		timeHintLabel.setEnabled(true);
		recurrenceCheckBox.setEnabled(true);

		if (recurrenceCheckBox.isSelected())
		{
			repeatSpinner.setEnabled(true);
			unitComboBox.setEnabled(true);
			repeatLabel.setEnabled(true);
		}
		else
		{
			repeatSpinner.setEnabled(false);
			unitComboBox.setEnabled(false);
			repeatLabel.setEnabled(false);
		}
	}
}
