/*
 * Defines a Swing action base whose constructor fills the standard Action properties, looking the
 * accelerator up from the command string, plus static helpers that register an action on a
 * component. Binding goes through the command key: the accelerator and an optional extra keystroke
 * both map to it in the InputMap, and it maps to the action in the ActionMap.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public abstract class ActionBase extends AbstractAction implements Action {
   private KeyStroke keyStroke;

   public ActionBase(String name, Icon icon, String description, Integer mnemonic, String command) {
      super(name, icon);
      this.putValue("ShortDescription", description);
      this.putValue("MnemonicKey", mnemonic);
      if (command != null) {
         this.putValue("AcceleratorKey", ProfileKeyBindings.getKeyStroke(command));
      }

      this.putValue("ActionCommandKey", command);
      this.putValue("LongDescription", description);
   }

   /**
    * The base version throws for any event, so a subclass that can be triggered must override it.
    */
   public void actionPerformed(ActionEvent event) {
      throw new RuntimeException("Not supported function!");
   }

   /**
    * Extra keystroke bound next to the accelerator; only bindings made after this call include it.
    */
   public final void setKeyStroke(KeyStroke keyStroke) {
      this.keyStroke = keyStroke;
   }

   public static void bindAction(JComponent component, ActionBase action) {
      bindActionToInputMap(component, action, 0);
   }

   /**
    * condition goes to getInputMap; bindAction passes 0, which is JComponent.WHEN_FOCUSED.
    */
   public static void bindActionToInputMap(JComponent component, ActionBase action, int condition) {
      InputMap inputMap;
      (inputMap = component.getInputMap(condition)).put((KeyStroke)action.getValue("AcceleratorKey"), action.getValue("ActionCommandKey"));
      if (action.keyStroke != null) {
         inputMap.put(action.keyStroke, action.getValue("ActionCommandKey"));
      }

      ActionMap actionMap;
      (actionMap = component.getActionMap()).put(action.getValue("ActionCommandKey"), action);
   }
}
