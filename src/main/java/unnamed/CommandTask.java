/*
 * A TimerTask that, when its Timer fires, hands the stored command and displayable to a
 * CommandListener, so a menu command can be delivered later from the timer's thread.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CommandTask extends TimerTask {
  private CommandListener listener=null;
  private Command command=null;
  private Displayable displayable=null;
  private Runnable action=null;
  
  public CommandTask(CommandListener listener, Command command, 
    Displayable displayable) {
    this.listener=listener;
    this.command=command;
    this.displayable=displayable;
  }

  public void run() {
    if (listener!=null) {
      // This call runs on the Timer's background thread, not the UI event thread.
      listener.commandAction(command, displayable);
    } else if (action!=null) {
      action.run();
    }
  }
}
