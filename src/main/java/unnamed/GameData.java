/*
 * Holds the game's constant tables as interface fields, so GameCanvas, which implements the
 * interface, reads them unqualified, while Sprite and the tests reach them as GameData members.
 * Per-level arrays have eight entries, one per levelId. An enemy's stats come from its spawnTable
 * entry, which picks a 1-based column of a three-row stat table. dialogScripts is indexed by the
 * stage that Sprite.tell counts from the story flags.
 */
package unnamed;

/**
 * The game's tables and texts. GameCanvas implements it and reads them by name.
 */
public interface GameData {
    // 1-based stat column of each enemy kind 1..6 per levelId; 0 means the kind is not on that
    // level (spawnSprites falls back to column 0).
    int[][] spawnTable = {
            {1, 0, 1, 0, 0, 0}, {2, 1, 2, 0, 0, 0}, {3, 2, 3, 3, 0, 0}, {4, 3, 4, 4, 4, 0},
            {5, 4, 5, 5, 5, 5}, {6, 5, 6, 6, 6, 6}, {7, 6, 7, 7, 7, 7}, {8, 7, 8, 8, 8, 8}};
    // Rows: hp x 10, attack power x 10, frames between two attacks; one column per stat level.
    int[][] type1Stats = {
            {700, 1000, 1500, 2000, 2600, 3300, 4000, 4800},
            {40, 50, 60, 70, 80, 90, 100, 110},
            {30, 30, 28, 28, 26, 26, 24, 24}};
    /**
     * Same three rows as type1Stats: hp, attack and attack interval, with one column for each of
     * the eight stat levels that spawnTable entries 1 to 8 select.
     */
    int[][] type2Stats = {
            {1200, 1600, 2200, 2800, 3500, 4200, 5000, 5800},
            {60, 70, 80, 90, 100, 110, 120, 130},
            {40, 38, 36, 34, 32, 30, 28, 26}};
    /**
     * Same layout; a spawnTable entry of 3 selects column index 2 here, which holds 1300, 40 and
     * 38.
     */
    int[][] type3Stats = {
            {600, 900, 1300, 1700, 2200, 2700, 3300, 3900},
            {30, 35, 40, 45, 50, 55, 60, 65},
            {40, 40, 38, 36, 34, 32, 30, 28}};
    /**
     * Same layout; its attack intervals are the longest of the four tables, falling from 50 frames
     * to 36.
     */
    int[][] type5Stats = {
            {800, 1100, 1500, 2000, 2500, 3100, 3700, 4400},
            {40, 45, 50, 55, 60, 65, 70, 75},
            {50, 48, 46, 44, 42, 40, 38, 36}};
    /**
     * One name per levelId, eight in all, to match the rows of the other per-level tables.
     */
    String[] levelNames = {"Tian Mountain", "Mountain Pass", "Dark Forest", "Sealed Gate", "Monster Valley",
            "Old Fort", "Long Road", "Dark Palace"};
    /**
     * One name per skill; Sprite stops turning drops into skill pickups once skillsFound reaches
     * 4.
     */
    String[] skillNames = {"Monomer attack", "Colony attack", "Closing attack", "Full screen attack"};
    /**
     * The About list, shown four lines at a time, so its largest scrollOffset is the length minus
     * 4, here 5.
     */
    String[] menuLabels = {"Keys:", "2 or Up: walk up", "8 or Down: walk down", "4 or Left: walk left",
            "6 or Right: walk right", "5 or Fire: attack", "1 3 7 9: skills", "Left soft: menu",
            "Right soft: pause/back"};
    // Indexed by stage: the story flags in row order (2, 4, 2, 3, 3, 4, 1, 3 a level).
    String[][] dialogScripts = {
            {"Leader: Bruce Lee, bandits roam the land.", "Bruce Lee: I will drive them out."},
            {"Leader: Go east. The road opens there."},
            {"The Princess: Help! West Viper holds the pass."},
            {"Bruce Lee: Stay here. I will go."},
            {"Leader: His guards are strong. Take care."},
            {"West Viper: You win this time...", "Bruce Lee: The pass is open now."},
            {"Leader: The forest hides many bandits."},
            {"Bruce Lee: Then I will clear it."},
            {"The Princess: The gate ahead is sealed."},
            {"Leader: Only a true knight may pass."},
            {"Bruce Lee: I have learned the way.", "The Princess: The gate opens for you!"},
            {"Leader: A monster lives in the valley."},
            {"Bruce Lee: I fear no monster."},
            {"Dinosaur monster: Who walks in my valley?", "Bruce Lee: A knight. Step aside."},
            {"The Princess: West Viper is back."},
            {"Leader: He hides in the old fort."},
            {"Bruce Lee: I will find him."},
            {"West Viper: You will not pass again!", "Bruce Lee: We will see."},
            {"Leader: The last fort is near."},
            {"The Princess: The dark lord waits inside."},
            {"Bruce Lee: This ends today."},
            {"Dinosaur monster: No... my power...", "Bruce Lee: The land is free again."}};
    // The new game's entranceOpen: true where nothing else opens the way on.
    boolean[] defaultEntranceOpen = {true, false, true, false, false, false, true, true};
}
