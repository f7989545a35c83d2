/*
 * Plays each mission reached through the mission menu, first to its loss and then, after a retry,
 * to its win. A test starts mission m with start(m), forces the loss by shooting the player down,
 * running a timer out or letting a tank through, checks the failed screen, and retries; it then
 * destroys the mission's targets with bomb, bombAll or killPlanes. won and next check the reward,
 * the unlock and the following mission's briefing. The fields p and moneyBefore are shared by all
 * helpers; settle, retry and start reset moneyBefore so that won compares money against the reward
 * alone.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Each mission chosen from the mission list, lost by its own rule (fire retries with the
 * briefing) and won by its own rule (reward, next mission unlocked, fire goes on), by the
 * game's rules in GamePlay.runSpawnLogic, GamePlay.updateStage and Sprite (jobs 9, 13).
 * Sprites are moved and hp set through the game's own members to reach each condition quickly.
 */
public class MissionsTest {
    static final String GAME = "GamePlay.game.gamePlay.";
    /**
     * Indexed by mission number: start(m) expects LEVEL_SCENE[m] in levelSceneId and BRIEFING[m]
     * in pendingCinema, next(m) expects entry m + 1 of each, and SCORE[m] is the fixed part of the
     * reward.
     */
    static final int[] LEVEL_SCENE = {12, 0, 4, 1, 9, 5, 6, 7, 2, 3, 10, 8};
    static final int[] BRIEFING = {13, 4, 5, 6, 7, 8, 9, 10, 3, 11, 12, 14};
    static final int[] SCORE = {150, 180, 200, 220, 250, 280, 300, 350, 400, 450, 500, 600};
    Phone p;
    /**
     * Money after the last settle, retry or start; won() requires money to rise by exactly the
     * reward from this value.
     */
    int moneyBefore;

    private Object player() throws Exception {
        return p.get("Sprite.player");
    }

    /** Clears the energy tubes lying about, so that the reward alone changes the money. */
    private void settle() throws Exception {
        // Sprites of type 20 are marked dead, and the sleep lets frames run before the baseline is
        // read.
        for (Object tube : p.sprites(20)) {
            p.put(tube, "dead", true);
        }
        Thread.sleep(150);
        moneyBefore = p.num(GAME + "money");
    }

    /** Drops a bomb and lays it on the target, as if the player had flown over it. */
    private void bomb(Object target) throws Exception {
        settle();
        Object me = player();
        // Hp 700 keeps the plane alive, shotTimer 0 lets it fire at once, and the bomb count is
        // taken first so a new bomb shows as an increase.
        p.setHp(me, 700);
        p.put(me, "shotTimer", 0);
        me.getClass().getMethod("setCharge", int.class).invoke(me, 5);
        int bombs = p.sprites(2).size();
        // mid-map, heading up, away from the edges where the plane is turned back and takes no keys
        p.put(me, "posX", 480);
        p.put(me, "posY", 600);
        p.put(me, "state", 0);
        p.put(me, "velX", 0);
        p.put(me, "velY", 0);
        p.put(me, "turnDir", 0);
        p.put(me, "turnTimer", 0);
        p.put(me, "canAct", true);
        // The bomb key is pressed again on each poll only while no new bomb has appeared, so a
        // press the game missed is repeated; the wait ends once the count rises.
        p.waitFor("the bomb", () -> {
            if (p.sprites(2).size() == bombs) {
                p.press(Phone.BOMB);
            }
            return p.sprites(2).size() > bombs;
        }, 5000);
        List<Object> all = p.sprites(2);
        // The newest bomb is taken as the last type-2 sprite in the array, then set still on the
        // target's position; the wait ends when it leaves the active sprites.
        Object bomb = all.get(all.size() - 1);
        p.put(bomb, "posX", p.numOf(target, "posX"));
        p.put(bomb, "posY", p.numOf(target, "posY"));
        p.put(bomb, "velX", 0);
        p.put(bomb, "velY", 0);
        p.waitFor("the bomb's blast", () -> !p.sprites(2).contains(bomb), 3000);
    }

    /** Bombs every side-1 target of this animation type until it is destroyed. */
    private void bombAll(int animType, int hits) throws Exception {
        // Every target of the type gets hits bombs and must then read hp 0; ships in missions 7
        // and 11 take two each.
        for (Object target : p.sprites(animType)) {
            for (int i = 0; i < hits; i++) {
                bomb(target);
            }
            assertEquals(0, p.hp(target));
        }
    }

    /**
     * Killed sprites can still sit in the active list, so only those with hp above zero are kept.
     */
    private List<Object> living(List<Object> sprites) throws Exception {
        List<Object> alive = new java.util.ArrayList<Object>();
        for (Object s : sprites) {
            if (p.hp(s) > 0) {
                alive.add(s);
            }
        }
        return alive;
    }

    private void shootDown() throws Exception {
        // Hp 0 on the player must bring menu state 14 with its overlay shown.
        p.setHp(player(), 0);
        failedScreen();
    }

    private void failedScreen() throws Exception {
        p.waitFor("the mission failed screen", () -> p.num("GamePlay.menuState") == 14 && p.flag("GamePlay.overlayShown"), 10000);
    }

    /** Fire on the failed screen: the briefing plays again over the level laid out anew. */
    private void retry(int m) throws Exception {
        // Fire on the failed screen replays the same level's briefing; the baseline is read again
        // once it has been paged through.
        p.press(Phone.FIRE);
        p.waitFor("the briefing", () -> p.flag("GamePlay.messageShown"), 10000);
        assertFalse(p.flag("GamePlay.overlayShown"));
        assertEquals(m, p.num(GAME + "currentLevel"));
        p.playCinema();
        moneyBefore = p.num(GAME + "money");
    }

    /** The won screen: reward = kills x 50 + the mission's score; the next mission unlocked. */
    private void won(int m) throws Exception {
        p.waitFor("the mission won screen", () -> p.num("GamePlay.menuState") == 15 && p.flag("GamePlay.overlayShown"), 15000);
        // For mission 0 with five planes and no targets: 5 × 50 + 150 = 400; the text must end
        // with that number, money must rise by it and unlockedIndex must become m + 1.
        int reward = (p.num("GamePlay.targetKills") + p.num("GamePlay.planeKills")) * 50 + SCORE[m];
        assertTrue((String) p.get("GamePlay.menu.text"), ((String) p.get("GamePlay.menu.text")).endsWith("通关奖励: " + reward));
        assertEquals(moneyBefore + reward, p.num(GAME + "money"));
        assertEquals(m + 1, p.num(GAME + "unlockedIndex"));
    }

    /** Fire on the won screen goes on to the next mission and its briefing. */
    private void next(int m) throws Exception {
        p.press(Phone.FIRE);
        p.waitFor(GAME + "currentLevel", m + 1, 5000);
        // Waits in order for the next level number, its scene id, scene 7 and the briefing text,
        // whose cinema must be BRIEFING[m + 1].
        p.waitFor("GamePlay.levelSceneId", LEVEL_SCENE[m + 1], 20000);
        p.waitFor("GamePlay.sceneId", 7, 20000);
        p.waitFor("the next briefing", () -> p.flag("GamePlay.messageShown"), 10000);
        assertEquals(BRIEFING[m + 1], p.num(GAME + "pendingCinema"));
    }

    /**
     * startMission sets gameStarted and unlockedIndex to m at the splash, so mission m is open in
     * the list.
     */
    private void start(int m) throws Exception {
        p = Phone.start();
        p.startMission(m);
        assertEquals(m, p.num(GAME + "currentLevel"));
        assertEquals(LEVEL_SCENE[m], p.num("GamePlay.levelSceneId"));
        assertEquals(BRIEFING[m], p.num(GAME + "pendingCinema"));
        moneyBefore = p.num(GAME + "money");
    }

    private void killPlanes(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Enemy planes are types 9, 10 and 11; the last one with hp left in the list is
            // chosen, and its hp is set to 0 after settle so the game's own count must rise by
            // one.
            p.waitFor("an enemy plane", () -> !p.sprites(9).isEmpty() || !p.sprites(10).isEmpty() || !p.sprites(11).isEmpty(), 10000);
            List<Object> planes = p.sprites(9);
            planes.addAll(p.sprites(10));
            planes.addAll(p.sprites(11));
            Object living = null;
            for (Object plane : planes) {
                living = p.hp(plane) > 0 ? plane : living;
            }
            settle();
            int kills = p.num("GamePlay.planeKills");
            p.setHp(living, 0);
            p.waitFor("the kill", () -> p.num("GamePlay.planeKills") == kills + 1, 3000);
        }
    }

    @Test
    public void mission0LockedMissionsAreRefusedAndTheFiveFightersAreShotDown() throws Exception {
        // Only gameStarted is set here, so unlockedIndex keeps its start value; choosing 空中掩护
        // leaves menu state 4 instead of opening its panel, and right soft goes back to state 3.
        p = Phone.start();
        p.press(Phone.RIGHT_SOFT);
        p.waitFor("GamePlay.sceneId", 3, 20000);
        p.set(GAME + "gameStarted", true);
        p.press(Phone.FIRE);
        p.waitFor("GamePlay.sceneId", 4, 20000);
        p.choose(GAME + "mainItems", "继续游戏");
        p.choose(GAME + "missionItems", "开始任务");
        p.choose(GAME + "missionNames", "空中掩护");
        assertEquals(4, p.num("GamePlay.menuState"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.num("GamePlay.menuState"));

        start(0);
        shootDown();
        retry(0);
        // The fighters come as two and then three, read from activeEnemies before each round of
        // kills.
        p.waitFor("two fighters", () -> p.num(GAME + "activeEnemies") == 2, 5000);
        killPlanes(2);
        p.waitFor("three more fighters", () -> p.num(GAME + "activeEnemies") == 3, 5000);
        killPlanes(3);
        won(0);
        // the result text stands centred in its panel
        Image shot = Image.createImage(240, 160);
        Object menu = p.get("GamePlay.menu");
        menu.getClass().getMethod("paintCentered", Graphics.class, int.class, int.class).invoke(menu, shot.getGraphics(), 0, 0);
        int[] rgb = new int[240 * 160];
        shot.getRGB(rgb, 0, 240, 0, 0, 240, 160);
        int left = 240, right = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
            }
        }
        assertTrue(left + "-" + right, Math.abs(left + right - p.num(GAME + "panelW")) <= 4);
        next(0);
    }

    @Test
    public void mission1TwelveTanksCrossTheScreen() throws Exception {
        start(1);
        shootDown();
        retry(1);
        for (int wave = 0; wave < 3; wave++) {
            // A stageTimer of 1 brings the next wave of four tanks and its message; after each of
            // the first two waves spawnCount must reach 4 and then 8, and the win is expected
            // after the third.
            p.set(GAME + "stageTimer", 1);
            p.waitFor("a tank wave and its message", () -> p.sprites(3).size() == 4 && p.flag("GamePlay.messageShown"), 5000);
            p.playCinema();
            settle();
            for (Object tank : p.sprites(3)) {
                p.put(tank, "posY", 2);
            }
            if (wave < 2) {
                p.waitFor("GamePlay.spawnCount", 4 * (wave + 1), 5000);
            }
        }
        won(1);
        next(1);
    }

    @Test
    public void mission2TheBaseOpensAtZeroAndMustFallWithinTwentySeconds() throws Exception {
        start(2);
        Object base = p.sprites(6).get(0);
        bomb(base);
        // One bomb leaves the closed base at hp 1; a stageTimer of -19 must bring the failed
        // screen. After the retry, stageTimer 1 opens the base and one bomb then wins.
        assertEquals(1, p.hp(base));
        p.set(GAME + "stageTimer", -19);
        failedScreen();
        retry(2);
        p.set(GAME + "stageTimer", 1);
        p.waitFor("the base opening", () -> p.flag("GamePlay.messageShown"), 5000);
        p.playCinema();
        bomb(p.sprites(6).get(0));
        won(2);
        next(2);
    }

    @Test
    public void mission3SixOfTheFleeingTanksMustBeDestroyed() throws Exception {
        start(3);
        for (int wave = 0; wave < 2; wave++) {
            p.set(GAME + "stageTimer", 1);
            p.waitFor("a tank wave", () -> p.sprites(3).size() == 4, 5000);
            // Tanks put at x 1 escape; after two waves of four with no kills spawnCount passes 6
            // and the mission fails. On the retry, living tanks are bombed only until targetKills
            // reaches 6.
            for (Object tank : p.sprites(3)) {
                p.put(tank, "posX", 1);
            }
            if (wave == 0) {
                p.waitFor("GamePlay.spawnCount", 4, 5000);
            }
        }
        failedScreen();
        assertTrue(p.num("GamePlay.spawnCount") > 6);
        retry(3);
        for (int wave = 0; wave < 2; wave++) {
            p.set(GAME + "stageTimer", 1);
            p.waitFor("a tank wave", () -> living(p.sprites(3)).size() == 4, 5000);
            for (Object tank : living(p.sprites(3))) {
                if (p.num("GamePlay.targetKills") < 6) {
                    bomb(tank);
                }
            }
        }
        won(3);
        next(3);
    }

    @Test
    public void mission4ElevenLaunchers() throws Exception {
        start(4);
        shootDown();
        retry(4);
        // Launchers are type 6 and take one bomb each.
        bombAll(6, 1);
        won(4);
        next(4);
    }

    @Test
    public void mission5SevenFuelDepots() throws Exception {
        start(5);
        shootDown();
        retry(5);
        bombAll(12, 1);
        won(5);
        next(5);
    }

    @Test
    public void mission6TheBridgeFallsOnceTheTimerIsOutBeforeTheTankEscapes() throws Exception {
        start(6);
        Object bridge = p.sprites(15).get(0);
        // An early bomb leaves the bridge at hp 2; after cinema 15 the tank heads right, and at x
        // 958 it gets through, which fails the mission. On the retry, two bombs after the cinema
        // bring the bridge down.
        bomb(bridge);
        assertEquals(2, p.hp(bridge));
        p.set(GAME + "stageTimer", 1);
        p.waitFor("cinema 15", () -> p.flag("GamePlay.messageShown"), 5000);
        p.playCinema();
        Object tank = p.sprites(3).get(0);
        assertTrue(p.numOf(tank, "velX") > 0);
        p.put(tank, "posX", 958);
        failedScreen();
        retry(6);
        p.set(GAME + "stageTimer", 1);
        p.waitFor("cinema 15", () -> p.flag("GamePlay.messageShown"), 5000);
        p.playCinema();
        bridge = p.sprites(15).get(0);
        bomb(bridge);
        bomb(bridge);
        won(6);
        next(6);
    }

    @Test
    public void mission7SevenShips() throws Exception {
        start(7);
        shootDown();
        retry(7);
        bombAll(8, 2);
        won(7);
        next(7);
    }

    @Test
    public void mission8ElevenAirBaseTargets() throws Exception {
        start(8);
        shootDown();
        retry(8);
        // Both target types, 7 and then 17, must be destroyed before the win.
        bombAll(7, 1);
        bombAll(17, 1);
        won(8);
        next(8);
    }

    @Test
    public void mission9TwoTargetsBeforeOurTankReachesTheTop() throws Exception {
        start(9);
        Object tank = p.sprites(3).get(0);
        // Our tank put at y 2 reaches the top first and fails the mission; on the retry, types 18
        // and 17 are destroyed instead.
        p.put(tank, "posY", 2);
        failedScreen();
        retry(9);
        bombAll(18, 1);
        bombAll(17, 1);
        won(9);
        next(9);
    }

    @Test
    public void mission10SevenFuelDepots() throws Exception {
        start(10);
        shootDown();
        retry(10);
        bombAll(12, 1);
        won(10);
        next(10);
    }

    @Test
    public void mission11SevenShipsThenTheCommandShipAndTheLastWinIsSaved() throws Exception {
        start(11);
        shootDown();
        // Right soft on the failed screen leaves for the main menu, scene 4, rather than retrying,
        // so the mission is picked again through the menu and the baseline is taken afresh.
        p.press(Phone.RIGHT_SOFT);
        p.waitFor("GamePlay.sceneId", 4, 20000);
        p.chooseMission(11);
        moneyBefore = p.num(GAME + "money");
        bombAll(8, 2);
        // After the ships a single type-14 command ship appears with hp 4, so four bombs are
        // needed.
        p.waitFor("the command ship", () -> p.sprites(14).size() == 1, 5000);
        p.playCinema();
        Object boss = p.sprites(14).get(0);
        assertEquals(4, p.hp(boss));
        for (int i = 0; i < 4; i++) {
            bomb(boss);
        }
        won(11);
        // Fire after the last win returns to the main menu; the record store outlives restart, so
        // unlockedIndex 12 must be read back from it.
        p.press(Phone.FIRE);
        p.waitFor("GamePlay.sceneId", 4, 20000);
        p.restart();
        p.toMainMenu(Phone.RIGHT_SOFT);
        assertEquals(12, p.num(GAME + "unlockedIndex"));
    }
}
