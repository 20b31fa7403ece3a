/*
 * Moves, fights and draws one map sprite for GameCanvas, which calls chase with the hero's
 * position each frame and draws it with draw. chase works directly on GameCanvas state: it clears
 * the hero's static move flags when the hero would step into the sprite, deals damage and
 * knock-back, queues missiles into the canvas's effects array, and sets a story flag, the stage
 * and inGame to hand control to a dialog. takeHits applies the hero's attacks and skills and, on a
 * kill, updates the boss, entrance and drop state. State 15 marks the sprite as done.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite of the map: an enemy (kinds 1 to 6), the boss (7), a story character (8) or an item
 * (9). Its box is 16 x 32 px at (x, y) in map pixels, like the hero's, and directions are those
 * of clampAndMove: 0 +y, 1 -x, 2 +x, 3 -y.
 */
final class Sprite {
    // Per levelId: whether the last story flag of its row is set by GameCanvas (the entrances of
    // levels 3, 4 and 5) or by the boss (levels 1 and 7) rather than by the story character.
    private static final boolean[] lastFlagReserved = {false, true, false, true, true, true, false, true};
    int x;
    int y;
    // 0 standing, 1 walking, 2 attacking, 14 dying, 15 defeated.
    int state;
    int kind;
    // Set to 4 by GameCanvas while this sprite overlaps a later one: it steps back meanwhile.
    int hitTimer;
    /**
     * The drop handed over on defeat: 0 to 2 as set from the frame, 4 for none, or 3 for the skill
     * pickup that takeHits assigns.
     */
    int pickupType;
    /**
     * For example, hp 700 and attackPower 40 give 700 + 400 = 1100.
     */
    int scoreValue;
    private GameCanvas canvas;
    private int frame;
    private int hp;
    private int attackPower;
    private int attackFrames;
    // Frames since the last attack; while dying, frames of the death pose.
    private int timer;
    private int dir;
    /**
     * Counts chase calls and drives the walking animation in draw.
     */
    private int step;
    // Frames left of the slash shown after a hit.
    private int flash;
    // The hero state whose attack or skill last hit this sprite, so each use hits once.
    private int struck;

    Sprite(GameCanvas canvas, int kind, int x, int y, int frame, int hp, int attackPower, int attackFrames, int id) {
        this.canvas = canvas;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.hp = hp;
        this.attackPower = attackPower;
        this.attackFrames = attackFrames;
        // Starting at attackFrames lets the first attack come as soon as the hero is in reach.
        this.timer = attackFrames;
        // The drop follows the frame GameCanvas hands out: 0 attack buff, 1 speed buff, 2 heal,
        // and 3 nothing.
        this.pickupType = frame < 3 ? frame : 4;
        this.scoreValue = hp + attackPower * 10;
    }

    /**
     * The sprite's move for one frame, called while it is not yet defeated.
     */
    void chase(int heroX, int heroY) {
        ++step;
        if (flash > 0) {
            --flash;
        }
        // Touching: within 6 px of the hero, the most a blocked hero stays away.
        boolean touching = overlaps(heroX - 6, heroY - 6, 28, 44);
        // Items neither block nor fight; a touch ends them with state 15, picked up.
        if (kind == 9) {
            if (touching) {
                state = 15;
            }
            return;
        }
        // A dying sprite holds the death pose for nine frames: takeHits resets timer to 0, and
        // state becomes 15 once timer passes 8.
        if (state == 14) {
            if (++timer > 8) {
                state = 15;
            }
            return;
        }
        // The hero may not walk into this sprite.
        if (y > heroY && overlaps(heroX, heroY + 6, 16, 32)) {
            // Each check moves the hero's box 6 px toward this sprite's side, and an overlap there
            // clears that direction's flag.
            GameCanvas.canMoveDown = false;
        }
        if (x < heroX && overlaps(heroX - 6, heroY, 16, 32)) {
            GameCanvas.canMoveLeft = false;
        }
        if (x > heroX && overlaps(heroX + 6, heroY, 16, 32)) {
            GameCanvas.canMoveRight = false;
        }
        if (y < heroY && overlaps(heroX, heroY - 6, 16, 32)) {
            GameCanvas.canMoveUp = false;
        }
        // The story character blocks the hero but never fights; touching it plays its next dialog.
        if (kind == 8) {
            if (touching) {
                tellStory();
            }
            return;
        }
        // Hits are taken before the range check, so the full-screen skill still reaches sprites
        // far away.
        takeHits(heroX, heroY);
        int dx = heroX - x;
        int dy = heroY - y;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // State 14 can only mean that this frame's hit killed it. Beyond 96 px across or 112 px
        // along, the sprite idles and its attack timer stops.
        if (state == 14 || ax >= 96 || ay >= 112) {
            return;
        }
        ++timer;
        // The attack pose holds for the 6 frames after attack resets timer; walk then overrides
        // the state to 1.
        state = timer < 6 ? 2 : 0;
        // Steps along the wider gap: dx 30 and dy -10 give 2 (+x).
        int move = ax > ay ? (dx > 0 ? 2 : 1) : (dy > 0 ? 0 : 3);
        int aim = move;
        boolean reach = touching;
        if (kind == 7) {
            // The wave is 144 px wide and travels up or down.
            reach = ax < 64 && ay < 96;
            aim = dy > 0 ? 0 : 3;
        } else if (kind > 2) {
            // Darts and fires fly straight: line up with the hero first.
            boolean lined = ax <= 8 || ay <= 24;
            reach = lined && ax + ay < 96;
            if (!lined) {
                // Off line, a ranged sprite closes the smaller gap first: dx 40 and dy 30 give 0
                // (+y), bringing dy toward 24.
                move = ax < ay ? (dx > 0 ? 2 : 1) : (dy > 0 ? 0 : 3);
            }
            // Lined up in a column (within 8 px), it fires up or down; otherwise it fires
            // sideways.
            aim = ax <= 8 ? (dy > 0 ? 0 : 3) : (dx > 0 ? 2 : 1);
        }
        if (hitTimer > 0) {
            --hitTimer;
            // 3 - move swaps 0 with 3 and 1 with 2, so the sprite backs away from the hero.
            walk(3 - move);
        } else if (reach) {
            // The hero must be in state 0 or 5, so a hero already knocked back (state 6) is not
            // struck again.
            if (timer >= attackFrames && (canvas.playerState == 0 || canvas.playerState == 5)) {
                attack(aim);
            }
        } else if (!touching) {
            walk(move);
        }
    }

    private void walk(int direction) {
        int[] moved = canvas.clampAndMove(x, y, direction, 2);
        x = moved[0];
        y = moved[1];
        dir = direction;
        state = 1;
    }

    private void attack(int direction) {
        timer = 0;
        state = 2;
        if (kind < 3) {
            // A strike knocks the hero back away from this sprite.
            canvas.heroHp -= attackPower;
            // Hero state 6 is the knock-back, with its animation timer restarted.
            canvas.playerState = 6;
            canvas.animTimer = 0;
            canvas.knockBackDir = direction;
            canvas.hitKind = 42;
            return;
        }
        // {x, y, direction, speed, kind, timer}: kinds 3 and 4 throw a dart, 5 and 6 cast a fire
        // of effect kind 1 or 2, and the boss sends its wave.
        int[] effect = kind < 5 ? new int[]{x, y, direction, 4, 0, 0}
                : kind < 7 ? new int[]{x, y, direction, 3, kind - 4, 0}
                : new int[]{x - 64, direction == 0 ? y + 32 : y - 20, direction, 3, 3, 0};
        // The boss wave starts at x - 64, which centres its 144 px on the 16 px box (x + 8 - 72).
        // The missile takes the first free slot. When every slot is full it is lost, but the
        // attack is still spent, since timer is already 0.
        for (int i = 0; i < canvas.effects.length; ++i) {
            if (canvas.effects[i] == null) {
                canvas.effects[i] = effect;
                return;
            }
        }
    }

    /**
     * The hero's attack hits the 16 px ahead of it for its attack power; the skills hit the area
     * they draw for three times that.
     */
    private void takeHits(int heroX, int heroY) {
        int heroState = canvas.playerState;
        // One hit per use: struck remembers the hero state that hit, and any other state resets
        // it, so the next use can hit again.
        if (heroState == struck) {
            return;
        }
        struck = 0;
        // heroSprite 1 to 3 give facing 0, 4 to 6 give 1, and so on, in clampAndMove's directions.
        int facing = (GameCanvas.heroSprite - 1) / 3;
        boolean hit = heroState == 5 && ahead(heroX, heroY, facing, 16)
                || heroState == 1 && ahead(heroX, heroY, facing, 112)
                || heroState == 3 && overlaps(heroX - 16, heroY - 16, 56, 56)
                || heroState == 7 && overlaps(heroX - 90, heroY - 70, 192, 143)
                || heroState == 9 && overlaps(GameCanvas.cameraX, GameCanvas.cameraY, 128, 160);
        if (!hit) {
            return;
        }
        struck = heroState;
        flash = 4;
        // Skills deal triple damage: a heroAttack of 150 takes 450.
        hp -= heroState == 5 ? canvas.heroAttack : canvas.heroAttack * 3;
        if (hp > 0) {
            return;
        }
        state = 14;
        timer = 0;
        int level = GameCanvas.levelId;
        if (kind == 7) {
            canvas.bossAlive[level] = false;
            // On levels 1 and 7, lastFlagReserved leaves the last flag to the boss, so its defeat
            // plays that dialog; on level 1 this is stage 2 + 3 = 5.
            if (level == 1 || level == 7) {
                tell(canvas.storyFlags[level].length - 1);
            }
            if (level == 1) {
                canvas.entranceOpen[1] = true;
            }
        } else if (++canvas.dropCounter % 4 == 0 && canvas.skillsFound < 4) {
            pickupType = 3;
        }
    }

    /**
     * Tests a strip of length px that adjoins the side of the hero's box it faces and is as wide
     * as that box.
     */
    private boolean ahead(int heroX, int heroY, int facing, int length) {
        switch (facing) {
            case 0:
                return overlaps(heroX, heroY + 32, 16, length);
            case 1:
                return overlaps(heroX - length, heroY, length, 32);
            case 2:
                return overlaps(heroX + 16, heroY, length, 32);
            default:
                return overlaps(heroX, heroY - length, 16, length);
        }
    }

    /**
     * Plays the next story flag of this level that the story character owns; once none is left,
     * the character is not spawned again.
     */
    private void tellStory() {
        boolean[] flags = canvas.storyFlags[GameCanvas.levelId];
        // Where the last flag is reserved, the character plays only the flags before it.
        int owned = lastFlagReserved[GameCanvas.levelId] ? flags.length - 1 : flags.length;
        for (int k = 0; k < owned; ++k) {
            if (!flags[k]) {
                tell(k);
                return;
            }
        }
        canvas.characterPresent[GameCanvas.levelId] = false;
    }

    /**
     * Sets story flag k of this level and has GameCanvas play its dialog, whose stage counts the
     * flags of the earlier levels first.
     */
    private void tell(int k) {
        // For example, level 3 flag 2 gives 2 + 4 + 2 + 2 = 10.
        int stage = k;
        for (int i = 0; i < GameCanvas.levelId; ++i) {
            stage += canvas.storyFlags[i].length;
        }
        canvas.storyFlags[GameCanvas.levelId][k] = true;
        canvas.stage = stage;
        // Clearing inGame hands control to the dialog for that stage.
        canvas.inGame = false;
    }

    boolean overlaps(int ox, int oy, int w, int h) {
        // The comparisons are strict, so boxes that only share an edge do not overlap: x 0 against
        // ox 16 fails 16 < 16.
        return ox < x + 16 && x < ox + w && oy < y + 32 && y < oy + h;
    }

    /**
     * Enemies take their row (kind - 1) of the pose sheets, two 16 px walking frames wide; the
     * boss, the story character and the items have images of their own.
     */
    void draw(Graphics g) {
        int sx = x - GameCanvas.cameraX;
        int sy = y - GameCanvas.cameraY;
        if (kind == 9) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; items are drawn 16 px down, in the lower
            // half of their box.
            g.drawImage(frame == 0 ? GameCanvas.keyImage : frame == 1 ? GameCanvas.potionImage
                    : frame == 2 ? GameCanvas.potionImage2 : GameCanvas.gemImage, sx, sy + 16, 20);
            return;
        }
        if (kind == 8) {
            // Alternates between the 0 and 16 px frames every 5 steps.
            cut(g, GameCanvas.jumpImage, sx, sy, step / 5 % 2 << 4, 0);
        } else if (kind == 7) {
            cut(g, GameCanvas.shieldImage, sx, sy, 0, 0);
        } else {
            // The death pose wins over the hurt image, which wins over the attack or cast pose
            // (cast for kinds above 2), which wins over walking by direction.
            Image image = state == 14 ? GameCanvas.deathImage : flash > 0 ? GameCanvas.hurtImage
                    : state == 2 ? (kind > 2 ? GameCanvas.castImage : GameCanvas.attackImage)
                    : dir == 1 ? GameCanvas.walkLeftImage : GameCanvas.walkRightImage;
            // Walking swaps frames every 4 steps; each kind's row sits 32 px below the last, so
            // kind 3 starts at 64.
            cut(g, image, sx, sy, state == 1 ? step / 4 % 2 << 4 : 0, kind - 1 << 5);
        }
        if (flash > 0) {
            g.drawImage(GameCanvas.slashImage, sx, sy, 20);
        }
    }

    private static void cut(Graphics g, Image image, int sx, int sy, int ix, int iy) {
        g.setClip(sx, sy, 16, 32);
        g.drawImage(image, sx - ix, sy - iy, 20);
        // Restoring the full 176 x 208 clip keeps later drawing from being cut to this box.
        g.setClip(0, 0, 176, 208);
    }
}
