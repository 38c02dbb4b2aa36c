/*
 * One marker on the thread line panel; line stays -1 until painted.
 */
package unnamed;

public final class ThreadItem {
   public int threadIndex = 0;
   public int targetId = 0;
   public String tooltip = null;
   public int line = -1;
}
