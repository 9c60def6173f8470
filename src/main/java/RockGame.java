/*
 * Runs a grid digging game on a full-screen canvas. The player moves through a board of 16-pixel
 * cells, rocks and diamonds fall or roll into gaps, and creatures steer by a decaying weight map.
 * A level ends when enough diamonds are gathered and the player stands in the door cell, or when
 * the time limit passes. The int field state selects the mode: keyPressed and the step methods
 * change it, runGame advances play one pixel per tick, and paint draws by it. startGame must run
 * before runGame, and item and creature state lives in GameMap arrays that resetLevel aliases
 * after each board restart.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A FullCanvas covers the whole screen, so the soft keys arrive as raw key codes in keyPressed
 * instead of as commands.
 */
public class RockGame extends FullCanvas
{
  /**
   * Holds the cell grid, the item and creature arrays this class aliases, the scroll offsets and
   * levelIndex. Item cells in the grid store the item's array index, which is how getTile leads
   * back to an item.
   */
  public GameMap board;
  // pairs of (diamonds needed, seconds allowed) per level
  public int[] levelData = {
    10, 200, 15, 200, 17, 200, 15, 190, 18, 190, 15, 180, 12, 160, 10, 175, 18,
    175, 26, 175, 15, 150, 10, 130 };
  /**
   * The rest of the class compares state with the literal numbers these constants hold. It also
   * uses -1, which has no constant, to leave runGame's loops.
   */
  public static final int MODE_PLAYING = 0;
  public static final int MODE_PAUSED = 1;
  public static final int MODE_MENU = 2;
  public static final int MODE_NAME_ENTRY = 3;
  public static final int MODE_LOADING = 4;
  public static final int MODE_GAME_OVER = 5;
  public static final int MODE_GAME_MENU = 6;
  public static final int MODE_READY = 7;
  public static final int MODE_INSTRUCTIONS = 8;
  public static final int MODE_WIN = 9;
  public static final int MODE_LOGO = 10;
  public Tile logo;
  public Tile supportLogo;
  public static final int HUNDRED = 100;
  public Tile instruction;
  public Tile speakBubble;
  /**
   * While true, play shows a speech bubble with the level's targets and the clock is not running.
   * The first key in play clears it and starts the clock.
   */
  public boolean introPending = false;
  public Font font;
  public Tile highscoreBox;
  public Tile player;
  /**
   * An off-screen copy of the screen. Before the pause menu opens, keyPressed paints the play view
   * into it while state is still 0, and the menu is then drawn over that frozen frame.
   */
  public Image buffer;
  public int state;
  public HighScores highScores;
  /**
   * Start of the game-over or win screen. runGame animates from it and moves on 4000 ms later.
   */
  public long endTime;
  /**
   * When the pause menu opened. On resume, levelStart moves forward by the pause length, so paused
   * time does not count against the limit.
   */
  public long pauseStart;
  public Tile clock;
  public Tile doneSprite;
  /**
   * Counts loop passes. Every eighth play tick relaxes cellWeight, and in name entry tick % 10
   * makes the cursor underline blink.
   */
  public int tick;
  /**
   * 36 characters, so each entry of nameLetters must stay between 0 and 35.
   */
  public String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
  public Tile scoreFont;
  /**
   * Three indices into alphabet, one per name letter. The up and down arrows change them and wrap
   * at the ends of the alphabet.
   */
  public byte[] nameLetters = new byte[3];
  public Random random;
  /**
   * Letter being edited, from 0 to 2. Moving past 2 ends name entry.
   */
  public int nameCursor;
  public int reservedValue;
  public boolean reservedFlag;
  public String playerName;
  /**
   * Timing base for playDeathAnimation's frame choice and its 4000 ms length.
   */
  public long deathAnimStart;
  /**
   * True while the creature or timeout death plays. keyPressed ignores all keys then, and paint
   * shows deathFrame.
   */
  public boolean dying = false;
  /**
   * True while a falling item crushes the player. It blocks key input and player moves, and paint
   * switches to the crush frames.
   */
  public boolean crushed = false;
  public Tile gameOverSprite;
  public Tile wonSprite;
  public Sound getReadySound;
  public Sound pickupSound;
  public Sound lostLifeSound;
  public Sound gameOverSound;
  public Sound levelCompleteSound;
  public Tile door;
  public Tile getReadySprite;
  /**
   * Index of the diamond the player is moving into, or -1. tryFall skips this item, and the score
   * goes up once the player is aligned on its cell.
   */
  public int pickedIndex = -1;
  public Tile menuBackground;
  /**
   * Pause menu row, from 0 to 2. Row 0 costs a life, row 1 toggles sound, and row 2 sets state -1.
   */
  public int menuIndex;
  public Tile menuSelect;
  public Tile diamondIcon;
  public Tile menuArrow;
  public Tile menuBottom;
  public TitleCanvas settings;
  /**
   * Seconds left, computed as the limit minus whole seconds since levelStart. It goes negative
   * once the limit passes.
   */
  public int timeLeft;
  public boolean soundOn;
  /**
   * Diamonds over the whole game, kept across levels. collected counts only the current level and
   * is what the door and the timeout compare with levelData.
   */
  public int score;
  /**
   * Eight 32-byte masks. Mask 0 keeps all bits, and each later one clears one more bit per byte.
   * paint ANDs a fading creature's sprite mask with the mask picked by its fadeFrame.
   */
  public byte[][] flashMasks;
  /**
   * Scratch array, refilled for each fading creature before drawFrame uses it.
   */
  public byte[] maskBuffer;
  /**
   * Indexed by game action, the MIDP Canvas constants UP, LEFT, RIGHT and DOWN, all below 16.
   * Entries stay true from press to release.
   */
  public boolean[] keysDown = new boolean[16];
  public int keyDownAction = Canvas.DOWN;
  public int keyUpAction = Canvas.UP;
  public int keyLeftAction = Canvas.LEFT;
  public int keyRightAction = Canvas.RIGHT;
  /**
   * When the get-ready screen began. runGame switches to play 2500 ms later.
   */
  public long transitionStart;
  public int lives;
  public Tile[] tiles;
  public Tile lifeIcon;
  public int collected;
  /**
   * Grows by one on each paint while the player moves. Its low bit alternates the two walking
   * frames of the current direction.
   */
  public int playerFrame;

  /**
   * Aliases of the board's actor arrays, refreshed by resetLevel. X and Y are pixel positions,
   * with the cell at value >> 4.
   */
  public short[] itemX;
  public short[] itemY;
  /**
   * -1 means resting. 0 means falling one pixel per tick, 1 means rolling or being pushed left,
   * and 3 means moving right.
   */
  public byte[] itemMove;
  public byte[] itemType;
  public boolean[] itemAlive;
  public int itemCount;

  /**
   * Pixel position of the player's top-left corner. Cell (0, 1), pixel (0, 16), is both the start
   * and the door.
   */
  public int playerX;
  public int playerY;
  /**
   * -1 is idle, 0 right, 1 down, 2 left, 3 up. A new move is taken only while it is -1, so one
   * cell is crossed before the next key counts.
   */
  public int moveDirection = -1;
  /**
   * tryFall starts item moves only while this is true. resetLevel and each player step set it to
   * true.
   */
  public boolean canMove = true;
  /**
   * 0 means the clock has not started. Otherwise it is the start time, moved forward for any
   * pause.
   */
  public long levelStart;

  /**
   * Creature arrays aliased from the board. creatureDir 0 moves left, 1 up, 2 right and 3 down,
   * matching dirWeights' order. -1 never moves, and 4 means boxed in, which is retried each tick
   * at its cell.
   */
  public int creatureCount;
  public byte[] fadeFrame;
  /**
   * Time a creature began to fade, or 0 once the fade ends or none is running. paint draws an
   * inactive creature only while this is non-zero.
   */
  public long[] fadeStart;
  public boolean[] creatureActive;
  public short[] creatureAnim;
  public byte[] creatureDir;
  public short[] creatureX;
  public short[] creatureY;
  public short[] creatureTimer;
  public Tile creatureSprite;
  /**
   * A 12 by 12 map of scent. The player's cell is set to 100 each play tick, and a creature zeroes
   * the cell it reaches. Every eighth tick, values above 10 drop by 8 and values below 10 rise by
   * 8. For example, 100 falls 92, 84, ..., 12, 4 and then swings between 4 and 12, while 0 goes to
   * 8 and swings between 8 and 16.
   */
  public int[] cellWeight;
  /**
   * Pixel position of the item that crushed the player, used to draw it sliding down over the
   * player.
   */
  public int deathX;
  public int deathY;
  /**
   * Indexed by crushTick from 0 to 15. It adds 0 to 6 to base frame 12, so the player flattens
   * over the first ticks and then holds.
   */
  public int[] crushOffsets = { 0, 1, 2, 2, 3, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6 };
  public int deathFrame;
  public int crushTick;
  /**
   * 0 selects tiles[0], the rock tile, and 1 selects tiles[1], the diamond tile.
   */
  public int deathTileType;
  /**
   * Keys pressed on the instructions screen. paint shows instruction frame keyCount, so the first
   * key turns the page and the second starts the get-ready screen.
   */
  public int keyCount;
  /**
   * Set after a crush or death. runGame skips the repaint at the end of that tick and clears the
   * flag on the next.
   */
  public boolean needsRedraw;
  /**
   * Cycles from 0 to 7 on each paint once enough diamonds are held. The done sprite shows for
   * frames 0 to 3, so it blinks every four paints.
   */
  public int flashFrame;

  /**
   * Loads every sprite and sound through SpriteBank and builds the fade masks. A sound sprite's
   * first frame is taken as the Sound data.
   */
  public RockGame(HighScores highScores, String playerName,
    TitleCanvas settings)
  {
    this.settings = settings;
    this.playerName = playerName;
    this.highScores = highScores;
    random = new Random();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    highscoreBox = SpriteBank.getSprite("menu_highscorebox2.spr");
    highscoreBox.setVisible(true);
    highscoreBox.setPosition(0, 4);
    instruction = SpriteBank.getSprite("instruction.spr");
    instruction.setPosition(0, 0);
    instruction.setVisible(true);
    scoreFont = SpriteBank.getSprite("game_score_font.spr");
    scoreFont.setVisible(true);
    gameOverSprite = SpriteBank.getSprite("gameover.spr");
    gameOverSprite.setVisible(true);
    gameOverSprite.setPosition(0, 0);
    wonSprite = SpriteBank.getSprite("rock_youwon.spr");
    wonSprite.setVisible(true);
    wonSprite.setPosition(0, 0);
    clock = SpriteBank.getSprite("clock.spr");
    clock.setVisible(true);
    clock.setPosition(0, 0);
    doneSprite = SpriteBank.getSprite("done.spr");
    doneSprite.setVisible(true);
    doneSprite.setPosition(64, 55);
    tiles = new Tile[2];
    tiles[0] = SpriteBank.getSprite("tile_rocks.spr");
    tiles[0].setVisible(true);
    tiles[0].setPosition(0, 0);
    tiles[1] = SpriteBank.getSprite("tile_diamond.spr");
    tiles[1].setVisible(true);
    tiles[1].setPosition(0, 0);
    door = SpriteBank.getSprite("door.spr");
    door.setPosition(0, 0);
    door.setVisible(true);
    player = SpriteBank.getSprite("character.spr");
    player.setVisible(true);
    player.setPosition(0, 16);
    buffer = Image.createImage(SpriteBank.screenWidth, SpriteBank.screenHeight);
    lifeIcon = SpriteBank.getSprite("life.spr");
    speakBubble = SpriteBank.getSprite("speak.spr");
    speakBubble.setVisible(true);
    speakBubble.setPosition(0, 0);
    getReadySprite = SpriteBank.getSprite("getready.spr");
    getReadySprite.setVisible(true);
    getReadySprite.setPosition(0, 0);
    menuBackground = SpriteBank.getSprite("gamemenu.spr");
    menuSelect = SpriteBank.getSprite("gamemenu_select.spr");
    menuArrow = SpriteBank.getSprite("menu_arrow.spr");
    menuBottom = SpriteBank.getSprite("gamemenu_bottom.spr");
    diamondIcon = SpriteBank.getSprite("diamond_small.spr");
    board = new GameMap();
    Tile getReadyData = SpriteBank.getSprite("rock_getready.snd");
    getReadySound = new Sound(getReadyData.frames[0], 1);
    Tile pickupData = SpriteBank.getSprite("rock_pickup.snd");
    pickupSound = new Sound(pickupData.frames[0], 1);
    Tile lostLifeData = SpriteBank.getSprite("rock_lostlife.snd");
    lostLifeSound = new Sound(lostLifeData.frames[0], 1);
    Tile gameOverData = SpriteBank.getSprite("rock_gameover.snd");
    gameOverSound = new Sound(gameOverData.frames[0], 1);
    Tile levelCompleteData = SpriteBank.getSprite("rock_levelcomplete.snd");
    levelCompleteSound = new Sound(levelCompleteData.frames[0], 1);
    // each mask clears one more bit per row than the previous one
    flashMasks = new byte[8][32];
    // Mask m copies mask m - 1 and clears bit (m + columnBit) & 7. For byte 0, mask 1 is 255 - 2 =
    // 253. For byte 2, columnBit is 4, so mask 1 is 255 - 32 = 223. By mask 7 every byte keeps
    // just one bit, bit 0 or bit 4.
    for (int mask = 0; mask < 8; mask++)
    {
      for (int cell = 0; cell < 32; cell++)
      {
        if (mask == 0)
        {
          flashMasks[mask][cell] = (byte) 255;
        }
        else
        {
          // cell / 2 & 1 alternates every two bytes, so neighbouring byte pairs clear bits four
          // positions apart and the dissolve is staggered.
          int columnBit = (cell / 2 & 1) * 4;
          flashMasks[mask][cell] = (byte) (flashMasks[mask - 1][cell] & 255 -
            (1 << (mask + columnBit & 7)));
        }
      }
    }
    maskBuffer = new byte[32];
    logo = SpriteBank.getSprite("klogo.spr");
    logo.setPosition(0, 0);
    logo.setVisible(true);
    supportLogo = SpriteBank.getSprite("support.spr");
    supportLogo.setPosition(0, 0);
    supportLogo.setVisible(true);
  }

  /**
   * Blocks the calling thread for about 4 seconds. It shows logo, then supportLogo through the
   * same field. paint draws it only while state is 10.
   */
  public void showSplash()
  {
    repaint();
    try
    {
      Thread.sleep(2000L);
    }
    catch (Exception e)
    {
    }
    logo = supportLogo;
    repaint();
    try
    {
      Thread.sleep(2000L);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Dispatches on state. A key during a death or crush animation is dropped and not queued.
   */
  public void keyPressed(int code)
  {
    int action = getGameAction(code);
    if (dying)
    {
      return;
    }
    if (crushed)
    {
      return;
    }
    if (state == MODE_INSTRUCTIONS)
    {
      // The first key only advances the instruction page through keyCount. The second sets
      // get-ready, mode 7, and stamps its start.
      keyCount++;
      if (keyCount > 1)
      {
        state = 7;
        transitionStart = System.currentTimeMillis();
        if (soundOn)
        {
          getReadySound.play(1);
        }
      }
    }
    else
    {
      if (state == 0)
      {
        // Consumes the key that dismisses the level bubble. Because this check comes first, the
        // pause menu cannot open while the bubble shows and levelStart is still 0.
        if (introPending)
        {
          introPending = false;
          levelStart = System.currentTimeMillis();
          timeLeft = 0;
          return;
        }
        switch (code)
        {
        // The frame is captured into buffer before state changes, so paint still draws the play
        // view into it.
        case FullCanvas.KEY_SOFTKEY1:
          menuIndex = 0;
          paint(buffer.getGraphics());
          state = 6;
          pauseStart = System.currentTimeMillis();
          break;
        // Only number keys 2, 4, 6 and 8 set movement. The flag goes under their game action,
        // which runGame reads through the key*Action fields.
        case Canvas.KEY_NUM2:
          keysDown[action] = true;
          break;
        case Canvas.KEY_NUM4:
          keysDown[action] = true;
          break;
        case Canvas.KEY_NUM6:
          keysDown[action] = true;
          break;
        case Canvas.KEY_NUM8:
          keysDown[action] = true;
          break;
        }
      }
      else
      {
        if (state == 6)
        {
          switch (code)
          {
          case FullCanvas.KEY_SOFTKEY2:
          case FullCanvas.KEY_SOFTKEY3:
            // Adds the paused span to levelStart, so timeLeft resumes where it stopped.
            levelStart += System.currentTimeMillis() - pauseStart;
            state = 0;
            return;
          case FullCanvas.KEY_SOFTKEY1:
            if (menuIndex == 0)
            {
              // state stays 6, where the game loop only waits, until loseLife sets 5 or 7.
              // Menu item 0 costs a life and restarts the level, or ends the game on the last
              // life.
              loseLife();
              return;
            }
            if (menuIndex == 1)
            {
              if (soundOn)
              {
                soundOn = false;
              }
              else
              {
                soundOn = true;
              }
              // Passes the new setting to the title screen, which keeps it beyond this game.
              settings.setSoundOn(soundOn);
              return;
            }
            else
            {
              if (menuIndex == 2)
              {
                // State -1 is outside every loop in runGame, which then returns without high-score
                // handling.
                state = -1;
                return;
              }
            }
            break;
          case FullCanvas.KEY_DOWN_ARROW:
            // The rows wrap, so 2 goes to 0 and 0 goes to 2.
            menuIndex++;
            if (menuIndex > 2)
            {
              menuIndex = 0;
              return;
            }
            break;
          case FullCanvas.KEY_UP_ARROW:
            menuIndex--;
            if (menuIndex < 0)
            {
              menuIndex = 2;
              return;
            }
            break;
          }
        }
        else
        {
          if (state == 3)
          {
            // Name entry. Soft key 1 moves to the next letter, soft keys 2 and 3 go back, and the
            // arrows change the current letter.
            switch (code)
            {
            case FullCanvas.KEY_SOFTKEY2:
            case FullCanvas.KEY_SOFTKEY3:
              nameCursor--;
              break;
            case FullCanvas.KEY_SOFTKEY1:
              nameCursor++;
              break;
            case FullCanvas.KEY_DOWN_ARROW:
              nameLetters[nameCursor]--;
              break;
            case FullCanvas.KEY_UP_ARROW:
              nameLetters[nameCursor]++;
              break;
            }
            // The cursor is clamped before nameLetters is indexed. Going past the third letter
            // also sets state -1, which ends runGame's entry loop and saves the name.
            if (nameCursor < 0)
            {
              nameCursor = 0;
            }
            else if (nameCursor > 2)
            {
              nameCursor = 2;
              state = -1;
            }
            // Letters wrap: below 0 becomes 35 and 36 becomes 0, keeping the index inside
            // alphabet.
            if (nameLetters[nameCursor] < 0)
            {
              nameLetters[nameCursor] = (byte) (alphabet.length() - 1);
              return;
            }
            if (nameLetters[nameCursor] > alphabet.length() - 1)
            {
              nameLetters[nameCursor] = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Clears the held flag only during play. A key released in any other mode stays set until
   * resetLevel replaces the array.
   */
  public void keyReleased(int code)
  {
    int action = getGameAction(code);
    if (state == 0)
    {
      switch (action)
      {
      case Canvas.UP:
        keysDown[action] = false;
        break;
      case Canvas.LEFT:
        keysDown[action] = false;
        break;
      case Canvas.RIGHT:
        keysDown[action] = false;
        break;
      case Canvas.DOWN:
        keysDown[action] = false;
        break;
      }
    }
  }

  /**
   * Takes one life. At zero it ends the game in mode 5. Otherwise it rebuilds the level and shows
   * the get-ready screen.
   */
  private void loseLife()
  {
    lives--;
    if (lives == 0)
    {
      this.state = 5;
      endTime = System.currentTimeMillis();
      return;
    }
    // Set before state 7, so the game loop cannot end the get-ready screen while the board is
    // reset from the pause menu.
    transitionStart = System.currentTimeMillis();
    state = 7;
    repaint();
    // board.resetLevel comes first so resetLevel picks up the board's reset arrays and counts.
    board.resetLevel();
    resetLevel();
    if (soundOn)
    {
      getReadySound.play(1);
    }
  }

  /**
   * Prepares play for the current board. It aliases the board's arrays, clears weights and keys,
   * and puts the player on the door cell (0, 1) with the camera at the origin. The clock waits:
   * levelStart is 0 and introPending is true.
   */
  private void resetLevel()
  {
    collected = 0;
    itemX = board.actorX;
    itemY = board.actorY;
    itemMove = board.actorState;
    itemType = board.actorType;
    itemAlive = board.actorActive;
    itemCount = board.actorCount;
    creatureX = board.monsterX;
    creatureY = board.monsterY;
    creatureDir = board.monsterState;
    creatureAnim = board.monsterPhase;
    creatureActive = board.monsterActive;
    fadeStart = board.monsterTime;
    creatureTimer = board.monsterTimer;
    fadeFrame = board.monsterFrame;
    creatureCount = board.monsterCount;
    creatureSprite = board.monsterSprite;
    cellWeight = new int[144];
    // keyReleased ignores keys outside play, so none held before the level stays set.
    keysDown = new boolean[16];
    canMove = true;
    playerX = 0;
    playerY = 16;
    moveDirection = -1;
    playerFrame = 0;
    player.setFrame(playerFrame);
    player.setPosition(playerX, playerY);
    board.scrollTo(0, 0);
    introPending = true;
    levelStart = 0L;
  }

  /**
   * A further level is loaded while levelIndex is below the board's level count. Otherwise the
   * game is won, mode 9, and endTime starts the win screen.
   */
  private void nextLevel()
  {
    if (board.levelIndex < board.getLevelCount())
    {
      board.restart();
      resetLevel();
      state = 7;
      transitionStart = System.currentTimeMillis();
      if (soundOn)
      {
        getReadySound.play(1);
      }
      return;
    }
    state = 9;
    endTime = System.currentTimeMillis();
  }

  /**
   * Resets lives to 3 and score to 0, loads the first level through board.restart and opens the
   * instructions, mode 8. This is the mode runGame expects on entry.
   */
  public void startGame(boolean soundOn)
  {
    this.soundOn = soundOn;
    lives = 3;
    score = 0;
    collected = 0;
    // Hands the sound setting to the board.
    board.setActive(soundOn);
    board.levelIndex = 0;
    board.restart();
    resetLevel();
    state = 8;
    keyCount = 0;
    introPending = true;
  }

  /**
   * Starts a fall or roll for one resting item if a neighbouring cell allows it. It returns
   * Level.spareSlots when a move starts and index when not; updateRocks ignores the result.
   */
  private int tryFall(int index)
  {
    if (itemMove[index] == -1 && itemAlive[index] && canMove &&
      index != pickedIndex)
    {
      int[] tiles = board.tiles;
      int w = board.width;
      int h = board.height;
      // Items at rest sit on cell boundaries, so >> 4 gives their exact cell. For example, itemX
      // 48 is column 3.
      int rx = itemX[index] >> 4;
      int ry = itemY[index] >> 4;
      // Items on the bottom row never move.
      if (ry + 1 < h)
      {
        int rowOffset = ry * w;
        if (tiles[rx + rowOffset + w] == Level.emptyTile)
        {
          // The item's own cell is emptied and its destination marked errorValue at once. While the
          // item travels 16 px into that cell, no other item or player move sees it as emptyTile.
          board.setTile(rx, ry, Level.emptyTile);
          board.setTile(rx, ry + 1, Level.errorValue);
          itemMove[index] = 0;
          return Level.spareSlots;
        }
        // An item resting on a rock rolls sideways only if both the side cell and the cell
        // below it are empty. Left is tried first, right only when left fails.
        if (board.getTileType(rx, ry + 1) == Level.rockValue)
        {
          if (rx - 1 >= 0 && tiles[rx - 1 + rowOffset] == Level.emptyTile &&
            tiles[rx - 1 + rowOffset + w] == Level.emptyTile)
          {
            board.setTile(rx, ry, Level.emptyTile);
            board.setTile(rx - 1, ry, Level.errorValue);
            itemMove[index] = 1;
            return Level.spareSlots;
          }
          if (rx + 1 < w && tiles[rx + 1 + rowOffset] == Level.emptyTile &&
            tiles[rx + 1 + rowOffset + w] == Level.emptyTile)
          {
            board.setTile(rx, ry, Level.emptyTile);
            board.setTile(rx + 1, ry, Level.errorValue);
            itemMove[index] = 3;
            return Level.spareSlots;
          }
        }
      }
    }
    return index;
  }

  /**
   * The first pass starts new moves, and the second advances every moving item by one pixel.
   * Indices below Level.spareSlots are never processed. A cell is crossed in 16 ticks, at least
   * 160 ms with runGame's 10 ms sleep.
   */
  private void updateRocks()
  {
    int i = Level.spareSlots;
    while (i < this.itemCount)
    {
      this.tryFall(i);
      i++;
    }
    i = Level.spareSlots;
    while (i < this.itemCount)
    {
      if (this.itemMove[i] != -1 && this.itemAlive[i])
      {
        if (this.itemMove[i] == 0)
        {
          this.itemY[i]++;
        }
        else if (this.itemMove[i] == 1)
        {
          this.itemX[i]--;
        }
        else if (this.itemMove[i] == 3)
        {
          this.itemX[i]++;
        }
        // When aligned again, the item's index goes into the cell it reached, which had been
        // reserved as errorValue.
        if ((this.itemX[i] & 15) == 0 && (this.itemY[i] & 15) == 0)
        {
          int col = this.itemX[i] >> 4;
          int row = this.itemY[i] >> 4;
          this.board.setTile(col, row, i);
          if (this.itemMove[i] == 0)
          {
            // a falling object landed on the player
            if (row + 1 < this.board.height &&
              (this.board.getTileType(col, row + 1) == Level.sentinelValue ||
              this.board.getTileType(col, row + 1) == Level.doorValue))
            {
              this.crushed = true;
              this.crushTick = 0;
              // The crushing item's cell is cleared so the board does not draw it. paint draws it
              // separately at deathX and deathY.
              this.board.setTile(col, row, Level.emptyTile);
              this.deathX = this.itemX[i];
              this.deathY = this.itemY[i];
              if (this.itemType[i] == Level.rockValue)
              {
                this.deathTileType = 0;
              }
              else
              {
                this.deathTileType = 1;
              }
              System.currentTimeMillis();
              if (this.soundOn)
              {
                this.gameOverSound.play(1);
              }
              // Runs 16 passes of 50 ms, about 800 ms, on this thread with repaint requests.
              // crushTick ends at 16.
              while (this.crushed)
              {
                try
                {
                  Thread.sleep(50L);
                }
                catch (Exception ex)
                {
                }
                this.repaint();
                this.crushTick++;
                if (this.crushTick > 15)
                {
                  this.crushed = false;
                }
              }
              // crushTick is pulled back to 15 before crushed is set again, so paint never indexes
              // crushOffsets at 16 while it holds the last frame for 1.5 s.
              this.crushTick = 15;
              this.crushed = true;
              try
              {
                Thread.sleep(1500L);
              }
              catch (Exception e)
              {
              }
              this.crushed = false;
              this.loseLife();
              this.player.setFrame(0);
              this.needsRedraw = true;
              // Returning skips the other items this tick. loseLife has already rebuilt the level
              // or ended the game.
              return;
            }
          }
          this.itemMove[i] = -1;
        }
      }
      i++;
    }
  }

  /**
   * Starts a push. It looks up the item index stored in the cell, empties the cell and sets
   * itemMove, 1 for left and 3 for right. Item and player then advance one pixel per tick
   * together.
   */
  public void setRockState(int actorX, int actorY, int dir)
  {
    int tile = this.board.getTile(actorX, actorY);
    this.board.setTile(actorX, actorY, Level.emptyTile);
    this.itemMove[tile] = (byte) dir;
  }

  /**
   * Blocks the loop for about 4 s at 10 ms steps. Keys are ignored while dying, and loseLife runs
   * at the end. For moveDirection 0, at 1150 ms stage 5 still spins with frame (0 + 10) & 7 = 2.
   * At 1200 ms stage 6 passes 5, giving flicker frame 8 + (12 & 3) = 8.
   */
  private void playDeathAnimation()
  {
    this.deathAnimStart = System.currentTimeMillis();
    this.dying = true;
    // lastStage is the number of 200 ms spin stages before the flicker: right 5, down 8, left 7,
    // up 6. An idle player (lastStage 0) shows a single frame, 6, and then flickers.
    int lastStage = 0;
    if (this.moveDirection == 0)
    {
      lastStage = 5;
    }
    if (this.moveDirection == 1)
    {
      lastStage = 8;
    }
    if (this.moveDirection == 2)
    {
      lastStage = 7;
    }
    if (this.moveDirection == 3)
    {
      lastStage = 6;
    }
    if (this.soundOn)
    {
      this.gameOverSound.play(1);
    }
    int next;
    while (this.dying)
    {
      try
      {
        Thread.sleep(10L);
      }
      catch (Exception e)
      {
      }
      long elapsed = System.currentTimeMillis() - this.deathAnimStart;
      int stage = (int) (elapsed / 200L);
      if (stage > lastStage)
      {
        next = 8 + (int) (elapsed / 100L & 3L);
      }
      else
      {
        // Until the spin ends, frame = (moveDirection * 2 + stage * 2) & 7 steps through the even
        // frames every 200 ms, starting from the facing frame. For example, moveDirection 1 gives
        // 2, 4, 6, 0, ... After stage passes lastStage, the player flickers through frames 8-11,
        // changing every 100 ms.
        next = this.moveDirection * 2 + stage * 2 & 7;
      }
      this.deathFrame = next;
      this.repaint();
      if (elapsed > 4000L)
      {
        this.dying = false;
      }
    }
    this.player.setFrame(0);
    this.loseLife();
    this.needsRedraw = true;
  }

  /**
   * Plays the level-complete sound, waits 1 s on this thread, then loads the next level or ends
   * the game as won.
   */
  public void finishLevel()
  {
    if (this.soundOn)
    {
      this.levelCompleteSound.play(1);
    }
    try
    {
      Thread.sleep(1000L);
    }
    catch (Exception e)
    {
    }
    this.nextLevel();
  }

  /**
   * Main loop. It repeats while state is play, pause menu, get-ready or instructions. After that
   * it runs the game-over or win screen and then name entry for a high score. It returns once
   * state reaches -1.
   */
  public void runGame()
  {
    this.tick = 0;
    while (true)
    {
      if (this.state != 0 && this.state != 6 && this.state != 7 &&
        this.state != 8)
      {
        break;
      }
      this.tick++;
      // Draws a number and discards it. The sequence the creatures later draw from therefore
      // depends on how many ticks have passed.
      this.random.nextInt();
      if (this.state == 0)
      {
        try
        {
          Thread.sleep(10L);
        }
        catch (Exception e)
        {
        }
        // Relaxes all 144 weights every eighth tick.
        if ((this.tick & 7) == 0)
        {
          int i = 0;
          while (i < 144)
          {
            if (this.cellWeight[i] < 10)
            {
              this.cellWeight[i] += 8;
            }
            else if (this.cellWeight[i] > 10)
            {
              this.cellWeight[i] -= 8;
            }
            i++;
          }
        }
        if (this.needsRedraw)
        {
          this.needsRedraw = false;
        }
        // The cell holding the player's top-left pixel, which is the starting cell until the
        // player passes into the next one. Its weight is set to 100 here, the strongest scent.
        int tx = this.playerX >> 4;
        int ty = this.playerY >> 4;
        this.cellWeight[tx + ty * 12] = 100;
        // Items move before input is read, so a crush found here stops player input for this tick.
        this.updateRocks();
        if (!this.crushed)
        {
          // Only the first held key in the order right, left, down, up is used. For left, down and
          // up, the extra test blocks a step into the door cell (0, 1) from (1, 1), (0, 0) or (0,
          // 2) until collected reaches the level's target.
          if (this.keysDown[this.keyRightAction])
          {
            if (this.moveDirection < 0)
            {
              // A cell other than empty, diamond or dirt is solid. A solid rock may be pushed.
              int tileType = this.board.getTileType(tx + 1, ty);
              if (tileType != Level.emptyTile &&
                tileType != Level.diamondValue && tileType != Level.dirtValue)
              {
                // A push needs the player aligned, a rock ahead, an empty cell beyond it
                // and a non-empty cell under it. A pushed item therefore never starts over a gap.
                if ((this.playerX & 15) == 0 &&
                  this.board.getTileType(tx + 1, ty) == Level.rockValue &&
                  this.board.getTileType(tx + 2, ty) == Level.emptyTile &&
                  this.board.getTileType(tx + 1, ty + 1) != Level.emptyTile)
                {
                  this.setRockState(tx + 1, ty, 3);
                  this.board.setTile(tx, ty, Level.doorValue);
                  this.board.setTile(tx + 1, ty, Level.exitValue);
                  this.moveDirection = 0;
                }
              }
              else
              {
                // The player may enter emptyTile, diamondValue or dirtValue. A diamond's index
                // is kept in pickedIndex so tryFall leaves it alone until it is scored on arrival.
                if (tileType == Level.diamondValue)
                {
                  this.pickedIndex = this.board.getTile(tx + 1, ty);
                }
                if (tileType == Level.emptyTile)
                {
                  this.board.setTile(tx + 1, ty, Level.exitValue);
                }
                // While the player moves, the cell being left carries doorValue and the cell
                // entered exitValue. Neither is emptyTile, so tryFall never drops an item
                // into them, and the crush check and creatures treat them as the player.
                this.board.setTile(tx, ty, Level.doorValue);
                this.moveDirection = 0;
              }
            }
          }
          else if (this.keysDown[this.keyLeftAction] && (tx != 1 || ty != 1 ||
            this.collected >=
            this.levelData[(this.board.levelIndex - 1) * 2]))
          {
            if (this.moveDirection < 0)
            {
              int tileType = this.board.getTileType(tx - 1, ty);
              if (tileType != Level.emptyTile &&
                tileType != Level.diamondValue && tileType != Level.dirtValue)
              {
                if ((this.playerX & 15) == 0 &&
                  this.board.getTileType(tx - 1, ty) == Level.rockValue &&
                  this.board.getTileType(tx - 2, ty) == Level.emptyTile &&
                  this.board.getTileType(tx - 1, ty + 1) != Level.emptyTile)
                {
                  this.setRockState(tx - 1, ty, 1);
                  this.board.setTile(tx, ty, Level.doorValue);
                  this.board.setTile(tx - 1, ty, Level.exitValue);
                  this.moveDirection = 2;
                }
              }
              else
              {
                if (tileType == Level.diamondValue)
                {
                  this.pickedIndex = this.board.getTile(tx - 1, ty);
                }
                if (tileType == Level.emptyTile)
                {
                  this.board.setTile(tx - 1, ty, Level.exitValue);
                }
                this.board.setTile(tx, ty, Level.doorValue);
                this.moveDirection = 2;
              }
            }
          }
          else if (this.keysDown[this.keyDownAction] &&
            (tx != 0 || ty != 0 ||
            this.collected >= this.levelData[(this.board.levelIndex - 1) * 2]))
          {
            if (this.moveDirection < 0)
            {
              int tileType = this.board.getTileType(tx, ty + 1);
              // Vertical moves never push. Both the cell left and the cell entered take exitValue,
              // and only alignment replaces them.
              if (tileType == Level.emptyTile ||
                tileType == Level.diamondValue || tileType == Level.dirtValue)
              {
                this.board.setTile(tx, ty, Level.exitValue);
                if (tileType == Level.diamondValue)
                {
                  this.pickedIndex = this.board.getTile(tx, ty + 1);
                }
                if (tileType == Level.emptyTile)
                {
                  this.board.setTile(tx, ty + 1, Level.exitValue);
                }
                this.moveDirection = 1;
              }
            }
          }
          else if (this.keysDown[this.keyUpAction] && (tx != 0 || ty != 2 ||
            this.collected >=
            this.levelData[(this.board.levelIndex - 1) * 2]) &&
            this.moveDirection < 0)
          {
            int tileType = this.board.getTileType(tx, ty - 1);
            if (tileType == Level.emptyTile ||
              tileType == Level.diamondValue || tileType == Level.dirtValue)
            {
              this.board.setTile(tx, ty, Level.exitValue);
              if (tileType == Level.diamondValue)
              {
                this.pickedIndex = this.board.getTile(tx, ty - 1);
              }
              if (tileType == Level.emptyTile)
              {
                this.board.setTile(tx, ty - 1, Level.exitValue);
              }
              this.moveDirection = 3;
            }
          }
        }
        int i = 0;
        while (i < this.creatureCount)
        {
          // Active creatures move one pixel per tick in creatureDir. Direction 4 changes no
          // coordinate, so its cell is looked at again every tick.
          if (this.creatureDir[i] != -1)
          {
            if (this.creatureDir[i] == 0)
            {
              this.creatureX[i]--;
            }
            if (this.creatureDir[i] == 1)
            {
              this.creatureY[i]--;
            }
            if (this.creatureDir[i] == 2)
            {
              this.creatureX[i]++;
            }
            if (this.creatureDir[i] == 3)
            {
              this.creatureY[i]++;
            }
            if ((this.creatureX[i] & 15) == 0 &&
              (this.creatureY[i] & 15) == 0)
            {
              // at a tile boundary: pick the passable neighbour with the highest weight
              int movTX = this.creatureX[i] >> 4;
              int movTY = this.creatureY[i] >> 4;
              // Zeroing its own cell makes a creature less drawn back to where it stands, so it
              // tends to follow the player's fresher, higher weights.
              this.cellWeight[movTX + movTY * 12] = 0;
              int[] dirWeights = new int[4];
              if (movTX > 0)
              {
                int tileType = this.board.getTileType(movTX - 1,
                  movTY);
                // Creatures may enter empty cells and the player's cells (sentinelValue and both
                // movement marks); that is how they reach the player.
                if (tileType == Level.emptyTile ||
                  tileType == Level.sentinelValue ||
                  tileType == Level.doorValue ||
                  tileType == Level.exitValue)
                {
                  dirWeights[0] = this.cellWeight[movTX + movTY * 12 - 1];
                }
                else
                {
                  dirWeights[0] = -1;
                }
              }
              else
              {
                dirWeights[0] = -1;
              }
              if (movTY > 0)
              {
                int tileType = this.board.getTileType(movTX,
                  movTY - 1);
                if (tileType == Level.emptyTile ||
                  tileType == Level.sentinelValue ||
                  tileType == Level.doorValue ||
                  tileType == Level.exitValue)
                {
                  dirWeights[1] = this.cellWeight[movTX +
                    (movTY - 1) * 12];
                }
                else
                {
                  dirWeights[1] = -1;
                }
              }
              else
              {
                dirWeights[1] = -1;
              }
              if (movTX < 11)
              {
                int tileType = this.board.getTileType(movTX + 1,
                  movTY);
                if (tileType == Level.emptyTile ||
                  tileType == Level.sentinelValue ||
                  tileType == Level.doorValue ||
                  tileType == Level.exitValue)
                {
                  dirWeights[2] = this.cellWeight[movTX + movTY * 12 + 1];
                }
                else
                {
                  dirWeights[2] = -1;
                }
              }
              else
              {
                dirWeights[2] = -1;
              }
              if (movTY < 11)
              {
                int tileType = this.board.getTileType(movTX,
                  movTY + 1);
                if (tileType == Level.emptyTile ||
                  tileType == Level.sentinelValue ||
                  tileType == Level.doorValue ||
                  tileType == Level.exitValue)
                {
                  dirWeights[3] = this.cellWeight[movTX +
                    (movTY + 1) * 12];
                }
                else
                {
                  dirWeights[3] = -1;
                }
              }
              else
              {
                dirWeights[3] = -1;
              }
              int maxWeight;
              maxWeight = -1;
              int candidateCount;
              int bestDirection;
              int v = 0;
              // Finds the best weight, counts the ties and picks the chosen-th tied direction, at
              // random. For weights {12, -1, 12, 4}, max is 12 and count is 2, so chosen 1 gives
              // left and 2 gives right. At least one entry equals the max, so count is never 0.
              while (v < 4)
              {
                if (dirWeights[v] > maxWeight)
                {
                  maxWeight = dirWeights[v];
                }
                v++;
              }
              candidateCount = 0;
              v = 0;
              while (v < 4)
              {
                if (dirWeights[v] == maxWeight)
                {
                  candidateCount++;
                }
                v++;
              }
              int chosen = Math.abs(this.random.nextInt()) % candidateCount + 1;
              bestDirection = -1;
              v = 0;
              while (v < 4)
              {
                if (dirWeights[v] == maxWeight)
                {
                  chosen--;
                }
                if (chosen == 0)
                {
                  bestDirection = v;
                  break;
                }
                v++;
              }
              // If every neighbour is blocked, max stays -1 and the creature is marked 4, boxed
              // in.
              if (maxWeight > -1)
              {
                this.creatureDir[i] = (byte) bestDirection;
              }
              else
              {
                this.creatureDir[i] = 4;
              }
            }
          }
          i++;
        }
        // The door frame shows closed until the target is met. After that, standing exactly at
        // pixel (0, 16) finishes the level.
        if (this.collected < this.levelData[(this.board.levelIndex - 1) * 2])
        {
          this.door.setFrame(0);
        }
        else
        {
          if (this.playerX == 0 && this.playerY == 16)
          {
            this.finishLevel();
          }
          this.door.setFrame(1);
        }
        // The player moves one pixel per tick. The clamps stop a move at the board's pixel edges.
        if (this.moveDirection >= 0)
        {
          if (this.moveDirection == 0)
          {
            this.playerX++;
          }
          if (this.moveDirection == 1)
          {
            this.playerY++;
          }
          if (this.moveDirection == 2)
          {
            this.playerX--;
          }
          if (this.moveDirection == 3)
          {
            this.playerY--;
          }
          if (this.playerY < 0)
          {
            this.playerY = 0;
            this.moveDirection = -1;
          }
          if (this.playerX < 0)
          {
            this.playerX = 0;
            this.moveDirection = -1;
          }
          if (this.playerY > this.board.pixelHeight - 16)
          {
            this.playerY = this.board.pixelHeight - 16;
            this.moveDirection = -1;
          }
          if (this.playerX > this.board.pixelWidth - 16)
          {
            this.playerX = this.board.pixelWidth - 16;
            this.moveDirection = -1;
          }
          int centerPlayerX = this.playerX >> 4;
          int centerPlayerY = this.playerY >> 4;
          this.canMove = true;
          // On reaching an aligned cell, any raw tile value above 1 is taken as an item index and
          // that item is killed. The cell behind is then cleared and the current cell marked
          // sentinelValue as the resting cell. A picked diamond scores one point.
          if ((this.playerX & 15) == 0 && (this.playerY & 15) == 0)
          {
            this.canMove = true;
            int tile = this.board.getTile(this.playerX >> 4,
              this.playerY >> 4);
            if (tile > 1)
            {
              this.itemAlive[tile] = false;
            }
            int tileOriginX = this.playerX >> 4;
            int tileOriginY = this.playerY >> 4;
            if (this.moveDirection == 0)
            {
              this.board.setTile(tileOriginX - 1, tileOriginY,
                Level.emptyTile);
            }
            if (this.moveDirection == 1)
            {
              this.board.setTile(tileOriginX, tileOriginY - 1,
                Level.emptyTile);
            }
            if (this.moveDirection == 2)
            {
              this.board.setTile(tileOriginX + 1, tileOriginY,
                Level.emptyTile);
            }
            if (this.moveDirection == 3)
            {
              this.board.setTile(tileOriginX, tileOriginY + 1,
                Level.emptyTile);
            }
            this.board.setTile(tileOriginX, tileOriginY,
              Level.sentinelValue);
            if (this.pickedIndex != -1)
            {
              if (this.itemType[this.pickedIndex] == Level.diamondValue)
              {
                this.score++;
                this.collected++;
                if (this.soundOn)
                {
                  this.pickupSound.play(1);
                }
              }
            }
            this.pickedIndex = -1;
            this.moveDirection = -1;
          }
          else
          {
            // During a horizontal move, doorValue marks the cell holding more of the player and
            // exitValue the other. The pair swaps near the cell's midpoint, offset above 7 going
            // right and below 7 going left, so falling items crush based on where the player
            // mostly is.
            if (this.moveDirection == 0)
            {
              if ((this.playerX & 15) > 7)
              {
                this.board.setTile(centerPlayerX, centerPlayerY,
                  Level.exitValue);
                if (this.board.getTileType(centerPlayerX + 1,
                  centerPlayerY) == Level.emptyTile)
                {
                  this.board.setTile(centerPlayerX + 1, centerPlayerY,
                    Level.doorValue);
                }
              }
              else
              {
                this.board.setTile(centerPlayerX, centerPlayerY,
                  Level.doorValue);
                if (this.board.getTileType(centerPlayerX + 1,
                  centerPlayerY) == Level.emptyTile)
                {
                  this.board.setTile(centerPlayerX + 1, centerPlayerY,
                    Level.exitValue);
                }
              }
            }
            if (this.moveDirection == 2)
            {
              if ((this.playerX & 15) < 7)
              {
                if (this.board.getTileType(centerPlayerX,
                  centerPlayerY) == Level.emptyTile)
                {
                  this.board.setTile(centerPlayerX, centerPlayerY,
                    Level.doorValue);
                }
                this.board.setTile(centerPlayerX + 1, centerPlayerY,
                  Level.exitValue);
              }
              else
              {
                if (this.board.getTileType(centerPlayerX,
                  centerPlayerY) == Level.emptyTile)
                {
                  this.board.setTile(centerPlayerX, centerPlayerY,
                    Level.exitValue);
                }
                this.board.setTile(centerPlayerX + 1, centerPlayerY,
                  Level.doorValue);
              }
            }
          }
          // drawX/Y is the player's position on the 96 by 65 screen. Horizontally it follows
          // playerX near the left edge, stays at 40 (centre 48) in the middle, and is playerX -
          // (pixelWidth - 96) near the right. With pixelWidth 192 and playerX 160 that gives 64.
          // Vertically it stays at 25.
          int drawX = this.playerX;
          int drawY = this.playerY;
          if (this.playerX + 8 > 48)
          {
            drawX = 40;
          }
          if (this.playerX + 8 > this.board.pixelWidth - 48)
          {
            drawX = this.playerX - (this.board.pixelWidth - SpriteBank.screenWidth);
          }
          if (this.playerY + 8 > 32)
          {
            drawY = 25;
          }
          if (this.playerY + 8 > this.board.pixelHeight - 32)
          {
            drawY = this.playerY - (this.board.pixelHeight - SpriteBank.screenHeight);
          }
          this.player.setPosition(drawX, drawY);
          this.board.scrollTo(this.playerX + 8, this.playerY + 8);
        }
        // For each creature, it advances the fade if inactive. If active, it checks for touching
        // the player and then for items touching the creature.
        int monsterIndex = 0;
        while (monsterIndex < this.creatureCount)
        {
          if (!this.creatureActive[monsterIndex])
          {
            if (this.fadeStart[monsterIndex] != 0L)
            {
              long elapsedFade = System.currentTimeMillis() -
                this.fadeStart[monsterIndex];
              // One mask step per 150 ms. At 1200 ms the frame would be 8, so it is held at 7 and
              // fadeStart is set to 0, which stops drawing the creature.
              this.fadeFrame[monsterIndex] = (byte) (elapsedFade / 150L);
              if (this.fadeFrame[monsterIndex] > 7)
              {
                this.fadeStart[monsterIndex] = 0L;
                this.fadeFrame[monsterIndex] = 7;
              }
            }
          }
          else
          {
            // Hit boxes are the central 8 by 8 pixels of each 16-pixel sprite. The <= tests count
            // edges that only touch as contact.
            int creatureLeft = this.creatureX[monsterIndex] + 4;
            int creatureTop = this.creatureY[monsterIndex] + 4;
            int creatureRight = creatureLeft + 8;
            int creatureBottom = creatureTop + 8;
            int heroLeft = this.playerX + 4;
            int heroTop = this.playerY + 4;
            int heroRight = heroLeft + 8;
            int heroBottom = heroTop + 8;
            if (creatureLeft <= heroRight && creatureTop <= heroBottom &&
              heroLeft <= creatureRight && heroTop <= creatureBottom &&
              !this.crushed)
            {
              this.playDeathAnimation();
            }
            else
            {
              int itemIndex = 0;
              while (itemIndex < this.itemCount)
              {
                // Any alive diamond or rock overlapping a creature removes it and starts its
                // fade.
                if (this.itemAlive[itemIndex] &&
                  this.itemType[itemIndex] == Level.rockValue ||
                  this.itemAlive[itemIndex] &&
                  this.itemType[itemIndex] == Level.diamondValue)
                {
                  int objectLeft = this.itemX[itemIndex] + 4;
                  int objectTop = this.itemY[itemIndex] + 4;
                  int objectRight = objectLeft + 8;
                  int objectBottom = objectTop + 8;
                  if (creatureLeft <= objectRight &&
                    creatureTop <= objectBottom &&
                    objectLeft <= creatureRight && objectTop <= creatureBottom)
                  {
                    this.creatureActive[monsterIndex] = false;
                    this.fadeStart[monsterIndex] = System.currentTimeMillis();
                  }
                }
                itemIndex++;
              }
            }
          }
          monsterIndex++;
        }
        // For example, level 1 with 37,500 ms elapsed gives 200 - 37 = 163. Once it goes below 0,
        // the player dies without enough diamonds and the level is finished with them.
        if (this.levelStart > 0L)
        {
          long elapsedLevelTime = System.currentTimeMillis() - this.levelStart;
          this.timeLeft = (int) (elapsedLevelTime / 1000L);
          this.timeLeft = this.levelData[(this.board.levelIndex - 1) * 2 + 1] -
            this.timeLeft;
          if (this.timeLeft < 0)
          {
            if (this.collected < this.levelData[(this.board.levelIndex - 1) * 2])
            {
              this.playDeathAnimation();
            }
            else
            {
              this.finishLevel();
            }
          }
        }
        if (this.needsRedraw)
        {
          continue;
        }
        this.repaint();
        continue;
      }
      // In the pause menu nothing moves. The loop only repaints every 20 ms until keyPressed
      // changes state.
      if (this.state == 6)
      {
        try
        {
          Thread.sleep(20L);
        }
        catch (Exception e)
        {
        }
        this.repaint();
        continue;
      }
      if (this.state == 8)
      {
        try
        {
          Thread.sleep(20L);
        }
        catch (Exception e)
        {
        }
        this.repaint();
        continue;
      }
      // Reached only in mode 7. It shows the get-ready screen for 2500 ms, then play begins with
      // introPending still set from resetLevel.
      if (this.state != 7)
      {
        continue;
      }
      try
      {
        Thread.sleep(20L);
      }
      catch (Exception e)
      {
      }
      this.repaint();
      if (System.currentTimeMillis() - this.transitionStart > 2500L)
      {
        this.state = 0;
      }
    }
    // The game-over and win screens both last 4 s. gameOverSprite cycles three frames every 200
    // ms. Then the score either opens name entry or sets -1.
    if (this.state == 5 || this.state == 9)
    {
      if (this.soundOn)
      {
        this.gameOverSound.play(1);
      }
      while (this.state == 5 || this.state == 9)
      {
        this.tick++;
        try
        {
          Thread.sleep(20L);
        }
        catch (Exception e)
        {
        }
        long now = System.currentTimeMillis();
        this.gameOverSprite.setFrame((int) ((now - this.endTime) / 200L % 3L));
        this.repaint();
        if (now - this.endTime > 4000L)
        {
          if (this.highScores.isHighScore(this.score))
          {
            this.state = 3;
            this.nameCursor = 0;
          }
          else
          {
            this.state = -1;
          }
        }
      }
    }
    // Waits for keyPressed to move the cursor past the third letter. It then stores the three
    // letters as the name with the score.
    if (this.state == 3)
    {
      while (this.state == 3)
      {
        this.tick++;
        try
        {
          Thread.sleep(30L);
        }
        catch (Exception e)
        {
        }
        this.repaint();
      }
      String nameString = new StringBuffer()
        .append(this.alphabet.charAt(this.nameLetters[0]))
        .append(this.alphabet.charAt(this.nameLetters[1]))
        .append(this.alphabet.charAt(this.nameLetters[2]))
        .toString();
      this.highScores.addScore(nameString, this.score);
    }
  }

  /**
   * Draws digits 8 px apart with frame = digit value, so num must be non-negative. The clock
   * passes Math.max(timeLeft, 0) for that reason.
   */
  private void drawNumber(int num, int x, int y, DirectGraphics g2d, Graphics g2)
  {
    String s = String.valueOf(num);
    for (int i = 0; i < s.length(); i++)
    {
      int digit = s.charAt(i) - '0';
      scoreFont.setPosition(x + i * 8, y);
      scoreFont.setFrame(digit);
      scoreFont.draw(g2d, g2);
    }
  }

  /**
   * Clears to white and draws the screen for the current state. Modes with no branch, such as -1,
   * show a blank screen.
   */
  public void paint(Graphics g2)
  {
    g2.setClip(0, 0, SpriteBank.screenWidth, SpriteBank.screenHeight);
    DirectGraphics g2d = DirectUtils.getDirectGraphics(g2);
    g2.setColor(0xFFFFFF);
    g2.fillRect(0, 0, SpriteBank.screenWidth, SpriteBank.screenHeight);
    if (this.state == 10)
    {
      this.logo.draw(g2d, g2);
      return;
    }
    if (this.state == 0)
    {
      this.board.draw(g2d, g2);
      // The door sits at board pixel (0, 16), so subtracting the scroll offsets keeps it over cell
      // (0, 1).
      this.door.setPosition(-this.board.renderer.offsetX,
        16 - this.board.renderer.offsetY);
      this.door.draw(g2d, g2);
      int aniFrame = 0;
      int itemIndex = 0;
      while (itemIndex < this.itemCount)
      {
        // Only moving items are drawn here. Resting items are skipped in this loop.
        if (this.itemMove[itemIndex] != -1 && this.itemAlive[itemIndex])
        {
          Tile image = this.board.tileSprites[this.itemType[itemIndex]];
          if (this.itemType[itemIndex] == Level.rockValue)
          {
            // A rock's frame follows its horizontal pixel offset, changing every 2 px. For
            // example, offset 6 gives 6 >> 1 & 3 = 3.
            aniFrame = this.itemX[itemIndex] & 15;
            if (this.itemMove[itemIndex] == 2)
            {
              aniFrame = 16 - (this.itemX[itemIndex] & 15);
            }
            aniFrame = aniFrame >> 1 & 3;
            image.setFrame(aniFrame);
          }
          image.setPosition(this.itemX[itemIndex] - this.board.renderer.offsetX,
            this.itemY[itemIndex] - this.board.renderer.offsetY);
          image.draw(g2d, g2);
        }
        itemIndex++;
      }
      int monsterIndex = 0;
      while (monsterIndex < this.creatureCount)
      {
        this.creatureSprite.setPosition(this.creatureX[monsterIndex] -
          this.board.renderer.offsetX,
          this.creatureY[monsterIndex] - this.board.renderer.offsetY);
        if (this.creatureActive[monsterIndex])
        {
          // Creatures at rest or boxed in keep their last frame. Moving ones alternate between the
          // two frames for their direction.
          if (this.creatureDir[monsterIndex] != -1 &&
            this.creatureDir[monsterIndex] != 4)
          {
            aniFrame = this.creatureAnim[monsterIndex]++ & 1;
            this.creatureSprite.setFrame(
              this.creatureDir[monsterIndex] * 2 + aniFrame);
          }
          this.creatureSprite.draw(g2d, g2);
        }
        else if (this.fadeStart[monsterIndex] != 0L)
        {
          // fading creature: draw through the dissolve mask
          byte[] thisMask = this.flashMasks[this.fadeFrame[monsterIndex]];
          int mi = 0;
          while (mi < 32)
          {
            // The fade mask is ANDed with the sprite's own mask, so only pixels in both stay
            // visible.
            this.maskBuffer[mi] = (byte) (thisMask[mi] &
              this.creatureSprite.masks[this.creatureSprite.frame][mi]);
            mi++;
          }
          if (this.creatureDir[monsterIndex] != -1)
          {
            if (this.creatureDir[monsterIndex] != 4)
            {
              aniFrame = this.creatureAnim[monsterIndex]++ & 1;
              this.creatureSprite.setFrame(
                this.creatureDir[monsterIndex] * 2 + aniFrame);
            }
          }
          else
          {
            aniFrame = this.creatureAnim[monsterIndex]++ & 1;
            this.creatureSprite.setFrame(aniFrame);
          }
          this.creatureSprite.drawFrame(g2d, g2, this.maskBuffer);
        }
        monsterIndex++;
      }
      if (this.dying)
      {
        this.player.setFrame(this.deathFrame);
        this.player.draw(g2d, g2);
      }
      else
      {
        if (this.crushed)
        {
          // Crush frames are 12 + crushOffsets[crushTick], 12..18. The falling tile is drawn
          // crushTick px lower over a white square that hides the board cell. tiles[0], from
          // tile_rocks, is used for a rock.
          this.player.setFrame(this.crushOffsets[this.crushTick] + 12);
          this.player.draw(g2d, g2);
          int x = this.deathX - this.board.renderer.offsetX;
          int y = this.deathY - this.board.renderer.offsetY;
          g2.setColor(0xFFFFFF);
          g2.fillRect(x, y, 16, 16);
          this.tiles[this.deathTileType].setPosition(x,
            this.crushTick + y);
          this.tiles[this.deathTileType].draw(g2d, g2);
        }
        else
        {
          // An idle player keeps the last frame set.
          if (this.moveDirection > -1)
          {
            this.player.setFrame(
              this.moveDirection * 2 + (this.playerFrame++ & 1));
          }
          this.player.draw(g2d, g2);
        }
      }
      this.diamondIcon.setPosition(0, 0);
      this.diamondIcon.draw(g2d, g2);
      this.drawNumber(this.score, 9, 0, g2d, g2);
      int lifeIndex = 0;
      while (lifeIndex < this.lives)
      {
        // Life icons step 12 px leftward from x 84, the first inside the 96 px screen.
        this.lifeIcon.setPosition(SpriteBank.screenWidth - (lifeIndex + 1) * 12, 0);
        this.lifeIcon.draw(g2d, g2);
        lifeIndex++;
      }
      if (this.introPending)
      {
        // Each number is centred in a 69 px area starting at x 19, allowing 7 px per digit. For
        // example, 15 gives 19 + (69 - 14) / 2 = 46.
        int countNeeded = this.levelData[(this.board.levelIndex - 1) * 2];
        int limit = this.levelData[(this.board.levelIndex - 1) * 2 + 1];
        this.speakBubble.draw(g2d, g2);
        this.drawNumber(countNeeded, 19 +
          (69 - String.valueOf(countNeeded).length() * 7) / 2, 13, g2d, g2);
        this.drawNumber(limit, 19 +
          (69 - String.valueOf(limit).length() * 7) / 2, 33, g2d, g2);
      }
      else
      {
        this.clock.setPosition(0, SpriteBank.screenHeight - this.clock.height - 1);
        this.clock.draw(g2d, g2);
        // timeLeft is negative once the limit has passed; the clock shows 0 then.
        this.drawNumber(Math.max(this.timeLeft, 0), this.clock.width + 1,
          SpriteBank.screenHeight - 9, g2d, g2);
      }
      // Shows the blinking done sprite once the target is met.
      if (this.collected >= this.levelData[(this.board.levelIndex - 1) * 2])
      {
        this.flashFrame++;
        this.flashFrame = this.flashFrame & 7;
        if (this.flashFrame <= 3)
        {
          this.doneSprite.draw(g2d, g2);
        }
      }
      return;
    }
    if (this.state == 7)
    {
      this.getReadySprite.draw(g2d, g2);
      // Levels below 10 draw one digit at x 44. Higher ones draw tens and units at 40 and 48, so
      // level 12 draws 1 and then 2.
      if (this.board.levelIndex < 10)
      {
        this.scoreFont.setFrame(this.board.levelIndex);
        this.scoreFont.setPosition(44, SpriteBank.screenHeight - this.scoreFont.height);
        this.scoreFont.draw(g2d, g2);
      }
      else
      {
        this.scoreFont.setFrame(this.board.levelIndex / 10);
        this.scoreFont.setPosition(40, SpriteBank.screenHeight - this.scoreFont.height);
        this.scoreFont.draw(g2d, g2);
        this.scoreFont.setFrame(this.board.levelIndex % 10);
        this.scoreFont.setPosition(48, SpriteBank.screenHeight - this.scoreFont.height);
        this.scoreFont.draw(g2d, g2);
      }
      return;
    }
    if (this.state == 8)
    {
      this.instruction.setFrame(this.keyCount);
      this.instruction.draw(g2d, g2);
      return;
    }
    if (this.state == 5)
    {
      this.gameOverSprite.draw(g2d, g2);
      return;
    }
    if (this.state == 9)
    {
      this.wonSprite.draw(g2d, g2);
      return;
    }
    if (this.state == 6)
    {
      // Draws the play frame captured when the menu opened, then the menu on top.
      g2.drawImage(this.buffer, 0, 0, 0);
      this.menuBackground.setPosition(0, 4);
      this.menuBackground.draw(g2d, g2);
      this.menuSelect.setPosition(56, 23);
      if (this.soundOn)
      {
        this.menuSelect.setFrame(0);
      }
      else
      {
        this.menuSelect.setFrame(1);
      }
      this.menuSelect.draw(g2d, g2);
      // The arrow's y is 12 + 10 × menuIndex, which is 12, 22 and 32 for the three rows.
      this.menuArrow.setPosition(0, 9 + this.menuIndex * 10 + 4 - 1);
      this.menuArrow.draw(g2d, g2);
      this.menuBottom.setPosition(0, SpriteBank.screenHeight - this.menuBottom.height);
      this.menuBottom.draw(g2d, g2);
      return;
    }
    if (this.state == 3)
    {
      g2.setColor(0);
      this.highscoreBox.draw(g2d, g2);
      g2.setFont(this.font);
      String s = "Enter name:";
      g2.drawString(s, SpriteBank.screenWidth / 2 -
        (this.font.stringWidth(s) >> 1), 27, Graphics.LEFT | Graphics.TOP);
      int i = 0;
      while (i < 3)
      {
        s = String.valueOf(this.alphabet.charAt(this.nameLetters[i]));
        // The three letters are centred on x 35, 45 and 55.
        g2.drawString(s, 35 + i * 10 -
          (this.font.stringWidth(s) >> 1), 41, Graphics.LEFT | Graphics.TOP);
        i++;
      }
      // The underline shows for 5 of every 10 ticks. With the 30 ms loop that is about 150 ms on
      // and 150 ms off.
      if (this.tick % 10 < 5)
      {
        g2.drawLine(35 + this.nameCursor * 10 - 3, 51,
          35 + this.nameCursor * 10 + 3, 51);
      }
    }
  }
}
