package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hangar's upgrades and the saved record across a restart of the MIDlet (jobs 10, 17). */
public class HangarTest {
    static final String GAME = "GamePlay.game.gamePlay.";

    @Test
    public void upgradesCostEnergyTubesAndSurviveARestart() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(Phone.RIGHT_SOFT);
        // A started game is what puts 继续游戏 at the head of the main menu, the way into the mission
        // menu and its hangar.
        p.newGame();
        p.pauseToMenu();
        p.choose(GAME + "mainItems", "继续游戏");
        p.choose(GAME + "missionItems", "我的机舱");
        assertEquals(5, p.num("GamePlay.menuState"));

        // 机身 costs 500: with no energy tubes the purchase is shown and refused
        p.press(Phone.FIRE);
        assertTrue(p.flag(GAME + "upgradeSelected"));
        assertEquals("升级机身需要能量管500确定要升级吗?", p.get("GamePlay.menu.text"));
        p.press(Phone.FIRE);
        assertFalse(p.flag(GAME + "upgradeSelected"));
        assertArrayEquals(new int[5], (int[]) p.get(GAME + "upgradeLevels"));

        // 机枪 to level 2 for 500 + 1500; level 3 (2500) is then too dear
        p.set(GAME + "money", 2100);
        p.press(Phone.DOWN);
        for (int i = 0; i < 3; i++) {
            p.press(Phone.FIRE);
            p.press(Phone.FIRE);
        }
        assertArrayEquals(new int[]{0, 2, 0, 0, 0}, (int[]) p.get(GAME + "upgradeLevels"));
        assertEquals(100, p.num(GAME + "money"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.num("GamePlay.menuState"));

        // The levels and the money must come back from the record store, which restart keeps.
        p.restart();
        p.toMainMenu(Phone.RIGHT_SOFT);
        assertEquals("继续游戏", ((String[]) p.get(GAME + "mainItems"))[0]);
        assertArrayEquals(new int[]{0, 2, 0, 0, 0}, (int[]) p.get(GAME + "upgradeLevels"));
        assertEquals(100, p.num(GAME + "money"));
    }
}
