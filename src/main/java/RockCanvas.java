/*
 * Runs a grid-based digging game on a full-screen canvas: gameLoop drives every frame, keyPressed
 * and keyReleased only record held directions in keyStates, and paint draws whichever screen
 * currentState selects. Positions are pixels in a level of 16-pixel cells, and the Level's cells
 * array holds either a tile index or a marker value for each cell, including markers for the
 * player's cell and for a move in progress. Each PLAYING frame updates rocks, starts a player
 * step, moves monsters, advances the player one pixel, checks monster contacts and the clock, then
 * repaints. A lost life goes through loseLife to READY, where reloadLevel replays or advances the
 * level after 2.5 seconds, or to GAME_OVER; finishing the last level leads to WIN, and both end
 * screens return after 4 seconds. loadSprites must run before gameLoop, since it creates the
 * Random, the Level and the sprites and sounds they use.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// Main game canvas
public class RockCanvas extends FullCanvas implements CommandListener {
    /**
     * Counts passes of gameLoop; every 16th pass refreshes the backlight and every 8th pass decays
     * trailWeights, and the end-screen phase keeps counting it.
     */
    public int frameCounter;
    /**
     * Time the GAME_OVER or WIN screen began; gameLoop switches to mode -1 once more than 4000 ms
     * have passed since it.
     */
    public long endTime;
    /**
     * Time the in-game menu opened; resume adds the time since then to gameStartTime so the paused
     * span does not count against the level clock.
     */
    public long pauseStart;
    public Sprite clockSprite;
    public Sprite doneSprite;
    public Image textureImage;
    /**
     * Paint counter kept in 0..15 while the quota is met; the done sprite shows on the paints
     * where it is 8 or less, which makes it blink.
     */
    public int blinkCounter;
    /**
     * Set when a life is lost during a frame, so that frame skips its closing repaint; the next
     * PLAYING frame clears it at its start.
     */
    public boolean redrawScreen;
    public Level gameLevel;
    /**
     * Two sprites for a tile that falls on the player: entry 0 for a rock and entry 1 for a
     * diamond, selected by crushTileType.
     */
    public Sprite[] crushTileSprites;
    public int crushTileFrame;
    /**
     * Pixel position where the crushing tile landed, saved so paint can keep drawing it after its
     * cell has been emptied.
     */
    public int crushedX;
    public int crushedY;
    public int crushTileType;
    /**
     * Millisecond start of the level clock; it stays 0 while the ready prompt is up, and gameLoop
     * counts down only when it is above 0.
     */
    public long gameStartTime;
    /**
     * Seconds left on the level clock, computed each PLAYING frame as the level's allowance minus
     * the whole seconds elapsed.
     */
    public int clockValue;
    public Random rand;
    /**
     * Diamonds collected over the whole game, shown in the top-left counter; restartLevel zeroes
     * it, while currentDiamondCount restarts with each level and is the one checked against the
     * quota.
     */
    public int gemsCollected;
    public Sprite lifeSprite;
    public Sprite fontSprite;
    /**
     * Lives left; restartLevel sets 3, loseLife ends the game when it reaches 0, and paint draws
     * one icon per life.
     */
    public int lives;
    public Sprite playerSprite;
    // pairs per level: diamonds required, seconds allowed
    public int[] levels = {
            10, 110, 20, 110, 17, 110, 15, 100, 18, 100,
            15, 90, 12, 70, 10, 60, 18, 80, 26, 85,
            15, 70, 14, 65
    };

    /**
     * Values for currentState; gameLoop keeps running only in PLAYING, READY and GAME_MENU, shows
     * an end screen in GAME_OVER or WIN, and setMode(-1) is used to leave it.
     */
    public static final int MODE_PLAYING = 0;
    public static final int MODE_PAUSED = 1;
    public static final int MODE_MENU = 2;
    public static final int MODE_LOADING = 4;
    public static final int MODE_GAME_OVER = 5;
    public static final int MODE_GAME_MENU = 6;
    public static final int MODE_READY = 7;
    public static final int MODE_WIN = 9;
    public static final int MAX_SPEED = 100;

    public Sprite speakSprite;
    /**
     * True from initLevel until the first key press; while set, paint shows the quota and time
     * allowance and no key moves the player.
     */
    public boolean readyPromptActive = false;

    // 12x12 grid of trail weights that the monsters follow
    public int[] trailWeights;

    /**
     * Current mode, read by gameLoop, paint and the key handlers and changed through setMode; its
     * default of 0 equals MODE_PLAYING.
     */
    public int currentState;
    public boolean modeTransition;

    /**
     * Time the death animation began; playDeathAnimation derives each frame from the time since it
     * and stops after 4000 ms.
     */
    public long deathStartTime;

    public boolean dying = false;
    /**
     * Player frame shown while dying, written by playDeathAnimation and read by paint.
     */
    public int deathFrame;
    public boolean playerCrushed = false;
    /**
     * Step 0..15 of the crush animation, used as an index into crushOffsets and as the crushing
     * tile's downward pixel offset in paint.
     */
    public int crushedFrame;

    public Sound startLevelSound;
    public Sound lostLifeSound;
    public Sound pickupSound;
    public Sound gameOverSound;
    public Sound stageCompleteSound;

    public Sprite doorSprite;
    /**
     * Index of the diamond tile the player is stepping into, or -1; updateRock leaves that tile
     * resting, and when the player reaches its cell it is counted if its type is a diamond.
     */
    public int selectedTile = -1;
    public Sprite diamondIcon;

    public List gameMenu;
    /**
     * Held state of each direction, indexed by the MIDP game action code; the four direction codes
     * used are all below 16.
     */
    public boolean[] keyStates = new boolean[16];

    // game actions used for down, up, left and right
    public int keyDownAction = DOWN;
    public int keyUpAction = UP;
    public int keyLeftAction = LEFT;
    public int keyRightAction = RIGHT;

    /**
     * Time the READY screen began; gameLoop calls reloadLevel once 2500 ms have passed since it.
     */
    public long stateStartTime;
    /**
     * Diamonds collected on the current level; once it reaches the quota in levels, the door opens
     * and the steps into cell (0, 1) are allowed.
     */
    public int currentDiamondCount;
    public boolean replayLevel = false;
    /**
     * Alternates the player's two walking frames; paint increments it on each paint while the
     * player moves.
     */
    public int animCycle;

    /**
     * Player position in level pixels; the cell is the position shifted right by 4, and the player
     * sits on a cell boundary only when the low 4 bits of both coordinates are 0.
     */
    public int marcherX;
    public int marcherY;
    // player move direction: 0 right, 1 down, 2 left, 3 up, -1 standing
    public int px = -1;
    /**
     * Whether each object tile is still in play; the player clears it on reaching the tile's cell,
     * and inactive tiles are skipped by the rock updates, the monster-crushing check and the
     * moving-tile drawing.
     */
    public boolean[] tileActive;

    /**
     * Object positions in level pixels, parallel to tileType, tileState and tileActive and shared
     * with gameLevel.
     */
    public short[] tileX;
    public short[] tileY;
    public byte[] tileType;
    /**
     * Motion of each object: -1 at rest, 0 falling, 1 rolling left, 3 rolling right; updateRocks
     * moves every active non-resting tile one pixel per frame.
     */
    public byte[] tileState;
    public int tileCount;

    /**
     * Gate for starting rock motion in updateRock; initLevel and every player step set it to true.
     */
    public boolean fullUpdate = true;
    public int monsterCount;
    /**
     * Time a monster was crushed, or 0; gameLoop clears it and stops the vibration on the frame
     * after the monster dies.
     */
    public long[] monsterDeathTime;
    public boolean[] monsterActive;
    public short[] monsterFrame;
    /**
     * Monster direction: 0 moves left, 1 up, 2 right, 3 down, 4 means no open neighbour and -1
     * means the monster is not moved; this order differs from the player's px codes.
     */
    public byte[] monsterFacing;
    public short[] monsterX;
    public short[] monsterY;
    public short[] monsterSpeed;
    public Sprite monsterSprite;

    // character frame offsets for the crushing animation
    public int[] crushOffsets;

    /**
     * Sets up the crush frame table, whose 16 entries match crushedFrame 0..15, and loads the
     * backdrop for the text screens; a failed load is caught and leaves textureImage null.
     */
    public RockCanvas() {
        crushOffsets = new int[]{
                0, 1, 2, 2, 3, 4, 5, 5, 6, 6,
                6, 6, 6, 6, 6, 6
        };
        try {
            textureImage = Image.createImage("/res/rock_text.png");
        } catch (Exception e) {
        }
    }

    /**
     * Moves from MODE_READY to MODE_PLAYING and from -1 to MODE_READY keep the renderer images. Any
     * other move to -1, or from MODE_PLAYING to MODE_READY, MODE_WIN or MODE_GAME_OVER, releases
     * them first.
     */
    private void setMode(int mode) {
        if (currentState == MODE_READY && mode == MODE_PLAYING || currentState == -1 && mode == MODE_READY) {
            currentState = mode;
        } else {
            if (mode == -1) {
                if (gameLevel != null &&
                        gameLevel.renderer != null) {
                    gameLevel.renderer.releaseImages();
                }
            } else if (currentState == MODE_PLAYING &&
                    mode == MODE_READY) {
                if (gameLevel != null &&
                        gameLevel.renderer != null) {
                    gameLevel.renderer.releaseImages();
                }
            } else if (currentState == MODE_PLAYING &&
                    mode == MODE_WIN) {
                if (gameLevel != null &&
                        gameLevel.renderer != null) {
                    gameLevel.renderer.releaseImages();
                }
            } else if (currentState == MODE_PLAYING &&
                    mode == MODE_GAME_OVER) {
                if (gameLevel != null &&
                        gameLevel.renderer != null) {
                    gameLevel.renderer.releaseImages();
                }
            } else if (currentState == MODE_PLAYING &&
                    mode == -1) {
                if (gameLevel != null &&
                        gameLevel.renderer != null) {
                    gameLevel.renderer.releaseImages();
                }
            }
            currentState = mode;
        }
    }

    /**
     * Creates the Random and the Level, then loads the HUD, player, door and crushing sprites and
     * the five sounds that gameLoop and paint use; paint draws nothing while gameLevel is still
     * null.
     */
    public void loadSprites()
    {
        rand = new Random();
        gameLevel = new Level();

        fontSprite = Resources.getSprite("game_score_font.kspr");
        fontSprite.setVisible(true);

        clockSprite = Resources.getSprite("clock.kspr");
        clockSprite.setVisible(true);
        clockSprite.setPosition(0, 0);

        doneSprite = Resources.getSprite("done.kspr");
        doneSprite.setVisible(true);
        // Anchors the done marker 17 pixels in from the bottom-right corner of the screen.
        doneSprite.setPosition(Resources.screenWidth - 17, Resources.screenHeight - 17);

        // grab sprites:

        crushTileSprites = new Sprite[2];
        crushTileSprites[0] = Resources.getSprite("tile_rocks.kspr");
        crushTileSprites[0].setVisible(true);
        crushTileSprites[0].setPosition(0, 0);

        crushTileSprites[1] = Resources.getSprite("tile_diamond.kspr");
        crushTileSprites[1].setVisible(true);
        crushTileSprites[1].setPosition(0, 0);

        doorSprite = Resources.getSprite("door.kspr");
        doorSprite.setPosition(0, 0);
        doorSprite.setVisible(true);

        playerSprite = Resources.getSprite("character.kspr");
        playerSprite.setVisible(true);
        playerSprite.setPosition(0, 16);

        lifeSprite = Resources.getSprite("life.kspr");

        speakSprite = Resources.getSprite("speak.kspr");
        speakSprite.setVisible(true);
        speakSprite.setPosition(0, 0);

        diamondIcon = Resources.getSprite("diamond_small.kspr");

        startLevelSound = Resources.loadSound("/res/rock_getready.snd");
        pickupSound = Resources.loadSound("/res/rock_pickup.snd");
        lostLifeSound = Resources.loadSound("/res/rock_lostlife.snd");
        gameOverSound = Resources.loadSound("/res/rock_gameover.snd");
        stageCompleteSound = Resources.loadSound("/res/rock_levelcomplete.snd");
    }

    public void keyPressed(int keyCode) {
        // Every key is ignored while the player is dying or being crushed, and outside PLAYING.
        int gameAction = getGameAction(keyCode);

        if (dying) return;
        if (playerCrushed) return;
        if (currentState == MODE_PLAYING) {
            // The first key after a level loads only dismisses the prompt and starts the clock; it
            // is not recorded as a direction, so the player has to press again to move.
            if (readyPromptActive) {
                readyPromptActive = false;
                gameStartTime = System.currentTimeMillis();
                clockValue = 0;
                return;
            }

            // Only the four direction actions are stored; gameLoop reads them each frame, so
            // holding a key keeps the player stepping from cell to cell.
            switch (gameAction) {
                case UP:
                    keyStates[gameAction] = true;
                    break;
                case LEFT:
                    keyStates[gameAction] = true;
                    break;
                case RIGHT:
                    keyStates[gameAction] = true;
                    break;
                case DOWN:
                    keyStates[gameAction] = true;
                    break;
                default:
                    break;
            }

            switch (keyCode) {
                // left soft key opens the in-game menu
                case Resources.KEY_LEFT_SOFT:
                    // Saving the time lets resume shift the clock, and GAME_MENU makes gameLoop
                    // idle without moving anything while the List is shown.
                    pauseStart = System.currentTimeMillis();
                    setMode(MODE_GAME_MENU);
                    Display.getDisplay(Resources.app).setCurrent(gameMenu);
                    return;
                default:
                    break;
            }
        }
    }

    public void commandAction(Command command, Displayable
            displayable) {
        // Handles the pause menu and the two screens it opens; choices map by list position: 0
        // back, 1 restart the level at the cost of a life, 2 instructions, 3 options, 4 exit.
        if (displayable == gameMenu) {
            int selectedIndex = gameMenu.getSelectedIndex();
            if (selectedIndex == 0) {
                resume(false);
                return;
            }
            if (selectedIndex == 1) {
                resume(true);
                return;
            }
            if (selectedIndex == 2) {
                // The instructions and options screens belong to the main menu, so this canvas
                // takes over their listener while they are open and hands it back before returning
                // to the pause menu.
                Resources.app.menuScreen.instructionsForm.setCommandListener(this);
                Display.getDisplay(Resources.app).setCurrent(Resources.app.menuScreen.instructionsForm);
                return;
            }
            if (selectedIndex == 3) {
                Resources.app.menuScreen.optionsList.setCommandListener(this);
                Display.getDisplay(Resources.app).setCurrent(Resources.app.menuScreen.optionsList);
                return;
            }
            if (selectedIndex == 4) {
                // Mode -1 is none of the modes gameLoop runs in, so gameLoop returns on its next
                // check and skips the end-screen phase.
                setMode(-1);
                return;
            }
        } else {
            if (displayable == Resources.app.menuScreen.instructionsForm) {
                Resources.app.menuScreen.instructionsForm.setCommandListener(Resources.app.menuScreen);
                Display.getDisplay(Resources.app).setCurrent(gameMenu);
                return;
            }
            if (displayable == Resources.app.menuScreen.optionsList) {
                // Sound stays on while the first option is selected.
                Resources.soundOn = Resources.app.menuScreen.optionsList.isSelected(0);
                Resources.app.menuScreen.optionsList.setCommandListener(Resources.app.menuScreen);
                Display.getDisplay(Resources.app).setCurrent(gameMenu);
            }
        }
    }

    // Resume game from menu
    public void resume(boolean resetLevel) {
        // Shifts the clock start by the pause length. For example, a clock started at 10,000 ms,
        // paused at 30,000 ms and resumed at 45,000 ms restarts from 25,000 ms, so 20 seconds
        // still count as elapsed.
        gameStartTime += System.currentTimeMillis() - pauseStart;
        setMode(MODE_PLAYING);
        Display.getDisplay(Resources.app).setCurrent(this);
        repaint();
        // A reset is handled as a lost life, which sends the game to READY to replay the level, or
        // to GAME_OVER on the last life.
        if (resetLevel) {
            loseLife();
            redrawScreen = true;
        }
    }

    public void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Clears the matching direction so gameLoop stops starting new steps in it; a step already
        // under way still runs on to the next cell.
        if (currentState == MODE_PLAYING) {
            switch (gameAction) {
                case UP:
                    keyStates[gameAction] = false;
                    break;
                case LEFT:
                    keyStates[gameAction] = false;
                    break;
                case RIGHT:
                    keyStates[gameAction] = false;
                    break;
                case DOWN:
                    keyStates[gameAction] = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void loseLife() {
        // stop all movement:
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }

        // At 0 lives the game ends at once and endTime starts the 4-second game-over screen;
        // otherwise the level is replayed after the READY screen and its sound.
        lives--;
        if (lives == 0) {
            setMode(MODE_GAME_OVER);
            endTime = System.currentTimeMillis();
            return;
        }
        // replayLevel set here makes reloadLevel replay the same level instead of the next
        // one.
        replayLevel = true;
        setMode(MODE_READY);
        stateStartTime = System.currentTimeMillis();
        Resources.playSound(startLevelSound, 1);
    }

    // Load/Re-load the level
    private void initLevel() {
        // Resets per-level state and takes the Level's arrays; reloadLevel calls it right after
        // resetLevel or nextLevel, so it picks up the level just loaded.
        selectedTile = -1;
        currentDiamondCount = 0;

        // These are the Level's own arrays, not copies, so tile and monster moves made here also
        // change gameLevel's data.
        tileX = gameLevel.objectX;
        tileY = gameLevel.objectY;
        tileState = gameLevel.objectMove;
        tileType = gameLevel.objectType;
        tileActive = gameLevel.objectActive;
        tileCount = gameLevel.objectCount;

        monsterX = gameLevel.monsterX;
        monsterY = gameLevel.monsterY;
        monsterFacing = gameLevel.monsterDirection;
        monsterFrame = gameLevel.monsterFrame;
        monsterActive = gameLevel.monsterAlive;
        monsterDeathTime = gameLevel.monsterTimer;
        monsterSpeed = gameLevel.monsterSpeed;
        monsterCount = gameLevel.monsterCount;
        monsterSprite = gameLevel.monsterSprite;

        trailWeights = new int[12 * 12];
        // Keys released outside MODE_PLAYING are ignored, so none held before the level stays set.
        keyStates = new boolean[16];

        fullUpdate = true;

        // The player starts at pixel (0, 16), cell (0, 1), the door cell; coming back there with
        // enough diamonds completes the level.
        marcherX = 0;
        marcherY = 16;
        px = -1;
        animCycle = 0;
        playerSprite.setFrame(0);
        playerSprite.setPosition(marcherX,
                marcherY);

        gameLevel.scrollTo(0, 0);

        // The clock stays stopped, with gameStartTime at 0, until the first key press dismisses
        // the prompt.
        readyPromptActive = true;
        gameStartTime = 0;

        // Must come after trailWeights is created, since pickFacingDirection writes into it.
        for (int i = 0; i < monsterCount; i++) {
            monsterFacing[i] = pickFacingDirection(i);
        }
    }

    private void advanceLevel() {
        // Goes to READY while levels remain; replayLevel is false here, so reloadLevel will call
        // nextLevel. After the last level the game is won and endTime starts the 4-second win
        // screen.
        if (gameLevel.levelIndex < gameLevel.getLevelCount()) {
            setMode(MODE_READY);
            stateStartTime = System.currentTimeMillis();
            Resources.playSound(startLevelSound, 1);
            return;
        }
        setMode(MODE_WIN);
        endTime = System.currentTimeMillis();
    }

    public void restartLevel() {
        // Starts a new game: 3 lives, no diamonds, level index 0, then READY, after which
        // reloadLevel loads the level.
        lives = 3;
        gemsCollected = 0;
        currentDiamondCount = 0;
        gameLevel.levelIndex = 0;
        setMode(MODE_READY);
        stateStartTime = System.currentTimeMillis();
        Resources.playSound(startLevelSound, 1);
    }

    private void reloadLevel() {
        // replayLevel, set by loseLife, selects resetLevel for the same level and is cleared once
        // used; otherwise nextLevel loads the following one.
        if (replayLevel) {
            gameLevel.resetLevel();
            replayLevel = false;
        } else {
            gameLevel.nextLevel();
        }
        initLevel();
        setMode(MODE_PLAYING);
    }

    // Starts a resting rock falling down or rolling off another rock
    private int updateRock(int rockIndex) {
        // Only a resting, active tile that the player is not stepping into can start moving;
        // updateRocks asks once per frame. The tile's cell is its pixel position divided by 16.
        if (tileState[rockIndex] == -1 && tileActive[rockIndex] && fullUpdate && rockIndex != selectedTile) {
            int[] cells = gameLevel.cells;
            int width = gameLevel.width;
            int height = gameLevel.height;
            int cellX = tileX[rockIndex] >> 4;
            int cellY = tileY[rockIndex] >> 4;
            if (cellY + 1 < height) {
                int rowOffset = cellY * width;
                // Falling comes first: if the cell below is empty, the tile leaves its cell and
                // Level.errorValue claims the cell below, so that cell no longer reads as empty
                // while the tile falls into it.
                if (cells[cellX + rowOffset + width] == Level.emptyTile) {
                    gameLevel.setCell(cellX, cellY, Level.emptyTile);
                    gameLevel.setCell(cellX, cellY + 1, Level.errorValue);
                    tileState[rockIndex] = 0;
                    return Level.spareSlots;
                }

                // A tile resting on a rock rolls sideways when both the side cell and the cell
                // under it are empty, trying left before right. For example, a tile at cell (3, 5)
                // on a rock, with (2, 5) and (2, 6) empty, rolls left and then starts falling from
                // (2, 5).
                if (gameLevel.getCellType(cellX, cellY + 1) == Level.rockValue) {
                    if (cellX - 1 >= 0 && cells[cellX - 1 + rowOffset] == Level.emptyTile
                            && cells[cellX - 1 + rowOffset + width] == Level.emptyTile) {
                        gameLevel.setCell(cellX, cellY, Level.emptyTile);
                        gameLevel.setCell(cellX - 1, cellY, Level.errorValue);
                        tileState[rockIndex] = 1;
                        return Level.spareSlots;
                    }

                    if (cellX + 1 < width && cells[cellX + 1 + rowOffset] == Level.emptyTile
                            && cells[cellX + 1 + rowOffset + width] == Level.emptyTile) {
                        gameLevel.setCell(cellX, cellY, Level.emptyTile);
                        gameLevel.setCell(cellX + 1, cellY, Level.errorValue);
                        tileState[rockIndex] = 3;
                        return Level.spareSlots;
                    }
                }
            }
        }
        return rockIndex;
    }

    public byte pickFacingDirection(int monsterIndex) {
        // Chooses a monster's next direction from the trail weights of its four neighbouring
        // cells, counting a neighbour only if it is empty or holds a marker the player's moves
        // write. Zeroing the cell it stands on makes that cell the least attractive once it moves
        // on, so it tends not to turn straight back.
        int px = monsterX[monsterIndex] >> 4;
        int py = monsterY[monsterIndex] >> 4;

        this.trailWeights[px + py * 12] = 0;

        int[] ser = new int[4];
        // ser holds one score per direction in facing order (left, up, right, down); -1 marks a
        // blocked or off-grid neighbour, and since trail weights stay at 0 or above, any open
        // neighbour beats it.
        if (px > 0) {
            int ct = gameLevel.getCellType(px - 1, py);
            if (ct == Level.emptyTile ||
                    ct == Level.sentinelValue ||
                    ct == Level.doorValue ||
                    ct == Level.exitValue) {
                ser[0] = this.trailWeights[px + py * 12 - 1];
            } else
                ser[0] = -1;
        } else
            ser[0] = -1;

        if (py > 0) {
            int ct = gameLevel.getCellType(px, py - 1);
            if (ct == Level.emptyTile ||
                    ct == Level.sentinelValue ||
                    ct == Level.doorValue ||
                    ct == Level.exitValue
            ) {
                ser[1] = this.trailWeights[px + (py - 1) * 12];
            } else
                ser[1] = -1;
        } else
            ser[1] = -1;

        if (px < 11) {
            int ct = gameLevel.getCellType(px + 1, py);
            if (ct == Level.emptyTile ||
                    ct == Level.sentinelValue ||
                    ct == Level.doorValue ||
                    ct == Level.exitValue
            ) {
                ser[2] = this.trailWeights[px + py * 12 + 1];
            } else
                ser[2] = -1;
        } else
            ser[2] = -1;

        if (py < 11) {
            int ct = gameLevel.getCellType(px, py + 1);
            if (ct == Level.emptyTile ||
                    ct == Level.sentinelValue ||
                    ct == Level.doorValue ||
                    ct == Level.exitValue
            ) {
                ser[3] = this.trailWeights[px + (py + 1) * 12];
            } else
                ser[3] = -1;
        } else
            ser[3] = -1;

        int best = -1;
        for (int dir = 0; dir < 4; ++dir) {
            if (ser[dir] > best) {
                best = ser[dir];
            }
        }

        int bestCount = 0;
        for (int dir = 0; dir < 4; ++dir) {
            if (ser[dir] == best) {
                ++bestCount;
            }
        }

        // pick one of the best directions at random
        int pick = Math.abs(rand.nextInt()) % bestCount + 1;
        // pick counts down through the tied directions. For example, scores {-1, 40, 40, 12} give
        // best 40 and bestCount 2; a pick of 2 passes direction 1 and stops at direction 2, moving
        // right.
        int chosen = -1;
        for (int dir = 0; dir < 4; ++dir) {
            if (ser[dir] == best) {
                pick--;
            }

            if (pick == 0) {
                chosen = dir;
                break;
            }
        }

        // When every neighbour is blocked, best stays -1 and 4 is returned: the monster is not
        // moved, and as it stays on a cell boundary it chooses again next frame.
        if (best > -1)
            return (byte) chosen;

        return 4;
    }

    private void updateRocks() {
        // The first pass lets each resting tile from Level.spareSlots upward start falling or
        // rolling; the second pass then moves each moving tile one pixel.
        for (int i = Level.spareSlots; i < tileCount; i++) {
            updateRock(i);
        }

        for (int i = Level.spareSlots; i < tileCount; i++) {
            if (tileState[i] != -1 && tileActive[i]) {
                if (tileState[i] == 0) {
                    tileY[i]++;
                } else if (tileState[i] == 1) {
                    tileX[i]--;
                } else if (tileState[i] == 3) {
                    tileX[i]++;
                }

                // On reaching a cell boundary the tile writes its index back into the cell it
                // claimed, replacing the claim marker.
                if ((tileX[i] & 15) == 0 && (tileY[i] & 15) == 0) {
                    int cx = tileX[i] >> 4;
                    int cy = tileY[i] >> 4;

                    gameLevel.setCell(cx, cy, i);
                    // A tile that lands while falling, above a cell marked sentinelValue or
                    // doorValue, the markers gameLoop puts around the player, crushes the player.
                    if (tileState[i] == 0 && cy + 1 < gameLevel.height && (gameLevel.getCellType(cx, cy + 1) == Level.sentinelValue || gameLevel.getCellType(cx, cy + 1) == Level.doorValue)) {
                        /*collision with player*/
                        playerCrushed = true;
                        crushedFrame = 0;

                        gameLevel.setCell(cx, cy, Level.emptyTile);
                        crushedX = tileX[i];
                        crushedY = tileY[i];

                        // The crushing tile's sprite and frame are kept so paint can draw it
                        // sliding down; a diamond keeps the frame paint was already giving it from
                        // its index.
                        if (tileType[i] == Level.rockValue) {
                            crushTileFrame = 0;
                            crushTileType = 0;
                        } else {
                            crushTileFrame = i % Resources.diamondFrames;
                            crushTileType = 1;
                        }

                        System.currentTimeMillis();
                        Resources.playSound(gameOverSound, 1);

                        Resources.vibrate();
                        // Plays the crush animation inside the game thread: 16 steps 50 ms apart,
                        // about 0.8 s, during which nothing else in the game updates and
                        // keyPressed ignores input.
                        while (playerCrushed) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception ex) {
                                System.out.println("a " + ex);
                            }

                            this.repaint();
                            crushedFrame++;
                            if (crushedFrame > 15) {
                                playerCrushed = false;
                            }
                        }

                        Resources.stopVibrate();
                        // After the loop crushedFrame is 16, one past the end of crushOffsets, so
                        // it is set back to 15 and playerCrushed raised again so paint holds the
                        // last crush frame through the 1.5 s pause.
                        crushedFrame = 15;
                        playerCrushed = true;

                        try {
                            Thread.sleep(1500);
                        } catch (Exception ex) {
                            System.out.println("a " + ex);
                        }

                        playerCrushed = false;

                        // The crushed life is taken, and the method returns at once, leaving the
                        // rest of the tiles unmoved this frame.
                        loseLife();
                        playerSprite.setFrame(0);
                        redrawScreen = true;
                        return;
                    }

                    // Otherwise the tile comes to rest; if the space below is still open,
                    // updateRock starts it again next frame, so a fall continues cell by cell.
                    tileState[i] = -1;
                }
            }
        }
    }

    public void setRockState(int x, int y, int state) {
        // Takes the tile index from the cell, empties the cell and sets the tile moving; the cell
        // must hold a tile index, which the callers check through getCellType first.
        int rockIndex = gameLevel.getCell(x, y);
        gameLevel.setCell(x, y, Level.emptyTile);
        tileState[rockIndex] = (byte) state;
    }

    private void playDeathAnimation() {
        // Runs the death animation in the game thread for about 4 seconds, then takes a life. The
        // player first spins through the walking frames for lastFrame + 1 steps of 200 ms, then
        // cycles frames 8 to 11 every 100 ms.
        deathStartTime = System.currentTimeMillis();
        dying = true;
        int lastFrame = 0;
        if (px == 0) lastFrame = 5;
        if (px == 1) lastFrame = 8;
        if (px == 2) lastFrame = 7;
        if (px == 3) lastFrame = 6;
        Resources.vibrate();
        Resources.playSound(gameOverSound, 1);
        while (dying) {
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                System.out.println("a " + ex);
            }
            long elapsed = System.currentTimeMillis() - deathStartTime;
            // For example, dying while moving down (px 1) gives lastFrame 8 and frames 2, 4, 6, 0,
            // ... for the first 1.8 s; a standing player (px -1) shows frame 6, since -2 & 7 is 6,
            // for 200 ms before the cycle starts.
            int step = (int) (elapsed / 200);
            if (step > lastFrame) {
                deathFrame = (int) (8 + (elapsed / 100 & 3));
            } else {
                deathFrame = (px * 2 + step * 2) & 7;
            }
            repaint();
            if (elapsed > 4000) {
                redrawScreen = true;
                dying = false;
            }
        }
        Resources.stopVibrate();
        redrawScreen = true;
        loseLife();
        playerSprite.setFrame(0);
    }

    /**
     * Plays the stage sound, holds the game for one second, then moves to READY for the next level
     * or to WIN.
     */
    public void completeLevel() {
        Resources.playSound(stageCompleteSound, 1);
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
            System.out.println("a " + ex);
        }
        advanceLevel();
    }

    public void gameLoop() {
        // Builds the pause menu whose item order commandAction depends on, then runs frames until
        // currentState leaves PLAYING, READY and GAME_MENU.
        gameMenu = new List(Localization.getText("GameTitle"), List.IMPLICIT);
        gameMenu.append(Localization.getText("MenuBack"), null);
        gameMenu.append(Localization.getText("MenuReset"), null);
        gameMenu.append(Localization.getText("MenuInstructions"), null);
        gameMenu.append(Localization.getText("MenuOptions"), null);
        gameMenu.append(Localization.getText("MenuExit"), null);
        gameMenu.setCommandListener(this);
        frameCounter = 0;
        while (currentState == MODE_PLAYING || currentState == MODE_READY || currentState == MODE_GAME_MENU) {
            frameCounter++;
            rand.nextInt();
            // keep the backlight on
            if ((frameCounter & 0xf) == 0) {
                DeviceControl.setLights(0, 99);
            }
            if (currentState == MODE_PLAYING) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    System.out.println("a " + ex);
                }
                // let the trail weights drift back towards 10
                if ((frameCounter & 7) == 0) {
                    // Every 8th frame each weight moves 8 toward 10, so the 100 left by the player
                    // fades step by step and ends up alternating between 12 and 4, while a 0 left
                    // by a monster alternates between 8 and 16.
                    for (int i = 0; i < 144; i++) {
                        if (trailWeights[i] < 10) {
                            trailWeights[i] += 8;
                        } else if (trailWeights[i] > 10) {
                            trailWeights[i] -= 8;
                        }
                    }
                }
                if (redrawScreen) {
                    redrawScreen = false;
                }
                int cellX = marcherX >> 4;
                int cellY = marcherY >> 4;
                // The player's cell gets the highest weight every frame, so monsters next to the
                // trail head toward where the player is or has just been.
                trailWeights[cellX + cellY * 12] = 100;
                // Because rocks start moving first, a cell a rock has just claimed with errorValue
                // no longer reads as empty when the player's step is chosen below.
                updateRocks();
                if (!playerCrushed) {
                    // A new step starts only when the player stands still (px < 0), and one key is
                    // honoured per frame, in the order right, left, down, up.
                    if (keyStates[keyRightAction]) {
                        if (px < 0) {
                            int cell = gameLevel.getCellType(cellX + 1, cellY);
                            // Anything but empty, diamond or dirt blocks the step unless it is a
                            // rock that can be pushed: the player on a cell boundary, the cell
                            // beyond empty and the rock supported from below.
                            if (cell != Level.emptyTile && cell != Level.diamondValue && cell != Level.dirtValue) {
                                // push a rock to the right
                                if ((marcherX & 0xf) == 0 && gameLevel.getCellType(cellX + 1, cellY) == Level.rockValue
                                        && gameLevel.getCellType(cellX + 2, cellY) == Level.emptyTile
                                        && gameLevel.getCellType(cellX + 1, cellY + 1) != Level.emptyTile) {
                                    // The rock rolls right one pixel per frame alongside the
                                    // player; the player's cell gets doorValue and the rock's old
                                    // cell, which the player is entering, exitValue.
                                    setRockState(cellX + 1, cellY, 3);
                                    gameLevel.setCell(cellX, cellY, Level.doorValue);
                                    gameLevel.setCell(cellX + 1, cellY, Level.exitValue);
                                    px = 0;
                                }
                            } else {
                                // A diamond's index is remembered so it counts on arrival; an
                                // empty target is marked exitValue, while dirt keeps its tile
                                // index until the player reaches it.
                                if (cell == Level.diamondValue) {
                                    selectedTile = gameLevel.getCell(cellX + 1, cellY);
                                }
                                if (cell == Level.emptyTile) {
                                    gameLevel.setCell(cellX + 1, cellY, Level.exitValue);
                                }
                                gameLevel.setCell(cellX, cellY, Level.doorValue);
                                px = 0;
                            }
                        }
                    } else if (keyStates[keyLeftAction] && (cellX != 1 || cellY != 1
                            || currentDiamondCount >= levels[(gameLevel.levelIndex - 1) * 2])) {
                        // Left, down and up are refused while they would enter the door cell (0,
                        // 1) before the quota is met: from (1, 1) here, from (0, 0) below and from
                        // (0, 2) for up. The quota is levels[(levelIndex - 1) * 2], for example 17
                        // when levelIndex is 3.
                        if (px < 0) {
                            int cell = gameLevel.getCellType(cellX - 1, cellY);
                            if (cell != Level.emptyTile && cell != Level.diamondValue && cell != Level.dirtValue) {
                                // push a rock to the left
                                if ((marcherX & 0xf) == 0 && gameLevel.getCellType(cellX - 1, cellY) == Level.rockValue
                                        && gameLevel.getCellType(cellX - 2, cellY) == Level.emptyTile
                                        && gameLevel.getCellType(cellX - 1, cellY + 1) != Level.emptyTile) {
                                    setRockState(cellX - 1, cellY, 1);
                                    gameLevel.setCell(cellX, cellY, Level.doorValue);
                                    gameLevel.setCell(cellX - 1, cellY, Level.exitValue);
                                    px = 2;
                                }
                            } else {
                                if (cell == Level.diamondValue) {
                                    selectedTile = gameLevel.getCell(cellX - 1, cellY);
                                }
                                if (cell == Level.emptyTile) {
                                    gameLevel.setCell(cellX - 1, cellY, Level.exitValue);
                                }
                                gameLevel.setCell(cellX, cellY, Level.doorValue);
                                px = 2;
                            }
                        }
                    } else if (keyStates[keyDownAction] && (cellX != 0 || cellY != 0
                            || currentDiamondCount >= levels[(gameLevel.levelIndex - 1) * 2])) {
                        if (px < 0) {
                            int cell = gameLevel.getCellType(cellX, cellY + 1);
                            // Vertical steps push nothing; the player's cell and an empty target
                            // both get exitValue, and the mid-step marker rewrite below covers
                            // only horizontal moves.
                            if (cell == Level.emptyTile || cell == Level.diamondValue || cell == Level.dirtValue) {
                                gameLevel.setCell(cellX, cellY, Level.exitValue);
                                if (cell == Level.diamondValue) {
                                    selectedTile = gameLevel.getCell(cellX, cellY + 1);
                                }
                                if (cell == Level.emptyTile) {
                                    gameLevel.setCell(cellX, cellY + 1, Level.exitValue);
                                }
                                px = 1;
                            }
                        }
                    } else if (keyStates[keyUpAction] && (cellX != 0 || cellY != 2
                            || currentDiamondCount >= levels[(gameLevel.levelIndex - 1) * 2]) && px < 0) {
                        int cell = gameLevel.getCellType(cellX, cellY - 1);
                        if (cell == Level.emptyTile || cell == Level.diamondValue || cell == Level.dirtValue) {
                            gameLevel.setCell(cellX, cellY, Level.exitValue);
                            if (cell == Level.diamondValue) {
                                selectedTile = gameLevel.getCell(cellX, cellY - 1);
                            }
                            if (cell == Level.emptyTile) {
                                gameLevel.setCell(cellX, cellY - 1, Level.exitValue);
                            }
                            px = 3;
                        }
                    }
                }
                // move the monsters
                for (int i = 0; i < monsterCount; i++) {
                    // Monsters move one pixel per frame in their facing direction and choose a new
                    // one at each cell boundary; facing 4 leaves them in place, so they choose
                    // again next frame.
                    if (monsterFacing[i] != -1) {
                        if (monsterFacing[i] == 0) {
                            monsterX[i]--;
                        }
                        if (monsterFacing[i] == 1) {
                            monsterY[i]--;
                        }
                        if (monsterFacing[i] == 2) {
                            monsterX[i]++;
                        }
                        if (monsterFacing[i] == 3) {
                            monsterY[i]++;
                        }
                        if ((monsterX[i] & 0xf) == 0 && (monsterY[i] & 0xf) == 0) {
                            monsterFacing[i] = pickFacingDirection(i);
                        }
                    }
                }
                // The door shows closed until the quota is met; after that, standing at the start
                // position (0, 16) completes the level.
                if (currentDiamondCount < levels[(gameLevel.levelIndex - 1) * 2]) {
                    doorSprite.setFrame(0);
                } else {
                    if (marcherX == 0 && marcherY == 16) {
                        completeLevel();
                    }
                    doorSprite.setFrame(1);
                }
                // The player moves one pixel per frame, so crossing a 16-pixel cell takes 16
                // frames; reaching a level edge clamps the position and stops the step.
                if (px >= 0) {
                    if (px == 0) {
                        marcherX++;
                    }
                    if (px == 1) {
                        marcherY++;
                    }
                    if (px == 2) {
                        marcherX--;
                    }
                    if (px == 3) {
                        marcherY--;
                    }
                    if (marcherY < 0) {
                        marcherY = 0;
                        px = -1;
                    }
                    if (marcherX < 0) {
                        marcherX = 0;
                        px = -1;
                    }
                    if (marcherY > gameLevel.pixelHeight - 16) {
                        marcherY = gameLevel.pixelHeight - 16;
                        px = -1;
                    }
                    if (marcherX > gameLevel.pixelWidth - 16) {
                        marcherX = gameLevel.pixelWidth - 16;
                        px = -1;
                    }
                    int moveX = marcherX >> 4;
                    int moveY = marcherY >> 4;
                    fullUpdate = true;
                    // Arriving on a cell boundary ends the step: a value above 1 in the new cell
                    // is taken as a tile index and that tile deactivated, the cell left behind is
                    // emptied, and the new cell gets sentinelValue as the player's cell.
                    if ((marcherX & 0xf) == 0 && (marcherY & 0xf) == 0) {
                        fullUpdate = true;
                        int index = gameLevel.getCell(marcherX >> 4, marcherY >> 4);
                        if (index > 1) {
                            tileActive[index] = false;
                        }
                        int newX = marcherX >> 4;
                        int newY = marcherY >> 4;
                        if (px == 0) {
                            gameLevel.setCell(newX - 1, newY, Level.emptyTile);
                        }
                        if (px == 1) {
                            gameLevel.setCell(newX, newY - 1, Level.emptyTile);
                        }
                        if (px == 2) {
                            gameLevel.setCell(newX + 1, newY, Level.emptyTile);
                        }
                        if (px == 3) {
                            gameLevel.setCell(newX, newY + 1, Level.emptyTile);
                        }
                        gameLevel.setCell(newX, newY, Level.sentinelValue);
                        // A diamond is counted only here, on arrival, toward both the level quota
                        // and the game total.
                        if (selectedTile != -1 && tileType[selectedTile] == Level.diamondValue) {
                            gemsCollected++;
                            currentDiamondCount++;
                            Resources.playSound(pickupSound, 1);
                        }
                        selectedTile = -1;
                        px = -1;
                    } else {
                        // Mid-step the markers are rewritten around the player's current and next
                        // cells, split at pixel offset 7: moving right past offset 7 the current
                        // cell becomes exitValue and an empty cell ahead doorValue, before it the
                        // reverse. At marcherX 40, cell 2 offset 8, cell 2 becomes exitValue.
                        if (px == 0) {
                            if ((marcherX & 0xf) > 7) {
                                gameLevel.setCell(moveX, moveY, Level.exitValue);
                                if (gameLevel.getCellType(moveX + 1, moveY) == Level.emptyTile) {
                                    gameLevel.setCell(moveX + 1, moveY, Level.doorValue);
                                }
                            } else {
                                gameLevel.setCell(moveX, moveY, Level.doorValue);
                                if (gameLevel.getCellType(moveX + 1, moveY) == Level.emptyTile) {
                                    gameLevel.setCell(moveX + 1, moveY, Level.exitValue);
                                }
                            }
                        }
                        // Moving left uses the same split: below offset 7 the current cell becomes
                        // doorValue if empty and the cell to its right exitValue; from 7 up the
                        // two swap.
                        if (px == 2) {
                            if ((marcherX & 0xf) < 7) {
                                if (gameLevel.getCellType(moveX, moveY) == Level.emptyTile) {
                                    gameLevel.setCell(moveX, moveY, Level.doorValue);
                                }
                                gameLevel.setCell(moveX + 1, moveY, Level.exitValue);
                            } else {
                                if (gameLevel.getCellType(moveX, moveY) == Level.emptyTile) {
                                    gameLevel.setCell(moveX, moveY, Level.exitValue);
                                }
                                gameLevel.setCell(moveX + 1, moveY, Level.doorValue);
                            }
                        }
                    }
                    // keep the player centred unless the view reaches a level edge
                    int drawX = marcherX;
                    int drawY = marcherY;
                    // Keeps the 16-pixel player sprite centred on screen except near a level edge.
                    // With a 128-pixel screen and a 192-pixel level, marcherX 20 draws at 20, 100
                    // at 56, and 170 at 170 - 64 = 106; the vertical case centres with 7 instead
                    // of 8.
                    if (marcherX + 8 > Resources.screenWidth / 2) {
                        drawX = Resources.screenWidth / 2 - 8;
                    }
                    if (marcherX + 8 > gameLevel.pixelWidth - Resources.screenWidth / 2) {
                        drawX = marcherX - (gameLevel.pixelWidth - Resources.screenWidth);
                    }
                    if (marcherY + 8 > Resources.screenHeight / 2) {
                        drawY = Resources.screenHeight / 2 - 7;
                    }
                    if (marcherY + 8 > gameLevel.pixelHeight - Resources.screenHeight / 2) {
                        drawY = marcherY - (gameLevel.pixelHeight - Resources.screenHeight);
                    }
                    playerSprite.setPosition(drawX, drawY);
                    // The level view follows the player's centre, 8 pixels into the sprite.
                    gameLevel.scrollTo(marcherX + 8, marcherY + 8);
                }
                // monster collisions with the player and with rocks
                for (int i = 0; i < monsterCount; i++) {
                    // A monster crushed on the previous frame has its death time cleared and the
                    // vibration stopped, so the buzz lasts about one frame.
                    if (!monsterActive[i]) {
                        if (monsterDeathTime[i] != 0L) {
                            System.currentTimeMillis();
                            monsterDeathTime[i] = 0L;
                            Resources.stopVibrate();
                        }
                    } else {
                        // Hit boxes are the central 8 by 8 pixels of each 16-pixel sprite, so a
                        // monster and the player touch when both axis gaps are 8 pixels or less: a
                        // monster at (32, 32) touches a player at (40, 32) but not one at (41,
                        // 32).
                        int left = monsterX[i] + 4;
                        int top = monsterY[i] + 4;
                        int right = left + 8;
                        int bottom = top + 8;
                        int playerLeft = marcherX + 4;
                        int playerTop = marcherY + 4;
                        if (left > playerLeft + 8 || top > playerTop + 8 || playerLeft > right || playerTop > bottom
                                || playerCrushed) {
                            // While not touching the player, or while the player is being crushed,
                            // the monster dies if its box overlaps any active rock or diamond,
                            // such as one falling onto it.
                            for (int r = 0; r < tileCount; r++) {
                                if (tileActive[r] && tileType[r] == Level.rockValue
                                        || tileActive[r] && tileType[r] == Level.diamondValue) {
                                    int rockLeft = tileX[r] + 4;
                                    int rockTop = tileY[r] + 4;
                                    if (left <= rockLeft + 8 && top <= rockTop + 8 && rockLeft <= right
                                            && rockTop <= bottom) {
                                        monsterActive[i] = false;
                                        monsterDeathTime[i] = System.currentTimeMillis();
                                        Resources.vibrate();
                                    }
                                }
                            }
                            continue;
                        }
                        // Touching a live monster runs the blocking death animation and costs a
                        // life.
                        playDeathAnimation();
                    }
                }
                // The allowance comes from the odd entries of levels. For example, with 110
                // seconds allowed and 30.5 s elapsed, clockValue is 110 - 30 = 80; it first goes
                // negative at 111 s, and the player dies.
                if (gameStartTime > 0L) {
                    clockValue = (int) ((System.currentTimeMillis() - gameStartTime) / 1000L);
                    clockValue = levels[(gameLevel.levelIndex - 1) * 2 + 1] - clockValue;
                    if (clockValue < 0) {
                        playDeathAnimation();
                    }
                }
                // Skipped on the frame where a life was lost, since the mode has already changed
                // by then.
                if (!redrawScreen) {
                    repaint();
                }
                continue;
            }
            // READY shows the get-ready screen for 2.5 s, then reloadLevel loads the level and
            // switches to PLAYING.
            if (currentState == MODE_READY) {
                try {
                    Thread.sleep(20);
                } catch (Exception ex) {
                    System.out.println("b " + ex);
                }
                repaint();
                if (System.currentTimeMillis() - stateStartTime > 2500L) {
                    reloadLevel();
                }
                continue;
            }
            // While the pause menu or its sub-screens are up, the loop only sleeps; resume makes
            // up the clock afterwards.
            if (currentState == MODE_GAME_MENU) {
                try {
                    Thread.sleep(20);
                } catch (Exception ex) {
                    System.out.println("b " + ex);
                }
            }
        }
        // Only a game over or a win gets the end phase: its sound, about 4 seconds of the end
        // screen, then mode -1, after which gameLoop returns.
        if (currentState == MODE_GAME_OVER || currentState == MODE_WIN) {
            Resources.playSound(gameOverSound, 1);
            while (currentState == MODE_GAME_OVER || currentState == MODE_WIN) {
                frameCounter++;
                try {
                    Thread.sleep(20);
                } catch (Exception ex) {
                    System.out.println("b " + ex);
                }
                long now = System.currentTimeMillis();
                repaint();
                if (now - endTime > 4000L) {
                    setMode(-1);
                }
            }
        }
    }

    /**
     * Draws a number as decimal digits 8 pixels apart, each digit selecting the font frame of the
     * same number; 125 at x draws frames 1, 2 and 5 at x, x + 8 and x + 16. It expects a value of
     * 0 or more.
     */
    private void drawNumber(int value, int x, int y, DirectGraphics directGraphics, Graphics graphics) {
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            fontSprite.setPosition(x + i * 8, y);
            fontSprite.setFrame(digit);
            fontSprite.draw(directGraphics, graphics);
        }
    }

    /**
     * Draws the screen for currentState; nothing is drawn before loadSprites has created
     * gameLevel.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (gameLevel == null) {
            return;
        }
        if (currentState == MODE_PLAYING) {
            gameLevel.render(directGraphics, graphics);
            // The door sits at level pixel (0, 16), the player's start cell, drawn relative to the
            // scroll.
            doorSprite.setPosition(-gameLevel.renderer.scrollX, 16 - gameLevel.renderer.scrollY);
            doorSprite.draw(directGraphics, graphics);
            // This loop draws only moving tiles, as sprites at their pixel positions; resting
            // tiles, state -1, are not drawn by it.
            for (int i = 0; i < tileCount; i++) {
                if (tileState[i] != -1 && tileActive[i]) {
                    Sprite sprite = gameLevel.tileSprites[tileType[i]];
                    if (tileType[i] == Level.rockValue) {
                        // rolling rocks rotate while they move
                        int offset = tileX[i] & 0xf;
                        // A rock's frame changes every two pixels of its offset in the cell,
                        // cycling four frames twice per cell; state 2 counts the offset from the
                        // other side.
                        if (tileState[i] == 2) {
                            offset = 16 - (tileX[i] & 0xf);
                        }
                        sprite.setFrame(offset >> 1 & 3);
                    } else if (tileType[i] == Level.diamondValue) {
                        sprite.setFrame(i % Resources.diamondFrames);
                    }
                    sprite.setPosition(tileX[i] - gameLevel.renderer.scrollX, tileY[i] - gameLevel.renderer.scrollY);
                    sprite.draw(directGraphics, graphics);
                }
            }
            // Monsters walk with two frames per direction, facing * 2 plus an alternating bit;
            // facing -1 or 4 keeps the frame last set, and a dead monster is not drawn.
            for (int i = 0; i < monsterCount; i++) {
                monsterSprite.setPosition(monsterX[i] - gameLevel.renderer.scrollX,
                        monsterY[i] - gameLevel.renderer.scrollY);
                if (monsterActive[i]) {
                    if (monsterFacing[i] != -1 && monsterFacing[i] != 4) {
                        monsterSprite.setFrame(monsterFacing[i] * 2 + (monsterFrame[i]++ & 1));
                    }
                    monsterSprite.draw(directGraphics, graphics);
                } else if (monsterDeathTime[i] != 0L) {
                    if (monsterFacing[i] != -1) {
                        if (monsterFacing[i] != 4) {
                            monsterSprite.setFrame(monsterFacing[i] * 2 + (monsterFrame[i]++ & 1));
                        }
                    } else {
                        monsterSprite.setFrame(monsterFrame[i]++ & 1);
                    }
                }
            }
            if (dying) {
                // The dying player uses the frame computed by playDeathAnimation.
                playerSprite.setFrame(deathFrame);
                playerSprite.draw(directGraphics, graphics);
            } else if (playerCrushed) {
                // The crushed player's frame is 12 plus crushOffsets[crushedFrame], so step 5
                // shows frame 16. Level tile sprite 0 is drawn at the landing spot, then the
                // crushing tile moved down crushedFrame pixels and clipped.
                playerSprite.setFrame(crushOffsets[crushedFrame] + 12);
                playerSprite.draw(directGraphics, graphics);
                int x = crushedX - gameLevel.renderer.scrollX;
                int y = crushedY - gameLevel.renderer.scrollY;
                gameLevel.tileSprites[0].setPosition(x, y);
                gameLevel.tileSprites[0].draw(directGraphics, graphics);
                crushTileSprites[crushTileType].setFrame(crushTileFrame);
                crushTileSprites[crushTileType].setPosition(x, crushedFrame + y);
                crushTileSprites[crushTileType].drawClipped(directGraphics, graphics, true);
            } else {
                if (px > -1) {
                    // A walking player alternates frames px * 2 and px * 2 + 1; a standing one
                    // keeps the frame last set.
                    playerSprite.setFrame(px * 2 + (animCycle++ & 1));
                }
                playerSprite.draw(directGraphics, graphics);
            }
            diamondIcon.setPosition(0, 0);
            diamondIcon.draw(directGraphics, graphics);
            drawNumber(gemsCollected, 9, 0, directGraphics, graphics);
            // Life icons run leftward from the right edge, 12 pixels apart: with 3 lives on a
            // screen W pixels wide they sit at W - 12, W - 24 and W - 36.
            for (int i = 0; i < lives; i++) {
                lifeSprite.setPosition(Resources.screenWidth - (i + 1) * 12, 0);
                lifeSprite.draw(directGraphics, graphics);
            }
            if (readyPromptActive) {
                int required = levels[(gameLevel.levelIndex - 1) * 2];
                int seconds = levels[(gameLevel.levelIndex - 1) * 2 + 1];
                speakSprite.draw(directGraphics, graphics);
                // The prompt centres each icon and number in a 69-pixel span from x 9, allowing 7
                // pixels per digit: a quota of 10 puts the icon at 9 + 27 = 36 and the number at
                // 46.
                diamondIcon.setPosition(9 + (69 - String.valueOf(required).length() * 7) / 2, 13);
                diamondIcon.draw(directGraphics, graphics);
                drawNumber(required, 19 + (69 - String.valueOf(required).length() * 7) / 2, 13, directGraphics,
                        graphics);
                clockSprite.setPosition(9 + (69 - String.valueOf(seconds).length() * 7) / 2, 33);
                clockSprite.draw(directGraphics, graphics);
                drawNumber(seconds, 19 + (69 - String.valueOf(seconds).length() * 7) / 2, 33, directGraphics,
                        graphics);
            } else {
                // Without the prompt, the remaining seconds appear bottom-left beside the clock
                // icon, showing 0 while dying.
                clockSprite.setPosition(0, Resources.screenHeight - clockSprite.height - 1);
                clockSprite.draw(directGraphics, graphics);
                if (!dying) {
                    drawNumber(clockValue, clockSprite.width + 1, Resources.screenHeight - 9, directGraphics, graphics);
                } else {
                    drawNumber(0, clockSprite.width + 1, Resources.screenHeight - 9, directGraphics, graphics);
                }
            }
            // Once the quota is met the done marker blinks: blinkCounter steps through 0..15 and
            // the marker shows on 9 of every 16 paints.
            if (currentDiamondCount >= levels[(gameLevel.levelIndex - 1) * 2]) {
                blinkCounter++;
                blinkCounter &= 0xf;
                if (blinkCounter <= 8) {
                    doneSprite.draw(directGraphics, graphics);
                    return;
                }
            }
            return;
        }
        if (currentState == MODE_READY) {
            graphics.drawImage(textureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(textureImage, 0, 64, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            String readyText = Localization.getText("LevelGetReady");
            String levelText;
            // A replayed level shows levelIndex, otherwise levelIndex + 1 is shown; with
            // levelIndex 3 that is 3 after a lost life and 4 after the level is finished.
            if (!replayLevel) {
                levelText = Localization.getText("LevelNumber") + (gameLevel.levelIndex + 1);
            } else {
                levelText = Localization.getText("LevelNumber") + gameLevel.levelIndex;
            }
            // shadow
            graphics.setColor(0);
            // Each line is drawn first in black one pixel left and down, then in 0xF0C060 on top
            // as a drop shadow; the two lines sit just above and below the screen's middle.
            graphics.drawString(readyText,
                    (Resources.screenWidth - graphics.getFont().stringWidth(readyText)) / 2 - 1,
                    Resources.screenHeight / 2 - graphics.getFont().getHeight() + 1 - 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(levelText,
                    (Resources.screenWidth - graphics.getFont().stringWidth(levelText)) / 2 - 1,
                    Resources.screenHeight / 2 + 1 + 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xF0C060);
            graphics.drawString(readyText,
                    (Resources.screenWidth - graphics.getFont().stringWidth(readyText)) / 2,
                    Resources.screenHeight / 2 - graphics.getFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(levelText,
                    (Resources.screenWidth - graphics.getFont().stringWidth(levelText)) / 2,
                    Resources.screenHeight / 2 + 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The game-over and win screens draw one centred line over the backdrop, with its shadow
        // one pixel right and down.
        if (currentState == MODE_GAME_OVER) {
            graphics.drawImage(textureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(textureImage, 0, 64, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            String text = Localization.getText("GameOver");
            graphics.setColor(0);
            graphics.drawString(text, (Resources.screenWidth - graphics.getFont().stringWidth(text)) / 2 + 1,
                    Resources.screenHeight / 2 + 1 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xF0C060);
            graphics.drawString(text, (Resources.screenWidth - graphics.getFont().stringWidth(text)) / 2,
                    Resources.screenHeight / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (currentState == MODE_WIN) {
            graphics.drawImage(textureImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(textureImage, 0, 64, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            String text = Localization.getText("YouWon");
            graphics.setColor(0);
            graphics.drawString(text, (Resources.screenWidth - graphics.getFont().stringWidth(text)) / 2 + 1,
                    Resources.screenHeight / 2 + 1 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xF0C060);
            graphics.drawString(text, (Resources.screenWidth - graphics.getFont().stringWidth(text)) / 2,
                    Resources.screenHeight / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
