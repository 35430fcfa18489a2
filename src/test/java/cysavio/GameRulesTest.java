/*
 * Checks the game's rules by calling CysaVioCanvas methods directly on a canvas built as the
 * midlet builds it. Each test loads a level by stepping updateGame by hand until play begins, then
 * reads and writes private fields through Phone.field and Phone.set. The rules covered are damage
 * by weapon and enemy, the difficulty tables, item pick-ups, reach, bounds, lives and shots. The
 * last tests draw an Actor and a Sprite onto small solid images and read single pixels back, to
 * check frame selection and placement.
 */
package cysavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Actor;
import unnamed.CysaVioCanvas;
import unnamed.GameData;
import unnamed.Sprite;

/** The rules the play rests on, on a canvas made as the midlet makes it and stepped by hand. */
public class GameRulesTest {
    private CysaVioMidlet midlet;
    /**
     * Holds the canvas from the latest level call; num, ints, bytes and place all read from it.
     */
    private CysaVioCanvas game;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
        // Sound is switched off before any level is built.
        midlet.soundEnabled = false;
    }

    @After
    public void stop() {
        Phone.stop();
    }

    /** Loads the level through the game's own steps, up to play (game state 4). */
    private CysaVioCanvas level(int level, int difficulty) throws Exception {
        game = new CysaVioCanvas(midlet, CysaVioMidlet.display, CysaVioMidlet.endGameCommand,
                CysaVioMidlet.resumeCommand, (byte) level, (byte) difficulty, false);
        // Objects are created first; the loop then runs frames with an argument of 0 until state
        // 4, and it would never end for a level that cannot reach that state.
        game.initLevelObjects();
        while (game.gameState != 4) {
            game.updateGame(0);
        }
        return game;
    }

    private int num(String name) throws Exception {
        // Reading through Number lets byte, short and int fields all come back as int.
        return ((Number) Phone.field(game, name)).intValue();
    }

    private int[] ints(String name) throws Exception {
        return (int[]) Phone.field(game, name);
    }

    private byte[] bytes(String name) throws Exception {
        return (byte[]) Phone.field(game, name);
    }

    /** Van Helsing and the enemy in the slot stand where given; the other enemies far off. */
    private void place(int vanX, int slot, int enemyX, int enemyY) throws Exception {
        for (int i = 0; i < game.enemies.length; i++) {
            // A slot of -1 matches no enemy, so every enemy is moved away.
            ints("enemyX")[i] = i == slot ? enemyX : 170;
            ints("enemyY")[i] = i == slot ? enemyY : 0;
        }
        Phone.set(game, "vanX", vanX);
        Phone.set(game, "vanY", 140);
    }

    @Test
    public void damageFollowsTheWeaponAndTheEnemy() throws Exception {
        level(34, 1);
        byte[] health = bytes("enemyHealth");
        byte[] states = bytes("enemyStates");
        // Both actors face right (9).
        game.cysaVio.setDirection((byte) 9);
        game.enemies[0].setDirection((byte) 9);
        game.enemies[6].setDirection((byte) 9);
        // group (0 the Wolf Man, 1 a bat, 6 Dracula), weapon (0 strike, 1 pistol, 2 crossbow), damage
        int[][] hits = {{0, 0, 2}, {0, 1, 10}, {0, 2, 0}, {1, 0, 10}, {6, 0, 10}, {6, 1, 5}, {6, 2, 10}};
        for (int[] hit : hits) {
            // Each group takes three entries of the level's table, and the third is the slot its
            // health and state live in.
            int slot = CysaVioCanvas.levelEnemyTable[34][hit[0] * 3 + 2];
            // The state is reset before each hit, so every hit is expected to leave it at 3.
            states[slot] = 0;
            int before = health[slot];
            game.hitEnemy(hit[0], (byte) hit[1]);
            assertEquals(before - hit[2], health[slot]);
            assertEquals(3, states[slot]);
        }
        // Of the seven hits, the game is expected to count four as kills.
        assertEquals(4, num("kills"));
        level(9, 1);
        game.cysaVio.setDirection((byte) 9);
        game.enemies[0].setDirection((byte) 9);
        int hyde = bytes("enemyHealth")[0];
        game.hitEnemy(0, (byte) 0);
        assertEquals(hyde - GameData.weaponDamage[0][0], bytes("enemyHealth")[0]);
    }

    @Test
    public void ratsFallOnlyToStrikesAndBiteHomeEveryFourthTime() throws Exception {
        level(2, 1);
        byte[] health = bytes("enemyHealth");
        // The pistol leaves the rat's 10 health untouched, while a strike takes it to 0.
        game.hitEnemy(3, (byte) 1);
        assertEquals(10, health[3]);
        game.hitEnemy(3, (byte) 0);
        assertEquals(0, health[3]);
        int alive = num("enemiesAlive");
        game.hitEnemy(3, (byte) 0);
        // Striking the downed group again lowers enemiesAlive by 5 in one step.
        assertEquals(alive - 5, num("enemiesAlive"));
        for (int bite = 1; bite <= 4; bite++) {
            // Only the fourth call of the four costs health: enemyDamage[1][1] on medium, where
            // the second index follows the second argument.
            game.attackCysaVio(3, (byte) 1, (byte) 0, (byte) 3, false);
            assertEquals(bite < 4 ? 100 : 100 - GameData.enemyDamage[1][1], num("health"));
        }
    }

    @Test
    public void enemiesHitHarderOnAHarderDifficulty() throws Exception {
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            // A fresh level is built for each difficulty, so health starts at 100 every time.
            level(2, difficulty);
            game.attackCysaVio(0, (byte) 0, (byte) 2, (byte) 10, false);
            assertEquals(100 - GameData.enemyDamage[difficulty][0], num("health"));
        }
        assertTrue(GameData.enemyDamage[0][0] < GameData.enemyDamage[2][0]);
    }

    @Test
    public void itemsRestoreHealthOrLoadAWeaponOnlyWhenTheyChangeSomething() throws Exception {
        int[] restored = {100, 80, 70};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            level(0, difficulty);
            // At full health, the health item changes nothing and is not counted as a pick-up.
            game.pickUpItem((byte) 0);
            assertEquals(0, num("pickups"));
            Phone.set(game, "health", (short) 30);
            game.pickUpItem((byte) 0);
            // Starting from 30: 30 + 100 is capped to 100 on easy, 30 + 50 = 80 on medium, and 30
            // + 40 = 70 on hard.
            assertEquals(restored[difficulty], num("health"));
            assertFalse(((boolean[]) Phone.field(game, "itemShown"))[0]);
        }
        game.pickUpItem((byte) 1);
        assertEquals(6, num("ammo"));
        assertEquals(1, num("weaponKind"));
        game.pickUpItem((byte) 2);
        // A second crossbow while one is loaded leaves the ammo at 8 and is not counted, so the
        // hard game ends with 3 pick-ups: health, pistol, crossbow.
        game.pickUpItem((byte) 2);
        assertEquals(8, num("ammo"));
        assertEquals(2, num("weaponKind"));
        assertEquals(3, num("pickups"));

        game.itemSprites[1].setOffset(88, 136);
        place(90, -1, 0, 0);
        // Van Helsing at (90, 148) touches the pistol item placed at (88, 136); moved to x 100, he
        // no longer does.
        Phone.set(game, "vanY", 148);
        assertTrue(game.touchesItem((byte) 1));
        Phone.set(game, "vanX", 100);
        assertFalse(game.touchesItem((byte) 1));
    }

    @Test
    public void reachNeedsTheSameGroundAndTheSideVanHelsingFaces() throws Exception {
        level(2, 1);
        game.cysaVio.setDirection((byte) 9);
        game.enemies[0].setDirection((byte) 1);
        // The largest gap that still counts: both frame widths, less the shared margin and the
        // enemy's own reach.
        int reach = game.cysaVio.getWidth() + game.enemies[0].getWidth() - GameData.reachMargin
                - GameData.enemyReach[0][0];
        place(50, 0, 50 + reach, 140);
        // The gap counts only on the side he faces: searching the other way finds nothing, and one
        // pixel more finds nothing either.
        assertEquals(0, game.findEnemyInReach((byte) 9));
        assertEquals(-1, game.findEnemyInReach((byte) 1));
        place(50, 0, 51 + reach, 140);
        assertEquals(-1, game.findEnemyInReach((byte) 9));
        place(50, 0, 50 - reach, 140);
        assertEquals(0, game.findEnemyInReach((byte) 1));
        place(50, 0, 60, 145);
        // A y of 145 against 140 fails the reach test, because the two do not stand on the same
        // ground.
        assertFalse(game.isInReach(0, 20, 22, GameData.reachMargin, GameData.enemyReach[0][0]));
    }

    @Test
    public void boundsKeepWalkersOnTheGroundUntilTheExitOpens() throws Exception {
        level(0, 1);
        int top = GameData.topBoundary[0];
        // checkBounds returns a bit set: x 14 at one pixel above the top boundary gives 1 and 4,
        // and x 162 at y 150 gives 2 and 8.
        assertEquals(1 | 4, game.checkBounds(14, top - 1, 20, (byte) -1, (short) 5, (short) 0));
        assertEquals(2 | 8, game.checkBounds(162, 150, 20, (byte) -1, (short) 5, (short) 0));
        assertEquals(0, game.checkBounds(15, top, 20, (byte) 2, (short) 5, (short) 0));
        // With 1 as the fourth argument the result is 0, even at (0, 0).
        assertEquals(0, game.checkBounds(0, 0, 20, (byte) 1, (short) 5, (short) 0));
        game.gameState = 9;
        // State 9, which clearLevel in GameTest waits for, lets x 170 through without any flag.
        assertEquals(0, game.checkBounds(170, 140, 20, (byte) -1, (short) 5, (short) 0));
    }

    @Test
    public void livesFollowTheDifficulty() throws Exception {
        int[] lives = {5, 3, 1};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            level(0, difficulty);
            assertEquals(lives[difficulty], num("lives"));
        }
    }

    @Test
    public void aShotFliesUntilItsFirstHitAndCountsIt() throws Exception {
        level(34, 1);
        game.pickUpItem((byte) 1);
        game.cysaVio.setDirection((byte) 9);
        place(40, 0, 150, 140);
        // Firing takes one of the pistol's 6 shots, leaving 5.
        game.fireShot((byte) 9);
        assertEquals(5, num("ammo"));
        assertEquals(1, num("shots"));
        int x = game.shot[1];
        game.checkShotHits();
        // Each check moves the shot 25 pixels, so at the first step it is still well short of the
        // enemy at x 150.
        assertEquals(x + 25, game.shot[1]);
        assertEquals(100, bytes("enemyHealth")[0]);
        // shot[0] of -1 means the shot has gone; by then it has struck once, for
        // weaponDamage[1][6].
        while (game.shot[0] != -1) {
            game.checkShotHits();
        }
        assertEquals(100 - GameData.weaponDamage[1][6], bytes("enemyHealth")[0]);
        assertEquals(1, num("kills"));
        // a pigmy leaves its hit state on the next frame, with the shot still on it
        level(10, 1);
        game.pickUpItem((byte) 1);
        game.cysaVio.setDirection((byte) 9);
        place(40, 0, 150, 140);
        int pigmy = bytes("enemyHealth")[0];
        game.fireShot((byte) 9);
        while (game.shot[0] != -1) {
            // The enemies are updated between checks, so the pigmy can leave its hit state while
            // the shot still overlaps it; the damage and the kill still count only once.
            game.updateEnemies();
            game.checkShotHits();
        }
        assertEquals(pigmy - GameData.weaponDamage[1][5], bytes("enemyHealth")[0]);
        assertEquals(1, num("kills"));
    }

    private static Image flat(int color) {
        // A solid 30 by 10 image, so any frame cut from it shows the same colour.
        Image image = Image.createImage(30, 10);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 30, 10);
        return image;
    }

    private static int drawn(Actor actor) {
        Image screen = flat(0xFFFFFF);
        actor.setNeedsRedraw(true);
        actor.draw(screen.getGraphics());
        int[] pixel = new int[1];
        // The pixel read is (15, 5). An actor at x 15, y 10 with 10-pixel frames and its anchor at
        // the bottom centre covers x 10 to 19 and y 0 to 9, so this pixel shows the drawn frame.
        screen.getRGB(pixel, 0, 1, 15, 5, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void aSpriteDrawsItsImageCentredOnItsOffsetFromItsBoxCorner() {
        Sprite sprite = new Sprite(flat(0xFF0000), 10, 0, 20, 10);
        sprite.setOffset(0, 5);
        Image screen = flat(0xFFFFFF);
        sprite.draw(screen.getGraphics());
        int[] pixel = new int[1];
        // The pixel at (20, 5) is expected to show the sprite's red.
        screen.getRGB(pixel, 0, 1, 20, 5, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void actorsPlayAPoseOnceOrLoopItFromTheImageItsRowNames() throws Exception {
        byte[][] poses = {{3, 0, 1, 2}, {-1, 0}, {2, 1, -1}};
        // Three frames in a 30-pixel image give frames 10 wide; the right image, the second
        // argument, is blue.
        Actor actor = new Actor(flat(0xFF0000), flat(0x0000FF), 3, (byte) 3, poses, 0, 0, 30, 10);
        actor.setX(15);
        actor.setY(10);
        assertEquals(10, actor.getWidth());
        assertEquals(5, actor.getAnchorY());
        actor.setAnimMode((byte) 2);
        // In mode 2 the steps go 0, 1, 2; the third draw reaches 3, which is the count, so the
        // step is held at 2 and the mode drops to 1.
        assertEquals(0x0000FF, drawn(actor));
        drawn(actor);
        assertEquals(2, actor.getAnimMode());
        drawn(actor);
        assertEquals(1, actor.getAnimMode());
        actor.setPose((byte) 1, false);
        // A negative count in the row selects the left, red image.
        assertEquals(0xFF0000, drawn(actor));
        actor.setPose((byte) 2, false);
        actor.setAnimating(true);
        // Pose 2 loops frame 1 (blue), then frame -1 (nothing drawn, white stays), then wraps back
        // to frame 1.
        int[] blink = {drawn(actor), drawn(actor), drawn(actor)};
        assertEquals(0x0000FF, blink[0]);
        assertEquals(0xFFFFFF, blink[1]);
        assertEquals(0x0000FF, blink[2]);
        assertTrue(Actor.facingEachOther((byte) 1, (byte) 9));
        assertFalse(Actor.facingEachOther((byte) 9, (byte) 9));
    }
}
