/*
 * Shows a full-screen game menu on a Canvas, after an optional intro. The static stage value moves
 * from 0 (intro image) through 1 (sliding title) to 2 (menu), and paint and keyPressed both act on
 * it, so keys are ignored until the intro is done. In stage 2, paint renders all labels and images
 * into an off-screen buffer once. Each later repaint blits that buffer and overdraws the selected
 * label and the arrow. Key presses and soft commands move the selection or forward the chosen
 * Command to the supplied CommandListener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cysavio.CysaVioMidlet;

public class MenuScreen extends Canvas implements CommandListener {

  public int marginX = 10;
  public int backgroundColor = 0x000000;
  /**
   * Subtracted from the font height to get lineHeight, so positive values pack the lines tighter.
   */
  public int lineGap = 0;
  public int highlightColor = 0xffff00;
  public int textColor = 0xffffff;
  public int fontFace = Font.FACE_SYSTEM;
  public int fontStyle = Font.STYLE_BOLD;
  public int fontSize = Font.SIZE_LARGE;
  /**
   * When nonzero, this is used as the top crop in place of the top image's height.
   */
  public int topOffset = 0;
  /**
   * Built on the first stage-2 paint and reused afterwards, so later changes to the public colour,
   * font or spacing fields do not alter the buffered part.
   */
  private Image menuBuffer = null;
  private Image topImage = null;
  private Image bottomImage = null;
  private Image arrowImage = null;
  private Image introImage;
  private Command cancelCommand;
  private Command okCommand;
  private int previousIndex;
  private int selectedIndex;

  /**
   * Only the first visibleCount entries can be selected; the remaining ones are drawn dimmed.
   */
  private int visibleCount;

  private Command[] menuCommands = null;
  private CommandListener commandListener;
  private int lineHeight;
  private int columnX;
  private int textY;
  private boolean active;
  /**
   * Static, so every MenuScreen instance shares one intro state.
   */
  private static int stage;
  public int splashY;
  /**
   * Both key codes are compared with the raw keyCode before any game-action mapping.
   */
  public int selectKeyCode = -6;
  public int cancelKeyCode = -7;

  public MenuScreen(Command[] menuCommands, Image topImage, Image bottomImage,
      Image arrowImage, Command cancelCommand, Command okCommand,
      CommandListener commandListener, int defaultIndex, int visibleCount) {
    this.menuCommands = menuCommands;
    this.topImage = topImage;
    this.bottomImage = bottomImage;
    this.arrowImage = arrowImage;
    this.cancelCommand = cancelCommand;
    this.okCommand = okCommand;
    this.commandListener = commandListener;
    // An out-of-range default selection falls back to the first item.
    if (defaultIndex >= menuCommands.length) {
      defaultIndex = 0;
    }
    // Clamped to the number of commands: asking for 5 visible items with 3 commands gives 3.
    if (visibleCount >= menuCommands.length) {
      this.visibleCount = menuCommands.length;
    } else {
      this.visibleCount = visibleCount;
    }

    selectedIndex = defaultIndex;
    previousIndex = defaultIndex;
    active = true;
    System.out.println("M_NCHOICE = " + defaultIndex);
    // During stage 0 or 1 the soft commands are withheld; playIntro adds them when it reaches the
    // menu. Because stage starts at 0, a menu built before any intro gets its commands only from
    // playIntro.
    if (this.cancelCommand != null && stage != 0 && stage != 1) {
      addCommand(this.cancelCommand);
      addCommand(this.okCommand);
    }

    setCommandListener(this);
  }

  /**
   * Blocks the calling thread for the whole intro: about 1.8 s of sleeps plus the title slide.
   * serviceRepaints forces each frame to be painted before the next step.
   */
  public void playIntro() {
    try {
      stage = 0;
      try {
        introImage = Image.createImage("/universal.png");
      } catch (Exception e) {
        e.printStackTrace();
      }
      repaint();
      serviceRepaints();
      Thread.sleep(1000);
      introImage = null;

      stage = 1;
      // Places the title at the bottom edge, so this first stage-1 frame shows it just off-screen.
      splashY = getHeight();
      repaint();
      serviceRepaints();
      Thread.sleep(300);
      // Centres the title vertically. For example, a 208-pixel screen and a 60-pixel title give
      // 104 - 30 = 74.
      splashY = getHeight() / 2 - CysaVioMidlet.titleImage.getHeight() / 2;
      repaint();
      serviceRepaints();
      Thread.sleep(500);
      // Moves the title up 2 pixels per frame with no sleep, so the slide speed depends on paint
      // speed. Starting from 74, there are 37 frames, ending at 0.
      while (splashY > 0) {
        repaint();
        serviceRepaints();
        splashY -= 2;
      }
      if(cancelCommand!=null) {
        addCommand(cancelCommand);
        addCommand(okCommand);
      }
      stage = 2;
      repaint();
      serviceRepaints();
    } catch (Exception e) {
      CysaVioMidlet.game.lastError = "menuIntro";
      e.printStackTrace();
    }
  }

  public void paint(Graphics g) {
    try {
      // Called on every paint to keep the backlight on while the menu is shown.
      CysaVioMidlet.display.flashBacklight(30000);
      if (stage != 2) {
        if (stage == 0) {
          if (introImage != null) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(introImage, getWidth() / 2, getHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);
          }
        } else if (stage == 1) {
          g.setClip(0, 0, getWidth(), getHeight());
          g.setColor(0);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.drawImage(CysaVioMidlet.titleImage,
              getWidth() / 2, splashY, Graphics.TOP | Graphics.HCENTER);
        }
      } else {
        if (menuBuffer == null) {
          // create buffer image
          Image bufferImage = Image.createImage(getWidth(), getHeight());
          Graphics bufferGraphics = bufferImage.getGraphics();

          int textWidth = 0;
          Font menuFont = Font.getFont(fontFace, fontStyle, fontSize);
          bufferGraphics.setFont(menuFont);
          lineHeight = menuFont.getHeight() - lineGap;

          int totalTextHeight = lineHeight * menuCommands.length;
          // columnX is used only to place the arrow, because labels are always centred. It starts
          // at a third of the width. With a width of 176 and a widest label of 130, it becomes
          // max(arrowWidth + 2, 46).
          columnX = getWidth() / 3;
          for (int i = 0; i < menuCommands.length; ++i) {
            textWidth = Math.max(menuFont.stringWidth(menuCommands[i]
              .getLabel()), textWidth);
          }
          if (textWidth > getWidth() - columnX) {
            // adjust text position for larger text width
            if (arrowImage != null) {
              columnX = Math.max(arrowImage.getWidth() + 2, getWidth()
                  - textWidth);
            } else {
              columnX = getWidth() - textWidth;
            }
          }

          bufferGraphics.setColor(backgroundColor);
          bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
          bufferGraphics.setColor(textColor);
          int cropTopImage = 0;
          int cropBottomImage = 0;
          if (topImage != null) {
            bufferGraphics.drawImage(topImage, getWidth() / 2, 0,
                Graphics.TOP | Graphics.HCENTER);
            cropTopImage = topOffset;
            // When no topOffset is set and the whole menu fits below the top image, the text block
            // starts under the image.
            if (cropTopImage == 0
                && topImage.getHeight() + totalTextHeight <= getHeight()) {
              // menu fits below the top image, so start it there
              cropTopImage = topImage.getHeight();
            }
          }
          if (bottomImage != null) {
            bufferGraphics.drawImage(bottomImage, getWidth() / 2, getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);
            cropBottomImage = bottomImage.getHeight();
          }
          int i = 0;
          // Centres the text block in the space between the crops. For example, height 208, top
          // 60, bottom 20 and four 20-pixel lines give 60 + (208 - 60 - 20 - 80) / 2 = 84.
          textY = cropTopImage
              + (getHeight() - cropTopImage - cropBottomImage - totalTextHeight)
              / 2;
          // draw the visible lines in the text color
          bufferGraphics.setColor(textColor);
          for (; i < visibleCount; ++i) {
            bufferGraphics.drawString(menuCommands[i].getLabel(), getWidth()
              / 2, (textY + (lineHeight * i)),
                Graphics.HCENTER | Graphics.TOP);
          }
          // draw rest in dimmed color
          bufferGraphics.setColor(0x444444);
          // Continues from the i left by the previous loop, so each label is drawn exactly once.
          for (; i < menuCommands.length; ++i) {
            bufferGraphics.drawString(menuCommands[i].getLabel(), getWidth()
              / 2, (textY + (lineHeight * i)),
                Graphics.HCENTER | Graphics.TOP);
          }
          // buffer the menu
          menuBuffer = bufferImage;
        }
        // draw the menu
        if (menuBuffer != null) {
          g.drawImage(menuBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
          // draw the highlighted item
          g.setFont(Font.getFont(fontFace, fontStyle, fontSize));
          g.setColor(highlightColor);
          // Redraws the selected label over the buffered copy in the highlight colour, at the same
          // position.
          g.drawString(menuCommands[selectedIndex].getLabel(), getWidth() / 2,
              (textY + (lineHeight * selectedIndex)),
              Graphics.HCENTER | Graphics.TOP);
        }
        // draw arrow left of the text column, kept inside the screen
        if (arrowImage != null) {
          // The x value is the arrow's right edge. The max keeps its left edge on screen, and the
          // y value is the vertical middle of the selected line.
          g.drawImage(arrowImage, Math.max(columnX - marginX,
              arrowImage.getWidth()), textY + lineHeight / 2
              + (selectedIndex * lineHeight), Graphics.RIGHT | Graphics.VCENTER);
        }
        g.setColor(highlightColor);
      }
    } catch (Exception e) {
      CysaVioMidlet.game.lastError = "88";
      System.out.println("MenuScreen " + e);
      g.setColor(255, 0, 0);
      // Fills a fixed 176 x 203 area in red to make a paint failure visible.
      g.fillRect(0, 0, 176, 203);
    }
  }

  public void keyPressed(int keyCode) {
    if(stage!=2)
      return;
    if(!active)
        return;
    int action = getGameAction(keyCode);
    // The soft keys are checked before game actions, so they win even if a device also maps them
    // to an action.
    if (keyCode == cancelKeyCode) {
      commandListener.commandAction(cancelCommand, this);
      return;
    }
    if (keyCode == selectKeyCode) {
      commandListener.commandAction(menuCommands[selectedIndex], this);
      return;
    }
    switch (action) {
    case Canvas.UP:
      if (selectedIndex > 0) {
        previousIndex = selectedIndex;
        --selectedIndex;
      } else {
        // Wraps from the first item to the last selectable one, never into the dimmed entries.
        selectedIndex = visibleCount - 1;
      }
      repaint();
      serviceRepaints();
      break;
    // LEFT and RIGHT fall through to the same forward move that DOWN uses.
    case Canvas.LEFT:
    case Canvas.RIGHT:
      if (selectedIndex < visibleCount - 1) {
        previousIndex = selectedIndex;
        ++selectedIndex;
      } else {
        selectedIndex = 0;
      }
      repaint();
      serviceRepaints();
      break;
    case Canvas.DOWN:
      if (selectedIndex < visibleCount - 1) {
        previousIndex = selectedIndex;
        ++selectedIndex;
      } else {
        selectedIndex = 0;
      }
      repaint();
      serviceRepaints();
      break;
    case Canvas.FIRE:
      commandListener.commandAction(menuCommands[selectedIndex], this);
      break;
    }
  }

  public void commandAction(Command c, Displayable d) {
    System.out.println("MenuScreen " + c.getLabel());
    // OK forwards the selected menu command, then removes OK, detaches the listener and clears
    // active, so this screen accepts only one selection. Any other command, such as cancel, is
    // passed through unchanged.
    if (c == okCommand) {
      if (menuCommands != null) {
        commandListener.commandAction(menuCommands[selectedIndex], d);
      }
      setCommandListener(null);
      removeCommand(okCommand);
      active=false;
    } else {
      commandListener.commandAction(c, d);
    }
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }
}
