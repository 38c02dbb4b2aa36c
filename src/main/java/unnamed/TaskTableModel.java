/*
 * Tracks groups of transfer jobs as tasks keyed by an integer id, with dependency links between
 * tasks. Each task counts its jobs still outstanding; releaseTask lowers that count and drops the
 * task at zero, and hasRunnableDependency prunes finished dependencies while checking whether one
 * is still pending. New ids come from a counter kept above every id in use, and an added task
 * whose id is taken is renumbered, with the change recorded in remappedIds.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TaskTableModel extends DefaultTableModel {
   private static Log log;
   Hashtable<Integer, GroupTransfer> tasks;
   /**
    * Kept greater than every id handed out by newTask or accepted by addTask.
    */
   private int nextTaskId;
   Hashtable remappedIds;

   public TaskTableModel() {
      this.tasks = new Hashtable();
      this.nextTaskId = 0;
      this.remappedIds = new Hashtable();
   }

   public final synchronized void addTask(GroupTransfer task) {
      if (task.taskId == null) {
         log.error("Error task item");
      } else {
         // Example: with nextTaskId 8, adding a task with the existing id 7 renames it to 8,
         // records 7 to 8 and moves the counter to 9; adding an unused id 12 instead moves the
         // counter to 13.
         if (this.tasks.containsKey(task.taskId)) {
            // the id is already taken: give the task a fresh one and remember the mapping
            Integer newId = new Integer(this.nextTaskId);
            ++this.nextTaskId;
            this.remappedIds.put(task.taskId, newId);
            task.taskId = newId;
         } else {
            if (task.taskId >= this.nextTaskId) {
               this.nextTaskId = task.taskId + 1;
            }
         }

         this.tasks.put(task.taskId, task);
      }
   }

   public final GroupTransfer getTask(Integer taskId) {
      return (taskId == null) ? null : (GroupTransfer)this.tasks.get(taskId);
   }

   public final synchronized void releaseTask(TransferJob job) {
      if (job != null && job.taskId != null) {
         GroupTransfer task;
         if ((task = (GroupTransfer)this.tasks.get(job.taskId)) == null) {
            throw new RuntimeException("Error! Task not found!");
         } else {
            // doneCount starts at the job count, so it is the number of jobs not yet released.
            int remaining = task.doneCount - 1;
            task.doneCount = remaining;
            if (task.doneCount <= 0) {
               this.tasks.remove(job.taskId);
            }

         }
      }
   }

   public final synchronized GroupTransfer createTask(TransferJob job, List<TransferJob> jobs, boolean subdirectories) {
      GroupTransfer task = this.newTask(jobs, (Integer)null);
      task.parent = job;
      this.linkTaskItem(job, task, subdirectories);
      return task;
   }

   private synchronized void linkTaskItem(TransferJob job, GroupTransfer task, boolean subdirectories) {
      task.subdirectories = subdirectories;
      // A job already in a task makes that task depend on the new one; otherwise the job is
      // wrapped in a new one-job task that depends on it, which also gives the job its id.
      if (job.taskId != null) {
         this.addDependency(job.taskId, task.taskId);
      } else {
         this.createChildTask(job, task.taskId);
      }

   }

   private synchronized void addDependency(Integer taskId, Integer dependencyId) {
      if (dependencyId != null) {
         GroupTransfer task;
         if ((task = (GroupTransfer)this.tasks.get(taskId)) == null) {
            throw new RuntimeException("Error! Task not found!");
         } else {
            if (!task.targetIds.contains(dependencyId)) {
               task.targetIds.add(dependencyId);
            }
         }
      }
   }

   public final synchronized boolean hasRunnableDependency(Integer taskId) {
      GroupTransfer task;
      if ((task = (GroupTransfer)this.tasks.get(taskId)) == null) {
         throw new RuntimeException("Error! Task not found!");
      } else {
         // drop finished or unknown dependencies until one still pending is found
         while(true) {
            // Example: targetIds [4, 5] with task 4 gone and task 5 at doneCount 2 removes 4 and
            // returns true; if task 5 were at 0, it would also leave the table and the result
            // would be false.
            if (0 >= task.targetIds.size()) {
               return false;
            }

            Integer dependencyId = (Integer)task.targetIds.get(0);
            GroupTransfer dependency;
            if ((dependency = (GroupTransfer)this.tasks.get(dependencyId)) == null) {
               task.targetIds.remove(0);
            } else {
               if (dependency.doneCount > 0) {
                  return true;
               }

               this.tasks.remove(dependency.taskId);
               task.targetIds.remove(0);
            }
         }
      }
   }

   private synchronized GroupTransfer createChildTask(TransferJob job, Integer dependencyId) {
      ArrayList jobs = new ArrayList();
      jobs.add(job);
      return this.newTask(jobs, dependencyId);
   }

   private synchronized GroupTransfer newTask(List jobs, Integer dependencyId) {
      if (jobs == null) {
         return null;
      } else {
         GroupTransfer task = new GroupTransfer();
         // An empty list yields a task with doneCount 0, which dependency checks treat as
         // finished.
         task.doneCount = jobs.size();
         task.totalCount = jobs.size();
         task.taskId = new Integer(this.nextTaskId);
         ++this.nextTaskId;

         for(int i = 0; i < jobs.size(); ++i) {
            TransferJob job = (TransferJob)jobs.get(i);
            // Each job moves into the new task, overwriting any id it had.
            job.taskId = task.taskId;
         }

         if (dependencyId != null) {
            task.targetIds.add(dependencyId);
         }

         this.tasks.put(task.taskId, task);
         return task;
      }
   }

   /**
    * Writes one line per task as id(dependency ids): outstanding count, in Hashtable order.
    */
   public final synchronized String toString() {
      StringBuffer buffer = new StringBuffer();
      String lineSeparator = System.getProperty("line.separator");
      Iterator iterator = this.tasks.values().iterator();

      while(iterator.hasNext()) {
         GroupTransfer task = (GroupTransfer)iterator.next();
         buffer.append(task.taskId);
         buffer.append("(");

         for(int i = 0; i < task.targetIds.size(); ++i) {
            buffer.append(task.targetIds.get(i));
            if (i < task.targetIds.size() - 1) {
               buffer.append(", ");
            }
         }

         buffer.append(")");
         buffer.append(": ");
         buffer.append(task.doneCount);
         if (iterator.hasNext()) {
            buffer.append(lineSeparator);
         }
      }

      return buffer.toString();
   }

   static {
      log = LogFactory.getLog(QueueModel.class);
   }
}
