/*
 * Shows a title and a page of rows on a canvas. The rows are either label and value strings taken
 * two to a row, or lines that setText wraps to the page width. topIndex picks the first row drawn,
 * and getCount gives how many scroll positions there are so that the last one ends on the last
 * row. paint draws the title and as many rows as fit. keyPressed passes keys to the IntListener,
 * soft keys and digits as raw codes and every other key as a game action.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cysavio.CysaVioMidlet;

/**
 * A titled page of rows: strings in pairs, a label and its value to a row,
 * or a text wrapped to the screen width. The top index scrolls it and every
 * key goes to the IntListener.
 */
public class ListScreen extends Canvas {

  public int marginX = 4;
  public int topOffset = 0;
  public int backgroundColor = 0x000000;
  public int textColor = 0x000000;
  /**
   * Subtracted from the font height, so a positive gap packs rows closer together and a negative
   * one spreads them apart.
   */
  public int lineGap = 0;
  /**
   * paint reads this directly; a value past the last row draws no rows at all.
   */
  public int topIndex = 0;
  /**
   * These codes go to the listener unchanged; the defaults -6 and -7 cannot match a game action
   * value, because those are never negative.
   */
  public int selectKeyCode = -6;
  public int cancelKeyCode = -7;
  /**
   * A value of -1 makes setText, getVisibleRows and paint use the canvas size instead.
   */
  private int areaWidth = -1;
  private int areaHeight = -1;
  private String title;
  private String[] rows;
  private boolean pairs;
  private IntListener intListener;

  public ListScreen(Image topImage, Image bottomImage, Image arrowImage,
      String title, String[] rows, boolean pairs, Command okCommand,
      Command cancelCommand, int selectedIndex) {
    this.title = title;
    this.rows = rows;
    this.pairs = pairs;
    topIndex = selectedIndex;
  }

  public ListScreen(Image topImage, Image bottomImage, Image arrowImage,
      String title, String text, boolean pairs, Command okCommand,
      Command cancelCommand) {
    this.title = title;
    setText(text);
  }

  /** areaWidth and areaHeight of -1 reach to the screen's edge. */
  public ListScreen(int marginX, int topOffset, int areaWidth, int areaHeight,
      Image topImage, Image bottomImage, Image arrowImage, String title,
      String text, int selectedIndex, Command okCommand, Command cancelCommand) {
    // The margin and the area are stored before setText runs, because setText measures the wrap
    // width from them.
    this.marginX = marginX;
    this.topOffset = topOffset;
    this.areaWidth = areaWidth;
    this.areaHeight = areaHeight;
    this.title = title;
    setText(text);
    topIndex = selectedIndex;
  }

  /** Wraps the text, at spaces and line breaks, to the width of the page. */
  public void setText(String text) {
    Font font = Font.getDefaultFont();
    // For example, a 176-pixel canvas with the default margin of 4 wraps at 168 pixels.
    int width = (areaWidth < 0 ? getWidth() : areaWidth) - 2 * marginX;
    Vector lines = new Vector();
    String line = "";
    int start = 0;
    // The <= lets the loop take one more, empty word at the very end, so empty text gives a single
    // empty row and "a\n" gives the rows "a" and "".
    while (start <= text.length()) {
      int end = start;
      while (end < text.length() && text.charAt(end) != ' '
          && text.charAt(end) != '\n') {
        end++;
      }
      String word = text.substring(start, end);
      String joined = line.length() == 0 ? word : line + " " + word;
      // A word starts a new line only when the current line already holds text, so a single word
      // wider than the page stays whole on a line of its own.
      if (line.length() > 0 && font.stringWidth(joined) > width) {
        lines.addElement(line);
        line = word;
      } else {
        line = joined;
      }
      // A line break or the end of the text closes the line, so "a b\nc" gives the rows "a b" and
      // "c".
      if (end == text.length() || text.charAt(end) == '\n') {
        lines.addElement(line);
        line = "";
      }
      start = end + 1;
    }
    rows = new String[lines.size()];
    lines.copyInto(rows);
    pairs = false;
  }

  public void setIntListener(IntListener intListener) {
    this.intListener = intListener;
  }

  private int getLineHeight() {
    return Font.getDefaultFont().getHeight() - lineGap;
  }

  private int getRowCount() {
    // An odd count leaves the last row with a label only: five strings give three rows.
    return pairs ? (rows.length + 1) / 2 : rows.length;
  }

  private int getVisibleRows() {
    int height = areaHeight < 0 ? getHeight() : areaHeight;
    int titleRows = title != null ? 1 : 0;
    // Example: a height of 176, an offset of 0, a line height of 16 and a title give 176 / 16 - 1
    // = 10 rows; the result is never less than 1.
    return Math.max(1, (height - topOffset) / getLineHeight() - titleRows);
  }

  /** The number of scroll positions: the last one shows the last row. */
  public int getCount() {
    // Example: 25 rows with 10 visible give 16 positions, and topIndex 15 shows rows 15 to 24.
    return Math.max(1, getRowCount() - getVisibleRows() + 1);
  }

  public void setSelectedIndex(int index) {
    topIndex = index;
  }

  public void paint(Graphics g) {
    try {
      // Each paint asks the display to keep the backlight on for 30000 ms.
      CysaVioMidlet.display.flashBacklight(30000);
      int width = areaWidth < 0 ? getWidth() : areaWidth;
      int lineHeight = getLineHeight();
      int y = topOffset;
      // The clip is widened to the whole canvas before the fill, so the full screen is cleared
      // whatever clip the caller left set.
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(backgroundColor);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setFont(Font.getDefaultFont());
      g.setColor(textColor);
      if (title != null) {
        // The title is centred on the area width, not on the canvas width.
        g.drawString(title, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight;
      }
      int row = topIndex;
      // Stops at whichever comes first: the page is full or the rows run out.
      for (int i = 0; i < getVisibleRows() && row < getRowCount(); ++i, ++row) {
        if (pairs) {
          g.drawString(rows[row * 2], marginX, y, Graphics.TOP | Graphics.LEFT);
          // The value is right-aligned against the right margin, and it is skipped for an odd last
          // label.
          if (row * 2 + 1 < rows.length) {
            g.drawString(rows[row * 2 + 1], width - marginX, y,
                Graphics.TOP | Graphics.RIGHT);
          }
        } else {
          g.drawString(rows[row], marginX, y, Graphics.TOP | Graphics.LEFT);
        }
        y += lineHeight;
      }
    } catch (Exception e) {
      // Any exception during painting is only printed, and the rest of that frame is left undrawn.
      System.out.println("ListScreen " + e);
    }
  }

  /** Soft keys and digits go on as raw codes, the rest as game actions. */
  public void keyPressed(int keyCode) {
    // With no listener attached, keys are dropped.
    if (intListener == null) {
      return;
    }
    // KEY_NUM0 to KEY_NUM9 are the codes 48 to 57, so digits reach the listener as their own codes
    // rather than as game actions such as FIRE.
    if (keyCode == selectKeyCode || keyCode == cancelKeyCode
        || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
      intListener.onKeyPressed(keyCode);
    } else {
      intListener.onKeyPressed(getGameAction(keyCode));
    }
  }
}
