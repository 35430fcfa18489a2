package unnamed;

public interface IntListener {
  public void onStepChanged(int step);
  public void onLevelChanged(int newLevel);
  public void onCountChanged(int newValue);
}
