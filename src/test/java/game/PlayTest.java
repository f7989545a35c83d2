/*
 * Drives the running game end to end through a Phone harness. Each test starts a fresh Phone and
 * reaches play through the main menu or startMission. It then presses or holds keys, writes fields
 * by dotted path and polls with waitFor until the expected state appears. Paths such as
 * "GamePlay.sceneId", or GAME plus a field name, reach the game's own fields, so the asserted
 * numbers are its menu states, scene ids and sprite values. The numbers used here match the
 * resources that tools/MakeData writes, such as hit points, damage, ammunition and the map's sea
 * edge.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** New game, flying, combat, the pause menu, mission info and cinemas (jobs 8, 11, 12, 14-16). */
public class PlayTest {
    /**
     * Prefix for fields of the object reached through GamePlay.game.gamePlay, joined to names such
     * as "money" or "pauseItems".
     */
    static final String GAME = "GamePlay.game.gamePlay.";
    /**
     * Harness for the current test. Each test assigns it from Phone.start(), and the enemy-fire
     * test replaces it partway through with a second instance.
     */
    Phone p;

    private Object player() throws Exception {
        // Looked up on every call, so after a restart rebuilds the level this returns the new
        // player sprite rather than a stale one.
        return p.get("Sprite.player");
    }

    private void waitTicks(int ticks) throws Exception {
        // The goal is fixed from one read of the counter: at 100 with ticks 30 this polls every 20
        // ms until the counter reaches 130. There is no timeout.
        int end = p.num("GamePlay.tickCount") + ticks;
        while (p.num("GamePlay.tickCount") < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void newGamePlaysTheIntroIntoPlayAndAskedAgainStartsOver() throws Exception {
        p = Phone.start();
        p.toMainMenu(Phone.RIGHT_SOFT);
        p.choose(GAME + "mainItems", "开始游戏");
        // Scene 11 is the intro scene, which holds the player alone. The next wait is for scene id
        // 7, in which the cinema runs.
        p.waitFor("GamePlay.levelSceneId", 11, 20000);
        p.waitFor("GamePlay.sceneId", 7, 20000);
        // cinema 0: a portrait and a line, the wingman it spawns flies on
        p.waitFor("the first line", () -> p.flag("GamePlay.messageShown"), 5000);
        assertTrue(p.flag("GamePlay.inCinema"));
        assertEquals(0, p.num("GamePlay.messageId"));
        assertEquals("飞行员，欢迎来到诺亚号航母。", p.get("GamePlay.menu.text"));
        Object wingman = null;
        // Keeps the last sprite drawn with image 9 whose type is 10000, the id that cinema 0's
        // first frame adds.
        for (Object s : p.sprites(9)) {
            wingman = p.numOf(s, "type") == 10000 ? s : wingman;
        }
        int wingmanY = p.numOf(wingman, "posY");
        p.press(Phone.FIRE);
        // Fire moves the cinema on to its second line, message 1.
        assertEquals(1, p.num("GamePlay.messageId"));
        // Taken before the camera frame, so the next asserts can see the view and the wingman move
        // upward, toward smaller y.
        int viewY = p.num("TileMap.viewY");
        p.press(Phone.FIRE);
        // the camera moves to its point; then the last line, the flash and a wait for fire
        p.waitFor("GamePlay.messageShown == true", () -> p.flag("GamePlay.messageShown"), 10000);
        assertTrue(p.num("TileMap.viewY") < viewY);
        assertTrue(p.numOf(wingman, "posY") < wingmanY);
        p.press(Phone.FIRE);
        p.waitFor("the wait for fire", () -> p.flag("GamePlay.waitingForKey"), 5000);
        assertTrue(p.flag(GAME + "flashing"));
        p.press(Phone.FIRE);
        // a load that outlasts its bar: its worker stops with it and loads nothing into play
        p.waitFor("the loading worker", () -> p.num("GamePlay.sceneId") == 2 && p.num(GAME + "introTick") > 2, 20000);
        p.set(GAME + "introTick", 120);
        p.waitFor("GamePlay.levelSceneId", 12, 20000);
        p.waitFor("GamePlay.sceneId", 7, 20000);
        Thread.sleep(2000);
        assertFalse(p.flag(GAME + "introDone"));
        assertFalse(p.flag("GamePlay.inCinema"));
        p.waitFor("mission 0's first two planes", () -> p.num(GAME + "activeEnemies") == 2, 5000);

        // with a game started, 开始游戏 asks before it deletes the progress
        p.set(GAME + "money", 999);
        p.set(GAME + "currentLevel", 5);
        p.pauseToMenu();
        p.choose(GAME + "mainItems", "开始游戏");
        // Menu state 10 is the confirm box. boxOpened waits for it before fire accepts it, which
        // zeroes the progress and replays the intro.
        assertEquals(10, p.num("GamePlay.menuState"));
        p.boxOpened();
        p.press(Phone.FIRE);
        assertEquals(0, p.num(GAME + "money"));
        assertEquals(0, p.num(GAME + "currentLevel"));
        p.waitFor("GamePlay.levelSceneId", 11, 20000);
        p.waitFor("GamePlay.sceneId", 7, 20000);
        assertTrue(p.flag("GamePlay.inCinema"));
    }

    @Test
    public void flyingSpeedsTurnsRollsLoopsAndTheCameraFollows() throws Exception {
        p = Phone.start();
        p.startMission(0);
        Object me = player();
        // Level 6 is the speed at mission start, and each up or down press moves it by 2. Both bar
        // heights checked below fit 5 × (speedLevel − 2): 8 gives 30 and 4 gives 10.
        assertEquals(6, p.numOf(me, "speedLevel"));
        p.press(Phone.UP);
        assertEquals(8, p.numOf(me, "speedLevel"));
        waitTicks(30);
        assertEquals(30, p.num(GAME + "pwBarHeight"));
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        assertEquals(4, p.numOf(me, "speedLevel"));
        waitTicks(30);
        assertEquals(10, p.num(GAME + "pwBarHeight"));

        p.hold(Phone.RIGHT, 500);
        int dir = p.numOf(me, "dir");
        assertTrue("turned right to " + dir, dir >= 6 && dir <= 11);
        // The state holds the heading times 5 plus an action column. Column 0 is plain flight, 3 a
        // roll and 4 a loop, as the % 5 checks below show. For example dir 7 gives state 35.
        assertEquals(dir * 5, p.numOf(me, "state"));
        p.hold(Phone.LEFT, 300);
        assertTrue(p.numOf(me, "dir") != dir);

        p.press(Phone.ROLL);
        assertEquals(3, p.numOf(me, "state") % 5);
        waitTicks(20);
        p.press(Phone.LOOP);
        assertEquals(4, p.numOf(me, "state") % 5);
        // During the loop the position stays frozen for the first 5 ticks, and the plane is moving
        // again 30 ticks later.
        int x = p.numOf(me, "posX"), y = p.numOf(me, "posY");
        waitTicks(5);
        assertEquals(Arrays.asList(x, y), Arrays.asList(p.numOf(me, "posX"), p.numOf(me, "posY")));
        waitTicks(30);
        assertNotEquals(Arrays.asList(x, y), Arrays.asList(p.numOf(me, "posX"), p.numOf(me, "posY")));

        // the view keeps the plane inside it as it flies
        for (int i = 0; i < 3; i++) {
            waitTicks(10);
            // The view's top-left corner is subtracted to get screen coordinates, which must stay
            // inside the 240 × 320 screen.
            int sx = p.numOf(me, "posX") - p.num("TileMap.viewX"), sy = p.numOf(me, "posY") - p.num("TileMap.viewY");
            assertTrue(sx + "," + sy, sx > 0 && sx < 240 && sy > 0 && sy < 320);
        }
    }

    /** Puts the enemy 100 px straight ahead of the player, flying up as the player does. */
    private void inFront(Object enemy) throws Exception {
        Object me = player();
        p.put(enemy, "posX", p.numOf(me, "posX"));
        p.put(enemy, "posY", p.numOf(me, "posY") - 100);
        // State 0 is heading 0 with action column 0, and zero velocity keeps the enemy from
        // drifting off before the lock or the shot.
        p.put(enemy, "state", 0);
        p.put(enemy, "velX", 0);
        p.put(enemy, "velY", 0);
    }

    @Test
    public void gunAndMissileDownALockedEnemyWhoseEnergyTubePaysAndHeals() throws Exception {
        p = Phone.start();
        p.startMission(0);
        Object me = player();
        p.waitFor("mission 0's planes", () -> p.num(GAME + "activeEnemies") == 2, 5000);
        Object enemy = p.sprites(9).get(0);
        inFront(enemy);
        p.waitFor("the lock", () -> p.of(me, "target") == enemy, 3000);
        // Placed ahead again because the enemy moved while the lock was acquired.
        inFront(enemy);
        p.press(Phone.FIRE);
        // The enemy starts at 30 hit points and the gun deals 10, leaving 20.
        assertEquals(20, p.hp(enemy));

        inFront(enemy);
        p.press(Phone.MISSILE);
        // The player starts with 4 missiles, so one launch leaves 3.
        assertEquals(3, me.getClass().getMethod("getAmmo").invoke(me));
        // pressed again while the launcher cools down: no missile, and none spent
        p.press(Phone.MISSILE);
        assertEquals(3, me.getClass().getMethod("getAmmo").invoke(me));
        // A missile's 50 damage is more than the 20 hit points left, so this one hit counts as the
        // first plane kill.
        p.waitFor("the missile's hit", () -> p.num("GamePlay.planeKills") == 1, 5000);

        // The downed plane drops a single energy tube, the sprites drawn with image 20.
        List<Object> tubes = p.sprites(20);
        assertEquals(1, tubes.size());
        // Lowering the hit points to 500 leaves room for the tube's heal of 100, which gives 600.
        // Moving the tube onto the player collects it, and it pays 50 money.
        p.setHp(me, 500);
        p.put(tubes.get(0), "posX", p.numOf(me, "posX"));
        p.put(tubes.get(0), "posY", p.numOf(me, "posY"));
        p.waitFor("the energy tube", () -> p.num(GAME + "money") == 50, 3000);
        assertEquals(600, p.hp(me));

        // missiles run out, then come back after the countdown
        for (int i = 0; i < 3; i++) {
            // The 20-tick gap lets the launcher cool down, so each of the three presses spends a
            // missile, from 3 down to 0.
            waitTicks(20);
            p.press(Phone.MISSILE);
        }
        assertEquals(0, me.getClass().getMethod("getAmmo").invoke(me));
        assertEquals(20, p.numOf(me, "missileReloadTimer"));
        // Cutting the countdown from 20 to 2 makes the refill to the full 4 missiles arrive within
        // the wait.
        p.put(me, "missileReloadTimer", 2);
        p.waitFor("the missile reload", () -> (Integer) me.getClass().getMethod("getAmmo").invoke(me) == 4, 5000);
    }

    @Test
    public void bombsCraterLandSplashWaterAndReload() throws Exception {
        p = Phone.start();
        p.startMission(0);
        Object me = player();
        int[][] blasts = (int[][]) p.get(GAME + "blastSlots");
        int[][] effects = (int[][]) p.get(GAME + "effectSlots");
        p.press(Phone.BOMB);
        // Bombs start at 5, so one drop leaves 4. The falling bomb is the one sprite drawn with
        // image 2.
        assertEquals(4, me.getClass().getMethod("getCharge").invoke(me));
        assertEquals(1, p.sprites(2).size());
        p.waitFor("the crater", () -> blasts[0][0] == 1, 3000);
        // Each blast slot holds an active flag at [0] and a kind at [1]: kind 1 is a crater on
        // land. An effect of kind 4 is the smoke it leaves.
        assertEquals(1, blasts[0][1]);
        boolean smoke = false;
        for (int[] e : effects) {
            smoke |= e[0] == 1 && e[1] == 4;
        }
        assertTrue(smoke);

        // over the sea (x >= 640) the bomb splashes
        p.put(me, "posX", 800);
        p.put(me, "posY", 700);
        waitTicks(30);
        p.press(Phone.BOMB);
        p.waitFor("the splash", () -> blasts[1][0] == 1, 3000);
        // Kind 2 is the splash.
        assertEquals(2, blasts[1][1]);

        for (int i = 0; i < 3; i++) {
            waitTicks(30);
            p.press(Phone.BOMB);
        }
        // 5 bombs minus the two above and these three leave none, which starts a 20-tick reload.
        assertEquals(0, me.getClass().getMethod("getCharge").invoke(me));
        assertEquals(20, p.numOf(me, "bombReloadTimer"));
        p.put(me, "bombReloadTimer", 2);
        p.waitFor("the bomb reload", () -> (Integer) me.getClass().getMethod("getCharge").invoke(me) == 5, 5000);
    }

    @Test
    public void enemyPlanesAndLaunchersHitThePlayer() throws Exception {
        p = Phone.start();
        p.startMission(0);
        Object me = player();
        p.waitFor("mission 0's planes", () -> p.num(GAME + "activeEnemies") == 2, 5000);
        Object enemy = p.sprites(9).get(0);
        p.put(enemy, "aggression", 100);
        p.waitFor("the enemy's fire", () -> {
            // face the enemy (dir 6, down) towards the player 60 px below it
            p.put(enemy, "posX", p.numOf(me, "posX"));
            p.put(enemy, "posY", p.numOf(me, "posY") - 60);
            return p.hp(me) < 700;
        }, 10000);

        p = Phone.start();
        p.startMission(4);
        Object target = player();
        // Mission 4's scene holds 11 missile launchers, drawn with image 6. Their missiles alone
        // must bring the player below 700.
        assertEquals(11, p.sprites(6).size());
        p.waitFor("the launchers' missiles", () -> p.hp(target) < 700, 15000);
    }

    @Test
    public void pauseMenuContinuesRestartsAndLeaves() throws Exception {
        p = Phone.start();
        p.startMission(0);
        String pause = GAME + "pauseItems";
        p.press(Phone.LEFT_SOFT);
        // LEFT_SOFT opens the pause menu, state 9. While it is open the player must not move.
        assertEquals(9, p.num("GamePlay.menuState"));
        assertTrue(p.flag("GamePlay.overlayShown"));
        Object me = player();
        int y = p.numOf(me, "posY");
        waitTicks(10);
        assertEquals(y, p.numOf(me, "posY"));
        p.choose(pause, "继续游戏");
        assertFalse(p.flag("GamePlay.overlayShown"));
        waitTicks(10);
        assertTrue(p.numOf(me, "posY") < y);

        p.press(Phone.LEFT_SOFT);
        p.choose(pause, "设置");
        // Settings (2), help (6) and the restart prompt (16) each return to the pause menu on
        // RIGHT_SOFT.
        assertEquals(2, p.num("GamePlay.menuState"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(9, p.num("GamePlay.menuState"));
        p.choose(pause, "游戏帮助");
        assertEquals(6, p.num("GamePlay.menuState"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(9, p.num("GamePlay.menuState"));
        p.choose(pause, "重新开始");
        assertEquals(16, p.num("GamePlay.menuState"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(9, p.num("GamePlay.menuState"));
        p.choose(pause, "重新开始");
        p.boxOpened();
        p.press(Phone.FIRE);
        // the briefing plays again over the level laid out anew
        p.waitFor("the briefing", () -> p.flag("GamePlay.messageShown"), 5000);
        // A restart lays the scene out anew, so the new player sprite is back at its start y of
        // 880.
        assertEquals(880, p.numOf(player(), "posY"));
        p.playCinema();

        p.pauseToMenu();
        // Leaving through the pause menu returns to the main menu, state 0.
        assertEquals(0, p.num("GamePlay.menuState"));
    }

    @Test
    public void missionInfoShowsTheGoalThenTheReloadCountdowns() throws Exception {
        p = Phone.start();
        p.startMission(0);
        p.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT opens the mission info at state 11, whose text begins with the mission goal.
        // Fire moves it on to state 13, and RIGHT_SOFT closes the overlay.
        assertEquals(11, p.num("GamePlay.menuState"));
        assertTrue(((String) p.get("GamePlay.menu.text")).startsWith("猎鹰格斗| |任务目标"));
        p.boxOpened();
        p.press(Phone.FIRE);
        assertEquals(13, p.num("GamePlay.menuState"));
        p.press(Phone.RIGHT_SOFT);
        assertFalse(p.flag("GamePlay.overlayShown"));
    }
}
