/*
 * On level 6 the nearest enemy chases up to y 128 and stays there; the hero then attacks downward
 * until the enemy's hp changes, and 400 ms later it must have fallen by exactly heroAttack.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules fights rest on: a wall stops a chasing enemy; one attack hurts a sprite once. */
public class SpriteRulesTest {
    @Test
    public void wallStopsAChaserAndOneAttackHurtsOnce() {
        GameCanvas canvas = Game.play(6, 1, 500, 0);
        // The enemy below the wall of row 8 chases the hero standing above it.
        Sprite enemy = Game.nearest();
        Game.waitFor("the enemy at the wall", 5000, () -> enemy.y == 128);
        Game.sleep(500);
        assertEquals(128, enemy.y);

        int hp = hp(enemy);
        Game.waitFor("an attack to land", 20000, () -> {
            // Keys are sent only while playerState is 0, between attacks.
            if (canvas.playerState == 0) {
                Game.press(Game.DOWN);
                Game.press(Game.FIRE);
            }
            return hp(enemy) != hp;
        });
        Game.sleep(400);
        assertEquals(hp - canvas.heroAttack, hp(enemy));
    }

    private static int hp(Sprite sprite) {
        // Reads the private hp field by reflection; it comes back boxed as an Integer.
        return ((Integer) Game.get(sprite, "hp")).intValue();
    }
}
