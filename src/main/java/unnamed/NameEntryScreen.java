/*
 * Collects a name of up to five characters by phone-keypad multi-tap entry, then hands control
 * back to the midlet when OK is pressed. keyPressed edits the shared buffer, while a thread
 * started in the constructor blinks the cursor every 300 ms and ends cycling on the last character
 * once a second passes without a key. Menu commands go through keyPressed using okKeyCode and
 * eraseKeyCode, and the first character is upper-cased each time the name has one character.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import cysavio.CysaVioMidlet;

public class NameEntryScreen extends Canvas 
  implements CommandListener, Runnable {

  private boolean cursorOn = true;
  private boolean running = true;
  /**
   * True while the last character can still be changed by pressing the same key again; run clears
   * it after one second without input.
   */
  private boolean editing = false;
  private StringBuffer name = new StringBuffer(5);
  /**
   * Mirrors name.length(); keyPressed keeps the two in step.
   */
  private int length;
  /**
   * Time of the last accepted key; run compares it with the clock to end cycling.
   */
  private long lastKeyTime = System.currentTimeMillis();
  private int lastKey;
  /**
   * Scratch value that returns to "!" after each use in keyPressed; it serves only to upper-case
   * the first character.
   */
  private String capitalizedName="!";
  private CysaVioMidlet midlet;
  public Command okCommand = new Command("OK", Command.SCREEN, 0);
  public Command eraseCommand = new Command("ERASE", Command.SCREEN, 0);
  /**
   * Raw key codes compared in keyPressed; commandAction feeds them in, so the menu commands and
   * these keys act the same.
   */
  public int okKeyCode = -6;
  public int eraseKeyCode = -7;

  public NameEntryScreen(CysaVioMidlet midlet) {
    this.midlet = midlet; 
    addCommand(okCommand);
    addCommand(eraseCommand);
    setCommandListener(this);
    // The blink thread starts at construction and loops until OK clears running.
    new Thread(this).start();
  }
  
  public final String getName() {
    return name.toString();
  }
  
  public void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      keyPressed(okKeyCode);
    } else if (c == eraseCommand) {
      keyPressed(eraseKeyCode);
    }
  }
  
  public void keyPressed(int keyCode) {
    if (keyCode == okKeyCode) {
      // Cleared first so the blink thread leaves its loop on its next pass.
      running = false;
      midlet.commandAction(CysaVioMidlet.continueCommand, null);
      return;
    } else if (keyCode == eraseKeyCode) {
      if (length > 0) {
        // Predecrement drops length and removes the last character in one step; erasing an empty
        // name does nothing.
        name.deleteCharAt(--length);
        editing = false;
        repaint();
      }
      return;
    }
    
    // The same key again while still editing cycles the last character instead of appending; 0 and
    // 1 have one symbol each, so repeating them appends another digit.
    if (length > 0 && editing && lastKey == keyCode && keyCode!=KEY_NUM0 && keyCode!=KEY_NUM1) {
      char original = name.charAt(length - 1);
      char newChar = original;
      switch (keyCode) {
      case KEY_NUM2:
      case KEY_NUM3:
      case KEY_NUM4:
      case KEY_NUM5:
      case KEY_NUM6:
      case KEY_NUM7:
      case KEY_NUM8:
      case KEY_NUM9:
        // cycle through the letters of the key, then its digit
        if (newChar == '2') {
          newChar = 'a';
        } else if (newChar == 'c' || newChar == 'C') {
          newChar = '2';
        } else if (newChar == '3') {
          newChar = 'd';
        } else if (newChar == 'f' || newChar == 'F') {
          newChar = '3';
        } else if (newChar == '4') {
          newChar = 'g';
        } else if (newChar == 'i' || newChar == 'I') {
          newChar = '4';
        } else if (newChar == '5') {
          newChar = 'j';
        } else if (newChar == 'l' || newChar == 'L') {
          newChar = '5';
        } else if (newChar == '6') {
          newChar = 'm';
        } else if (newChar == 'o' || newChar == 'O') {
          newChar = '6';
        } else if (newChar == '7') {
          newChar = 'p';
        } else if (newChar == 's' || newChar == 'S') {
          newChar = '7';
        } else if (newChar == '8') {
          newChar = 't';
        } else if (newChar == 'v' || newChar == 'V') {
          newChar = '8';
        } else if (newChar == '9') {
          newChar = 'w';
        } else if (newChar == 'z' || newChar == 'Z') {
          newChar = '9';
        } else {
          // Other letters step to the next one, so pressing 7 five times gives p, q, r, s, then
          // '7', and the next press gives 'p' again. The upper-case checks cover the first
          // character, which is kept upper case, so 'A' steps to 'B'.
          ++newChar;
        }
        break;
      }
      if (original != newChar) {
        name.setCharAt(length - 1, newChar);
      }
      lastKeyTime = System.currentTimeMillis();
    } else if (length < 5) {
      editing = true;
      switch (keyCode) {
      case KEY_NUM0:
        name.append('0');
        break;
      case KEY_NUM1:
        name.append('1');
        break;
      case KEY_NUM2:
        name.append('a');
        break;
      case KEY_NUM3:
        name.append('d');
        break;
      case KEY_NUM4:
        name.append('g');
        break;
      case KEY_NUM5:
        name.append('j');
        break;
      case KEY_NUM6:
        name.append('m');
        break;
      case KEY_NUM7:
        name.append('p');
        break;
      case KEY_NUM8:
        name.append('t');
        break;
      case KEY_NUM9:
        name.append('w');
        break;
      default:
        // Keys outside 0 to 9 append nothing; this decrement cancels the increment below, so
        // length still matches the buffer.
        --length;
        editing = false;
      }
      ++length;
      lastKeyTime = System.currentTimeMillis();
    }
    // Upper-cases the first character by swapping it through capitalizedName: for 'a' it becomes
    // "a", then "A", 'A' is taken as firstChar and replaced back by '!', leaving "!" for the next
    // key.
    if(length==1) {
      char newChar = name.charAt(0);
      capitalizedName = capitalizedName.replace('!', newChar);
      capitalizedName = capitalizedName.toUpperCase();
      char firstChar = capitalizedName.charAt(0);
      capitalizedName = capitalizedName.replace(firstChar, '!');
      name.setCharAt(0, firstChar);
    }
    // Remembered even for ignored keys, so a repeat is detected only on consecutive presses of one
    // key.
    lastKey = keyCode;
    repaint();
  }
  
  public void paint(Graphics g) {
    try {
      // Called on every repaint, so the backlight stays lit while the cursor keeps blinking.
      CysaVioMidlet.display.flashBacklight(30000);
      String text = "Name: " + name.toString();
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0xf0f0f0);
      int textWidth = g.getFont().stringWidth(text);
      if (cursorOn) {
        Font cursorFont = Font.getFont(Font.FACE_PROPORTIONAL,
          Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM); 
        g.drawString(text, 10, getHeight() / 2, Graphics.BASELINE | Graphics.LEFT);
        g.setFont(cursorFont);
        // redraw the last char underlined
        if (editing) {
          // "Name: " is six characters, so this index is the name's last character.
          char lastChar = text.charAt(6 + length - 1);
          // Draws the underlined font over the plain last character to mark it as still
          // changeable.
          g.drawChar(lastChar,
              10 + textWidth - cursorFont.charWidth(lastChar),
              getHeight() / 2,
              Graphics.BASELINE | Graphics.LEFT);
        } else {
          // When not editing, underlined blanks after the text mark where the next character goes.
          g.drawString("  ",
              10 + textWidth,
              getHeight() / 2,
              Graphics.BASELINE | Graphics.LEFT);
        }
        g.setFont(Font.getDefaultFont());
      } else {
        g.drawString(text, 10, getHeight() / 2, Graphics.BASELINE | Graphics.LEFT);
      }
      g.drawString("Enter your name:", getWidth()/2, 4, Graphics.HCENTER | Graphics.TOP);
    } catch (Exception ex) {
    }
  }
  
  public void run() {
    try {
      while (running) {
        if (editing && length <= 5) {
          long now = System.currentTimeMillis();
          // Math.abs treats a clock that moved backwards like elapsed time; a key 400 ms ago keeps
          // editing true, one 1200 ms ago clears it.
          if (Math.abs(now - lastKeyTime) < 1000) {
            editing = true;
          } else {
            editing = false;
          }
        }
        // Toggling every 300 ms makes the underline blink.
        cursorOn = !cursorOn;
        repaint();
        try {
          Thread.sleep(300);
        } catch (InterruptedException ex) {
        }
      }
    } catch (Exception ex) {
      // Any failure in the loop ends the thread and records "ram" in CysaVioCanvas.lastError.
      CysaVioCanvas.lastError = "ram";
    }
  }

}
