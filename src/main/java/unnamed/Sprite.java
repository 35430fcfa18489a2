/*
 * Draws one image clipped to a fixed rectangle, with the image centred on a point offset from the
 * rectangle's top-left corner. draw paints only when the sprite is visible and flagged for redraw,
 * then clears the flag; setOffset and setVisible set it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

  private boolean visible;
  private boolean needsRedraw;
  private Image image;
  private int left;
  private int top;
  private int right;
  private int bottom;
  /**
   * Public, but writing these directly leaves drawX and drawY unchanged; setOffset keeps them in
   * step.
   */
  public int offsetX;
  public int offsetY;
  /**
   * Image centre: left plus offsetX and top plus offsetY, so offset (8, 4) with left 10 and top 20
   * gives (18, 24).
   */
  private int drawX;
  private int drawY;

  public Sprite(Image image, int left, int top, int width, int height) {
    this.image = image;
    this.left = left;
    this.top = top;
    this.right = this.left + width;
    this.bottom = this.top + height;
    offsetX = 0;
    offsetY = 0;
    drawX=left;
    drawY=top;
    needsRedraw = true;
    visible = true;
  }

  public void draw(Graphics g) {
    try {
      if (needsRedraw && visible) {
        // The caller's clip is saved and restored so that only this drawing is limited to the
        // rectangle.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(left, top, right - left, bottom - top);
        if (null != image) {
          g.drawImage(image, drawX, drawY,
              Graphics.VCENTER | Graphics.HCENTER);
        }
        needsRedraw = false;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    } catch (Exception ex) {
    }
  }

  public void setOffset(int x, int y) {
    if(offsetX!=x) {
      offsetX = x;
      drawX = offsetX+left;
    }
    if(offsetY!=y) {
      offsetY = y;
      drawY = offsetY+top;
    }
    needsRedraw = true;
  }

  public int getHeight() {
    return image.getHeight();
  }

  public void setNeedsRedraw(boolean needsRedraw) {
    this.needsRedraw = needsRedraw;
  }

  public void setVisible(boolean v) {
    // Hiding sets the flag, but draw skips invisible sprites, so nothing is erased and the flag
    // stays set until the sprite is shown.
    if (visible != v) {
      visible = v;
      needsRedraw = true;
    }
  }

}
