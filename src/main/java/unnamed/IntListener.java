/*
 * Declares callbacks for key presses, level changes and count changes.
 */
package unnamed;

public interface IntListener {
  public void onKeyPressed(int key);
  public void onLevelChanged(int newLevel);
  public void onCountChanged(int newValue);
}
