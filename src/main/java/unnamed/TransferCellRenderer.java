/*
 * Renders every cell of the transfer queue table from the TransferJob held in the row. It chooses
 * alignment, striped, thread or selection colours and the table font, then fills the cell by
 * column: status icon, direction icon, source, size, a progress bar, rate, remaining and elapsed
 * time, attempts, target and description. One JProgressBar is created lazily and returned for the
 * progress column, so it is shared by all rows and reconfigured on every call. Parent groups are
 * looked up through the QueueModel index, which the constructor's table must use as its model, and
 * any exception is logged while the label is returned as configured so far.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferCellRenderer extends DefaultTableCellRenderer {
	private static Log log = LogFactory.getLog(TransferCellRenderer.class);
	/**
	 * Created on the first render of the progress column and reused for every row after that.
	 */
	private JProgressBar progressBar = null;	
	private Color stripeColor = new Color(243, 246, 250);
	private JTable table;
	
	TransferCellRenderer(JTable table) {
		super();		
		this.table = table;
		setBorder(null);
	}
	
	/**
	 * Every text set on the label also becomes its tooltip; column branches that call
	 * setToolTipText afterwards replace it.
	 */
	public void setText(String value) {
		super.setText(value);
		setToolTipText(value);
	}
	
	/**
	 * Even rows use the table background and odd rows the stripe colour.
	 */
	private void setRowBackground(JTable table, int row) {
		if (row % 2 == 0) {
			setBackground(table.getBackground());
		} else {
			setBackground(stripeColor);
	}
	}
	
	/**
	 * Truncates a fraction to a whole percent, e.g. 0.678 becomes 67.
	 */
	private static int toPercent(double value) {
		value = value * 100D;		
		return (int) value;
	}
	
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		
		try {
			
			// The cast runs before the null check; a null value casts without error and produces
			// an empty cell.
			TransferJob job = (TransferJob) value;
				
			if (value == null) {
				setIcon(null);
				setText("");
				return this;
			}
			
			GroupTransfer parent = null;		
			Integer parentId = ((TransferJob) job).taskId;
			if (parentId != null) {
				parent = ((QueueModel) this.table.getModel()).index.getTask(parentId);
			}			
			
			if (column == 3) {
				// size
				setHorizontalAlignment(SwingConstants.TRAILING);
			} else if (column == 1 || column == 0 || column == 6 || column == 7 || column == 8) { 
				setHorizontalAlignment(SwingConstants.CENTER);
			} else {
				setHorizontalAlignment(SwingConstants.LEADING);
			}
			
			// In column 0 of an unselected row, a thread index within the configured connection
			// count selects that thread's colour; every other cell is striped.
			if (!table.isRowSelected(row)) {
				
				if (column == 0) {
					setForeground(table.getForeground());
					short threadIndex = ((TransferJob) job).threadIndex;
					if (threadIndex >= 0 && threadIndex < GlobalOptions.getInstance().getConcurrentConnections()) {
						setBackground(GlobalOptions.getInstance().getThreadColor(threadIndex));
					} else {
						setRowBackground(table, row);
					}
				} else {
					setForeground(table.getForeground());
					setRowBackground(table, row);
				}
				
				
			} else {
				
				if (column == 0) {
					setForeground(table.getForeground());								
				} else {
					
					// When the table lacks focus and the bookmark tree's popup is not showing,
					// selected cells use the unfocused row colour instead of the selection
					// colours.
					if (!table.isFocusOwner() && AppResources.getInstance().bookmarkTree != null && !AppResources.getInstance().bookmarkTree.popupMenu.isShowing()) {
						setForeground(table.getForeground());
						setBackground(AppResources.tableRowUnfocusedColor);
					} else {
						setForeground(table.getSelectionForeground());
						setBackground(table.getSelectionBackground());
					}
				}
			}
			
			setFont(GlobalOptions.getInstance().getTablesFont());

			// The background set here overrides the one chosen above: a job at status 1 with a
			// thread index gets that thread's colour, any other job the plain table background.
			if (column == 0) {
		
				switch (job.status) {
					case 1: // transferring
						setIcon(AppResources.statusTransferringIcon);
						break;
					case 2: // queued
						if (((TransferJob) job).getSchedule() != null) {
							setIcon(AppResources.statusScheduledIcon);
						} else {
							setIcon(AppResources.statusQueuingIcon);
		}
						break;
					case 4: // failed
						setIcon(AppResources.statusFailIcon);
						break;
					default:
						setIcon(AppResources.statusFailIcon);
						break;
				}
				setText("");
				if (((TransferJob) job).status == 1 && ((TransferJob) job).threadIndex >= 0) {
					setToolTipText(((TransferJob) job).getDescription() + "; " + ((TransferJob) job).getStatusText());
					setBackground(GlobalOptions.getInstance().getThreadColor(((TransferJob) job).threadIndex));
				} else {
					setToolTipText(((TransferJob) job).getStatusText());
					setBackground(table.getBackground());
				}

			} else if (column == 2) {
		
				// When the job has no source, types 12 and 15 fall back to the source of the
				// parent's parent.
				if (((TransferJob) job).source != null) {
					setValue(((TransferJob) job).source);
				} else if (((TransferJob) job).type == 12 || ((TransferJob) job).type == 15) {
					// try to get source from parent
					if (parent != null && parent.parent != null) {
						setValue(((TransferJob) parent.parent).source);
					}
				}
	
			} else if (column == 1) {
		
				// Move jobs overlay the move marker on their direction arrow, while downloads with
				// a range and type 12 uploads get the child arrows instead.
				switch (((TransferJob) job).getJobDirection()) {
		
				case 0: // download
					
					if (((TransferJob) job).getRange() != null) {
						setIcon(AppResources.arrowDownChildIcon);						
					} else {
						if (((TransferJob) job).isMove()) {
							setIcon(DialogUtils.combineIcons(AppResources.arrowDownIcon, AppResources.arrowMoveFgIcon));
						} else {
							setIcon(AppResources.arrowDownIcon);
						}
					}
					
					break;
				case 1: // upload
					if (((TransferJob) job).type == 12) {					
						setIcon(AppResources.arrowUpChildIcon);
						
					} else {
						if (((TransferJob) job).isMove()) {
							setIcon(DialogUtils.combineIcons(AppResources.arrowUpIcon, AppResources.arrowMoveFgIcon));
						} else {
							setIcon(AppResources.arrowUpIcon);
						}
					}
					
					break;
				case 2: // local copy
					if (((TransferJob) job).isMove()) {
						setIcon(DialogUtils.combineIcons(AppResources.arrowLocalIcon, AppResources.arrowMoveFgIcon));
					} else {
						setIcon(AppResources.arrowLocalIcon);
					}
					break;
				case 3: // fxp
					if (((TransferJob) job).isMove()) {
						setIcon(DialogUtils.combineIcons(AppResources.arrowFxpIcon, AppResources.arrowMoveFgIcon));
					} else {
						setIcon(AppResources.arrowFxpIcon);
					}
					break;
				case 4: // sync
					setIcon(AppResources.arrowSyncIcon);
					break;
				case 5: // delete
					setIcon(AppResources.dirDeleteIcon);
					break;
				default:
					setIcon(AppResources.chmodIcon);
					break;
				
				}
				setText("");
				setToolTipText(((TransferJob) job).getDescription());
		
			} else if (column == 9) {
		
				setIcon(null);
				
				// Type 12 shows the target path of the parent's parent; delete jobs and jobs
				// without a target stay blank.
				if (((TransferJob) job).type == 12) {
					if (parent != null && parent.parent != null) {
						if (((TransferJob) parent.parent).target != null) {
							setValue(((TransferJob) parent.parent).target.getDisplayPath());
						}
					}
				} else if (((TransferJob) job).target == null || ((TransferJob) job).isDeleteType()) {
					setText("");					
				} else {
					setText(((TransferJob) job).target.getDisplayPath());
				}
		
			} else if (column == 10) {
		
				setIcon(null);
				setText(((TransferJob) job).getDescription());
		
			} else if (column == 4) {
		
				if (progressBar == null) {
					progressBar = new JProgressBar();
					progressBar.setStringPainted(true);
					progressBar.setMinimum(0);
					progressBar.setMaximum(100);
					progressBar.setBackground(table.getBackground());
				}
				
				// For direction 3 at status 1 the bar shows the percent followed by "->"; type 13
				// jobs show the parent group's progress, or 0 without a parent.
				short direction = ((TransferJob) job).getJobDirection();
				
				if (((TransferJob) job).status == 1 && direction == 3) {				
					if (!table.isRowSelected(row)) {
						progressBar.setBorderPainted(false);
					} else {
						progressBar.setBorderPainted(true);
					}
					
					if (((TransferJob) job).status == 1) {
						progressBar.setValue(toPercent(((TransferJob) job).getProgress((QueueModel) table.getModel())));
						progressBar.setString(progressBar.getValue() + "%->");
						return progressBar;
					} else {
						progressBar.setValue(toPercent(((TransferJob) job).getProgress((QueueModel) table.getModel())));
						progressBar.setString(null);
						return progressBar;
					}
				} else {
					if (!table.isRowSelected(row)) {
						progressBar.setBorderPainted(false);
					} else {
						progressBar.setBorderPainted(true);
					}
					
					if (((TransferJob) job).type == 13) {
						if (parent != null) {
							progressBar.setString(null);
							progressBar.setValue(toPercent(parent.getProgress((QueueModel) table.getModel())));
						} else {
							progressBar.setString(null);
							progressBar.setValue(0);
						}
					} else {
						
						// An upload at status 1 with no bytes moved returns the bar without
						// setting a new percent: type 12 is reset to 0, object-store targets show
						// a translated preparing label, and any other target keeps the bar's
						// current value and string.
						if (((TransferJob) job).status == 1 && direction == 1
								&& ((TransferJob) job).transferredBytes == 0 && ((TransferJob) job).baseOffset == 0) {
							if (((TransferJob) job).type == 12) {
								progressBar.setValue(0);
								return progressBar;
							}
							
							if (((TransferJob) job).target.getSite().isObjectStore()) {
								progressBar.setString(Translations.getMessage("preparing"));
								progressBar.setValue(0);
							}
							
							return progressBar;
						}
						
						// Glacier targets at status 1 in direction 2 show a translated archiving
						// label instead of a percentage.
						if (((TransferJob) job).status == 1 && direction == 2) {
							if (((TransferJob) job).target.isGlacier()) {
								progressBar.setString(Translations.getMessage("archiving"));
								progressBar.setValue(0);
								return progressBar;
							}
							
						}
						
						if (((TransferJob) job).status == 1) {
						}
						
						progressBar.setString(null);
						progressBar.setValue(toPercent(((TransferJob) job).getProgress((QueueModel) table.getModel())));
						
					}
				}
				
				return progressBar;
				
			} else if (column == 5) {
		
				setIcon(null);
		
				if (((TransferJob) job).status == 1) {
		
					double ratio;
					
					// Rate is bytes moved since baseOffset divided by startTime minus
					// elapsedMillis, times 1000; e.g. 2,000,000 bytes over 4000 gives 500,000 per
					// second. A zero elapsedMillis yields -1, shown blank, and direction 3 jobs
					// are also blank.
					if (((TransferJob) job).elapsedMillis == 0) {
						ratio = -1;
					} else {
						double elapsed = ((TransferJob) job).transferredBytes - ((TransferJob) job).baseOffset;
						double time = ((TransferJob) job).startTime - ((TransferJob) job).elapsedMillis;
						ratio = (time == 0 ? 0 : ((elapsed / time) * 1000));
					}
		
					if (ratio < 0 || ((TransferJob) job).getJobDirection() == 3) {
						setText("");
					} else {
						setText(IndexFormatter.formatSize(Math.round(ratio))	+ "/s");
					}
				} else {
					setText("");
				}
			} else if (column == 7) {
				
				setIcon(null);		
		
				if (((TransferJob) job).status == 1 && ((TransferJob) job).elapsedMillis != 0) {					
	
					long time;
					// Elapsed time is startTime minus elapsedMillis, using the current clock when
					// startTime is not positive; a negative result shows blank, others are
					// formatted after dividing by 1000.
					if(((TransferJob) job).startTime <= 0) {
						time = System.currentTimeMillis() - ((TransferJob) job).elapsedMillis;
					} else {
						time = ((TransferJob) job).startTime	- ((TransferJob) job).elapsedMillis;
					}
		
					if (time < 0) {
						setText("");
					} else {
						setText(IndexFormatter.formatTime((double) time / (double) 1000));
				}
				} else {
					setText("");
			}
			} else if (column == 6) {
				
				setIcon(null);		
				
				if (((TransferJob) job).status == 1) {
					// Remaining time is remaining bytes divided by 1000, times startTime minus
					// elapsedMillis, divided by lastReportedBytes; e.g. 500,000 left, 4000 and
					// 2,000,000 gives 500 × 4000 / 2,000,000 = 1. A zero lastReportedBytes or
					// negative span shows blank.
					long speed = ((TransferJob) job).lastReportedBytes;						
					if (speed != 0) {						
						long time = ((TransferJob) job).startTime - ((TransferJob) job).elapsedMillis;
						
						if (time < 0) {
							setText("");
						} else {
							long size = ((TransferJob) job).getTotalSize((QueueModel) table.getModel());
							long remaining = size - ((TransferJob) job).transferredBytes;
							
							double ratio = ((remaining / (double) 1000) * time) / speed;
							setText(IndexFormatter.formatTime(ratio));
		}
					} else {
						setText("");
		}
				} else {
					setText("");
		}				
		
			} else if (column == 3) {
		
				setIcon(null);
				long size;
				// A total size of -1 is shown blank.
				if ((size = ((TransferJob) job).getTotalSize((QueueModel) table.getModel())) == -1) {
										
					setText("");
					
				} else {
					setText(IndexFormatter.formatSize(size));
				}
			} else if (column == 8) {
				
				setIcon(null);		
				int attempts = ((TransferJob) job).attempts;
		
				// Attempts appear only when above zero.
				if (attempts > 0) {
					setText(String.valueOf(attempts));
				} else {
					setText("");
				}
		
			} else {
				setValue(value);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return this;
	}

	/**
	 * For FtpFile, type 0 gets an icon looked up by name, plain files the default file icon and
	 * anything else an icon for the file itself; FileEntry gets its chooser icon; other values use
	 * the default label rendering.
	 */
	public void setValue(Object value) {
		setIcon(null);
		if (value instanceof FtpFile) {			
			String text = ((FtpFile) value).getDisplayName();
			String key = ((FtpFile) value).getName();
			
			setText(text);
			Icon icon = null;			
			if(((FtpFile) value).getType() == 0) {
				icon = AppResources.getInstance().getChooserHelper().getIconForName(key);
			} else if(((FtpFile) value).isFile()) {
				icon = AppResources.getInstance().getChooserHelper().getDefaultFileIcon();
			} else {
				icon = AppResources.getInstance().getChooserHelper().getIcon((FtpFile) value);
			}			
			setIcon(icon);
			
		} else if (value instanceof FileEntry) {
			String text = ((FileEntry) value).getDisplayName();
			FileEntry entry = (FileEntry) value;
			setText(text);
			setIcon(AppResources.getInstance().getChooserHelper().getIcon(entry));
			
		} else {
			super.setValue(value);
		}
	}
}
