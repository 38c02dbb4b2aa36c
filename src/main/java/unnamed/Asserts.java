/*
 * Static helpers that log assertion failures and bug reports to one commons-logging log created
 * when the class loads.
 */
package unnamed;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Asserts {
   private static Log log;

   public static final void failAssertion(boolean condition) {
      log.error("Assertion failed!");
      AssertFailedException exception = new AssertFailedException();
      log.error(exception);
      throw exception;
   }

   public static void reportBugMessage(String message) {
      log.error("BUG! " + message);
      reportBug();
   }

   /**
    * Logs a new exception for its stack trace only; nothing is thrown.
    */
   public static void reportBug() {
      Exception exception = new Exception("BUG!");
      log.error(exception);
   }

   static {
      log = LogFactory.getLog(Asserts.class);
   }
}
