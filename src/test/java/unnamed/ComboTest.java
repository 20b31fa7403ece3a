/*
 * Enters each combo in the main menu, then loads a saved game with 1 hp and checks the combo's
 * effect in play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 2, 4, 6, 8 in the main menu lets a skill key fire uncharged; 1, 3, 7, 9 keeps hp from
 * falling below 0.
 */
public class ComboTest {
    @Test
    public void combosFromTheMainMenu() {
        GameCanvas canvas = Game.toMenu();
        // Level 0, one level played, 1 hp and no score.
        Game.save(0, 1, 1, 0);
        Game.press('2');
        Game.press('4');
        Game.press('6');
        Game.press('8');
        Game.load();
        Game.press('1');
        // Key 1 right after loading already gives skill state 1.
        Game.waitFor("the uncharged skill", 2000, () -> canvas.playerState == 1);

        Game.waitFor("the skill to end", 5000, () -> canvas.playerState == 0);
        // Entry 4 of the in-game menu is Main menu.
        Game.inGameMenu(4);
        Game.waitMode(46, 2000);
        Game.press('1');
        Game.press('3');
        Game.press('7');
        Game.press('9');
        Game.load();
        // An enemy's strike and its knock-back take 12 hp from a hero of 1.
        Game.holdUntil(Game.RIGHT, "the strike", () -> canvas.playerState == 6);
        Game.waitFor("the knock-back to end", 2000, () -> canvas.playerState == 0);
        Game.sleep(200);
        // Still in play (mode 34), with hp held at 0 rather than below it.
        assertEquals(34, canvas.mode);
        assertEquals(0, canvas.heroHp);
    }
}
