/*
 * Holds the game's tuning constants and lookup tables as public statics, with no behaviour of its
 * own. The arrays are grouped by shape: ten-entry rows for enemy stats, three-row tables, 35-entry
 * tables, and a 3 x 35 x 3 rule table. The time limits are derived from tickMillis.
 */
package unnamed;

public class GameData {
  /**
   * Three entries. This matches the length of livesByDifficulty and healthPickupAmount and the row
   * count of enemyDamage.
   */
  public static final int[] itemRespawnDelay = { 50, 50, 50 };
  /**
   * Read with yOffsets at the same index, these give four unit steps of 5 pixels, one axis each:
   * (5,0), (0,5), (-5,0), (0,-5).
   */
  public static final short[] xOffsets = { 5, 0, -5, 0 };
  public static final short[] yOffsets = { 0, 5, 0, -5 };
  /**
   * 35 entries, the same count as each block of itemRules.
   */
  public static final int[] topBoundary = { 111, 111, 111, 111, 111, 111, 111,
      111, 111, 111, 131, 131, 131, 131, 131, 131, 131, 117, 117, 117, 117,
      117, 117, 117, 117, 117, 117, 137, 137, 137, 137, 137, 137, 137, 137 };
  public static final byte[] livesByDifficulty = { 5, 3, 1 };
  /**
   * Four rows of ten. Each column lines up with an index of enemyHealth and enemyReach. Values are
   * bytes, so they must stay within -128..127.
   */
  public static final byte[][] weaponDamage = {
    { 10, 10, 10, 10, 10, 20, 2, 10, 10, 10 },
    { 15, 0, 15, 15, 15, 40, 10, 5, 10, 10 },
    { 10, 0, 20, 20, 20, 40, 0, 10, 10, 10 },
    { 25, 0, 25, 25, 25, 20, 25, 10, 10, 10 },
    };
  public static final byte[][] enemyDamage = {
    { 8, 1, 10, 10, 10, 5, 8, 15, 1, 1 },
    { 10, 1, 12, 12, 12, 7, 10, 15, 1, 1 },
    { 12, 1, 15, 15, 15, 10, 12, 20, 1, 1 },
    };
  /**
   * 100 is close to the byte maximum of 127, so larger health values need a wider type.
   */
  public static final byte[] enemyHealth = {
    100, 10, 100, 100, 100, 40, 100, 100, 10, 10 };
  public static final byte[] healthPickupAmount = {
    100, 50, 40 };
  /**
   * Indexed as [block 0..2][entry 0..34][field 0..2]. Each block has one triple per entry of
   * topBoundary.
   */
  public static final byte[][][] itemRules = {
      {
      { 1, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 },
      { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 3 },
      { 0, 0, 2 }, { 3, 0, 2 }, { 1, 0, 2 }, { 1, 0, 2 }, { 3, 0, 2 },
      { 1, 0, 2 }, { 1, 0, 2 }, { 1, 2, 0 }, { 1, 2, 0 }, { 1, 2, 0 },
      { 1, 2, 0 }, { 1, 2, 0 }, { 1, 2, 0 }, { 1, 2, 0 }, { 1, 2, 0 },
      { 1, 2, 0 }, { 1, 2, 0 }, { 1, 0, 2 }, { 1, 0, 2 }, { 1, 0, 2 },
      { 1, 0, 2 }, { 1, 0, 2 }, { 1, 0, 2 }, { 1, 0, 2 }, { 2, 2, 2 } },
      {
      { 1, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 },
      { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 0 }, { 3, 0, 3 },
      { 0, 0, 2 }, { 1, 0, 2 }, { 0, 0, 2 }, { 3, 0, 2 }, { 0, 0, 2 },
      { 1, 0, 2 }, { 1, 0, 2 }, { 1, 2, 0 }, { 0, 2, 0 }, { 1, 2, 0 },
      { 0, 2, 0 }, { 1, 2, 0 }, { 0, 2, 0 }, { 1, 2, 0 }, { 0, 2, 0 },
      { 1, 2, 0 }, { 0, 2, 0 }, { 1, 0, 2 }, { 3, 0, 2 }, { 0, 0, 2 },
      { 1, 0, 2 }, { 1, 0, 2 }, { 3, 0, 2 }, { 1, 0, 2 }, { 2, 2, 2 } },
      {
      { 0, 0, 0 }, { 3, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 3, 0, 0 },
      { 0, 0, 0 }, { 3, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 3, 0, 3 },
      { 0, 0, 2 }, { 3, 0, 1 }, { 0, 0, 2 }, { 0, 0, 2 }, { 0, 0, 2 },
      { 3, 0, 1 }, { 0, 0, 2 }, { 1, 2, 0 }, { 0, 2, 0 }, { 3, 2, 0 },
      { 1, 2, 0 }, { 0, 2, 0 }, { 3, 2, 0 }, { 1, 2, 0 }, { 0, 2, 0 },
      { 3, 2, 0 }, { 3, 2, 0 }, { 0, 0, 2 }, { 3, 0, 2 }, { 0, 0, 2 },
      { 1, 0, 2 }, { 3, 0, 2 }, { 0, 0, 2 }, { 1, 0, 2 }, { 2, 2, 2 } }
      };
  /**
   * The fields from here on are not final, so other code can reassign them at runtime. The final
   * arrays above only fix the reference; their elements can still be changed.
   */
  public static byte reachMargin = 5;
  /**
   * Ten pairs, one per column of enemyHealth.
   */
  public static byte[][] enemyReach = { { 11, 5 }, { 0, 0 }, { 7, 10 }, { 7, 10 },
      { 7, 10 }, { 11, 11 }, { 15, 15 }, { 6, 7 }, { 0, 0 }, { 0, 0 } };
  public static int maxLevel = 100;
  public static int startGold = 28;
  public static long tickMillis = 5000;
  /**
   * Computed once at class initialisation: 5000 * 60 = 300000. Changing tickMillis afterwards does
   * not update this value or finalLevelTimeLimit.
   */
  public static long wolfLevelTimeLimit = tickMillis * 60;
  /**
   * 5000 * 84 = 420000.
   */
  public static long finalLevelTimeLimit = tickMillis * 84;
  public static int versionId = 2004;
  public static int saveSlots = 4;
  public static int difficultyLevels = 7;
}
