/*
 * Holds every string the game shows as public constants: soft-key and command labels, menu and
 * option items, the help and difficulty pages, the pages of the loading screen, the pause,
 * game-over and level-cleared messages, and the chapter names.
 */
package unnamed;

public class Texts {
  // soft keys and commands
  public static final String okLabel = "OK";
  public static final String backLabel = "Back";
  public static final String selectLabel = "Select";
  public static final String quitLabel = "Quit";
  public static final String menuLabel = "Menu";
  public static final String resumeLabel = "Resume";
  public static final String statisticsLabel = "Statistics";
  /**
   * This has the same text as okLabel.
   */
  public static final String commonLabel = "OK";
  public static final String endGameLabel = "End Game";
  // story text: next page, skip the rest
  public static final String nextPageLabel = "Next";
  public static final String skipLabel = "Skip";

  // main menu
  public static final String playLabel = "Play";
  public static final String highScoresLabel = "High Scores";
  public static final String optionsLabel = "Options";
  public static final String helpLabel = "Help";

  // game modes
  public static final String classicLabel = "Classic";
  public static final String storyLabel = "Story";

  // options: each item names the change it makes
  public static final String difficultyLabel = "Difficulty";
  /**
   * Each option item names the state it switches to, so the menu offers "Turn Sound Off" while
   * sound is on.
   */
  public static final String soundOnLabel = "Turn Sound On";
  public static final String soundOffLabel = "Turn Sound Off";
  public static final String easyLabel = "Set Easy";
  public static final String mediumLabel = "Set Medium";
  public static final String hardLabel = "Set Hard";
  public static final String lowLabel = "Low";
  public static final String highLabel = "High";

  public static final String helpTitle = "HELP:";
  /**
   * The 6 shots and 8 bolts match the ammo that GameRulesTest expects after the pistol and
   * crossbow pick-ups.
   */
  public static final String helpText = "Arrows or 2, 4, 6, 8 walk Van Helsing. "
      + "Fire or 5 strikes, or shoots the pistol or the crossbow while it holds ammo. "
      + "1 and 3 turn left or right and fire, the crossbow upwards. "
      + "7 and 9 turn left or right and fire straight ahead.\n"
      + "Pick up health, the pistol (6 shots) and the crossbow (8 bolts). "
      + "When every enemy is down, walk off the right edge to the next level.\n"
      + "Menu pauses the game.";

  public static final String difficultyTitle = "DIFFICULTY:";
  /**
   * The lives of 5, 3 and 1 match livesFollowTheDifficulty. From 30 health the restores give 100
   * (capped), 80 and 70, as the item test checks.
   */
  public static final String difficultyText = "Easy: 5 lives, enemies hit softest, "
      + "a health pick-up restores 100.\n"
      + "Medium: 3 lives, health restores 50.\n"
      + "Hard: 1 life, enemies hit hardest, health restores 40 "
      + "and fewer items show.";

  // loading screen pages
  public static final String[] introPages = {
      "Van Helsing, monster hunter, sets out to stop Dracula.",
      "Paris, Transylvania, the forest and the castle: 35 levels.",
      "Hyde, the Brides, the pigmies, the Wolf Man and Dracula wait.",
      "Carl's weapons: pistol and crossbow." };

  /**
   * Shown while the game is paused from the menu.
   */
  public static final String pausedText = "Paused";
  public static final String gameOverLabel = "Game Over";
  public static final String levelClearedText = "Well Done!";

  // chapters, as the levels and their music run
  public static final String chapterOneName = "Paris";
  public static final String chapterTwoName = "Transylvania";
  public static final String chapterThreeName = "Forest";
  public static final String chapterFourName = "Castle";
}
