/*
 * Drives the real MIDlet through Phone, which starts each test with an empty record store, sends
 * keys through the emulator's display and reads game fields by reflective paths. The tests follow
 * the music prompt into sound on or off, the main menu's cursor wrapping and scrolling, the
 * settings, help and about screens, the more-games and exit screens that close the MIDlet with or
 * without a platform request, the pause prompt after pauseApp, and the MIDI player made when sound
 * is on. Scene and menu-state numbers are compared exactly as the game stores them.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the music prompt, the main menu and its screens, interruption and music (jobs 1-7, 18, 19). */
public class MenuTest {
    /**
     * The main menu's labels, checked directly and also searched by choose() to find the index the
     * cursor must reach.
     */
    static final String MAIN = "GamePlay.game.gamePlay.mainItems";

    @Test
    public void startLoadsTheDataAndAsksForMusic() throws Exception {
        Phone p = Phone.start();
        // Phone.start has already waited for scene 1, the music prompt, so the level count and
        // image table are loaded by the time they are read here.
        assertEquals(13, p.num("GamePlay.levelCount"));
        assertEquals(30, ((short[]) p.get("GameView.imageInfo")).length);
        // assertSame requires the logo animation to be the very object at index 13 of the shared
        // animation array, not an equal copy.
        assertSame(((Object[]) p.get("GameView.animations"))[13], p.get("GamePlay.logoAnim"));
        assertEquals(1, p.num("GamePlay.sceneId"));
    }

    @Test
    public void yesTurnsSoundOnAndNoLeavesItOff() throws Exception {
        Phone p = Phone.start();
        // Left soft answers yes: the game passes scene 12 with sound on, then the splash, scene 3,
        // where fire leads to the main menu, scene 4.
        p.press(Phone.LEFT_SOFT);
        p.waitFor("GamePlay.sceneId", 12, 10000);
        assertTrue(p.flag("GamePlay.soundEnabled"));
        p.waitFor("GamePlay.sceneId", 3, 20000);
        p.press(Phone.FIRE);
        p.waitFor("GamePlay.sceneId", 4, 20000);

        // Phone.start stops the first phone and deletes its record stores, so the second answer
        // starts from nothing saved.
        p = Phone.start();
        p.press(Phone.RIGHT_SOFT);
        p.waitFor("GamePlay.sceneId", 12, 10000);
        assertFalse(p.flag("GamePlay.soundEnabled"));
    }

    @Test
    public void cursorWrapsAndScrollsPastFourRows() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(Phone.RIGHT_SOFT);
        assertEquals(Arrays.asList("开始游戏", "设置", "游戏帮助", "游戏关于", "更多游戏", "退出游戏"), Arrays.asList((String[]) p.get(MAIN)));
        // Up from index 0 of six items wraps to 5, and the window starts at 2 so the last four
        // rows show; down from 5 wraps to 0 and the window returns to 0; three downs reach 3,
        // moving the window to start at 1.
        p.press(Phone.UP);
        assertEquals(5, p.num("GamePlay.selectedIndex"));
        assertEquals(2, p.num("GamePlay.game.gamePlay.firstVisible"));
        p.press(Phone.DOWN);
        assertEquals(0, p.num("GamePlay.selectedIndex"));
        assertEquals(0, p.num("GamePlay.game.gamePlay.firstVisible"));
        for (int i = 0; i < 3; i++) {
            p.press(Phone.DOWN);
        }
        assertEquals(3, p.num("GamePlay.selectedIndex"));
        assertEquals(1, p.num("GamePlay.game.gamePlay.firstVisible"));
    }

    @Test
    public void settingsSwitchSoundAsTheCursorMoves() throws Exception {
        Phone p = Phone.start();
        // Sound starts on after the yes answer; in settings, moving the cursor to row 1 turns it
        // off and back to row 0 turns it on, with no fire press.
        p.toMainMenu(Phone.LEFT_SOFT);
        p.choose(MAIN, "设置");
        assertEquals(2, p.num("GamePlay.menuState"));
        assertEquals(0, p.num("GamePlay.selectedIndex"));
        p.press(Phone.DOWN);
        assertFalse(p.flag("GamePlay.soundEnabled"));
        p.press(Phone.UP);
        assertTrue(p.flag("GamePlay.soundEnabled"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.num("GamePlay.menuState"));
    }

    @Test
    public void helpIsPagedAndAboutShowsItsText() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(Phone.RIGHT_SOFT);
        p.choose(MAIN, "游戏帮助");
        assertEquals(6, p.num("GamePlay.menuState"));
        // maxPage is the last page's index, so pages is one more; pages + 1 downs from page 0
        // overrun the end by two presses, and the index must stop at pages - 1 rather than wrap.
        int pages = p.num("GamePlay.game.gamePlay.maxPage") + 1;
        assertTrue("help has " + pages + " pages", pages > 1);
        for (int i = 0; i < pages + 1; i++) {
            p.press(Phone.DOWN);
        }
        assertEquals(pages - 1, p.num("GamePlay.selectedIndex"));
        p.press(Phone.UP);
        assertEquals(pages - 2, p.num("GamePlay.selectedIndex"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.num("GamePlay.menuState"));

        p.choose(MAIN, "游戏关于");
        assertEquals(7, p.num("GamePlay.menuState"));
        assertTrue(((String) p.get("GamePlay.menu.text")).startsWith("游戏关于|禁飞区|"));
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.num("GamePlay.menuState"));
    }

    @Test
    public void moreGamesOpensThePortalLinkAndExits() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(Phone.RIGHT_SOFT);
        p.choose(MAIN, "更多游戏");
        assertEquals(19, p.num("GamePlay.menuState"));
        // Right soft backs out of state 19 with no platform request; the second visit's left soft
        // sends MainMIDlet.LINK_PARAM and then the MIDlet closes.
        p.press(Phone.RIGHT_SOFT);
        assertEquals(0, p.num("GamePlay.menuState"));
        assertEquals(0, p.platformRequests.size());

        p.choose(MAIN, "更多游戏");
        p.press(Phone.LEFT_SOFT);
        // closed() reads the MIDlet's destroyed flag; Phone's proxy swallows notifyDestroyed, so
        // the emulator keeps running for the next test.
        p.waitFor("the MIDlet to close", () -> p.closed(), 5000);
        assertEquals(Collections.singletonList(MainMIDlet.LINK_PARAM), p.platformRequests);
    }

    @Test
    public void exitAsksThenOffersMoreGames() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(Phone.RIGHT_SOFT);
        p.choose(MAIN, "退出游戏");
        // Fire confirms the exit (state 8) and leads to the more-games offer, state 18, where
        // right soft closes without a request; the second phone answers both screens with left
        // soft, which confirms the exit and then takes the offer.
        assertEquals(8, p.num("GamePlay.menuState"));
        p.press(Phone.FIRE);
        assertEquals(18, p.num("GamePlay.menuState"));
        p.press(Phone.RIGHT_SOFT);
        p.waitFor("the MIDlet to close", () -> p.closed(), 5000);
        assertEquals(0, p.platformRequests.size());

        Phone q = Phone.start();
        q.toMainMenu(Phone.RIGHT_SOFT);
        q.choose(MAIN, "退出游戏");
        q.press(Phone.LEFT_SOFT);
        q.press(Phone.LEFT_SOFT);
        q.waitFor("the MIDlet to close", () -> q.closed(), 5000);
        assertEquals(Collections.singletonList(MainMIDlet.LINK_PARAM), q.platformRequests);
    }

    @Test
    public void hiddenGameWaitsForFire() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(Phone.LEFT_SOFT);
        // pauseApp stands for the phone hiding the MIDlet; while the prompt shows, down leaves the
        // cursor at 0 and only fire clears it, after which down moves to 1.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(p.flag("GameView.showPausePrompt"));
        p.press(Phone.DOWN);
        assertEquals(0, p.num("GamePlay.selectedIndex"));
        p.press(Phone.FIRE);
        assertFalse(p.flag("GameView.showPausePrompt"));
        assertEquals(0, p.num("GamePlay.menuState"));
        p.press(Phone.DOWN);
        assertEquals(1, p.num("GamePlay.selectedIndex"));
    }

    @Test
    public void soundOnCreatesThePlayerOverTheFiveTunes() throws Exception {
        Phone p = Phone.start();
        p.toMainMenu(Phone.LEFT_SOFT);
        assertNotNull(p.get("GamePlay.midiPlayer"));
        String[] tunes = (String[]) p.get("GamePlay.midiPlayer.resourceNames");
        assertArrayEquals(new String[]{"/menu.mid", "/game.mid", "/win.mid", "/leveup.mid", "/logo.mid"}, tunes);
        for (String tune : tunes) {
            // Each tune must be found as a resource through the game's own class, as the MIDlet
            // would load it.
            assertNotNull(tune, MIDletBridge.getResourceAsStream(p.get("GamePlay.game").getClass(), tune));
        }
        // no sound line on this host: every player fails to open, is caught, and the menu goes on
        assertEquals(5, ((Object[]) p.get("GamePlay.midiPlayer.players")).length);
        p.press(Phone.DOWN);
        assertEquals(1, p.num("GamePlay.selectedIndex"));
    }
}
