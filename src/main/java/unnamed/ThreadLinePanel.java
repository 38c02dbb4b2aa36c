/*
 * Draws a narrow vertical strip with one 2-pixel rectangle per thread item, placed at a height
 * proportional to the item's row among the file panel's rows and colored by its thread, plus a
 * filled marker for the queue's vertical scroll position. Painting stores each drawn item's line,
 * and the mouse handlers map the pointer back to a line to show that item's tooltip and select its
 * row in the queue table. items is set from outside; visibleItems is rebuilt on every paint and is
 * what hit testing searches.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadLinePanel extends JPanel implements MouseListener, MouseMotionListener {
   private static Log log;
   /**
    * The paint and hit-test code use these sizes as the literals 4 and 2.
    */
   public static final int THREAD_LINE_HEIGHT = 4;
   public static final int THREAD_RECT_HEIGHT = 2;
   Vector items = null;
   private Vector visibleItems = null;
   private Color lineColor;

   public ThreadLinePanel() {
      this.lineColor = new Color(192, 184, 131);
      this.addMouseListener(this);
      this.addMouseMotionListener(this);
   }

   private static int getScrollBarWidth() {
      JScrollPane scrollPane;
      JScrollBar scrollBar;
      if (AppResources.getInstance().bookmarkTree != null && (scrollPane = AppResources.getInstance().bookmarkTree.getScrollPane()) != null && (scrollBar = scrollPane.getVerticalScrollBar()) != null) {
         return scrollBar.getWidth();
      }

      return 0;
   }

   public void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      int lastThreadIndex = -1;
      this.visibleItems = new Vector();
      int scrollBarWidth = getScrollBarWidth();
      int scrollBarHeight = 0;
      JScrollPane scrollPane;
      JScrollBar scrollBar;
      if (AppResources.getInstance().bookmarkTree != null && (scrollPane = AppResources.getInstance().bookmarkTree.getScrollPane()) != null && (scrollBar = scrollPane.getHorizontalScrollBar()) != null) {
         scrollBarHeight = scrollBar.getHeight();
      }

      int rowCount;
      if ((rowCount = AppResources.getInstance().bookmarkTree != null ? AppResources.getInstance().filePanel.getRowCount() : 0) <= 0) {
         return;
      }

      int lineCount = (this.getHeight() - 2 * scrollBarWidth - scrollBarHeight) / 4;
      // line of the current scroll position of the queue
      int markerLine = (int)(lineCount * (AppResources.getInstance().bookmarkTree != null && (scrollPane = AppResources.getInstance().bookmarkTree.getScrollPane()) != null && (scrollBar = scrollPane.getVerticalScrollBar()) != null ? (double)scrollBar.getValue() / (double)scrollBar.getMaximum() : 0.0));
      // Without items, only the marker is drawn.
      if (this.items == null) {
         graphics.setColor(this.lineColor);
         graphics.drawRect(1, scrollBarWidth + 1 + 4 * markerLine, this.getWidth() - 3, 2);
         graphics.fillRect(1, scrollBarWidth + 1 + 4 * markerLine, this.getWidth() - 3, 2);
      } else {
         for(int i = 0; i < this.items.size(); ++i) {
            ThreadItem item;
            // Only an item that repeats the thread of the last kept item is dropped, so a thread
            // can appear again after another one.
            if ((item = (ThreadItem)this.items.get(i)).threadIndex == lastThreadIndex) {
               log.error("Thread index in the item list duplicated");
            } else {
               lastThreadIndex = item.threadIndex;
               this.visibleItems.add(item);
            }
         }

         Vector shownItems = this.visibleItems;
         int lastLine = -1;
         int markerReached = 0;
         int markerDrawn = 0;
         int line = -1;
         // While the queue controller is in status 2, no items are placed, leaving only the marker
         // fallback below.
         if (AppResources.getInstance().bookmarkTree != null && AppResources.getInstance().bookmarkTree.queueController.status != 2) {
            for(int i = 0; i < shownItems.size(); ++i) {
               ThreadItem item;
               line = (int)((double)((item = (ThreadItem)shownItems.get(i)).targetId * lineCount) / rowCount);
               // An item whose unadjusted line equals the marker line has its rectangle filled,
               // standing in for the marker.
               if (markerDrawn == 0 && line == markerLine) {
                  markerReached = 1;
               }

               if (line == lastLine) {
                  line = lastLine + 1;
               }

               // keep enough lines free for the remaining items
               if (lineCount - line < shownItems.size() - i) {
                  line = Math.max(lastLine + 1, lineCount - (shownItems.size() - i));
               }

               // An out-of-range line stops placement, so later items are neither drawn nor given
               // a new line.
               if (line >= lineCount || line < 0) {
                  System.out.println("Line out of rage: " + line);
                  break;
               }

               // Thread index -1 is drawn in white; any other negative index is skipped without
               // using a line.
               if (item.threadIndex == -1) {
                  graphics.setColor(Color.WHITE);
               } else {
                  if (item.threadIndex < 0) {
                     log.error("The thread index is not correct");
                     continue;
                  }

                  graphics.setColor(GlobalOptions.getInstance().getThreadColor(item.threadIndex));
               }

               item.line = line;
               lastLine = line;
               graphics.drawRect(1, scrollBarWidth + 1 + 4 * line, this.getWidth() - 3, 2);
               if (markerReached != 0 && markerDrawn == 0) {
                  graphics.fillRect(1, scrollBarWidth + 1 + 4 * line, this.getWidth() - 3, 2);
                  markerDrawn = 1;
               }

               // Once a drawn item lies past the marker line without having claimed it, the marker
               // is drawn in its own color.
               if (markerDrawn == 0 && line > markerLine) {
                  markerDrawn = 1;
                  graphics.setColor(this.lineColor);
                  graphics.drawRect(1, scrollBarWidth + 1 + 4 * markerLine, this.getWidth() - 3, 2);
                  graphics.fillRect(1, scrollBarWidth + 1 + 4 * markerLine, this.getWidth() - 3, 2);
               }
            }
         }

         // Falls back to a separate marker when no item drew it, provided the last computed line
         // is below the row count.
         if (markerDrawn == 0 && line < rowCount) {
            graphics.setColor(this.lineColor);
            graphics.drawRect(1, scrollBarWidth + 1 + 4 * markerLine, this.getWidth() - 3, 2);
            graphics.fillRect(1, scrollBarWidth + 1 + 4 * markerLine, this.getWidth() - 3, 2);
         }
      }
   }

   private ThreadItem findItemAt(Point point) {
      // Reverses the paint geometry: y = 104 with an inset of 15 gives (104 - 15) / 4 = 22, which
      // matches a rectangle drawn at 15 + 1 + 4 * 22.
      int line = (int)((point.getY() - (double)getScrollBarWidth()) / 4.0);
      Vector shownItems;
      // Searches the items kept by the last paint; before any paint with items, nothing is found.
      if ((shownItems = this.visibleItems) != null) {
         for(int i = 0; i < shownItems.size(); ++i) {
            ThreadItem item;
            if ((item = (ThreadItem)shownItems.get(i)).line == line) {
               return item;
            }
         }
      }

      return null;
   }

   public void mouseClicked(MouseEvent event) {
      ThreadItem item;
      if ((item = this.findItemAt(event.getPoint())) != null) {
         this.setToolTipText(item.tooltip);
         // Selects the queue row the item points at, then repaints the strip.
         IndexFormatter.selectRow(AppResources.getInstance().bookmarkTree.queueTable, item.targetId);
         this.repaint();
      }
   }

   public void mousePressed(MouseEvent event) {
   }

   public void mouseReleased(MouseEvent event) {
   }

   public void mouseEntered(MouseEvent event) {
      ThreadItem item;
      if ((item = this.findItemAt(event.getPoint())) != null) {
         this.setCursor(AppResources.handCursor);
         this.setToolTipText(item.tooltip);
      } else {
         this.setToolTipText("");
      }

   }

   public void mouseExited(MouseEvent event) {
      this.setCursor(AppResources.normalCursor);
      this.setToolTipText("");
   }

   public void mouseDragged(MouseEvent event) {
   }

   /**
    * Cursor and tooltip follow the item under the pointer and fall back to the normal cursor and
    * an empty tooltip.
    */
   public void mouseMoved(MouseEvent event) {
      ThreadItem item;
      if ((item = this.findItemAt(event.getPoint())) != null) {
         this.setCursor(AppResources.handCursor);
         this.setToolTipText(item.tooltip);
      } else {
         this.setCursor(AppResources.normalCursor);
         this.setToolTipText("");
      }

   }

   static {
      log = LogFactory.getLog(ThreadLinePanel.class);
   }
}
