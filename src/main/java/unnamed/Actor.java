package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. Its frames stand side by side in a left and a right
 * image; a pose is a row of the frame table, {n, frame, frame, ...}: |n|
 * frames, from the left image when n is negative, and a frame of -1 draws
 * nothing. The actor stands at (x, y), the middle of its feet, inside the
 * clip area it is given.
 */
public class Actor {

  private boolean visible;
  private boolean needsRedraw;
  private boolean animating;
  private Image leftImage;
  private Image rightImage;
  private int frameCount;
  private int frameWidth;
  private int frameHeight;
  private byte[][] frames;
  private byte pose;
  private int step;
  private int fixedFrame;
  private byte animMode;
  private byte direction;
  private int x;
  private int y;
  private int left;
  private int top;
  private int width;
  private int height;

  public Actor(Image image, int frameCount, byte poseCount, byte[][] frames,
      int left, int top, int width, int height) {
    this(image, image, frameCount, poseCount, frames, left, top, width, height);
  }

  public Actor(Image leftImage, Image rightImage, int frameCount,
      byte poseCount, byte[][] frames, int left, int top, int width,
      int height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    direction = 9;
    setImages(leftImage, rightImage, frameCount, poseCount, frames);
  }

  public void setImages(Image leftImage, Image rightImage, int frameCount,
      byte poseCount, byte[][] frames) {
    this.leftImage = leftImage;
    this.rightImage = rightImage;
    this.frameCount = frameCount;
    this.frames = frames;
    frameWidth = rightImage.getWidth() / frameCount;
    frameHeight = rightImage.getHeight();
    reset();
  }

  public void reset() {
    pose = 0;
    step = 0;
    fixedFrame = -1;
    animMode = 1;
    animating = false;
    visible = true;
    needsRedraw = true;
  }

  public void draw(Graphics g) {
    if (!needsRedraw || !visible) {
      return;
    }
    byte[] row = frames[pose];
    int count = Math.abs(row[0]);
    int frame = -1;
    Image image = row[0] < 0 ? leftImage : rightImage;
    if (fixedFrame >= 0) {
      // frames count on from the right image into the left one
      frame = fixedFrame % frameCount;
      image = fixedFrame < frameCount ? rightImage : leftImage;
    } else if (count > 0) {
      frame = row[1 + Math.min(step, count - 1)];
      if (animating || animMode == 2) {
        if (++step >= count) {
          if (animating) {
            step = 0;
          } else {
            step = count - 1;
            animMode = 1;
          }
        }
      }
    }
    if (frame >= 0) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.setClip(left, top, width, height);
      g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, 0,
          left + x, top + y, Graphics.BOTTOM | Graphics.HCENTER);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    needsRedraw = false;
  }

  /** A new pose starts from its first frame; restart replays the same one. */
  public void setPose(byte pose, boolean restart) {
    fixedFrame = -1;
    if (pose != this.pose || restart) {
      this.pose = pose;
      step = 0;
    }
  }

  public byte getPose() {
    return pose;
  }

  /** Shows a single frame, counted through the right image, then the left. */
  public void setFrame(byte frame) {
    fixedFrame = frame;
  }

  /** Mode 2 plays the pose once, then falls back to mode 1 on its last frame. */
  public void setAnimMode(byte animMode) {
    this.animMode = animMode;
  }

  public byte getAnimMode() {
    return animMode;
  }

  /** Keeps the pose looping. */
  public void setAnimating(boolean animating) {
    this.animating = animating;
  }

  public boolean isAnimationDone() {
    return step >= Math.abs(frames[pose][0]) - 1;
  }

  /** 1 faces left, 9 right. */
  public void setDirection(byte direction) {
    this.direction = direction;
  }

  public byte getDirection() {
    return direction;
  }

  public static boolean facingEachOther(byte dirA, byte dirB) {
    return dirA == 1 && dirB == 9 || dirA == 9 && dirB == 1;
  }

  public void setX(int x) {
    this.x = x;
  }

  public void setY(int y) {
    this.y = y;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return frameWidth;
  }

  public int getHeight() {
    return frameHeight;
  }

  /** The body, half the frame, that others aim at. */
  public int getCollisionWidth() {
    return frameWidth / 2;
  }

  /** From the feet up to the middle. */
  public int getAnchorY() {
    return frameHeight / 2;
  }

  public void setNeedsRedraw(boolean needsRedraw) {
    this.needsRedraw = needsRedraw;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
