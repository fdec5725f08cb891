import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Indexed by weapon level. The weapon menu in handleKeyAction shows entry i only when i is
     * below saveFlags[3] and a placeholder otherwise. Each entry has an embedded newline, so
     * wrapping gives two lines.
     */
    static final String[] weaponNames = {"\u94c1\u67aa\n\u5c5e\u6027\uff1a\u7729\u6655",
            "\u5bd2\u5149\u5251\n\u5c5e\u6027\uff1a\u51b0\u5c01", "\u711a\u5929\u621f\n\u5c5e\u6027\uff1a\u71c3\u70e7",
            "\u9752\u94a2\u5251\n\u5c5e\u6027\uff1a\u96f7\u7535"};
    /**
     * Title menu labels. State 103 maps the selected index to an action: 0 opens the start
     * submenu, 1 the info menu, 2 the sound options, and 3 sets state to -1, which makes run stop
     * the music and exit.
     */
    static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
            "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Start submenu in state 105. Index 0 lists the chapters and index 1 loads the tutorial script
     * "/0.s" with tutorialMode set.
     */
    static final String[] startMenuItems = {"\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u6559\u5b66"};
    /**
     * Pause menu in state 31. Index 0 resumes play, 1 shows the controls text, 2 opens the sound
     * option and 3 returns to the title. The widget is built with three visible rows for these
     * four items.
     */
    static final String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e",
            "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Info menu in state 33. Indices 0 to 3 show fixed texts through showMessage or showControls,
     * and index 4 passes a web address to AppShell.browser.
     */
    static final String[] infoMenuItems = {"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e",
            "\u7248\u672c\u4fe1\u606f", "\u5236\u4f5c\u4eba\u5458", "\u73a9\u5bb6\u793e\u533a"};
    /**
     * Only the first saveFlags[2] entries are listed. Choosing entry i loads script "/" + (i + 1)
     * + ".s" when stageUnlocks[i] is 1, and otherwise opens the buy-stage menu.
     */
    static final String[] chapterNames = {"\u7834\u9635\u9000\u66f9\u519b", "\u8d64\u58c1\u9707\u5978\u96c4"};
    /**
     * The two option labels drawn side by side in state 34. The one matching saveFlags[0] is drawn
     * with a green outline by drawOutlinedText.
     */
    static final String[] toggleItems = {"\u5173\u95ed", "\u5f00\u542f"};
    /**
     * Shown by script command 'L' in state 36. Index 0 returns to the saved state and index 1
     * leaves the tutorial and loads "/1.s".
     */
    static final String[] tutorialItems = {"\u7ee7\u7eed\u672c\u6559\u5b66", "\u8fdb\u5165\u7b2c\u4e00\u5173"};
    /**
     * Single row of the option menu. Left or right on row 0 toggles saveFlags[0] and starts or
     * stops bgMusic.
     */
    static final String[] soundItems = {"\u97f3\u4e50\u97f3\u6548:"};
    /**
     * Item menu in state 32, opened with key 7 during play. Index 0 opens the shop, 1 shows the
     * mission text and 2 opens the weapon menu.
     */
    static final String[] itemMenuItems = {"\u9053\u5177\u83dc\u5355", "\u5f53\u524d\u4efb\u52a1",
            "\u66f4\u6362\u6b66\u5668"};
    /**
     * Buy-stage menu in state 110. Index 0 asks ConfirmDialog and, on success, sets
     * stageUnlocks[selectedIndex] and saves.
     */
    static final String[] buyStageItems = {"\u8d2d\u4e70\u672c\u5173", "\u8fd4\u56de\u91cd\u9009"};
    /**
     * Shop menu in state 37. Index 0 opens the extra menu; 1 and 2 heal fully or fill rage after
     * ConfirmDialog.confirm returns true.
     */
    static final String[] shopItems = {"\u514d\u8d39\u9053\u5177", "\u8d2d\u4e70\u6ee1\u8840",
            "\u8d2d\u4e70\u6ee1\u6012"};
    /**
     * Shown after the death animation in state 38. Index 0 revives the player after confirmation
     * and index 1 returns to the title through resetGame.
     */
    static final String[] recoverItems = {"\u8d2d\u4e70\u590d\u6d3b", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Extra menu in state 39. Only index 2 has a handler, which opens guideMenu with skillItems.
     */
    static final String[] gameMenuItems = {"\u6e38\u620f\u97f3\u4e50", "\u6e38\u620f\u684c\u9762",
            "\u6e38\u620f\u653b\u7565"};
    /**
     * Entries of guideMenu in state 40. Confirming reads the selection and does nothing else.
     */
    static final String[] skillItems = {"\u901e\u5a01\u7834\u516b\u95e8", "\u795e\u52c7\u9000\u66f9\u519b",
            "\u5999\u8ba1\u5de7\u7eb5\u706b", "\u52c7\u6b66\u6151\u66f9\u4ec1", "\u795e\u5175\u914d\u731b\u5c06",
            "\u51b2\u9635\u6276\u5371\u4e3b", "\u594b\u529b\u51fb\u7a77\u5bc7", "\u8d64\u58c1\u5efa\u5947\u529f",
            "\u6280\u5de7\u5171\u4eab"};
    /**
     * State to return to when an overlay closes. There is one slot, so opening a second overlay
     * from the first overwrites it. That is why some handlers assign it directly, such as 31 or
     * 103 before the option menu, or 12 after a dialog ends.
     */
    byte savedState;
    /**
     * State captured by hideNotify and restored by resumeFromHide. It is not overwritten while
     * already in the pause screen, state 53.
     */
    byte hiddenState;
    /**
     * Shared by the game thread (run) and paint. Both switch on it, and -1 ends run.
     */
    static byte state;
    /**
     * Chapter index chosen in state 106. It is kept so state 110 knows which stageUnlocks entry a
     * purchase sets.
     */
    int selectedIndex;
    /**
     * Menu widgets are created when their state is entered, and most are set to null when it is
     * left. paint checks most of them for null before drawing.
     */
    MenuWidget pauseMenu;
    MenuWidget itemMenu;
    MenuWidget textBox;
    MenuWidget infoMenu;
    MenuWidget popupMenu;
    MenuWidget titleMenu;
    MenuWidget optionMenu;
    MenuWidget startMenu;
    MenuWidget chapterMenu;
    MenuWidget messageBox;
    MenuWidget weaponMenu;
    MenuWidget tutorialMenu;
    MenuWidget buyStageMenu;
    MenuWidget shopMenu;
    MenuWidget reviveMenu;
    MenuWidget extraMenu;
    MenuWidget guideMenu;
    /**
     * Created and started once, at the end of the constructor.
     */
    private Thread gameThread;
    /**
     * Target milliseconds per frame. run sleeps for whatever the frame did not use. It is 80
     * normally and 240 while the death animation plays in state 18.
     */
    public static int frameDelay;
    /**
     * The player is also stored in actors[0], so loops over activeIndex reach it at index 0.
     */
    static Actor player;
    /**
     * Twenty fixed slots, where null means free. addEffect fills the first free slot and
     * updateEffects frees finished ones.
     */
    static Effect[] effects;
    /**
     * Camera offset, kept at zero or below: screen x = world x + cameraX. shiftCameraBy keeps it
     * between screenWidth - mapCols * tileW and 0.
     */
    static int cameraX;
    /**
     * Vertical counterpart of cameraX, bounded by viewHeight - mapRows * tileH and 0.
     */
    static int cameraY;
    /**
     * Archive path last opened by enterStage (script command 'M').
     */
    String stagePath = null;
    /**
     * Script file names, parallel to tileScriptIds. Both are filled by loadLevelData and searched
     * by findTileScript.
     */
    String[] tileScripts;
    int[] tileScriptIds;
    /**
     * Set by canPassActor only when a tile, not an actor or the map border, stops the step.
     * updateActorAI uses it to decide whether to wait and sidestep.
     */
    boolean blockedByTerrain;
    /**
     * Id of the actor involved in the last collision in canPassActor, or -1. It is reset at the
     * start of each check and by removeActor.
     */
    int targetId;
    /**
     * Id of the enemy whose hit brought the player's hp to 0 or below, recorded in updateActors.
     * gameOver reads it to choose the fall direction.
     */
    int lastTargetId;
    /**
     * Read cursor into mapData, advanced by readMapByte and by the script-name copy in
     * loadLevelData.
     */
    int dataPos;
    /**
     * Frames since the last reset. Intro effects (title reveal, dialog portrait, splash) and the
     * state-16 wait count from 0 after resetting it.
     */
    int frameTick;
    long totalTicks;
    int turnCount;
    /**
     * Tile under the player's hitbox center on the previous move, so a tile script fires only when
     * a different tile is entered.
     */
    int lastTile;
    /**
     * Remaining camera pan in pixels on each axis. tickAction moves it toward zero by dragStep per
     * frame.
     */
    int dragTargetX;
    int dragTargetY;
    /**
     * Pan speed in pixels per frame. panBack reuses the last value.
     */
    int dragStep;
    /**
     * Camera tile recorded by setCameraTarget before a pan, so script command 'n' (panBack) can
     * return to it.
     */
    int panStartTileX;
    int panStartTileY;
    /**
     * Kind of the timed action run by tickAction. Only 50, the camera pan, has behavior.
     */
    static int actionKind;
    int actionTicks;
    boolean actionActive;
    /**
     * Length of a script wait (command 'q') in frames. State 16 ends once frameTick reaches it.
     */
    int waitFrames;
    /**
     * Set by script command 'D' and cleared by startLoading. While true, removed actors flagged to
     * respawn reappear away from the view.
     */
    boolean respawnEnabled;
    /**
     * Number of used entries in imageKeys and imageCache, which form a linear path-to-image cache.
     */
    static byte imageCount;
    /**
     * Cache slots: loadImageFromPak and loadImageCached write at imageCount without a size check,
     * and clearImageCache reallocates these arrays.
     */
    static String[] imageKeys = new String[30];
    static Image[] imageCache = new Image[30];
    /**
     * Number of used entries in the animation-table cache filled by loadCrdFromPak.
     */
    static byte crdCount;
    static String[] crdKeys = new String[30];
    static CrdTable[] crdCache = new CrdTable[30];
    /**
     * Index 0 is the player. Slots 1..actorCount hold actors, and null holes are reused by
     * nextActorSlot. loadLevelData sizes it to 120, and spawning stops once actorCount reaches
     * 119.
     */
    static Actor[] actors;
    int actorCount;
    /**
     * Rebuilt every frame in run. Entry 0 is the player and the rest are indices of on-screen
     * actors. AI, collision and drawing loop over these entries.
     */
    static int[] activeIndex = new int[50];
    /**
     * Entries used in activeIndex, counting the player, so 1 means only the player is active.
     */
    static int activeCount = 1;
    /**
     * Number of actor types. Every actor* table below is indexed by type and filled by
     * loadActorTables.
     */
    static int actorTypeCount;
    /**
     * String columns from the "|"-separated .sts text: image path, frame table path, talk script,
     * death script and two further columns.
     */
    static String[] actorImagePath;
    static String[] actorCrdPath;
    static String[] actorTalkScript;
    static String[] actorDeathScript;
    static String[] actorExtras;
    static String[] actorMeta;
    /**
     * Numeric columns read from the binary .str data, one 25-byte record per type.
     */
    static byte[] actorCategory;
    static byte[] actorFaction;
    static byte[] actorRank;
    static int[] actorSightRange;
    static int[] actorAttackReach;
    static int[] actorHp;
    static int[] actorAttack;
    static int[] actorKnockResist;
    static byte[] actorMovable;
    static byte[] actorSpeed;
    static byte[] actorCanAttack;
    static byte[] actorCooldown;
    static byte[] actorSkillChance;
    static byte[] actorHittable;
    static byte[] actorRage;
    static byte[] actorTalkOnTouch;
    static byte[] actorAiType;
    static byte[] actorStance;
    static byte[] actorScriptedMove;
    static byte[] actorMaxRage;
    /**
     * Scratch reference shared by many loops and methods. removeActor, updateActors and drawActors
     * all overwrite it, so its value is only meaningful right after the assignment that precedes a
     * use.
     */
    Actor currentActor;
    /**
     * Scratch values for the selection sort in drawActors: the smallest key found so far, its
     * position, and the active-list index it carries.
     */
    int sortMinKey;
    int sortMinIdx;
    int sortMinVal;
    int sortCount;
    int drawCount;
    /**
     * Sort key of each active entry: the bottom edge of the hitbox, posY + hitOffY + hitH.
     */
    int[] sortKeys;
    int[] sortIdx;
    /**
     * Positions in the active list whose actor has layer 1. drawForegroundActors draws them after
     * the sorted pass.
     */
    int[] drawOrder;
    /**
     * Raw map bytes, kept after parsing because isTileWalkable reads the sign of the stored tile
     * bytes.
     */
    byte[] mapData;
    Image mapImage;
    /**
     * Number of tile layers, starting with the lower one, in which a negative byte blocks
     * movement. 2 checks both layers.
     */
    byte blockLevel = 2;
    /**
     * Map size in tiles, from the first two header bytes.
     */
    int mapCols;
    int mapRows;
    /**
     * Tile size from the header. Scrolling, buffer and sheet math shift by 4, so it is treated as
     * 16 pixels there.
     */
    int tileW;
    int tileH;
    /**
     * Whole 16-pixel tiles across the view, screenWidth >> 4; viewRows is the same for viewHeight.
     */
    int viewCols;
    int viewRows;
    /**
     * Per-cell transforms: bits 0-2 apply to the lower layer and the higher bits, shifted down by
     * 3, to the upper layer. The values are the transform codes accepted by drawClippedFrame.
     */
    static byte[][] tileTransforms;
    /**
     * Off-screen tile image of (viewTilesX + 1) x (viewTilesY + 1) tiles. The spare column and row
     * cover the partly visible tiles while scrolling.
     */
    Image tileBuffer;
    /**
     * Forces updateMapView to rebuild the whole buffer on the next paint. It is set when a level
     * loads or the camera jumps.
     */
    public boolean mapDirty = true;
    /**
     * Camera tile the buffer was last drawn for. updateMapView draws only the columns and rows
     * exposed since then.
     */
    int lastCamTileX;
    int lastCamTileY;
    public int camTileX;
    public int camTileY;
    /**
     * Loop bound reused by updateMapView.
     */
    public int loopCount;
    /**
     * Camera movement in tiles since the last buffer update. A positive value means the view moved
     * right or down.
     */
    public int deltaTileX;
    public int deltaTileY;
    public int curTile;
    /**
     * Columns of 16-pixel tiles in the tile sheet, used to turn a tile number into sheet
     * coordinates.
     */
    public int tilesPerRow;
    /**
     * Clip sizes and positions of the four pieces drawMapLayer draws when the buffer is wrapped on
     * both axes.
     */
    int clipW;
    int clipH;
    int clipX;
    int clipY;
    /**
     * Copies of bufOffsetX and bufOffsetY used by drawMapLayer.
     */
    int bufShiftX;
    int bufShiftY;
    /**
     * Sub-tile part of the camera, from -15 to 0. The buffer is drawn this far up and left of the
     * view origin.
     */
    int offsetX;
    int offsetY;
    /**
     * Source and destination pixels computed per tile by redrawMapBuffer.
     */
    int srcTileX;
    int srcTileY;
    int dstX;
    int dstY;
    public int viewTilesX;
    public int viewTilesY;
    /**
     * colMap[slot] is the view column held by buffer column slot; rowMap does the same for rows.
     * Scrolling rotates these instead of copying pixels.
     */
    public int[] colMap;
    public int[] rowMap;
    /**
     * Buffer column that holds view column 0. drawMapLayer splits the blit at this slot.
     */
    int bufOffsetX;
    int bufOffsetY;
    Graphics bufferGraphics;
    /**
     * Tile numbers by [column][row]. 0 is empty, and n draws sheet tile n - 1. The values are
     * absolute values, so the blocking sign is not kept here.
     */
    byte[][] lowerTiles;
    byte[][] upperTiles;
    /**
     * Pixel origin of each sheet tile in mapImage, indexed by tile number minus one.
     */
    public int[] tileSrcX;
    public int[] tileSrcY;
    /**
     * Wrapped lines of the current dialog. State 12 shows one line at a time, at dialogLineIdx.
     */
    static String[] dialogLines;
    String dialogPrefix;
    int dialogLineIdx = 0;
    /**
     * Actor index moved by script command 'B', or -1 when no walk is running. walkDirection holds
     * the direction it moves in.
     */
    int walkerIdx;
    int walkDirection;
    /**
     * Steps taken and the last step index of the scripted walk. run ends the walk once moveStep
     * passes moveSteps.
     */
    int moveStep;
    int moveSteps;
    boolean moving;
    /**
     * Milliseconds before the text box closes itself. 0 means it stays until key 7.
     */
    public int textDuration;
    /**
     * Milliseconds the text box has been open, increased by frameDelay each frame in state 14.
     */
    int textTicks;
    static String[] textLines;
    /**
     * Next script line to execute. It is static, so every script loader shares one cursor.
     */
    private static int scriptLineIdx;
    /**
     * Denominator of the loading bar in state 13. loadScriptFile sets it to the line count before
     * the first 'I' line.
     */
    public int lineCount;
    /**
     * Trimmed, non-empty script lines, executed in order by processScriptStep.
     */
    private static Vector scriptLines;
    /**
     * ScriptCommand name/value pairs defined by command '7'. Lookups compare names
     * case-insensitively.
     */
    public static Vector scriptVars;
    /**
     * Script gate: 3 runs one line per frame, 4 holds the script while something plays out, and 5
     * means no script is running. Only in 5 do tile scripts and touch talk scripts start.
     */
    public static int mode;
    /**
     * Path of the script file loaded last.
     */
    String cmdFile;
    /**
     * Text shown by the item menu's task entry. startLoading resets it and script command 'G' sets
     * it.
     */
    String mission;
    /**
     * Set by showTimedText and cleared by showTextBox. When set, closing the box returns mode to 3
     * so the held script continues.
     */
    boolean textPending;
    /**
     * Archive of the current stage. It is set to null before a new one is opened so that only one
     * is held at a time.
     */
    static PakArchive stagePak;
    /**
     * Opened once in the constructor and kept. Scripts missing from the given archive, head
     * portraits and actor tables are read from it.
     */
    static PakArchive corePak;
    /**
     * Splash shown while state is 100. loadMenuImages releases it.
     */
    static Image splashImg;
    static Image menuBg;
    static Image adImg;
    static Image menuFrame;
    static Image clsImg;
    static Image iconImg;
    static Image hmImg;
    static Image mbgImg;
    static Image mwImg;
    static Image mbImg;
    static Image sayImg;
    static Image wpImg;
    static Image headImg;
    static Image flagImg;
    static Image numImg;
    static Image lnumImg;
    static Image faintImg;
    static Image bloodImg;
    static Image dustImg;
    static Image st1Img;
    static Image iceImg;
    static Image fireImg;
    static Image elecImg;
    static Image leafImg;
    static Image aplImg;
    static Image plImg;
    static CrdTable plCrd;
    /**
     * While true, loadMenuImages also loads the shared art, the player sprite and the actor
     * tables. A later return to the title reloads only the title images.
     */
    boolean firstLoad = true;
    /**
     * Frame counter and length of the special-move freeze in state 51. animMax is 7, so the freeze
     * lasts eight frames.
     */
    int animTick = 0;
    int animMax = 0;
    /**
     * Record 1. [0] is music on, [1] is flipped by option row 1, [2] is the number of chapters
     * listed, and [3] is the number of weapons owned.
     */
    public static byte[] saveFlags = new byte[4];
    /**
     * Record 2. Entry i is 1 when chapter i may be played without buying it.
     */
    public static byte[] stageUnlocks = new byte[4];
    /**
     * Title menu selection, used by paint to place the two cursor markers.
     */
    int cursorIdx;
    /**
     * Replaced on each loadMenuImages call. releaseGame closes the previous player first.
     */
    public static MidiPlayer bgMusic;
    /**
     * Set on the event thread by keyPressed and cleared by run on the game thread. Only one key is
     * buffered, so a second press before the next frame replaces the first.
     */
    public static boolean keyPending;
    /**
     * Direction keys held during play. A press sets one of them, and any release or hideNotify
     * clears all four.
     */
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    /**
     * While true, keyPressed drops keys. It is set during loading and camera pans.
     */
    public static boolean paused;
    public static int pendingKey;
    /**
     * Milliseconds allowed between fire presses for them to count toward the double tap that
     * starts action 5.
     */
    public static int doubleTapMs = 500;
    /**
     * Quick fire presses counted while an attack frame is showing. At 2 it resets and triggers
     * action 5.
     */
    int tapCount;
    /**
     * Time of the last fire press, in milliseconds.
     */
    long lastTapTime;
    /**
     * Set by a direction press during play. Fire while it is set gives the dash attack (action 4),
     * and it clears after an attack, a blocked move or the release window.
     */
    boolean dashing;
    /**
     * Selected weapon, 0-3. It picks the HUD icon, the attack bonus and the status effect given to
     * minor enemies, and its parity picks the player sprite set.
     */
    int weaponLevel;
    /**
     * player.attack plus the weapon bonus. updateActors adds weaponAttack - player.attack to each
     * hit.
     */
    int weaponAttack;
    /**
     * Set to 1 by the dash attack and compared with triggerArg when the tutorial waits for action
     * 4.
     */
    int attackVariant;
    /**
     * Frames after a release during which dashing stays set, so fire right after letting go still
     * gives the dash attack.
     */
    int dashWindow;
    /**
     * Copy of script variable "s", written by setScriptVar. paint picks the goal counter from it:
     * 11, 32 or 42.
     */
    int goalType;
    /**
     * In this mode the player cannot die, because hp is put back to 5, and checkSkillResult
     * reports completed moves.
     */
    boolean tutorialMode;
    /**
     * Action the tutorial is waiting for, set by script command 'J'. triggerArg is the
     * attackVariant required when it is 4.
     */
    int triggerType;
    int triggerArg;
    /**
     * Latched when the player performs the trigger action. It is reported once the player is back
     * in action 1.
     */
    boolean triggerMet;
    boolean followOffscreen;
    int followedId;
    static boolean initDone = false;
    /**
     * Holds a DirectGraphics wrapper only during drawClippedFrame and is cleared afterward.
     */
    public static DirectGraphics directGraphics;

    public GameCanvas() {
        try {
            RecordStore store;
            // Opens the store, creating it when missing. An existing store supplies record 1
            // (settings) and record 2 (unlocks). A new store gets defaults added in that order, so
            // their ids are 1 and 2, as saveRecords expects.
            if ((store = RecordStore.openRecordStore("SanGuoII_SMS", true)).getNumRecords() > 0) {
                saveFlags = store.getRecord(1);
                stageUnlocks = store.getRecord(2);
            } else {
                // Defaults: music on, option flag 1 set, one chapter listed, one weapon owned.
                saveFlags[3] = 1;
                saveFlags[2] = 1;
                saveFlags[1] = 1;
                saveFlags[0] = 1;
                store.addRecord(saveFlags, 0, saveFlags.length);
                // Only the first chapter starts unlocked.
                stageUnlocks[0] = 1;
                stageUnlocks[3] = 0;
                stageUnlocks[2] = 0;
                stageUnlocks[1] = 0;
                store.addRecord(stageUnlocks, 0, stageUnlocks.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On failure the in-memory defaults stay in use and the error is only printed.
            logException(e);
        }
        // Overrides the stored chapter count, so the chapter list in state 105 shows both entries
        // of chapterNames.
        saveFlags[2] = 2;
        // The core archive must exist before run starts, because state 100 leads to
        // loadMenuImages, which reads the head portrait and actor tables from it.
        corePak = new PakArchive("/co.pak", true);
        splashImg = createImageSafe("/HKN.png");
        // State 100 is the splash. run moves on from it after a few frames.
        state = 100;
        frameDelay = 80;
        ConfirmDialog.init();
        // The thread starts last, after every field run reads has been set.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public static void logException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Runs the collector and prints free memory. It is called after large references are dropped
     * and before new archives or images are loaded.
     */
    private static void reportMemory() {
        System.gc();
        System.out.println("" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Overwrites records 1 and 2 with the current arrays. Any failure is ignored, so the in-memory
     * values remain the only copy.
     */
    private static void saveRecords() {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("SanGuoII_SMS", true)).setRecord(1, saveFlags, 0, saveFlags.length);
            store.setRecord(2, stageUnlocks, 0, stageUnlocks.length);
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Enters the title intro, state 102, with the title images loaded. On the first call it also
     * loads the shared sprites, the player frame table and the actor type tables, and it starts a
     * new music player, playing it only when saveFlags[0] is 1.
     */
    private void loadMenuImages() {
        // The splash and the previous stage archive are released and memory is reported before the
        // title archive is opened.
        splashImg = null;
        stagePak = null;
        reportMemory();
        stagePak = new PakArchive("/oe.pak", true);
        frameDelay = 80;
        frameTick = 0;
        menuBg = stagePak.loadImage("/m.png");
        mbgImg = stagePak.loadImage("/mbg.png");
        mwImg = stagePak.loadImage("/mw.png");
        mbImg = stagePak.loadImage("/mb.png");
        if (firstLoad) {
            adImg = stagePak.loadImage("/ad.png");
            menuFrame = stagePak.loadImage("/r.png");
            clsImg = stagePak.loadImage("/cls.png");
            iconImg = stagePak.loadImage("/ico.png");
            sayImg = stagePak.loadImage("/say.png");
            hmImg = stagePak.loadImage("/hm.png");
            wpImg = stagePak.loadImage("/wp.png");
            faintImg = stagePak.loadImage("/faint.png");
            bloodImg = stagePak.loadImage("/blood.png");
            dustImg = stagePak.loadImage("/dust.png");
            aplImg = stagePak.loadImage("/apl.png");
            leafImg = stagePak.loadImage("/leaf2.png");
            flagImg = stagePak.loadImage("/flag.png");
            numImg = stagePak.loadImage("/num.png");
            lnumImg = stagePak.loadImage("/lnum.png");
            st1Img = stagePak.loadImage("/st1.png");
            iceImg = stagePak.loadImage("/ice.png");
            fireImg = stagePak.loadImage("/fire.png");
            elecImg = stagePak.loadImage("/elec.png");
            stagePak.loadImage("/sld.png");
            plImg = stagePak.loadImage("/pl.png");
            // Goes through the frame-table cache. releaseGame clears that cache on the way back to
            // the title, but plCrd keeps its own reference.
            plCrd = loadCrdFromPak(stagePak, "/pl.crd");
            headImg = corePak.loadImage("/head0.png");
            // Reads the type tables from "/x.str" and "/x.sts" in the core archive.
            loadActorTables("x");
            firstLoad = false;
        }
        cursorIdx = 0;
        state = 102;
        bgMusic = new MidiPlayer("/bg.mid", "audio/midi", true);
        if (saveFlags[0] == 1) {
            bgMusic.play();
        }
    }

    /**
     * Opened by script command 'L'. The current state is saved, so choosing to continue returns to
     * it.
     */
    private void showTutorialMenu() {
        tutorialMenu = new MenuWidget(tutorialItems, menuFrame, 0, 20, tutorialItems.length, 70, 26);
        tutorialMenu.measure();
        tutorialMenu.arrange();
        tutorialMenu.activate();
        tutorialMenu.setBordered(true);
        savedState = state;
        state = 36;
    }

    /**
     * Script command 'K'. Releases the stage, reopens the title archive and shows a long fixed
     * text in state 17. There, key 5 returns to the title.
     */
    private void showStoryScreen() {
        frameTick = 0;
        mapImage = null;
        mapData = null;
        tileScripts = null;
        actors = null;
        currentActor = null;
        clearImageCache();
        reportMemory();
        stagePak = null;
        stagePak = new PakArchive("/oe.pak", true);
        String[] storyText = wrapText("\n\n\u66f9\u64cd\u5728\u5b59\u3001\u5218\u4e24\u5bb6\u8054\u624b\u4e4b\u4e0b\uff0c\u8d25\u4e8e\u8d64\u58c1\uff0c\u4ed3\u7687\u5317\u5f52\u3002\u8bf8\u845b\u4eae\u5219\u8d81\u673a\u4ee5\u66f9\u519b\u65d7\u5e1c\u8bbe\u5947\u5175\u593a\u5f97\u6570\u5ea7\u57ce\u6c60\u3002\u5218\u5907\u519b\u8fc5\u901f\u6574\u987f\u5175\u9a6c\uff0c\u53c8\u6d3e\u8d75\u4e91\u3001\u5173\u3001\u5f20\u7b49\u5927\u5c06\u8fde\u4e0b\u6570\u57ce\uff0c\u8346\u5dde\u9042\u5728\u56ca\u4e2d\u3002\u540e\u4ee5\u8346\u5dde\u4e3a\u6839\u57fa\uff0c\u53d6\u897f\u5ddd\u3001\u5e73\u6c49\u4e2d\uff0c\u4e1c\u5408\u5b59\u6743\uff0c\u5317\u62d2\u66f9\u64cd\uff0c\u5929\u4e0b\u7ec8\u6210\u4e09\u5206\u9f0e\u8db3\u4e4b\u52bf\u3002\u8d75\u4e91\u4ea6\u56e0\u52a9\u5218\u5907\u521b\u4e0b\u9738\u4e1a\uff0c\u800c\u88ab\u5c01\u4e3a\u201c\u4e94\u864e\u4e0a\u5c06\u201d\u4e4b\u4e00\uff0c\u540d\u4f20\u5343\u79cb\u3002\n\n\u5168\u5267\u7ec8\uff01\n\n\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01\n",
                screenWidth - 40);
        // Line height is 6/5 of the font height with integer math, so a 15-pixel font gives 18.
        // The visible rows are whatever fits above the 32-pixel HUD strip.
        int lineH = font.getHeight() * 6 / 5;
        messageBox = new MenuWidget(storyText, null, 0, 0, (screenHeight - 32) / lineH, screenWidth - 35, lineH);
        // 16777215 is 0xFFFFFF, white text.
        messageBox.color = 16777215;
        messageBox.align = 2;
        messageBox.measure();
        messageBox.arrange();
        messageBox.setPadding(2, 5);
        messageBox.wrap = false;
        messageBox.closable = true;
        messageBox.enabled = false;
        messageBox.selectable = false;
        state = 17;
    }

    /**
     * Starts the death sequence: the player turns, plays action 12 at a slower frame rate, and run
     * moves to the revive menu when the animation ends.
     */
    private void gameOver() {
        player.resetAnimation();
        player.setDirection(getDirectionTo(actors[lastTargetId], currentActor));
        // Distance the fall may carry the player, 30 steps of base speed. If that would cross the
        // map edge in the chosen direction, the opposite direction is used. Example: baseSpeed 4
        // gives 120 px; facing left (2) at posX 100 gives 100 - 120 <= 0, so it switches to right
        // (4).
        int distance = player.baseSpeed * 30;
        switch (player.direction) {
            case 1:
                if (player.posY + distance >= tileH * mapRows) {
                    player.setDirection(3);
                }
                break;
            case 2:
                if (player.posX - distance <= 0) {
                    player.setDirection(4);
                }
                break;
            case 3:
                if (player.posY - distance <= 0) {
                    player.setDirection(1);
                }
                break;
            case 4:
                if (player.posX + distance >= tileW * mapCols) {
                    player.setDirection(2);
                }
                break;
            default:
                break;
        }
        // State 18 keeps running player updates until the last frame of action 12, then opens the
        // revive menu.
        player.setAction(12);
        frameDelay = 240;
        state = 18;
    }

    /**
     * Restores the normal frame delay that gameOver raised to 240.
     */
    private void showBuyRecoverMenu() {
        frameDelay = 80;
        reviveMenu = new MenuWidget(recoverItems, menuFrame, 0, 0, recoverItems.length, 55, 26);
        reviveMenu.measure();
        reviveMenu.arrange();
        reviveMenu.activate();
        reviveMenu.setBordered(true);
        reviveMenu.selectable = false;
        state = 38;
    }

    /**
     * Game loop on its own thread. Each frame it handles the pending key, runs one script line,
     * updates the state, repaints, and sleeps out the rest of frameDelay.
     */
    public final void run() {
        while (true) {
            // State -1 is set by the title menu's exit entry.
            if (state == -1) {
                bgMusic.stop();
                AppShell.exit();
                return;
            }
            long startTime = System.currentTimeMillis();
            // The queued key is handled here on the game thread, before the update, so a handler's
            // state change applies to this same frame.
            if (keyPending) {
                keyPending = false;
                handleKeyAction(pendingKey);
            }
            // Called every frame whatever the state. It only executes a line while mode is 3.
            processScriptStep();
            frameTick++;
            totalTicks++;
            switch (state) {
                // States 11 (play), 15 (camera pan) and 16 (script wait) share the rebuild of the
                // on-screen actor list. Only state 11 runs input, AI, hits and effects.
                case 11:
                case 15:
                case 16:
                    if (state == 11) {
                        turnCount++;
                        // Rebuilds activeIndex with the player at 0 and each non-null actor whose
                        // frame overlaps the view. Off-screen actors are not updated, and an
                        // off-screen actor in action 12 is removed.
                        activeCount = 1;
                        activeIndex[0] = 0;
                        currentActor = null;
                        for (int i = 1; i <= actorCount; i++) {
                            currentActor = actors[i];
                            if (currentActor != null) {
                                if (isActorOnScreen(currentActor)) {
                                    activeIndex[activeCount] = i;
                                    activeCount++;
                                    currentActor.update();
                                } else if (currentActor.action == 12) {
                                    removeActor(i);
                                }
                            }
                        }
                        checkSkillResult(tutorialMode);
                        // A walk from script command 'B' replaces input and AI. moveStep runs from
                        // 0 to moveSteps inclusive. Example: 3 tiles of 16 px at baseSpeed 4 gives
                        // moveSteps 11, which is 12 steps of 4 px, exactly 48 px.
                        if (moving) {
                            Actor walker = actors[walkerIdx];
                            if (moveStep++ <= moveSteps) {
                                if (walkerIdx == 0) {
                                    dashing = false;
                                    tryMovePlayer(walkDirection);
                                    player.update();
                                } else if (canPassActor(walker)) {
                                    stepActor(walker);
                                }
                            } else {
                                // The walk is done, so the held script resumes with mode 3.
                                walker.resetAnimation();
                                moving = false;
                                mode = 3;
                                walkerIdx = -1;
                            }
                        } else {
                            updatePlayerInput();
                            for (int i = 1; i < activeCount; i++) {
                                currentActor = actors[activeIndex[i]];
                                if (currentActor != null) {
                                    updateActorAI(currentActor);
                                }
                            }
                            // Keeps one chosen actor thinking while it is off screen when
                            // followOffscreen is set.
                            if (followOffscreen && actors[followedId] != null && !isActorOnScreen(actors[followedId])) {
                                updateActorAI(actors[followedId]);
                            }
                        }
                        updateEffects();
                    } else {
                        // Pan and wait states: no input or AI. tickAction moves the camera while a
                        // pan is active.
                        if (actionActive) {
                            tickAction();
                        }
                        activeCount = 1;
                        activeIndex[0] = 0;
                        currentActor = null;
                        for (int i = 1; i <= actorCount; i++) {
                            currentActor = actors[i];
                            if (currentActor != null && isActorOnScreen(currentActor)) {
                                activeIndex[activeCount] = i;
                                activeCount++;
                            }
                        }
                        // The script wait animates the active actors and returns to savedState
                        // after waitFrames frames. Command 'q' resets frameTick to 0 when it
                        // starts the wait.
                        if (state == 16) {
                            for (int i = 0; i < activeCount; i++) {
                                if (actors[activeIndex[i]] != null) {
                                    actors[activeIndex[i]].update();
                                }
                            }
                            if (frameTick >= waitFrames) {
                                mode = 3;
                                state = savedState;
                            }
                        }
                    }
                    repaintScreen();
                    break;
                case 14:
                    // Timed in milliseconds, not frames. A 2000 ms box at 80 ms per frame closes
                    // after 25 frames.
                    textTicks += frameDelay;
                    textBox.tick();
                    if (textDuration != 0 && textTicks >= textDuration) {
                        closeTextBox();
                    }
                    repaintScreen();
                    break;
                case 17:
                case 107:
                    if (messageBox != null) {
                        messageBox.tick();
                    }
                    repaintScreen();
                    break;
                case 18:
                    // The revive menu waits for the last frame of the death animation. Until then
                    // input updates keep the animation running.
                    if (player.action == 12 && player.actionFrame >= player.actionLength - 1) {
                        showBuyRecoverMenu();
                        break;
                    }
                    updatePlayerInput();
                    repaintScreen();
                    break;
                case 51:
                    // Special-move freeze: with animMax 7, animTick counts 1 to 7 and the eighth
                    // frame returns to play with the player in action 13, which updateActors gives
                    // 5 extra damage.
                    if (animTick < animMax) {
                        animTick++;
                    } else {
                        animTick = 0;
                        state = 11;
                        player.resetAnimation();
                        player.setAction(13);
                    }
                    updateEffects();
                    repaintScreen();
                    break;
                case 100:
                    // Splash timing: frameTick jumps from 3 to 26, so the next frame, at 27, loads
                    // the title. The splash is visible for about four frames.
                    if (frameTick == 3) {
                        frameTick = 26;
                    }
                    if (frameTick > 26) {
                        loadMenuImages();
                    }
                    repaintScreen();
                    break;
                case 104:
                    repaintScreen();
                    break;
                default:
                    repaintScreen();
                    break;
            }
            long elapsed;
            // Sleeps only for the unused part of frameDelay. A slow frame goes straight into the
            // next one.
            if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Tutorial check. triggerMet latches when the player's action equals triggerType; action 4
     * must also have attackVariant equal to triggerArg. The success text waits until the player is
     * back in action 1, so it appears after the move finishes. That text holds the script until it
     * closes.
     */
    private void checkSkillResult(boolean enabled) {
        if (enabled) {
            if (triggerType == 4) {
                if (player.action == triggerType && attackVariant == triggerArg) {
                    triggerMet = true;
                }
            } else if (player.action == triggerType) {
                triggerMet = true;
            }
            if (triggerMet && player.action == 1) {
                triggerMet = false;
                showTimedText("\u64cd\u4f5c\u6210\u529f\uff01", 0, false);
            }
        }
    }

    /**
     * Edges count as overlapping: (0,0,10,10) and (10,0,5,5) touch at x 10 and return true.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        }
        return false;
    }

    /**
     * Uses the first free of the 20 slots. When all are full it returns false and the effect is
     * dropped.
     */
    public static boolean addEffect(Effect effect) {
        for (int i = 0; i < 20; i++) {
            if (effects[i] == null) {
                effects[i] = effect;
                return true;
            }
        }
        return false;
    }

    /**
     * A finished effect is freed on the next call instead of being updated again.
     */
    private static void updateEffects() {
        for (int i = 0; i < 20; i++) {
            if (effects[i] != null) {
                if (effects[i].finished) {
                    effects[i] = null;
                } else {
                    effects[i].update();
                }
            }
        }
    }

    /**
     * Draws a width x height region of image at (x, y) with one of the transforms 0 (none), 1
     * (vertical flip), 2 (horizontal flip), 3 (180), 5 (270) or 6 (90). It clips to the target
     * rectangle and draws the whole image offset so the wanted region falls inside. Rotations 5
     * and 6 swap the clip's width and height. Any other value draws untransformed.
     */
    public static void drawClippedFrame(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y) {
        if (transform < 4) {
            graphics.setClip(x, y, width, height);
            graphics.clipRect(x, y, width, height);
        } else {
            graphics.setClip(x, y, height, width);
            graphics.clipRect(x, y, height, width);
        }
        // Anchor 20 is TOP|LEFT. 16384 and 8192 are the DirectGraphics vertical and horizontal
        // flip values, and 90, 180 and 270 are rotations in degrees.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        switch (transform) {
            case 1:
                directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - height - srcY), 20, 16384);
                break;
            case 2:
                // After a horizontal flip, column c lands at width - 1 - c, so the offset mirrors.
                // Example: a 64-wide image and a 16-wide region at srcX 16 end up at 32-47, so the
                // image is drawn 32 px left of x.
                directGraphics.drawImage(image, x - (image.getWidth() - width - srcX), y - srcY, 20, 8192);
                break;
            case 3:
                directGraphics.drawImage(image, x - (image.getWidth() - width - srcX),
                        y - (image.getHeight() - height - srcY), 20, 180);
                break;
            case 5:
                directGraphics.drawImage(image, x - (image.getHeight() - height - srcY), y - srcX, 20, 270);
                break;
            case 6:
                directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - width - srcX), 20, 90);
                break;
            default:
                directGraphics.drawImage(image, x - srcX, y - srcY, 20, 0);
                break;
        }
        directGraphics = null;
        // Resets the clip to the full screen, so any clip the caller set before is gone after each
        // call.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Frames run row by row. Example: a 96-wide sheet with 32-px frames has 3 columns, so frame 4
     * is read at (32, 32).
     */
    public static void drawFrameFromSheet(Graphics graphics, Image image, int x, int y, int frame, int frameW,
            int frameH, int transform) {
        int columns = image.getWidth() / frameW;
        drawClippedFrame(graphics, image, frame % columns * frameW, frame / columns * frameH, frameW, frameH,
                transform, x, y);
    }

    public static void drawImageAt(Graphics graphics, Image image, int x, int y, int transform) {
        drawClippedFrame(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
    }

    /**
     * Four copies offset one pixel diagonally in outlineColor, then the text on top in color.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int color) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y - 1, 20);
        graphics.drawString(text, x - 1, y + 1, 20);
        graphics.drawString(text, x - 1, y - 1, 20);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Splits text on '\n' or where the running width reaches maxWidth. The character that
     * overflows starts the next line. The appended '\n' flushes the last line, and a text that
     * starts with "\n\n" yields two empty lines first. Example: maxWidth 20 with 6-px letters
     * turns "abcd" into "abc" and "d".
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        String source = text + '\n';
        for (int i = 0; i < source.length(); i++) {
            if ((lineWidth += font.charWidth(source.charAt(i))) >= maxWidth || source.charAt(i) == '\n') {
                lines.addElement(new String(source.substring(lineStart, i)));
                lineStart = i;
                lineWidth = font.charWidth(source.charAt(i));
                if (source.charAt(i) == '\n') {
                    lineStart++;
                    lineWidth = 0;
                }
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Fields end with '|' and are read row by row: field f goes to column f % columns of row f /
     * columns. Example with 6 columns: field 8 is row 1, column 2. A null array skips its column,
     * only six columns are stored, and parsing stops once rows full rows have been read.
     */
    private static void parseRecordTable(String text, int rows, int columns, String[] column0, String[] column1,
            String[] column2, String[] column3, String[] column4, String[] column5) {
        int field = 0;
        int fieldStart = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                if (field % columns == 0 && column0 != null) {
                    column0[field / columns] = new String(text.substring(fieldStart, i));
                } else if (field % columns == 1 && column1 != null) {
                    column1[field / columns] = new String(text.substring(fieldStart, i));
                } else if (field % columns == 2 && column2 != null) {
                    column2[field / columns] = new String(text.substring(fieldStart, i));
                } else if (field % columns == 3 && column3 != null) {
                    column3[field / columns] = new String(text.substring(fieldStart, i));
                } else if (field % columns == 4 && column4 != null) {
                    column4[field / columns] = new String(text.substring(fieldStart, i));
                } else if (field % columns == 5 && column5 != null) {
                    column5[field / columns] = new String(text.substring(fieldStart, i));
                }
                field++;
                if (field / columns >= rows) {
                    return;
                }
                fieldStart = i + 1;
            }
        }
    }

    /**
     * Leaves the title for a stage. It frees the title art, creates a fresh player, runs "/var.s"
     * to define the script variables, enters the loading state and loads the stage script from the
     * core archive.
     */
    private void loadMapScreen(String scriptPath) {
        splashImg = null;
        titleMenu = null;
        chapterMenu = null;
        menuBg = null;
        mbgImg = null;
        mwImg = null;
        mbImg = null;
        initPlayer();
        animTick = 0;
        // Must run before stagePak is cleared, because loadScriptVars reads "/var.s" through
        // stagePak.
        loadScriptVars();
        stagePak = null;
        reportMemory();
        cameraY = 0;
        cameraX = 0;
        startLoading("");
        paused = false;
        // The stage script later opens its own archive with command 'M'.
        loadScriptFile(corePak, scriptPath);
        repaintScreen();
    }

    /**
     * Replaces both caches with empty arrays, so every cached image and frame table is reloaded on
     * next use. There are 30 image slots and 20 frame-table slots.
     */
    private static void clearImageCache() {
        imageKeys = null;
        imageCache = null;
        imageKeys = new String[30];
        imageCache = new Image[30];
        imageCount = 0;
        crdKeys = null;
        crdCache = null;
        crdKeys = new String[20];
        crdCache = new CrdTable[20];
        crdCount = 0;
    }

    /**
     * Returns the cached image for path, or loads it from pak and caches it. A failed load leaves
     * imageCount unchanged, so that slot is reused.
     */
    public static Image loadImageFromPak(PakArchive pak, String path) {
        System.out.println("setImgMax = " + imageCount);
        for (int i = 0; i < imageCount; i++) {
            if (path.compareTo(imageKeys[i]) == 0) {
                return imageCache[i];
            }
        }
        imageCache[imageCount] = pak.loadImage(path);
        if (imageCache[imageCount] != null) {
            imageKeys[imageCount] = path;
            imageCount++;
            return imageCache[imageCount - 1];
        }
        return null;
    }

    public static Image loadImageCached(String path) {
        System.out.println("setImgMax = " + imageCount);
        for (int i = 0; i < imageCount; i++) {
            if (path.compareTo(imageKeys[i]) == 0) {
                return imageCache[i];
            }
        }
        imageCache[imageCount] = createImageSafe(path);
        if (imageCache[imageCount] != null) {
            imageKeys[imageCount] = path;
            imageCount++;
            return imageCache[imageCount - 1];
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded.
     */
    private static Image createImageSafe(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception ignored) {
        }
        return image;
    }

    /**
     * Same cache pattern for frame tables: a hit returns the stored table, otherwise the bytes are
     * parsed into a new CrdTable. Null is returned when pak has no such entry.
     */
    public static CrdTable loadCrdFromPak(PakArchive pak, String path) {
        System.out.println("setCrdMax = " + crdCount);
        for (int i = 0; i < crdCount; i++) {
            if (path.compareTo(crdKeys[i]) == 0) {
                return crdCache[i];
            }
        }
        byte[] data;
        if ((data = pak.readBytes(path)) != null) {
            crdKeys[crdCount] = path;
            crdCache[crdCount] = new CrdTable(data);
            crdCount++;
            return crdCache[crdCount - 1];
        }
        return null;
    }

    /**
     * Script command '^'. The owned-weapon count only grows, and it is saved right away.
     */
    private void changeWeaponCount(int count) {
        if (count > saveFlags[3]) {
            saveFlags[3] = (byte) count;
            saveRecords();
        }
    }

    /**
     * Script command 'M'. Shows the loading screen and swaps in the new stage archive after
     * releasing the old map image and caches.
     */
    private void enterStage(String pakPath) {
        state = 13;
        stagePath = pakPath;
        releaseMapResources();
        clearImageCache();
        stagePak = null;
        System.gc();
        stagePak = new PakArchive(pakPath, true);
    }

    /**
     * Camera position in 16-px tiles, ignoring sign. Example: cameraX -40 gives tile 2. Respawning
     * uses it to keep new actors out of the view.
     */
    private int getCameraTileX() {
        if (tileW <= 0) {
            return 0;
        }
        return Math.abs(cameraX) >> 4;
    }

    private int getCameraTileY() {
        if (tileH <= 0) {
            return 0;
        }
        return Math.abs(cameraY) >> 4;
    }

    /**
     * One extra column is counted unless the map's right edge sits exactly on the screen edge.
     */
    private int getVisibleCols() {
        if (mapCols * tileW + cameraX == screenWidth) {
            return viewCols;
        }
        return viewCols + 1;
    }

    private int getVisibleRows() {
        if (mapRows * tileH + cameraY == viewHeight) {
            return viewRows;
        }
        return viewRows + 1;
    }

    private byte readMapByte() {
        byte value = mapData[dataPos];
        dataPos++;
        return value;
    }

    /**
     * The .str data begins with a big-endian type count, so bytes 0x00, 0x2A mean 42. Each type
     * then has 25 bytes: three bytes, five shorts and twelve bytes, in the order read below.
     */
    private void loadActorTables(String name) {
        byte[] data;
        actorTypeCount = (data = corePak.readBytes("/" + name + ".str"))[0] << 8 | data[1] & 0xff;
        actorImagePath = new String[actorTypeCount];
        actorCrdPath = new String[actorTypeCount];
        actorTalkScript = new String[actorTypeCount];
        actorDeathScript = new String[actorTypeCount];
        actorExtras = new String[actorTypeCount];
        actorMeta = new String[actorTypeCount];
        // Six "|"-terminated fields per type, stored in the six string tables.
        parseRecordTable(corePak.readText("/" + name + ".sts"), actorTypeCount, 6, actorImagePath, actorCrdPath,
                actorTalkScript, actorDeathScript, actorExtras, actorMeta);
        actorCategory = new byte[actorTypeCount];
        actorFaction = new byte[actorTypeCount];
        actorRank = new byte[actorTypeCount];
        actorSightRange = new int[actorTypeCount];
        actorAttackReach = new int[actorTypeCount];
        actorHp = new int[actorTypeCount];
        actorAttack = new int[actorTypeCount];
        actorKnockResist = new int[actorTypeCount];
        actorMovable = new byte[actorTypeCount];
        actorSpeed = new byte[actorTypeCount];
        actorCanAttack = new byte[actorTypeCount];
        actorCooldown = new byte[actorTypeCount];
        actorSkillChance = new byte[actorTypeCount];
        actorHittable = new byte[actorTypeCount];
        actorRage = new byte[actorTypeCount];
        actorTalkOnTouch = new byte[actorTypeCount];
        actorAiType = new byte[actorTypeCount];
        actorStance = new byte[actorTypeCount];
        actorScriptedMove = new byte[actorTypeCount];
        actorMaxRage = new byte[actorTypeCount];
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input;
            (input = new DataInputStream(byteStream)).readShort();
            for (int i = 0; i < actorTypeCount; i++) {
                actorCategory[i] = input.readByte();
                actorFaction[i] = input.readByte();
                actorRank[i] = input.readByte();
                actorSightRange[i] = input.readShort();
                actorAttackReach[i] = input.readShort();
                actorHp[i] = input.readShort();
                actorAttack[i] = input.readShort();
                actorKnockResist[i] = input.readShort();
                actorMovable[i] = input.readByte();
                actorSpeed[i] = input.readByte();
                actorCanAttack[i] = input.readByte();
                actorCooldown[i] = input.readByte();
                actorSkillChance[i] = input.readByte();
                actorHittable[i] = input.readByte();
                actorRage[i] = input.readByte();
                actorTalkOnTouch[i] = input.readByte();
                actorAiType[i] = input.readByte();
                actorStance[i] = input.readByte();
                actorScriptedMove[i] = input.readByte();
                actorMaxRage[i] = input.readByte();
            }
            input.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the map file in this order: a header of columns, rows, tile width and tile height,
     * one byte each; two tile bytes per cell, row by row, for the lower and upper layer; the lower
     * and then the upper transforms, each a count byte and then entries of a 2-byte tile index and
     * a value byte; the tile scripts; and one byte that is skipped.
     */
    private boolean loadLevelData(String mapPath, String tilesPath) {
        // Holds the script while the level is parsed. mode returns to 3 at the end.
        mode = 4;
        cameraY = 0;
        cameraX = 0;
        mapDirty = true;
        tileScripts = null;
        currentActor = null;
        actors = null;
        effects = null;
        clearImageCache();
        reportMemory();
        // Resets the actor list to just the player in slot 0. Actors from the previous level are
        // dropped.
        actors = new Actor[120];
        actorCount = 0;
        effects = new Effect[20];
        actors[0] = player;
        player.resetPosition();
        dataPos = 0;
        mapData = stagePak.readBytes(mapPath);
        mapCols = readMapByte();
        mapRows = readMapByte();
        tileW = readMapByte();
        tileH = readMapByte();
        // Cells are stored row by row with the lower and upper byte interleaved. The absolute
        // values drop the blocking sign, so a byte of -5 still draws sheet tile 4, while
        // isTileWalkable reads the sign from mapData.
        lowerTiles = new byte[mapCols][mapRows];
        upperTiles = new byte[mapCols][mapRows];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                lowerTiles[col][row] = (byte) Math.abs(mapData[dataPos]);
                dataPos++;
                upperTiles[col][row] = (byte) Math.abs(mapData[dataPos]);
                dataPos++;
            }
        }
        tileTransforms = new byte[mapCols][mapRows];
        // low three bits: transform of the lower layer
        int lowerCount = readMapByte() & 0xff;
        byte[] lowerPos = new byte[2];
        for (int i = 0; i < lowerCount; i++) {
            lowerPos[0] = readMapByte();
            lowerPos[1] = readMapByte();
            int tile;
            // A 2-byte cell index becomes a column and row. Example: with 40 columns, index 85 is
            // column 5, row 2.
            int col = (tile = lowerPos[0] << 8 | lowerPos[1] & 0xff) % mapCols;
            int row = tile / mapCols;
            byte value = readMapByte();
            // Values are added, so listing the same cell twice sums them.
            tileTransforms[col][row] += value;
        }
        // upper bits: transform of the upper layer
        int upperCount = readMapByte() & 0xff;
        byte[] upperPos = new byte[2];
        for (int i = 0; i < upperCount; i++) {
            upperPos[0] = readMapByte();
            upperPos[1] = readMapByte();
            int tile;
            int col = (tile = upperPos[0] << 8 | upperPos[1] & 0xff) % mapCols;
            int row = tile / mapCols;
            byte value = readMapByte();
            tileTransforms[col][row] += value << 3;
        }
        // Each tile-script entry is a 2-byte tile index, a 1-byte name length and the name bytes,
        // decoded with the platform default encoding. tryMovePlayer runs the named file when the
        // player enters that tile.
        byte scriptCount = readMapByte();
        tileScripts = new String[scriptCount];
        tileScriptIds = new int[scriptCount];
        int slot = 0;
        for (int i = 0; i < scriptCount; i++) {
            int tileId = readMapByte() << 8 | readMapByte() & 0xff;
            byte length = readMapByte();
            tileScriptIds[slot] = tileId;
            String name = new String(mapData, dataPos, length);
            dataPos += length;
            tileScripts[slot] = name;
            slot++;
        }
        readMapByte();
        loadMapImage(tilesPath);
        // The sheet is cut into 16-px tiles. Example: 128 x 64 gives 8 x 4 = 32 tiles.
        int sheetCols = mapImage.getWidth() >> 4;
        int sheetRows = mapImage.getHeight() >> 4;
        tilesPerRow = sheetCols;
        int tileCount = sheetCols * sheetRows;
        tileSrcX = new int[tileCount];
        tileSrcY = new int[tileCount];
        for (int row = 0; row < sheetRows; row++) {
            for (int col = 0; col < sheetCols; col++) {
                tileSrcX[row * sheetCols + col] = col << 4;
                tileSrcY[row * sheetCols + col] = row << 4;
            }
        }
        // Example: a 176-px-wide view gives 11 columns, and the buffer gets 12 columns, 192 px.
        viewTilesX = viewCols = screenWidth >> 4;
        viewTilesY = viewRows = viewHeight >> 4;
        tileBuffer = Image.createImage(viewTilesX + 1 << 4, viewTilesY + 1 << 4);
        bufferGraphics = tileBuffer.getGraphics();
        // Black is the color updateMapView uses to clear a buffer slot before redrawing it.
        bufferGraphics.setColor(0);
        tilesPerRow = mapImage.getWidth() >> 4;
        // Parsing is done and the script continues.
        mode = 3;
        return true;
    }

    private void releaseMapResources() {
        mapImage = null;
    }

    private void loadMapImage(String path) {
        releaseMapResources();
        mapImage = stagePak.loadImage(path);
    }

    /**
     * Index of the first entry for tileId whose name is present, or -1.
     */
    private int findTileScript(int tileId) {
        for (int i = 0; i < tileScriptIds.length; i++) {
            if (tileId == tileScriptIds[i] && tileScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the event thread and only records the key. run handles it on the next frame. Keys
     * are dropped while paused, and code 11 is ignored.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        if (keyCode == 11) {
            return;
        }
        pendingKey = keyCode;
        keyPending = true;
    }

    /**
     * Dispatches one key according to the state. Codes are taken as absolute values. Codes 1-4
     * pair with KEY_NUM2, KEY_NUM8, KEY_NUM4 and KEY_NUM6 as up, down, left and right, and 5
     * pairs with KEY_NUM5.
     */
    private void handleKeyAction(int keyCode) {
        int key = Math.abs(keyCode);
        switch (state) {
            case 11:
                switch (key) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case KEY_NUM2:
                    case KEY_NUM4:
                    case KEY_NUM6:
                    case KEY_NUM8:
                        // A direction press only marks the key as held and starts a dash.
                        // Movement happens each frame in updatePlayerInput.
                        dashing = true;
                        switch (key) {
                            case 1:
                            case KEY_NUM2:
                                keyUpHeld = true;
                                return;
                            case 2:
                            case KEY_NUM8:
                                keyDownHeld = true;
                                return;
                            case 3:
                            case KEY_NUM4:
                                keyLeftHeld = true;
                                return;
                            case 4:
                            case KEY_NUM6:
                                keyRightHeld = true;
                                return;
                            default:
                                return;
                        }
                    case 5:
                    case KEY_NUM5:
                        // Fire while dashing gives the dash attack, action 4, with attackVariant
                        // 1.
                        if (dashing) {
                            attackVariant = 1;
                            player.setAction(4);
                            dashing = false;
                            return;
                        }
                        // Plain fire. A press within doubleTapMs of the previous one while an
                        // attack frame shows increases tapCount, and a slower press resets it.
                        // Example: presses at 0, 300 and 600 ms on attack frames count 0, 1, 2,
                        // and the third switches to action 5.
                        player.setAction(3);
                        if ((player.action == 3 || player.action == 4) && player.frameAttacks[player.frameIndex]) {
                            if (System.currentTimeMillis() - lastTapTime < doubleTapMs) {
                                tapCount++;
                            } else {
                                tapCount = 0;
                            }
                        }
                        if (tapCount == 2) {
                            tapCount = 0;
                            player.resetAnimation();
                            player.setAction(5);
                        }
                        lastTapTime = System.currentTimeMillis();
                        return;
                    case 6:
                        // Four items with three visible rows.
                        pauseMenu = new MenuWidget(pauseMenuItems, menuFrame, 0, 0, 3, 55, 26);
                        pauseMenu.measure();
                        pauseMenu.arrange();
                        pauseMenu.activate();
                        pauseMenu.setBordered(true);
                        state = 31;
                        return;
                    case 7:
                        itemMenu = new MenuWidget(itemMenuItems, menuFrame, 0, 0, itemMenuItems.length, 55, 26);
                        itemMenu.measure();
                        itemMenu.arrange();
                        itemMenu.activate();
                        itemMenu.setBordered(true);
                        state = 32;
                        return;
                    case KEY_STAR:
                        return;
                    case KEY_NUM1:
                        // Keys 1 and 3 spend 25 or 50 rage on special 1 or 2, freezing play in
                        // state 51 while it plays.
                        if (player.rage >= 25) {
                            player.specialType = 1;
                            player.rage -= 25;
                            animMax = 7;
                            state = 51;
                            return;
                        }
                        showTextBox("\u6012\u6c14\u4e0d\u8db3\uff0c\u8bf7\u4e8e\u9053\u5177\u83dc\u5355\u83b7\u53d6\u3002", 0,
                                false);
                        return;
                    case KEY_NUM3:
                        if (player.rage >= 50) {
                            player.specialType = 2;
                            player.rage -= 50;
                            animMax = 7;
                            state = 51;
                            return;
                        }
                        showTextBox("\u6012\u6c14\u4e0d\u8db3\uff0c\u8bf7\u4e8e\u9053\u5177\u83dc\u5355\u83b7\u53d6\u3002", 0,
                                false);
                        return;
                    default:
                        return;
                }
            case 12:
                // Keys are ignored for the first three frames of a dialog, the same frames drawHud
                // uses to grow the portrait.
                if (frameTick > 3) {
                    switch (key) {
                        case 1:
                        case KEY_NUM2:
                            dialogLineIdx--;
                            if (dialogLineIdx < 0) {
                                dialogLineIdx = 0;
                                return;
                            }
                            break;
                        case 2:
                        case 5:
                        case KEY_NUM5:
                        case KEY_NUM8:
                            // Past the last line, play returns to the saved state, and savedState
                            // is set to 12.
                            dialogLineIdx++;
                            if (dialogLineIdx >= dialogLines.length) {
                                mode = 3;
                                state = savedState;
                                savedState = 12;
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                }
                break;
            case 14:
                if (key == 7) {
                    closeTextBox();
                    return;
                }
                break;
            case 17:
                if (key == 5) {
                    showTimedText("\u8fd4\u56de\u4e3b\u754c\u9762\n\u8bf7\u7a0d\u5019...", 2000, false);
                    repaintScreen();
                    messageBox = null;
                    resetGame();
                }
                break;
            case 31:
                // The menu gets each key first, so its selection moves before getSelected reads
                // it.
                pauseMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        switch (pauseMenu.getSelected()) {
                            case 0:
                                pauseMenu = null;
                                state = 11;
                                return;
                            case 1:
                                showControls();
                                return;
                            case 2: {
                                String[] items = new String[1];
                                for (int i = 0; i < 1; i++) {
                                    items[i] = soundItems[i];
                                }
                                optionMenu = new MenuWidget(items, menuFrame, 0, 0, 1, 80, 50);
                                optionMenu.measure();
                                optionMenu.arrange();
                                optionMenu.setPadding(5, 5);
                                optionMenu.activate();
                                optionMenu.setBordered(true);
                                savedState = 31;
                                state = 34;
                                return;
                            }
                            case 3:
                                showTimedText("\u8fd4\u56de\u4e3b\u754c\u9762\n\u8bf7\u7a0d\u5019...", 2000, false);
                                repaintScreen();
                                player.actionFrame = 9999;
                                player.attackAction = 0;
                                player.action = 0;
                                resetGame();
                                return;
                            default:
                                return;
                        }
                    case 7:
                        pauseMenu = null;
                        state = 11;
                        return;
                    default:
                        return;
                }
            case 32:
                itemMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        switch (itemMenu.getSelected()) {
                            case 0:
                                shopMenu = new MenuWidget(shopItems, menuFrame, 0, 0, shopItems.length, 55, 26);
                                shopMenu.measure();
                                shopMenu.arrange();
                                shopMenu.activate();
                                shopMenu.setBordered(true);
                                state = 37;
                                return;
                            case 1:
                                showTextBox("\u5f53\u524d\u4efb\u52a1:\n" + mission, 0, false);
                                return;
                            case 2: {
                                // Rows of 32 px that fit above the HUD strip.
                                int rows = (screenHeight - 32) / 32;
                                String[] items = new String[weaponNames.length];
                                for (int i = 0; i < items.length; i++) {
                                    if (i < saveFlags[3]) {
                                        items[i] = weaponNames[i];
                                    } else {
                                        items[i] = "\u8be5\u6b66\u5668\u672a\u83b7\u5f97";
                                    }
                                }
                                weaponMenu = new MenuWidget(items, wpImg, menuFrame, 0, 0, rows, screenWidth - 35, 32,
                                        32, 16567206);
                                // Code 2 moves the selection down, so the current weapon starts
                                // highlighted.
                                for (int i = 0; i < weaponLevel; i++) {
                                    weaponMenu.handleKey(2);
                                }
                                weaponMenu.color = 16567206;
                                weaponMenu.measure();
                                weaponMenu.arrange();
                                weaponMenu.setPadding(5, 5);
                                savedState = state;
                                state = 35;
                                return;
                            }
                            default:
                                return;
                        }
                    case 7:
                        itemMenu = null;
                        state = 11;
                        return;
                    default:
                        return;
                }
            case 33:
                infoMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        switch (infoMenu.getSelected()) {
                            case 0:
                                showMessage("\n\n\u771f\u4e09\u56fd\u65e0\u53ccII\n\n\u4e09\u56fd\u6709\u864e\u5c06\uff0c\u5b50\u9f99\u4e16\u65e0\u53cc\uff01\u4e1c\u6c49\u672b\u5e74\uff0c\u7fa4\u96c4\u5272\u636e\uff0c\u8d75\u4e91\u8eab\u4e3a\u5218\u5907\u5e10\u4e0b\u5927\u5c06\u4e4b\u4e00\uff0c\u4e0d\u4ec5\u6b66\u827a\u76d6\u4e16\uff0c\u66f4\u517c\u54c1\u5fb7\u65e0\u53cc\u3001\u667a\u8c0b\u51fa\u4f17\u3002\u5176\u8eab\u7ecf\u767e\u6218\uff0c\u5efa\u529f\u65e0\u6570\uff0c\u7ec8\u8f85\u5218\u5907\u6210\u5c31\u9738\u4e1a\u3002\u82f1\u96c4\u6c14\u6982\u51a0\u4e8e\u5bf0\u5b87\uff0c\u4f20\u5947\u4e8b\u8ff9\u8001\u5e7c\u7686\u77e5\uff0c\u65e0\u6127\u4e3a\u201c\u4e09\u56fd\u7b2c\u4e00\u864e\u5c06\u201d\uff01\u672c\u4f5c\u7740\u91cd\u63cf\u8ff0\u8d75\u4e91\u6570\u573a\u7ecf\u5178\u6218\u5f79\uff0c\u5173\u5361\u8bbe\u8ba1\u5de7\u5999\uff0c\u5728\u6e38\u620f\u7684\u540c\u65f6\uff0c\u4ece\u4e00\u5b9a\u7a0b\u5ea6\u4e0a\u826f\u597d\u5730\u4f53\u73b0\u4e86\u300a\u4e09\u56fd\u6f14\u4e49\u300b\u539f\u4f5c\u7cbe\u9ad3\u3002\n\n",
                                        null, 16777215, false, true, false);
                                return;
                            case 1:
                                showControls();
                                return;
                            case 2:
                                showMessage("\n\n真三国无双II\n\n版本号: 1.0\n\n示例工作室\nStudio版权所有\n\n公司网址：\nwww.studio.example\n\n",
                                        null, 16777215, true, true, false);
                                return;
                            case 3:
                                showMessage("\n\n真三国无双II\n\n出品人: 赵一\n项目经理: 钱二\n策划顾问: 孙三\n\n策划: 周四\n美术: 吴五 郑六 冯七\n程序: 钱二 褚八\n测试: 卫九 蒋十\n\n特别感谢:\n沈一 杨二 朱三 秦四(玩家)\n",
                                        null, 16777215, false, true, false);
                                return;
                            case 4:
                                AppShell.browser.openUrl("http://www.studio.example/wapbbs/wap_listb.asp?boardID=3");
                                return;
                            default:
                                return;
                        }
                    case 7:
                        infoMenu = null;
                        state = 103;
                        return;
                    default:
                        return;
                }
            case 34:
                // When opened from the pause menu, keys are not passed to the option widget, so
                // its selection stays at row 0.
                if (savedState != 31) {
                    optionMenu.handleKey(key);
                }
                switch (key) {
                    case 3:
                    case 4:
                    case KEY_NUM4:
                    case KEY_NUM6:
                        switch (optionMenu.getSelected()) {
                            case 0:
                                if (saveFlags[0] == 1) {
                                    saveFlags[0] = 0;
                                    if (bgMusic != null) {
                                        bgMusic.stop();
                                    }
                                    return;
                                }
                                saveFlags[0] = 1;
                                if (bgMusic != null) {
                                    bgMusic.play();
                                }
                                return;
                            case 1:
                                // Flips between 0 and 1: (1 + 1) & 1 is 0 and (0 + 1) & 1 is 1.
                                saveFlags[1] = (byte) (saveFlags[1] + 1 & 1);
                                return;
                            default:
                                return;
                        }
                    case 7:
                        optionMenu = null;
                        state = savedState;
                        // Reactivates whichever parent menu still exists, title first.
                        if (titleMenu != null) {
                            titleMenu.activate();
                            return;
                        }
                        if (pauseMenu != null) {
                            pauseMenu.activate();
                        }
                        return;
                    default:
                        return;
                }
            case 35:
                weaponMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5: {
                        int selected;
                        // Only owned weapons can be chosen. Choosing the current one closes the
                        // menu without reloading the sprite.
                        if ((selected = weaponMenu.getSelected()) < saveFlags[3]) {
                            if (weaponLevel != selected) {
                                setWeaponLevel(selected);
                            }
                            weaponMenu = null;
                            state = savedState;
                        }
                        return;
                    }
                    case 7:
                    case 11:
                        weaponMenu = null;
                        state = savedState;
                        return;
                    default:
                        return;
                }
            case 36: {
                tutorialMenu.handleKey(key);
                int selected = tutorialMenu.getSelected();
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        tutorialMenu = null;
                        switch (selected) {
                            case 0:
                                state = savedState;
                                return;
                            case 1:
                                tutorialMode = false;
                                stagePak = null;
                                reportMemory();
                                // loadMapScreen reads "/var.s" through stagePak, so the title
                                // archive is reopened first.
                                stagePak = new PakArchive("/oe.pak", true);
                                loadMapScreen("/1.s");
                                return;
                            default:
                                return;
                        }
                    case 7:
                        tutorialMenu = null;
                        state = savedState;
                        return;
                    default:
                        return;
                }
            }
            case 37:
                shopMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        switch (shopMenu.getSelected()) {
                            case 0:
                                extraMenu = new MenuWidget(gameMenuItems, menuFrame, 0, 0, gameMenuItems.length, 55, 26);
                                extraMenu.measure();
                                extraMenu.arrange();
                                extraMenu.activate();
                                extraMenu.setBordered(true);
                                state = 39;
                                return;
                            case 1:
                                // ConfirmDialog.confirm's result decides whether the full heal is
                                // given.
                                if (ConfirmDialog.confirm(2, "\u6ee1\u8840\u8d2d\u4e70\u6210\u529f\uff01")) {
                                    healPlayer(player.maxHp);
                                }
                                return;
                            case 2:
                                if (ConfirmDialog.confirm(2, "\u6ee1\u6012\u8d2d\u4e70\u6210\u529f\uff01")) {
                                    addRage(player.maxRage);
                                }
                                return;
                            default:
                                return;
                        }
                    case 7:
                        shopMenu = null;
                        state = 32;
                        return;
                    default:
                        return;
                }
            case 38:
                reviveMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        switch (reviveMenu.getSelected()) {
                            case 0:
                                if (ConfirmDialog.confirm(2, "\u590d\u6d3b\u8d2d\u4e70\u6210\u529f\uff01")) {
                                    healPlayer(player.maxHp);
                                    player.resetAnimation();
                                    player.setAction(1);
                                    player.movable = 1;
                                    reviveMenu = null;
                                    state = 11;
                                }
                                return;
                            case 1:
                                showTextBox("\u6e38\u620f\u5931\u8d25\uff01\n\u8fd4\u56de\u4e3b\u754c\u9762...", 2000,
                                        false);
                                repaintScreen();
                                resetGame();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 39:
                extraMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        switch (extraMenu.getSelected()) {
                            case 2:
                                guideMenu = new MenuWidget(skillItems, menuFrame, 0, 0, 3, 55, 26);
                                guideMenu.measure();
                                guideMenu.arrange();
                                guideMenu.activate();
                                guideMenu.setBordered(true);
                                state = 40;
                                return;
                            default:
                                return;
                        }
                    case 7:
                        extraMenu = null;
                        state = 37;
                        return;
                    default:
                        return;
                }
            case 40:
                guideMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        guideMenu.getSelected();
                        return;
                    case 7:
                        guideMenu = null;
                        state = 39;
                        return;
                    default:
                        return;
                }
            case 53:
                if (key == 7) {
                    resumeFromHide();
                    return;
                }
                break;
            case 102:
                // Key 5 skips the title reveal and creates the title menu at once, as paint does
                // when the reveal ends.
                if (key != 5 && key != KEY_NUM5) {
                    break;
                }
                titleMenu = new MenuWidget(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
                state = 103;
                return;
            case 103:
                titleMenu.handleKey(key);
                cursorIdx = titleMenu.getSelected();
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        switch (cursorIdx) {
                            case 0:
                                startMenu = new MenuWidget(startMenuItems, menuFrame, 0, 100, startMenuItems.length, 70,
                                        26);
                                startMenu.measure();
                                startMenu.arrange();
                                startMenu.activate();
                                startMenu.setBordered(true);
                                state = 105;
                                return;
                            case 1: {
                                int length;
                                String[] items = new String[length = infoMenuItems.length];
                                for (int i = 0; i < length; i++) {
                                    items[i] = infoMenuItems[i];
                                }
                                infoMenu = new MenuWidget(items, menuFrame, 0, 0, 3, 53, 26);
                                infoMenu.arrange();
                                infoMenu.measure();
                                infoMenu.activate();
                                infoMenu.setBordered(true);
                                state = 33;
                                return;
                            }
                            case 2: {
                                int length;
                                String[] items = new String[length = soundItems.length];
                                for (int i = 0; i < length; i++) {
                                    items[i] = soundItems[i];
                                }
                                optionMenu = new MenuWidget(items, menuFrame, 0, 0, 1, 80, 50);
                                optionMenu.measure();
                                optionMenu.arrange();
                                optionMenu.setPadding(5, 5);
                                optionMenu.activate();
                                optionMenu.setBordered(true);
                                savedState = 103;
                                state = 34;
                                return;
                            }
                            case 3:
                                state = -1;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 104:
                popupMenu.handleKey(key);
                switch (key) {
                    case 7:
                        popupMenu = null;
                        state = savedState;
                        return;
                    default:
                        return;
                }
            case 105: {
                startMenu.handleKey(key);
                int selected = startMenu.getSelected();
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        switch (selected) {
                            case 0: {
                                tutorialMode = false;
                                // One entry per unlocked-count slot in saveFlags[2], with at most
                                // three rows visible.
                                String[] items = new String[saveFlags[2]];
                                for (int i = 0; i < saveFlags[2]; i++) {
                                    items[i] = chapterNames[i];
                                }
                                int rows;
                                if ((rows = items.length) > 3) {
                                    rows = 3;
                                }
                                chapterMenu = new MenuWidget(items, menuFrame, 0, 100, rows, 70, 26);
                                chapterMenu.measure();
                                chapterMenu.arrange();
                                chapterMenu.activate();
                                chapterMenu.setBordered(true);
                                state = 106;
                                return;
                            }
                            case 1:
                                tutorialMode = true;
                                loadMapScreen("/0.s");
                                return;
                            default:
                                return;
                        }
                    case 7:
                        startMenu = null;
                        state = 103;
                        return;
                    default:
                        return;
                }
            }
            case 106:
                chapterMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5:
                        selectedIndex = chapterMenu.getSelected();
                        // A locked chapter opens the buy menu. After buying, state 106 returns, so
                        // the player confirms the chapter again to start it.
                        if (stageUnlocks[selectedIndex] == 1) {
                            loadMapScreen("/" + (selectedIndex + 1) + ".s");
                            return;
                        }
                        buyStageMenu = new MenuWidget(buyStageItems, menuFrame, 0, 100, buyStageItems.length, 70, 26);
                        buyStageMenu.measure();
                        buyStageMenu.arrange();
                        buyStageMenu.activate();
                        buyStageMenu.setBordered(true);
                        state = 110;
                        return;
                    case 7:
                        chapterMenu = null;
                        state = 105;
                        return;
                    default:
                        return;
                }
            case 107:
            case 108:
                messageBox.handleKey(key);
                if (key == 7) {
                    messageBox = null;
                    // State 108 also releases the held script. State 107 only returns to the saved
                    // state.
                    if (state == 108) {
                        mode = 3;
                    }
                    state = savedState;
                    return;
                }
                break;
            case 110:
                buyStageMenu.handleKey(key);
                switch (key) {
                    case 5:
                    case 6:
                    case KEY_NUM5: {
                        int selected = buyStageMenu.getSelected();
                        buyStageMenu = null;
                        state = 106;
                        // The purchase is saved only when the first entry was chosen and the
                        // confirmation succeeded.
                        if (selected == 0 && ConfirmDialog.confirm(2, "\u5173\u5361\u8d2d\u4e70\u6210\u529f\uff01")) {
                            stageUnlocks[selectedIndex] = 1;
                            saveRecords();
                        }
                        return;
                    }
                    case 7:
                        buyStageMenu = null;
                        state = 106;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Full-screen text in state 107. Lines are wrapped to screenWidth - 40 and as many rows are
     * shown as fit above the 32-px strip. The saved state lets key 7 return.
     */
    private void showMessage(String text, Image image, int color, boolean wrap, boolean closable, boolean enabled) {
        String[] lines = wrapText(text, screenWidth - 40);
        int lineH = font.getHeight() * 6 / 5;
        messageBox = new MenuWidget(lines, image, 0, 0, (screenHeight - 32) / lineH, screenWidth - 35, lineH);
        messageBox.color = color;
        messageBox.align = 2;
        messageBox.measure();
        messageBox.arrange();
        messageBox.setPadding(2, 5);
        messageBox.wrap = wrap;
        messageBox.closable = closable;
        messageBox.enabled = enabled;
        savedState = state;
        state = 107;
    }

    private void showControls() {
        showMessage("\n\n\u64cd\u4f5c\u8bf4\u660e\n\n\u51b2\u523a\uff1a\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\n\n\u77ed\u523a\uff1a\u5355\u51fb\u786e\u5b9a\u952e\u62165\u952e\n\n\u957f\u523a\uff1a\u51b2\u523a\u4e2d\u5355\u51fb\u786e\u5b9a\u952e\u62165\u952e\n\n\u626b\uff1a\u523a\u4e2d\u53cc\u51fb\u786e\u5b9a\u952e\u62165\u952e\n\n\u6280\uff1a1\u62163\u952e\n\u6012\u6ee1\uff0c\u65bd\u5c55\u5fc5\u6740\u6280\uff0c\u4e3b\u89d2\u5904\u4e8e\u65e0\u654c\u72b6\u6001\uff0c\u653b\u51fb\u529b\u5927\u5e45\u63d0\u9ad8\uff0c\u53ef\u51fa\u5947\u5236\u80dc\n\n\u5176\u4ed6\u8bbe\u7f6e\uff1a\n\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\uff0c\u8fd4\u56de\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\n\n",
                null, 16777215, false, true, false);
    }

    /**
     * Any release clears all four held directions, since held keys are not tracked individually.
     * In play the player goes idle. If the player was dashing, the variant-attack window stays
     * open for two more frames.
     */
    protected final void keyReleased(int keyCode) {
        Math.abs(keyCode);
        keyRightHeld = false;
        keyLeftHeld = false;
        keyDownHeld = false;
        keyUpHeld = false;
        switch (state) {
            case 11:
                player.setAction(1);
                if (dashing) {
                    dashWindow = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Damage counts only when the player's current action is marked in Actor.activeStates. In
     * tutorial mode hp is set to 5 instead of ending the game. Otherwise the hit plays action 8,
     * and a stun (action 9) follows with a 3% chance, or 10% from an attacker of type 19.
     */
    private void applyPlayerDamage(int damage, Actor attacker) {
        if (Actor.activeStates[player.action]) {
            player.hp -= damage;
            player.damageTaken += damage;
            if (player.hp <= 0) {
                if (tutorialMode) {
                    player.hp = 5;
                    return;
                }
                gameOver();
                return;
            }
            if (player.action != 8) {
                player.resetAnimation();
                player.setAction(8);
            }
            int stunChance = 3;
            if (attacker != null) {
                switch (attacker.type) {
                    case 19:
                        stunChance = 10;
                        break;
                    default:
                        break;
                }
            }
            if (Math.abs(random.nextInt()) % 100 < stunChance) {
                player.resetAnimation();
                player.setAction(9);
            }
        }
    }

    /**
     * hitKind 0 is the value updateActors passes for player strikes. Actors already dying (action
     * 12) or stunned with statusEffect 3 take no damage.
     */
    public final void applyActorDamage(Actor actor, int damage, int hitKind) {
        if (actor != null) {
            if (actor.action == 12) {
                return;
            }
            if (actor.action == 9 && actor.statusEffect == 3) {
                return;
            }
            actor.hp -= damage;
            actor.damageTaken += damage;
            if (hitKind == 0) {
                // Minor enemies (category below 100, rank below 10) take the weapon level as
                // statusEffect. Level 2 can set them burning, and levels 1 and 3 block the
                // knockdown checks below.
                if (actor.category < 100 && actor.rank < 10) {
                    actor.statusEffect = weaponLevel;
                }
                actor.hitDirection = player.direction;
            }
            // On death the actor is thrown in the player's facing direction. During action 13 it
            // flies at speed 16 on layer 1, so it is drawn above other actors; otherwise it moves
            // at player speed + 1.
            if (actor.hp <= 0) {
                actor.hp = 0;
                actor.resetAnimation();
                actor.setAction(12);
                if (hitKind != 1) {
                    actor.setDirection(player.direction);
                    if (player.action == 13) {
                        actor.speed = 16;
                        actor.layer = 1;
                    } else {
                        actor.speed = player.speed + 1;
                    }
                    actor.killAction = player.action;
                }
            } else {
                if (actor.action != 8) {
                    actor.setAction(8);
                }
                if (hitKind == 0) {
                    // Knockdown for strong enemies (rank 10 or more) needs 90 accumulated damage,
                    // player stance 1 and a roll above knockResist. Example: knockResist 60 lets
                    // rolls 61-99 through, 39%. A stunned strong enemy past frame 5 is also
                    // knocked down.
                    int threshold = Actor.knockThreshold;
                    if (actor.category < 100 && actor.rank >= 10) {
                        threshold = 90;
                    }
                    if (actor.category < 100 && actor.rank >= 10) {
                        if (actor.damageTaken >= threshold && player.stance == 1
                                && Math.abs(random.nextInt()) % 100 > actor.knockResist && actor.statusEffect != 1
                                && actor.statusEffect != 3) {
                            actor.resetAnimation();
                            actor.setDirection(player.direction);
                            actor.setAction(10);
                        } else if (actor.action == 9 && actor.actionFrame > 5 && actor.statusEffect != 1
                                && actor.statusEffect != 3) {
                            actor.resetAnimation();
                            actor.setDirection(player.direction);
                            actor.setAction(10);
                        }
                    }
                    // Stun chance per hit: 5%, raised to 20% at weapon level 1 and 25% at level 3,
                    // and 2% for any strong enemy.
                    int stunChance = 5;
                    if (weaponLevel == 1) {
                        stunChance = 20;
                    } else if (weaponLevel == 3) {
                        stunChance = 25;
                    }
                    if (actor.category < 100 && actor.rank >= 10) {
                        stunChance = 2;
                    }
                    if (Math.abs(random.nextInt()) % 100 < stunChance) {
                        actor.resetAnimation();
                        actor.setAction(9);
                    }
                }
            }
            // Burning starts only when a level-2 status meets a knockdown or a death.
            if (hitKind == 0 && actor.statusEffect == 2 && (actor.action == 10 || actor.action == 12)) {
                actor.burning = true;
            }
        }
    }

    /**
     * Adds and clamps to maxHp. showHeal and healAmount show the requested amount, even when the
     * clamp applied less.
     */
    public static void healPlayer(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        player.showHeal = true;
        player.healAmount = amount;
        player.healTicks = 0;
    }

    /**
     * Adds and clamps to maxRage.
     */
    private static void addRage(int amount) {
        player.rage += amount;
        if (player.rage >= player.maxRage) {
            player.rage = player.maxRage;
        }
    }

    /**
     * serviceRepaints returns only after paint finishes, so drawing never overlaps the next update
     * on this thread.
     */
    private void repaintScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Per-frame player step: held keys move the player, its animation runs, pushes from the
     * animation move it, and then hits are resolved.
     */
    private void updatePlayerInput() {
        // Counts down the window started by keyReleased. At 2 the dash ends after two frames.
        if (dashing && dashWindow > 0) {
            dashWindow--;
            if (dashWindow == 0) {
                dashing = false;
            }
        }
        // Held keys move the player only in steerable actions, one direction per frame, in the
        // priority down, up, right, left.
        if (Actor.steerableStates[player.action]) {
            if (keyDownHeld) {
                tryMovePlayer(1);
            } else if (keyUpHeld) {
                tryMovePlayer(3);
            } else if (keyRightHeld) {
                tryMovePlayer(4);
            } else if (keyLeftHeld) {
                tryMovePlayer(2);
            }
        }
        player.update();
        // Animation pushes go through tryMovePlayer, so they obey the same tile and actor
        // collision as walking.
        if (player.pushDown) {
            tryMovePlayer(1);
        } else if (player.pushUp) {
            tryMovePlayer(3);
        } else if (player.pushRight) {
            tryMovePlayer(4);
        } else if (player.pushLeft) {
            tryMovePlayer(2);
        }
        // Hits are resolved after the move, using this frame's positions.
        updateActors();
    }

    /**
     * Type 0 in slot 0 with the bare weapon and full rage.
     */
    private void initPlayer() {
        player = new Actor(0, 0, false, 1);
        weaponLevel = 0;
        weaponAttack = player.attack;
        player.rage = player.maxRage;
    }

    /**
     * Weapon levels share two sprite sets by parity: 0 and 2 use "/rllt0.png" and "/rl0.crd", 1
     * and 3 the "1" files. The old sprite is released first only when the set changes. Attack
     * bonuses are 0, 4, 12 and 22.
     */
    private void setWeaponLevel(int level) {
        if ((weaponLevel & 1) != (level & 1)) {
            player.image = null;
            player.crd = null;
            reportMemory();
        }
        weaponLevel = level;
        player.image = createImageSafe("/rllt" + (level & 1) + ".png");
        player.crd = new CrdTable(corePak.readBytes("/rl" + (level & 1) + ".crd"));
        player.setCrd(player.crd);
        switch (weaponLevel) {
            case 0:
                weaponAttack = player.attack;
                return;
            case 1:
                weaponAttack = player.attack + 4;
                return;
            case 2:
                weaponAttack = player.attack + 12;
                return;
            case 3:
                weaponAttack = player.attack + 22;
                return;
            default:
                weaponAttack = player.attack;
                return;
        }
    }

    /**
     * Compares hitbox centers along the larger axis, with ties going horizontal, and returns where
     * from lies as seen from to: 4 when from is at or right of to, 2 when left, 1 when below or
     * level, 3 when above. Example: from at x 100 and to at x 50 with a smaller vertical gap gives
     * 4. A null argument gives 1.
     */
    private static int getDirectionTo(Actor from, Actor to) {
        if (from != null && to != null) {
            int fromX = from.posX + from.hitOffX + (from.hitW >> 1);
            int fromY = from.posY + from.hitOffY + (from.hitH >> 1);
            int toX = to.posX + to.hitOffX + (to.hitW >> 1);
            int toY = to.posY + to.hitOffY + (to.hitH >> 1);
            if (Math.abs(fromX - toX) >= Math.abs(fromY - toY)) {
                if (fromX >= toX) {
                    return 4;
                }
                return 2;
            }
            if (fromY >= toY) {
                return 1;
            }
            return 3;
        }
        return 1;
    }

    /**
     * Moves one actor for this frame. It returns true when it skipped the actor (category 100 or
     * more) or started an attack. Actors with scriptedMove walk straight ahead. AI type 0 chases
     * the player within sightRange tiles and attacks in reach; other AI types do nothing here.
     */
    private boolean updateActorAI(Actor actor) {
        if (actor.category >= 100) {
            return true;
        }
        if (actor.scriptedMove != 0) {
            if (canPassActor(actor)) {
                stepActor(actor);
            }
            return false;
        }
        int actorX = actor.posX + actor.hitOffX + (actor.hitW >> 1);
        int actorY = actor.posY + actor.hitOffY + (actor.hitH >> 1);
        int playerX = player.posX + player.hitOffX + (player.hitW >> 1);
        int playerY = player.posY + player.hitOffY + (player.hitH >> 1);
        int distX = Math.abs(actorX - playerX);
        int distY = Math.abs(actorY - playerY);
        int tilesX = distX >> 4;
        int tilesY = distY >> 4;
        int reachX = actor.hitW + player.hitW >> 1;
        int reachY = actor.hitH + player.hitH >> 1;
        switch (actor.aiType) {
            case 0: {
                if (tilesX <= actor.sightRange && tilesY <= actor.sightRange) {
                    if (actor.waitTicks <= 0) {
                        // When one axis dominates by 3:2, the actor first lines up on the other
                        // axis and only walks the main axis once it is within a tile. Example: dx
                        // 30, dy 20 gives 60 >= 60 and tilesY 1, so it walks vertically until dy
                        // is under 16. In between the two ratios it keeps its direction.
                        if (2 * distX >= 3 * distY) {
                            if (tilesY == 0) {
                                if (actorX > playerX) {
                                    actor.setDirection(2);
                                } else if (actorX < playerX) {
                                    actor.setDirection(4);
                                }
                            } else if (actorY > playerY) {
                                actor.setDirection(3);
                            } else if (actorY < playerY) {
                                actor.setDirection(1);
                            }
                        } else if (3 * distX < 2 * distY) {
                            if (tilesX == 0) {
                                if (actorY > playerY) {
                                    actor.setDirection(3);
                                } else if (actorY < playerY) {
                                    actor.setDirection(1);
                                }
                            } else if (actorX > playerX) {
                                actor.setDirection(2);
                            } else if (actorX < playerX) {
                                actor.setDirection(4);
                            }
                        }
                        // Only a wall sets blockedByTerrain, so only a wall starts the
                        // wait-and-sidestep. When another actor blocks, the actor keeps facing the
                        // same way.
                        if (!canPassActor(actor)) {
                            if (blockedByTerrain) {
                                // Waits 2 * tileW / speed frames, 8 frames for 16-px tiles at
                                // speed 4, and turns perpendicular to slide around the wall.
                                actor.waitTicks = 2 * tileW / actor.speed;
                                if (actor.direction != 2 && actor.direction != 4) {
                                    if (actorX > playerX) {
                                        actor.setDirection(2);
                                    } else if (actorX < playerX) {
                                        actor.setDirection(4);
                                    }
                                } else if (actorY > playerY) {
                                    actor.setDirection(3);
                                } else if (actorY < playerY) {
                                    actor.setDirection(1);
                                }
                            }
                        } else {
                            stepActor(actor);
                        }
                    } else {
                        // While waiting it keeps walking. When blocked it idles and has a 3%
                        // chance per frame to turn at random.
                        actor.waitTicks--;
                        if (!canPassActor(actor)) {
                            actor.setAction(1);
                            tryTurnActor(actor, 3);
                        } else {
                            stepActor(actor);
                        }
                    }
                    // An attack needs the player within reach on both axes, an actor that can
                    // attack, and its cooldown run out.
                    if (distX < reachX + actor.attackReach && distY < reachY + actor.attackReach
                            && actor.canAttack == 1 && actor.cooldown > actor.cooldownMax) {
                        // The cooldown restarts whether or not the skill roll succeeds. Type 3
                        // picks actions 3, 4 or 5 at 40/30/30% and faces direction 1 for action 5.
                        // Types 13 and 16 pick them at 40/40/20%. Every other type uses action 3.
                        actor.cooldown = 0;
                        if (Math.abs(random.nextInt() % 100) < actor.skillChance) {
                            actor.resetAnimation();
                            actor.face(getDirectionTo(actor, player));
                            int roll = Math.abs(random.nextInt()) % 100;
                            switch (actor.type) {
                                case 3: {
                                    if (roll < 40) {
                                        actor.setAction(3);
                                        break;
                                    }
                                    if (roll < 70) {
                                        actor.setAction(4);
                                        break;
                                    }
                                    actor.setDirection(1);
                                    actor.setAction(5);
                                    break;
                                }
                                case 13:
                                case 16: {
                                    if (roll < 40) {
                                        actor.setAction(3);
                                        break;
                                    }
                                    if (roll < 80) {
                                        actor.setAction(4);
                                        break;
                                    }
                                    actor.setAction(5);
                                    break;
                                }
                                default: {
                                    actor.setAction(3);
                                    break;
                                }
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Out of sight: idle, with a 5% chance per frame to face a random direction.
                actor.setAction(1);
                tryTurnActor(actor, 5);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Closes the text box and returns to the saved state. When the saved state equals the current
     * state, play (11) is used. A box opened by showTimedText also lets the script continue.
     */
    private void closeTextBox() {
        textTicks = 0;
        textBox = null;
        textLines = null;
        if (textPending) {
            mode = 3;
        }
        if (state == savedState) {
            state = 11;
            return;
        }
        state = savedState;
    }

    // The tile buffer is a ring buffer: colMap/rowMap map buffer slots to view tiles,
    // so scrolling only redraws the newly exposed columns and rows.
    private void updateMapView() {
        // Full rebuild: identity slot maps, camera tile from cameraX, every tile drawn, and no
        // wrap.
        if (mapDirty) {
            colMap = new int[viewTilesX + 1];
            rowMap = new int[viewTilesY + 1];
            loopCount = colMap.length;
            for (int i = 0; i < loopCount; i++) {
                colMap[i] = i;
            }
            loopCount = rowMap.length;
            for (int i = 0; i < loopCount; i++) {
                rowMap[i] = i;
            }
            camTileX = -cameraX >> 4;
            camTileY = -cameraY >> 4;
            redrawMapBuffer();
            bufOffsetY = 0;
            bufOffsetX = 0;
            mapDirty = false;
            return;
        }
        // Example: cameraX going from -31 to -33 moves the camera tile from 1 to 2, so deltaTileX
        // is 1.
        deltaTileX = (-cameraX >> 4) - lastCamTileX;
        deltaTileY = (-cameraY >> 4) - lastCamTileY;
        if (deltaTileX != 0 || deltaTileY != 0) {
            int drawnCols = 0;
            camTileX = -cameraX >> 4;
            // The view moved right. The slots that held the first deltaTileX view columns scroll
            // off the left and are redrawn with the map columns that now appear on the right.
            if (deltaTileX > 0) {
                loopCount = viewTilesY + 1;
                for (int i = 0; i < deltaTileX; i++) {
                    int bufX = tileIndexX(deltaTileX - 1 - i) << 4;
                    int mapCol = camTileX + viewTilesX - drawnCols;
                    // The slot is cleared first, so empty cells and columns outside the map show
                    // black.
                    bufferGraphics.fillRect(bufX, 0, tileW, tileBuffer.getHeight());
                    if (mapCol >= 0 && mapCol < mapCols) {
                        for (int slot = 0; slot < loopCount; slot++) {
                            if (camTileY + rowMap[slot] >= 0 && camTileY + rowMap[slot] < mapRows) {
                                curTile = lowerTiles[mapCol][camTileY + rowMap[slot]];
                                if (curTile != 0) {
                                    drawClippedFrame(bufferGraphics, mapImage, tileSrcX[curTile - 1],
                                            tileSrcY[curTile - 1], tileW, tileH,
                                            tileTransforms[mapCol][camTileY + rowMap[slot]] & 7, bufX, slot << 4);
                                }
                                curTile = upperTiles[mapCol][camTileY + rowMap[slot]];
                                if (curTile != 0) {
                                    drawClippedFrame(bufferGraphics, mapImage, tileSrcX[curTile - 1],
                                            tileSrcY[curTile - 1], tileW, tileH,
                                            tileTransforms[mapCol][camTileY + rowMap[slot]] >> 3, bufX, slot << 4);
                                }
                            }
                        }
                    }
                    drawnCols++;
                }
                loopCount = colMap.length;
                bufOffsetX = (bufOffsetX + deltaTileX) % loopCount;
                for (int i = 0; i < loopCount; i++) {
                    // Each slot's view column shifts left, and the reused slots wrap to the end.
                    // Example: 12 slots and delta 1, so the slot that held column 0 now holds
                    // column 11.
                    colMap[i] = (colMap[i] + loopCount - deltaTileX) % loopCount;
                }
                lastCamTileX = camTileX;
            } else if (deltaTileX < 0) {
                loopCount = viewTilesY + 1;
                for (int column = viewTilesX; column > viewTilesX + deltaTileX; column--) {
                    int bufX = tileIndexX(viewTilesX + deltaTileX + 1 + drawnCols) << 4;
                    int mapCol = camTileX + drawnCols;
                    bufferGraphics.fillRect(bufX, 0, tileW, tileBuffer.getHeight());
                    if (mapCol >= 0 && mapCol < mapCols) {
                        for (int slot = 0; slot < loopCount; slot++) {
                            if (camTileY + rowMap[slot] >= 0 && camTileY + rowMap[slot] < mapRows) {
                                curTile = lowerTiles[mapCol][camTileY + rowMap[slot]];
                                if (curTile != 0) {
                                    drawClippedFrame(bufferGraphics, mapImage, tileSrcX[curTile - 1],
                                            tileSrcY[curTile - 1], tileW, tileH,
                                            tileTransforms[mapCol][camTileY + rowMap[slot]] & 7, bufX, slot << 4);
                                }
                                curTile = upperTiles[mapCol][camTileY + rowMap[slot]];
                                if (curTile != 0) {
                                    drawClippedFrame(bufferGraphics, mapImage, tileSrcX[curTile - 1],
                                            tileSrcY[curTile - 1], tileW, tileH,
                                            tileTransforms[mapCol][camTileY + rowMap[slot]] >> 3, bufX, slot << 4);
                                }
                            }
                        }
                    }
                    drawnCols++;
                }
                loopCount = colMap.length;
                bufOffsetX = (bufOffsetX + loopCount + deltaTileX) % loopCount;
                for (int i = 0; i < loopCount; i++) {
                    colMap[i] = (colMap[i] - deltaTileX) % loopCount;
                }
                lastCamTileX = camTileX;
            }
            // Rows are handled after columns using the updated colMap, so a diagonal scroll
            // redraws new rows with the new columns.
            camTileY = -cameraY >> 4;
            int drawnRows = 0;
            if (deltaTileY > 0) {
                loopCount = viewTilesX + 1;
                for (int i = 0; i < deltaTileY; i++) {
                    int bufY = tileIndexY(deltaTileY - 1 - i) << 4;
                    int mapRow = camTileY + viewTilesY - drawnRows;
                    bufferGraphics.fillRect(0, bufY, tileBuffer.getWidth(), tileH);
                    if (mapRow >= 0 && mapRow < mapRows) {
                        for (int slot = 0; slot < loopCount; slot++) {
                            if (camTileX + colMap[slot] >= 0 && camTileX + colMap[slot] < mapCols) {
                                curTile = lowerTiles[camTileX + colMap[slot]][mapRow];
                                if (curTile != 0) {
                                    drawClippedFrame(bufferGraphics, mapImage, tileSrcX[curTile - 1],
                                            tileSrcY[curTile - 1], tileW, tileH,
                                            tileTransforms[camTileX + colMap[slot]][mapRow] & 7, slot << 4, bufY);
                                }
                                curTile = upperTiles[camTileX + colMap[slot]][mapRow];
                                if (curTile != 0) {
                                    drawClippedFrame(bufferGraphics, mapImage, tileSrcX[curTile - 1],
                                            tileSrcY[curTile - 1], tileW, tileH,
                                            tileTransforms[camTileX + colMap[slot]][mapRow] >> 3, slot << 4, bufY);
                                }
                            }
                        }
                    }
                    drawnRows++;
                }
                loopCount = rowMap.length;
                bufOffsetY = (bufOffsetY + deltaTileY) % loopCount;
                for (int i = 0; i < loopCount; i++) {
                    rowMap[i] = (rowMap[i] + loopCount - deltaTileY) % loopCount;
                }
                lastCamTileY = camTileY;
                return;
            }
            if (deltaTileY < 0) {
                loopCount = viewTilesX + 1;
                for (int row = viewTilesY; row > viewTilesY + deltaTileY; row--) {
                    int bufY = tileIndexY(viewTilesY + deltaTileY + 1 + drawnRows) << 4;
                    int mapRow = camTileY + drawnRows;
                    bufferGraphics.fillRect(0, bufY, tileBuffer.getWidth(), tileH);
                    if (mapRow >= 0 && mapRow < mapRows) {
                        for (int slot = 0; slot < loopCount; slot++) {
                            if (camTileX + colMap[slot] >= 0 && camTileX + colMap[slot] < mapCols) {
                                curTile = lowerTiles[camTileX + colMap[slot]][mapRow];
                                if (curTile != 0) {
                                    drawClippedFrame(bufferGraphics, mapImage, tileSrcX[curTile - 1],
                                            tileSrcY[curTile - 1], tileW, tileH,
                                            tileTransforms[camTileX + colMap[slot]][mapRow] & 7, slot << 4, bufY);
                                }
                                curTile = upperTiles[camTileX + colMap[slot]][mapRow];
                                if (curTile != 0) {
                                    drawClippedFrame(bufferGraphics, mapImage, tileSrcX[curTile - 1],
                                            tileSrcY[curTile - 1], tileW, tileH,
                                            tileTransforms[camTileX + colMap[slot]][mapRow] >> 3, slot << 4, bufY);
                                }
                            }
                        }
                    }
                    drawnRows++;
                }
                loopCount = rowMap.length;
                bufOffsetY = (bufOffsetY + loopCount + deltaTileY) % loopCount;
                for (int i = 0; i < loopCount; i++) {
                    rowMap[i] = (rowMap[i] - deltaTileY) % loopCount;
                }
                lastCamTileY = camTileY;
            }
        }
    }

    /**
     * Buffer slot holding the given view column, or -1.
     */
    private int tileIndexX(int offset) {
        for (int i = 0; i < colMap.length; i++) {
            if (colMap[i] == offset) {
                return i;
            }
        }
        return -1;
    }

    private int tileIndexY(int offset) {
        for (int i = 0; i < rowMap.length; i++) {
            if (rowMap[i] == offset) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears the buffer and draws both layers for every cell in view from camTileX and camTileY.
     * Example: with 8 sheet tiles per row, tile 10 is read from (16, 16).
     */
    private void redrawMapBuffer() {
        Graphics graphics;
        (graphics = tileBuffer.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, tileBuffer.getWidth(), tileBuffer.getHeight());
        int cols = viewTilesX + 1;
        int rows = viewTilesY + 1;
        for (int col = 0; col < cols; col++) {
            if (camTileX + col >= 0 && camTileX + col < mapCols) {
                for (int row = 0; row < rows; row++) {
                    if (camTileY + row >= 0 && camTileY + row < mapRows) {
                        curTile = lowerTiles[camTileX + col][camTileY + row];
                        dstX = col << 4;
                        dstY = row << 4;
                        if (curTile != 0) {
                            srcTileX = (curTile - 1) % tilesPerRow << 4;
                            srcTileY = (curTile - 1) / tilesPerRow << 4;
                            drawClippedFrame(graphics, mapImage, srcTileX, srcTileY, tileW, tileH,
                                    tileTransforms[camTileX + col][camTileY + row] & 7, dstX, dstY);
                        }
                        curTile = upperTiles[camTileX + col][camTileY + row];
                        if (curTile != 0) {
                            srcTileX = (curTile - 1) % tilesPerRow << 4;
                            srcTileY = (curTile - 1) / tilesPerRow << 4;
                            drawClippedFrame(graphics, mapImage, srcTileX, srcTileY, tileW, tileH,
                                    tileTransforms[camTileX + col][camTileY + row] >> 3, dstX, dstY);
                        }
                    }
                }
            }
        }
        lastCamTileX = camTileX;
        lastCamTileY = camTileY;
    }

    /**
     * Blits the ring buffer so view column 0 lands at offsetX. Example: cameraX -37 gives offsetX
     * -5.
     */
    private void drawMapLayer(Graphics graphics) {
        offsetX = cameraX + (-cameraX >> 4 << 4);
        offsetY = cameraY + (-cameraY >> 4 << 4);
        bufShiftX = bufOffsetX;
        bufShiftY = bufOffsetY;
        if (bufShiftX == 0 && bufShiftY == 0) {
            graphics.setClip(0, 0, screenWidth, viewHeight);
            graphics.drawImage(tileBuffer, offsetX, offsetY, 20);
        } else if (bufShiftY == 0) {
            // Horizontal wrap only. Slots from bufShiftX to the end are drawn first, then slots 0
            // up to bufShiftX follow at splitX. Example: 12 slots, bufShiftX 3 and offsetX -5 give
            // splitX = 9 * 16 - 5 = 139.
            int splitX = (viewTilesX + 1 - bufShiftX << 4) + offsetX;
            graphics.setClip(0, 0, splitX, viewHeight);
            graphics.drawImage(tileBuffer, offsetX - (bufShiftX << 4), offsetY, 20);
            graphics.setClip(splitX, 0, screenWidth - splitX, viewHeight);
            graphics.drawImage(tileBuffer, splitX, offsetY, 20);
        } else if (bufShiftX == 0) {
            int splitY = (viewTilesY + 1 - bufShiftY << 4) + offsetY;
            graphics.setClip(0, 0, screenWidth, splitY);
            graphics.drawImage(tileBuffer, offsetX, offsetY - (bufShiftY << 4), 20);
            graphics.setClip(0, splitY, screenWidth, viewHeight - splitY);
            graphics.drawImage(tileBuffer, offsetX, splitY, 20);
        } else {
            // Both axes wrap, so the buffer is drawn as four clipped quadrants in the same way.
            clipW = (viewTilesX + 1 - bufShiftX << 4) + offsetX;
            clipH = (viewTilesY + 1 - bufShiftY << 4) + offsetY;
            clipX = offsetX - (bufShiftX << 4);
            clipY = offsetY - (bufShiftY << 4);
            graphics.setClip(0, 0, clipW, clipH);
            graphics.drawImage(tileBuffer, clipX, clipY, 20);
            graphics.setClip(clipW, 0, screenWidth - clipW, clipH);
            graphics.drawImage(tileBuffer, clipW, clipY, 20);
            graphics.setClip(0, clipH, clipW, viewHeight - clipH);
            graphics.drawImage(tileBuffer, clipX, clipH, 20);
            graphics.setClip(clipW, clipH, screenWidth - clipW, viewHeight - clipH);
            graphics.drawImage(tileBuffer, clipW, clipH, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws on-screen actors sorted by their bottom edge; foreground actors are collected for a later pass.
    private void drawActors(Graphics graphics) {
        sortMinKey = 0;
        sortMinIdx = 0;
        sortMinVal = 0;
        drawCount = 0;
        sortCount = activeCount;
        currentActor = null;
        sortKeys = null;
        sortIdx = null;
        drawOrder = null;
        sortKeys = new int[sortCount];
        sortIdx = new int[sortCount];
        drawOrder = new int[sortCount];
        int firstPass = 1;
        // The player's key is set before the loop, because only the first outer pass computes keys
        // for the later entries.
        sortKeys[0] = player.posY + player.hitOffY + player.hitH;
        sortIdx[0] = 0;
        for (int i = 0; i < sortCount; i++) {
            currentActor = actors[activeIndex[i]];
            // Foreground actors are collected in active-list order and skipped in the sorted pass
            // below.
            if (currentActor != null && currentActor.layer == 1) {
                drawOrder[drawCount] = i;
                drawCount++;
            }
            if (i < sortCount - 1) {
                sortMinKey = sortKeys[i];
                sortMinVal = sortIdx[i];
                sortMinIdx = i;
                // Selection sort by bottom edge. Actors lower on screen are drawn later and
                // overlap those behind them.
                for (int j = i + 1; j < sortCount; j++) {
                    if (firstPass != 0) {
                        currentActor = actors[activeIndex[j]];
                        if (currentActor == null) {
                            continue;
                        }
                        sortKeys[j] = currentActor.posY + currentActor.hitOffY + currentActor.hitH;
                        sortIdx[j] = j;
                    }
                    if (sortKeys[j] < sortMinKey) {
                        sortMinKey = sortKeys[j];
                        sortMinVal = sortIdx[j];
                        sortMinIdx = j;
                    }
                }
                firstPass = 0;
                sortKeys[sortMinIdx] = sortKeys[i];
                sortKeys[i] = sortMinKey;
                sortIdx[sortMinIdx] = sortIdx[i];
                sortIdx[i] = sortMinVal;
            }
            currentActor = actors[activeIndex[sortIdx[i]]];
            if (currentActor != null && currentActor.layer == 0) {
                currentActor.draw(graphics, cameraX, cameraY);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the layer-1 actors collected by drawActors over the map, actors and special-move
     * overlay.
     */
    private void drawForegroundActors(Graphics graphics) {
        if (drawCount != 0) {
            for (int i = 0; i < drawCount; i++) {
                currentActor = actors[activeIndex[drawOrder[i]]];
                if (currentActor != null) {
                    currentActor.draw(graphics, cameraX, cameraY);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills the bottom 32 px. During dialog (state 12) it builds a box from sayImg: corners by
     * flipping one 32 x 16 piece and (screenWidth - 64) / 16 + 1 middle tiles, eight for a 176-px
     * screen. Otherwise it draws the hp and rage bars and the weapon icon.
     */
    private void drawHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 32, screenWidth, 32);
        if (state == 12) {
            graphics.drawImage(sayImg, 0, screenHeight - 32, 20);
            drawClippedFrame(graphics, sayImg, 0, 0, 32, 16, 1, 0, screenHeight - 16);
            int middleTiles = (screenWidth - 64 >> 4) + 1;
            for (int i = 0; i < middleTiles; i++) {
                drawClippedFrame(graphics, sayImg, 16, 0, 16, 16, 0, 32 + (i << 4), screenHeight - 32);
                drawClippedFrame(graphics, sayImg, 16, 0, 16, 16, 1, 32 + (i << 4), screenHeight - 16);
            }
            drawClippedFrame(graphics, sayImg, 0, 0, 32, 16, 2, screenWidth - 32, screenHeight - 32);
            drawClippedFrame(graphics, sayImg, 0, 0, 32, 16, 3, screenWidth - 32, screenHeight - 16);
            if (headImg != null) {
                if (frameTick <= 3) {
                    // The portrait grows over frames 0-3 through a clip inset of 12, 8, 4 and 0
                    // px.
                    int inset = (3 - frameTick) * 4;
                    graphics.setClip(screenWidth - 26 + inset, screenHeight - 58 + inset, 26 - (inset << 1),
                            26 - (inset << 1));
                }
                graphics.drawImage(headImg, screenWidth - 26, screenHeight - 58, 20);
            }
            return;
        }
        // Bars are up to 84 px: hp 30 of 120 is 21 px. Hp shows yellow and flashes red on even
        // frames below a quarter. Rage shows blue and flashes green on odd frames at 25 or more,
        // enough for key 1's special.
        int hpWidth = player.hp * 84 / player.maxHp;
        int rageWidth = player.rage * 84 / player.maxRage;
        graphics.setColor(16776960);
        if (player.hp < player.maxHp >> 2 && (frameTick & 1) == 0) {
            graphics.setColor(16711680);
        }
        graphics.fillRect(37, screenHeight - 21, hpWidth, 3);
        graphics.setColor(255);
        graphics.fillRect(37, screenHeight - 14, rageWidth, 3);
        if ((frameTick & 1) != 0) {
            graphics.setColor(65280);
            if (player.rage >= 25) {
                graphics.fillRect(37, screenHeight - 14, rageWidth, 3);
            }
        }
        graphics.drawImage(hmImg, 32, screenHeight - 32, 20);
        drawImageAt(graphics, hmImg, 32, screenHeight - 16, 1);
        drawFrameFromSheet(graphics, iconImg, 0, screenHeight - 32, 1, 32, 32, 0);
        drawFrameFromSheet(graphics, wpImg, 1, screenHeight - 29, weaponLevel, 26, 26, 0);
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (state) {
            case 11:
            case 12:
            case 15:
            case 16:
            case 18:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 51:
                // Draw order, so menus always sit on top: map, background effects, actors,
                // foreground actors and effects, HUD, then the state's menu.
                try {
                    // Map and actors are drawn only after loadLevelData has set the tile sizes.
                    if (tileW != 0 && tileH != 0) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        updateMapView();
                        drawMapLayer(graphics);
                        for (int i = 0; i < 20; i++) {
                            if (effects[i] != null && !effects[i].foreground) {
                                effects[i].draw(graphics, cameraX, cameraY);
                            }
                        }
                        drawActors(graphics);
                        int goalIcon = -1;
                        int goalCount = 0;
                        // Goal counter chosen by goalType: 11, 32 and 42 show the script variables
                        // "door", "box" and "flag" next to icons 2, 0 and 1 of flagImg.
                        if (goalType == 11) {
                            goalIcon = 2;
                            goalCount = getVarValue("door");
                        } else if (goalType == 32) {
                            goalIcon = 0;
                            goalCount = getVarValue("box");
                        } else if (goalType == 42) {
                            goalIcon = 1;
                            goalCount = getVarValue("flag");
                        }
                        if (goalIcon != -1) {
                            drawFrameFromSheet(graphics, flagImg, 5, 5, goalIcon, 18, 18, 0);
                            drawDigitString(graphics, numImg, "" + goalCount, 23, 8, 12, 0);
                        }
                        // Special overlay. Type 1 flashes the screen white and black each frame
                        // behind the player. Type 2 stays black and draws a white line of
                        // (animTick - 3)^2 * 20 px from tick 3 (0, 20, 80, 180 px), then turns
                        // white at tick 7.
                        if (state == 51) {
                            switch (player.specialType) {
                                case 1:
                                    if ((animTick & 1) == 0) {
                                        graphics.setColor(16777215);
                                    } else {
                                        graphics.setColor(0);
                                    }
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    player.draw(graphics, cameraX, cameraY);
                                    break;
                                case 2:
                                    if (animTick < 7) {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, screenWidth, viewHeight);
                                        if (animTick > 2) {
                                            graphics.setColor(16777215);
                                            int lineLength = (animTick - 3) * (animTick - 3) * 20;
                                            graphics.drawLine(0, viewHeight >> 1, lineLength, viewHeight >> 1);
                                        }
                                        player.draw(graphics, cameraX, cameraY);
                                        break;
                                    }
                                    graphics.setColor(16777215);
                                    graphics.fillRect(0, 0, screenWidth, viewHeight);
                                    player.draw(graphics, cameraX, cameraY);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    drawForegroundActors(graphics);
                    for (int i = 0; i < 20; i++) {
                        if (effects[i] != null && effects[i].foreground) {
                            effects[i].draw(graphics, cameraX, cameraY);
                        }
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawHud(graphics);
                    switch (state) {
                        case 12:
                            // One dialog line at a time. The adImg arrow is drawn flipped at the
                            // top when earlier lines exist and upright at the bottom when more
                            // follow.
                            if (frameTick > 3) {
                                int height = font.getHeight();
                                int top = screenHeight - 32 + (32 - height >> 1);
                                for (int i = 0; i < 1; i++) {
                                    if (dialogLineIdx + i < dialogLines.length) {
                                        graphics.setColor(16777215);
                                        graphics.drawString(dialogLines[dialogLineIdx + i], 8, top + height * i, 20);
                                    }
                                }
                                if (dialogLineIdx > 0) {
                                    drawImageAt(graphics, adImg, screenWidth - adImg.getWidth() >> 1,
                                            screenHeight - 32, 1);
                                }
                                if (dialogLineIdx + 1 < dialogLines.length) {
                                    drawImageAt(graphics, adImg, screenWidth - adImg.getWidth() >> 1,
                                            screenHeight - adImg.getHeight(), 0);
                                }
                            }
                            break;
                        case 31:
                            if (pauseMenu != null) {
                                pauseMenu.draw(graphics);
                            }
                            break;
                        case 32:
                            if (itemMenu != null) {
                                itemMenu.draw(graphics);
                            }
                            break;
                        case 35:
                            if (weaponMenu != null) {
                                weaponMenu.draw(graphics);
                            }
                            break;
                        case 36:
                            if (tutorialMenu != null) {
                                tutorialMenu.draw(graphics);
                            }
                            break;
                        case 37:
                            if (shopMenu != null) {
                                shopMenu.draw(graphics);
                            }
                            break;
                        case 38:
                            if (reviveMenu != null) {
                                reviveMenu.draw(graphics);
                            }
                            break;
                        case 39:
                            if (extraMenu != null) {
                                extraMenu.draw(graphics);
                            }
                            break;
                        case 40:
                            if (guideMenu != null) {
                                guideMenu.draw(graphics);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 13:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Example: 6 of 24 lines read gives 25% and a 6-px fill; the icon's second frame
                // shows upward from y 66 as the fill grows.
                if (lineCount != 0) {
                    int iconX = screenWidth - 32 >> 1;
                    int percent = 100 * scriptLineIdx / lineCount;
                    int fill = scriptLineIdx * 24 / lineCount;
                    drawFrameFromSheet(graphics, iconImg, iconX, 38, 0, 32, 32, 0);
                    drawClippedFrame(graphics, iconImg, 32, 28 - fill, 32, fill + 4, 0, iconX, 66 - fill);
                    graphics.setColor(16777215);
                    String text = "\u8f7d\u5165\u4e2d... " + percent + "%";
                    graphics.drawString(text, screenWidth - font.stringWidth(text) >> 1, 90, 20);
                }
                break;
            case 14:
                if (textBox != null) {
                    textBox.draw(graphics);
                }
                break;
            case 17:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (messageBox != null) {
                    messageBox.draw(graphics);
                }
                break;
            case 33:
            case 34:
            case 102:
            case 103:
            case 105:
            case 106:
            case 110:
                if (menuBg != null) {
                    graphics.drawImage(menuBg, 0, 0, 20);
                }
                switch (state) {
                    case 33:
                        if (infoMenu != null) {
                            infoMenu.draw(graphics);
                        }
                        break;
                    case 34:
                        if (optionMenu != null) {
                            optionMenu.draw(graphics);
                            // Offset that right-aligns the second label inside the widget.
                            int secondX = optionMenu.width - font.stringWidth(toggleItems[0]) - optionMenu.padX;
                            if (optionMenu.mode == 0) {
                                if (saveFlags[0] == 1) {
                                    graphics.setColor(0);
                                    graphics.drawString(toggleItems[0], optionMenu.x + optionMenu.padX,
                                            optionMenu.y + optionMenu.padY + (optionMenu.height >> 1), 20);
                                    drawOutlinedText(graphics, toggleItems[1], optionMenu.x + optionMenu.padX + secondX,
                                            optionMenu.y + optionMenu.padY + (optionMenu.height >> 1), 0, 65280);
                                } else {
                                    drawOutlinedText(graphics, toggleItems[0], optionMenu.x + optionMenu.padX,
                                            optionMenu.y + optionMenu.padY + (optionMenu.height >> 1), 0, 65280);
                                    graphics.setColor(0);
                                    graphics.drawString(toggleItems[1], optionMenu.x + optionMenu.padX + secondX,
                                            optionMenu.y + optionMenu.padY + (optionMenu.height >> 1), 20);
                                }
                            }
                        }
                        break;
                    case 102:
                        if (mbgImg != null) {
                            // The clip grows 2 px per frame from 22 and reaches 100 at frame 39,
                            // about 3 s at 80 ms, when paint itself creates the title menu and
                            // moves to state 103. Each of the four 25-px rows shows the band and
                            // one quarter of mwImg.
                            int revealed = 22 + (frameTick << 1);
                            int wordX = mbgImg.getWidth() - mwImg.getWidth() >> 1;
                            int wordY = 25 - (mwImg.getHeight() >> 2) >> 1;
                            if (revealed < 100) {
                                graphics.setClip(2, 0, 88, revealed);
                                for (int i = 0; i < 4; i++) {
                                    graphics.clipRect(2, 25 * i, mbgImg.getWidth(), 25);
                                    graphics.drawImage(mbgImg, 2, 25 * i, 20);
                                    graphics.clipRect(2 + wordX, 25 * i + wordY, mwImg.getWidth(),
                                            mwImg.getHeight() >> 2);
                                    graphics.drawImage(mwImg, 2 + wordX, 25 * i + wordY - (mwImg.getHeight() >> 2) * i,
                                            20);
                                    graphics.setClip(2, 0, 88, revealed);
                                }
                                // A shrinking edge band, 22 px at the start and 0 at the end,
                                // drawn from a source row that alternates each frame.
                                int edge = (100 - revealed) * 22 / 78;
                                graphics.clipRect(2, revealed - edge, 88, edge);
                                graphics.drawImage(mbgImg, 2, revealed - edge - 25 - 22 * (frameTick & 1), 20);
                            } else {
                                graphics.setClip(2, 0, 88, 100);
                                for (int i = 0; i < 4; i++) {
                                    graphics.clipRect(2, 25 * i, mbgImg.getWidth(), 25);
                                    graphics.drawImage(mbgImg, 2, 25 * i, 20);
                                    graphics.setClip(2, 0, 88, 100);
                                    graphics.clipRect(2 + wordX, 25 * i + wordY, mwImg.getWidth(),
                                            mwImg.getHeight() >> 2);
                                    graphics.drawImage(mwImg, 2 + wordX, 25 * i + wordY - (mwImg.getHeight() >> 2) * i,
                                            20);
                                    graphics.setClip(2, 0, 88, 100);
                                }
                                titleMenu = new MenuWidget(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
                                state = 103;
                            }
                        }
                        break;
                    case 103:
                        if (titleMenu != null) {
                            graphics.setClip(2, 0, 88, 100);
                            int wordX = mbgImg.getWidth() - mwImg.getWidth() >> 1;
                            int wordY = 25 - (mwImg.getHeight() >> 2) >> 1;
                            for (int i = 0; i < 4; i++) {
                                graphics.clipRect(2, 25 * i, mbgImg.getWidth(), 25);
                                graphics.drawImage(mbgImg, 2, 25 * i, 20);
                                graphics.setClip(2, 0, 88, 100);
                                graphics.clipRect(2 + wordX, 25 * i + wordY, mwImg.getWidth(), mwImg.getHeight() >> 2);
                                graphics.drawImage(mwImg, 2 + wordX, 25 * i + wordY - (mwImg.getHeight() >> 2) * i, 20);
                                graphics.setClip(2, 0, 88, 100);
                            }
                            // Markers at both ends of the 25-px row at cursorIdx.
                            int markerY = 25 - mbImg.getHeight() >> 1;
                            drawFrameFromSheet(graphics, mbImg, 7, 25 * cursorIdx + markerY, 0, 7, 18, 0);
                            drawFrameFromSheet(graphics, mbImg, 2 + mbgImg.getWidth() - 5 - 7, 25 * cursorIdx + markerY,
                                    1, 7, 18, 0);
                        }
                        break;
                    case 105:
                        if (startMenu != null) {
                            startMenu.draw(graphics);
                        }
                        break;
                    case 106:
                        if (chapterMenu != null) {
                            chapterMenu.draw(graphics);
                        }
                        break;
                    case 110:
                        if (buyStageMenu != null) {
                            buyStageMenu.draw(graphics);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (menuFrame != null) {
                    drawNinePatch(graphics, menuFrame, 20, 20, screenWidth - 40, screenHeight - 40, true, 0);
                }
                graphics.setColor(16567206);
                graphics.drawString("\u6e38\u620f\u6682\u505c",
                        screenWidth - font.stringWidth("\u6e38\u620f\u6682\u505c") >> 1, (screenHeight >> 1) - 20, 20);
                graphics.drawString("\u53f3\u8f6f\u952e\u8fd4\u56de",
                        screenWidth - font.stringWidth("\u53f3\u8f6f\u952e\u8fd4\u56de") >> 1, screenHeight >> 1, 20);
                break;
            case 100:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImg != null) {
                    graphics.drawImage(splashImg, screenWidth / 2, screenHeight / 2, 3);
                }
                break;
            case 104:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                popupMenu.draw(graphics);
                break;
            case 107:
            case 108:
                graphics.setColor(MenuWidget.BOX_COLOR);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                messageBox.draw(graphics);
                break;
            default:
                break;
        }
        // Top banner drawn over the state's screen: one fixed message in the shop while its first
        // entry is selected, another in states 39 and 40, and a third in states 110, 37 and 38.
        if (state == 37 && shopMenu.getSelected() == 0) {
            graphics.setClip(0, 0, screenWidth, font.getHeight() + 4);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, font.getHeight() + 4);
            graphics.setColor(16777215);
            graphics.drawString("\u672c\u529f\u80fd\u514d\u8d39",
                    screenWidth - font.stringWidth("\u672c\u529f\u80fd\u514d\u8d39") >> 1, 2, 20);
        } else if (state != 110 && state != 37 && state != 38) {
            if (state == 39 || state == 40) {
                graphics.setClip(0, 0, screenWidth, font.getHeight() + 4);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, font.getHeight() + 4);
                graphics.setColor(16777215);
                graphics.drawString("\u6b64\u529f\u80fd\u6682\u672a\u5f00\u653e",
                        screenWidth - font.stringWidth("\u6b64\u529f\u80fd\u6682\u672a\u5f00\u653e") >> 1, 2, 20);
            }
        } else {
            graphics.setClip(0, 0, screenWidth, font.getHeight() + 4);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, font.getHeight() + 4);
            graphics.setColor(16777215);
            graphics.drawString("\u77ed\u4fe11.5\u5143/\u6761",
                    screenWidth - font.stringWidth("\u77ed\u4fe11.5\u5143/\u6761") >> 1, 2, 20);
        }
        System.out.println("" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Moves the player one step. The facing changes only in steerable actions, so pushes during an
     * attack do not turn the player.
     */
    private void tryMovePlayer(int direction) {
        if (player.speed == 0) {
            return;
        }
        if (Actor.steerableStates[player.action]) {
            player.setDirection(direction);
        }
        int tile = tileIndexAt(player.posX + player.hitOffX + player.hitW / 2, player.posY + player.hitOffY + player.hitH / 2);
        int scriptIndex;
        // Runs a tile's script when the player's center enters a different tile while no script is
        // running. The lines are appended and mode 3 starts them.
        if ((scriptIndex = findTileScript(tile)) != -1 && lastTile != tile && mode == 5) {
            loadCommandFile(stagePak, "/" + tileScripts[scriptIndex]);
            mode = 3;
        }
        lastTile = tile;
        if (direction <= 4) {
            player.moveDirection = direction;
            // When the step is free the camera or the player moves. Otherwise the player goes idle
            // and the dash ends.
            if (canPassActor(player)) {
                moveCameraDir(direction);
                return;
            }
            player.setAction(1);
            dashing = false;
        }
    }

    /**
     * Tests the position one speed step ahead. Actors with movable 0 never pass, and layer-1
     * actors pass everything. A dead mover ignores other actors.
     */
    private boolean canPassActor(Actor actor) {
        if (actor.movable == 0) {
            return false;
        }
        if (actor.layer == 1) {
            return true;
        }
        blockedByTerrain = false;
        targetId = -1;
        int nextX = actor.posX + actor.hitOffX;
        int nextY = actor.posY + actor.hitOffY;
        switch (actor.direction) {
            case 1:
                nextY += actor.speed;
                break;
            case 2:
                nextX -= actor.speed;
                break;
            case 3:
                nextY -= actor.speed;
                break;
            case 4:
                nextX += actor.speed;
                break;
            default:
                break;
        }
        // The box must stay inside the map, with at least 25 px at the top. Leaving it returns
        // false without setting blockedByTerrain.
        if (nextX >= 0 && nextY >= 25 && nextX + actor.hitW < mapCols * tileW && nextY + actor.hitH < mapRows * tileH) {
            if (!isTileWalkable(tileIndexAt(nextX, nextY))) {
                blockedByTerrain = true;
                return false;
            }
            if (!isTileWalkable(tileIndexAt(nextX + actor.hitW, nextY))) {
                blockedByTerrain = true;
                return false;
            }
            if (!isTileWalkable(tileIndexAt(nextX + actor.hitW, nextY + actor.hitH))) {
                blockedByTerrain = true;
                return false;
            }
            if (!isTileWalkable(tileIndexAt(nextX, nextY + actor.hitH))) {
                blockedByTerrain = true;
                return false;
            }
            // Midpoints are probed when the box is at least a tile wide or tall, so no tile fits
            // between probes. Example: hitW 20 with 16-px tiles probes x, x + 10 and x + 20.
            if (actor.hitW >= tileW) {
                if (!isTileWalkable(tileIndexAt(nextX + actor.hitW / 2, nextY))) {
                    blockedByTerrain = true;
                    return false;
                }
                if (!isTileWalkable(tileIndexAt(nextX + actor.hitW / 2, nextY + actor.hitH))) {
                    blockedByTerrain = true;
                    return false;
                }
            }
            if (actor.hitH >= tileH) {
                if (!isTileWalkable(tileIndexAt(nextX, nextY + actor.hitH / 2))) {
                    blockedByTerrain = true;
                    return false;
                }
                if (!isTileWalkable(tileIndexAt(nextX + actor.hitW, nextY + actor.hitH / 2))) {
                    blockedByTerrain = true;
                    return false;
                }
            }
            if (actor.hitW >= tileW && actor.hitH >= tileH
                    && !isTileWalkable(tileIndexAt(nextX + actor.hitW / 2, nextY + actor.hitH / 2))) {
                blockedByTerrain = true;
                return false;
            }
            // Only active actors are checked. Centers must be within 4 tiles on both axes before
            // the rectangle test.
            for (int i = 0; i < activeCount; i++) {
                Actor other;
                if ((other = actors[activeIndex[i]]) != null && other.layer != 1) {
                    int tilesX = Math.abs(other.posX + other.hitOffX + (other.hitW >> 1) - actor.posX - actor.hitOffX
                            - (actor.hitW >> 1)) >> 4;
                    int tilesY = Math.abs(other.posY + other.hitOffY + (other.hitH >> 1) - actor.posY - actor.hitOffY
                            - (actor.hitH >> 1)) >> 4;
                    if (other.id != actor.id && tilesX < 4 && tilesY < 4
                            && rectsOverlap(other.posX + other.hitOffX, other.posY + other.hitOffY, other.hitW,
                                    other.hitH, nextX, nextY, actor.hitW, actor.hitH)
                            && actor.hp > 0) {
                        // A faction-0 mover that touches the player (active entry 0) is blocked
                        // and may start its own talk script while no script is running. It passes
                        // through category-101 actors.
                        if (actor.faction == 0) {
                            if (i == 0) {
                                targetId = actor.id;
                                if (actor.talkOnTouch == 1 && mode == 5) {
                                    if (player.hp > 0) {
                                        loadCommandFile(stagePak, actor.talkScript);
                                    }
                                    mode = 3;
                                }
                            } else if (other.category == 101) {
                                continue;
                            }
                        } else if (actor.faction == 1) {
                            targetId = activeIndex[i];
                            Actor touched;
                            if ((touched = actors[targetId]) != null) {
                                if (touched.talkOnTouch == 1 && mode == 5) {
                                    if (player.hp > 0) {
                                        loadCommandFile(stagePak, touched.talkScript);
                                    }
                                    mode = 3;
                                }
                                if (touched.category == 101) {
                                    if (touched.hp != 0) {
                                        healPlayer(touched.hp);
                                    }
                                    addRage(touched.rage);
                                    removeActor(touched.id);
                                    continue;
                                }
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Placement test for spawning. The whole frame must lie inside the map, the hitbox probes must
     * be walkable, and it must not overlap any actor in slots 0..actorCount, on screen or not.
     */
    private boolean canPlaceActor(Actor actor) {
        int boxX = actor.posX + actor.hitOffX;
        int boxY = actor.posY + actor.hitOffY;
        byte frameOffX = actor.frameOffX[actor.frameIndex];
        int frameX = actor.posX + frameOffX;
        int frameY = actor.posY + actor.frameOffY[actor.frameIndex];
        if (frameX >= 0 && frameY >= 0 && frameX + actor.frameW[actor.frameIndex] < mapCols * tileW
                && frameY + actor.frameH[actor.frameIndex] < mapRows * tileH) {
            if (!isTileWalkable(tileIndexAt(boxX, boxY))) {
                return false;
            }
            if (!isTileWalkable(tileIndexAt(boxX + actor.hitW, boxY))) {
                return false;
            }
            if (!isTileWalkable(tileIndexAt(boxX + actor.hitW, boxY + actor.hitH))) {
                return false;
            }
            if (!isTileWalkable(tileIndexAt(boxX, boxY + actor.hitH))) {
                return false;
            }
            if (actor.hitW >= tileW) {
                if (!isTileWalkable(tileIndexAt(boxX + actor.hitW / 2, boxY))) {
                    return false;
                }
                if (!isTileWalkable(tileIndexAt(boxX + actor.hitW / 2, boxY + actor.hitH))) {
                    return false;
                }
            }
            if (actor.hitH >= tileH) {
                if (!isTileWalkable(tileIndexAt(boxX, boxY + actor.hitH / 2))) {
                    return false;
                }
                if (!isTileWalkable(tileIndexAt(boxX + actor.hitW, boxY + actor.hitH / 2))) {
                    return false;
                }
            }
            if (actor.hitW >= tileW && actor.hitH >= tileH
                    && !isTileWalkable(tileIndexAt(boxX + actor.hitW / 2, boxY + actor.hitH / 2))) {
                return false;
            }
            for (int i = 0; i <= actorCount; i++) {
                Actor other;
                if ((other = actors[i]) != null) {
                    int tilesX = Math.abs(other.posX + other.hitOffX - actor.posX - actor.hitOffX) / tileW;
                    int tilesY = Math.abs(other.posY + other.hitOffY - actor.posY - actor.hitOffY) / tileH;
                    if (other.id != actor.id && tilesX < 4 && tilesY < 4
                            && rectsOverlap(other.posX + other.hitOffX, other.posY + other.hitOffY, other.hitW,
                                    other.hitH, boxX, boxY, actor.hitW, actor.hitH)
                            && actor.hp > 0) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gives a chance-percent chance of a random direction from 1 to 4. Dying actors do not turn.
     */
    private static void tryTurnActor(Actor actor, int chance) {
        if (actor.action == 12) {
            return;
        }
        if (Math.abs(random.nextInt()) % 100 < chance) {
            actor.setDirection(Math.abs(random.nextInt() % 4) + 1);
        }
    }

    /**
     * Moves one speed step and sets action 0. Only actors with movable equal to 1 move here.
     */
    private static void stepActor(Actor actor) {
        if (actor.movable == 1) {
            actor.setAction(0);
            switch (actor.direction) {
                case 1:
                    actor.posY += actor.speed;
                    break;
                case 2:
                    actor.posX -= actor.speed;
                    return;
                case 3:
                    actor.posY -= actor.speed;
                    return;
                case 4:
                    actor.posX += actor.speed;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the raw map bytes rather than the abs() copies in lowerTiles and upperTiles. After the
     * 4-byte header each tile has two bytes, so tile t sits at offsets 2t+4 and 2t+5; for example,
     * tile 10 reads bytes 24 and 25. A zero lower-layer byte blocks, and so does a negative byte in any
     * of the first blockLevel layers. An index outside the data also counts as blocked.
     */
    private boolean isTileWalkable(int tile) {
        try {
            if (mapData[tile * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < blockLevel; i++) {
                if (mapData[tile * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Row-major tile index. Example: 16-px tiles and 30 columns put (40, 35) at 2 * 30 + 2 = 62.
     */
    private int tileIndexAt(int x, int y) {
        return y / tileH * mapCols + x / tileW;
    }

    /**
     * Tests the current frame rectangle against the view in world coordinates (-cameraX,
     * -cameraY). Types 5 and 14 use a larger box, 18 px further left, 48 px higher and 26 px
     * wider, so their tops count too.
     */
    private static boolean isActorOnScreen(Actor actor) {
        int frame = actor.frameIndex;
        byte frameOffX = actor.frameOffX[frame];
        int extraX = 0;
        int extraY = 0;
        int extraW = 0;
        int extraH = 0;
        switch (actor.type) {
            case 5:
            case 14:
                extraX = -18;
                extraY = -48;
                extraW = 26;
                extraH = 48;
                break;
            default:
                break;
        }
        if (rectsOverlap(-cameraX, -cameraY, screenWidth, viewHeight, actor.posX + frameOffX + extraX,
                actor.posY + actor.frameOffY[frame] + extraY, actor.frameW[frame] + extraW,
                actor.frameH[frame] + extraH)) {
            return true;
        }
        return false;
    }

    /**
     * True once the player's on-screen hitbox center has reached the middle of the view in the
     * given direction. Only then does moveCameraDir scroll.
     */
    private static boolean isPastViewCenter(int direction) {
        int centerX = player.screenX + player.hitOffX + player.hitW / 2;
        int centerY = player.screenY + player.hitOffY + (player.hitH - player.hurtH[player.frameIndex]) / 2;
        int halfW = screenWidth / 2;
        int halfH = viewHeight / 2;
        if (direction == 4) {
            if (centerX < halfW) {
                return false;
            }
            return true;
        }
        if (direction == 2) {
            if (centerX > halfW) {
                return false;
            }
            return true;
        }
        if (direction == 1) {
            if (centerY < halfH) {
                return false;
            }
            return true;
        }
        if (direction == 3) {
            if (centerY > halfH) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Moves the camera against the player's motion and returns false at the map edge. A vertical
     * step is halved when moveDirection is above 4. Example: 40 rows of 16 px and viewHeight 176
     * limit cameraY to -464.
     */
    private boolean shiftCameraBy(int direction, int amount) {
        int verticalAmount = amount;
        if (player.moveDirection > 4) {
            verticalAmount = amount / 2;
        }
        switch (direction) {
            case 1:
                if (cameraY - verticalAmount >= viewHeight - mapRows * tileH) {
                    cameraY -= verticalAmount;
                    return true;
                }
                return false;
            case 2:
                if (cameraX + amount <= 0) {
                    cameraX += amount;
                    return true;
                }
                return false;
            case 3:
                if (cameraY + verticalAmount <= 0) {
                    cameraY += verticalAmount;
                    return true;
                }
                return false;
            case 4:
                if (cameraX - amount >= screenWidth - mapCols * tileW) {
                    cameraX -= amount;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Sets the walk action, then scrolls the camera while the player is past center and the map
     * can scroll. Otherwise the player moves within the screen rectangle.
     */
    private void moveCameraDir(int direction) {
        player.setAction(2);
        if (isPastViewCenter(direction)) {
            if (shiftCameraBy(direction, player.speed)) {
                player.advance(direction);
                return;
            }
            player.moveWithin(direction, 0, 0, screenWidth, viewHeight);
            return;
        }
        player.moveWithin(direction, 0, 0, screenWidth, viewHeight);
    }

    /**
     * Script command '0'. Resets the camera and the player, then repeats whole-tile moves right
     * tileX times and down tileY times at tile-sized speed, so camera and player end where normal
     * walking would leave them. Example: tileX 5 is 5 moves.
     */
    private void centerCameraOn(int tileX, int tileY) {
        mode = 4;
        cameraY = 0;
        cameraX = 0;
        player.resetPosition();
        player.moveDirection = 1;
        int speed = player.speed;
        player.speed = tileW;
        for (int i = 0; i < tileX * tileW; i += player.speed) {
            moveCameraDir(4);
        }
        player.speed = tileH;
        for (int i = 0; i < tileY * tileH; i += player.speed) {
            moveCameraDir(1);
        }
        player.speed = speed;
        mode = 3;
    }

    private void startScriptedMove(int actorIdx, int direction, int tiles) {
        walkerIdx = actorIdx;
        walkDirection = direction;
        moveStep = 0;
        Actor actor;
        if ((actor = actors[walkerIdx]) == null) {
            return;
        }
        actor.setDirection(direction);
        // run allows steps 0 to moveSteps, so this gives tiles * tileW / baseSpeed steps.
        moveSteps = tiles * tileW / actor.baseSpeed - 1;
        moving = true;
        mode = 4;
    }

    /**
     * Shows a dialog line for speaker index speaker, 0-13, with a name prefix and the portrait
     * "/head<speaker>.png", or "/head.png" if that is missing. The script is held until the dialog
     * is read.
     */
    private void showHeadDialog(int speaker, String text) {
        dialogLineIdx = 0;
        dialogPrefix = (new String[]{"\u8d75\u4e91: ", "\u5218\u5907: ", "\u674e\u5178: ", "\u66f9\u64cd: ",
                "\u8bf8\u845b\u4eae: ", "\u7cdc\u592b\u4eba: ", "\u66f9\u4ec1: ", "\u5f20\u98de: ",
                "\u5415\u5e03\u4e4b\u9b42: ", "\u963f\u6597: ", "\u590f\u4faf\u6069: ", "\u968f\u4ece: ",
                "\u66f9\u519b\u5c0f\u5352: ", "\u90e8\u4e0b\u519b\u58eb: "})[speaker];
        headImg = null;
        reportMemory();
        headImg = corePak.loadImage("/head" + speaker + ".png");
        if (headImg == null) {
            headImg = corePak.loadImage("/head.png");
        }
        dialogLines = wrapText(dialogPrefix + text, screenWidth - 20);
        frameTick = 0;
        savedState = state;
        state = 12;
        mode = 4;
    }

    /**
     * A text box that also holds the script. Closing it sets mode back to 3.
     */
    private void showTimedText(String text, int duration, boolean blankLine) {
        showTextBox(text, duration, blankLine);
        mode = 4;
        textPending = true;
    }

    /**
     * Up to three rows are visible. blankLine adds an empty first line and makes the box closable.
     */
    private void showTextBox(String text, int duration, boolean blankLine) {
        textDuration = duration;
        if (blankLine) {
            text = "\n" + text;
        }
        textLines = wrapText(text, screenWidth - 40);
        int rows;
        if ((rows = textLines.length) > 3) {
            rows = 3;
        }
        textBox = new MenuWidget(textLines, menuFrame, 0, 0, rows, screenWidth - 35, 26);
        textBox.enabled = false;
        textBox.closable = blankLine;
        textBox.measure();
        textBox.arrange();
        textBox.setPadding(2, 5);
        textBox.align = 2;
        textBox.setBordered(true);
        savedState = state;
        state = 14;
        textPending = false;
    }

    /**
     * Closes the music player and drops stage data, actors, the player and the caches before the
     * title reloads.
     */
    private void releaseGame() {
        if (bgMusic != null) {
            bgMusic.close();
            bgMusic = null;
        }
        mapImage = null;
        mapData = null;
        tileScripts = null;
        actors = null;
        player = null;
        currentActor = null;
        clearImageCache();
        reportMemory();
    }

    /**
     * Saves the records, releases the game and reloads the title, which leaves state at 102.
     */
    private void resetGame() {
        state = 109;
        saveRecords();
        frameTick = 0;
        totalTicks = 0L;
        releaseGame();
        loadMenuImages();
    }

    /**
     * True when the attacker's current frame attacks and one of its boxes overlaps the target's
     * hurt box. Part ids are 1-based, and 0 marks an unused part. A frame with no parts uses its
     * single attack box.
     */
    private static boolean isHitting(Actor attacker, Actor target) {
        int frame = attacker.frameIndex;
        int targetFrame = target.frameIndex;
        if (attacker.frameAttacks[frame]) {
            byte targetOffX = target.hurtX[targetFrame];
            if (attacker.hitPartCount[frame] > 0) {
                for (int i = 0; i < attacker.hitPartCount[frame]; i++) {
                    int part;
                    if ((part = attacker.hitPartIds[frame][i] - 1) >= 0) {
                        byte partOffX = attacker.hitPartX[frame][i];
                        if (rectsOverlap(target.posX + targetOffX, target.posY + target.hurtY[targetFrame],
                                target.hurtW[targetFrame], target.hurtH[targetFrame], attacker.posX + partOffX,
                                attacker.posY + attacker.hitPartY[frame][i], attacker.partW[part],
                                attacker.partH[part])) {
                            return true;
                        }
                    }
                }
            } else {
                byte attackOffX = attacker.attackX[frame];
                if (rectsOverlap(target.posX + targetOffX, target.posY + target.hurtY[targetFrame],
                        target.hurtW[targetFrame], target.hurtH[targetFrame], attacker.posX + attackOffX,
                        attacker.posY + attacker.attackY[frame], attacker.attackW[frame], attacker.attackH[frame])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Player damage by attack action: 3 for action 3, 5 for 4 and 12 for 5, plus the weapon bonus.
     * Action 13 adds 5. Example: weapon level 2 (+12) and action 4 give 17, or 22 during action
     * 13.
     */
    private void updateActors() {
        int damage = 0;
        switch (player.attackAction) {
            case 3:
                damage = 3 + (weaponAttack - player.attack);
                break;
            case 4:
                damage = 5 + (weaponAttack - player.attack);
                break;
            case 5:
                damage = 12 + (weaponAttack - player.attack);
                break;
            default:
                break;
        }
        if (player.action == 13) {
            damage += 5;
        }
        for (int i = 1; i < activeCount; i++) {
            currentActor = actors[activeIndex[i]];
            if (currentActor != null && currentActor.faction == 0) {
                // An enemy hit pushes the player one step away at the enemy's base speed. The
                // facing is restored afterward.
                if (player.action != 12 && Actor.activeStates[currentActor.action] && isHitting(currentActor, player)) {
                    player.speed = currentActor.baseSpeed;
                    byte oldDirection = player.direction;
                    tryMovePlayer(getDirectionTo(player, currentActor));
                    player.setDirection(oldDirection);
                    player.speed = player.baseSpeed;
                    applyPlayerDamage(currentActor.attack, currentActor);
                    if (player.hp <= 0) {
                        lastTargetId = currentActor.id;
                    }
                }
                if (currentActor.action != 12) {
                    if (currentActor.hittable == 1) {
                        // The spin attack (action 5) kills minor enemies outright, but only in
                        // specialPhase 2.
                        if (player.action == 5 && player.specialPhase != 0 && currentActor.category < 100
                                && currentActor.rank < 10) {
                            if ((currentActor.action != 9 || currentActor.statusEffect != 3)
                                    && isHitting(player, currentActor) && currentActor.hp > 0
                                    && player.specialPhase == 2) {
                                applyActorDamage(currentActor, currentActor.maxHp, 0);
                            }
                        } else if (Actor.activeStates[currentActor.action]) {
                            // Category-100 objects count hits. Types 5 and 14 spawn a leaf effect
                            // and, once hitCount passes 5 on the first drop or 30 afterward, an
                            // item effect.
                            if (currentActor.category == 100) {
                                if (isHitting(player, currentActor)) {
                                    currentActor.hitCount++;
                                    if (currentActor.action != 8) {
                                        currentActor.setAction(8);
                                        if (currentActor.type == 5 || currentActor.type == 14) {
                                            addEffect(new Effect(currentActor, 0, leafImg,
                                                    currentActor.posX + currentActor.hitOffX - 25,
                                                    currentActor.posY + currentActor.hitOffY + currentActor.hitH - 40,
                                                    5, 4));
                                            int dropHits = 30;
                                            if (!currentActor.dropped) {
                                                dropHits = 5;
                                            }
                                            if (currentActor.hitCount > dropHits) {
                                                currentActor.dropped = true;
                                                currentActor.hitCount = 0;
                                                addEffect(new Effect(currentActor, 1, aplImg,
                                                        currentActor.posX + currentActor.hitOffX - 25,
                                                        currentActor.posY + currentActor.hitOffY + currentActor.hitH
                                                                - 40,
                                                        8, 7));
                                            }
                                        }
                                    }
                                }
                            } else if (isHitting(player, currentActor)) {
                                currentActor.speed = player.speed + 2;
                                byte oldDirection = currentActor.direction;
                                currentActor.setDirection(player.direction);
                                if (canPassActor(currentActor)) {
                                    stepActor(currentActor);
                                }
                                currentActor.setDirection(oldDirection);
                                currentActor.speed = currentActor.baseSpeed;
                                applyActorDamage(currentActor, damage, 0);
                            }
                        }
                    } else if (currentActor.type == 37 && isHitting(player, currentActor) && weaponLevel == 2) {
                        spawnActor(38, 1, currentActor.posX >> 4, currentActor.posY >> 4, false);
                        removeActor(currentActor.id);
                    }
                }
            }
        }
    }

    /**
     * Script command 'd'. Places count actors of type on random tiles, retrying until
     * canPlaceActor accepts one. It stops early once actorCount reaches 119.
     */
    private void spawnActorGroup(int type, int count, boolean respawns) {
        int placed = 0;
        mode = 4;
        for (int i = 0; i < count; i++) {
            if (actorCount >= 119) {
                mode = 3;
                return;
            }
            int slot = nextActorSlot();
            Actor actor;
            (actor = new Actor(type, slot, respawns, 0)).setDirection(Math.abs(random.nextInt() % 4) + 1);
            while (placed == 0) {
                int col = Math.abs(random.nextInt() % mapCols);
                int row = Math.abs(random.nextInt() % mapRows);
                actor.posX = col * tileW - actor.hitOffX;
                actor.posY = row * tileH - actor.hitOffY;
                if (canPlaceActor(actor)) {
                    placed = 1;
                }
            }
            actors[slot] = actor;
            placed = 0;
        }
        mode = 3;
    }

    /**
     * Script command '<' and drops. There is no placement check, and the hitbox's top-left is
     * aligned to the tile. Returns null once actorCount reaches 119.
     */
    private Actor spawnActor(int type, int direction, int tileX, int tileY, boolean respawns) {
        if (actorCount >= 119) {
            return null;
        }
        mode = 4;
        int slot = nextActorSlot();
        Actor actor;
        (actor = new Actor(type, slot, respawns, 0)).setDirection(direction);
        actor.prepare();
        actor.posX = tileX * tileW - actor.hitOffX;
        actor.posY = tileY * tileH - actor.hitOffY;
        actors[slot] = actor;
        mode = 3;
        return actor;
    }

    /**
     * Reuses the first empty slot in 1..actorCount, and otherwise grows actorCount by one.
     */
    private int nextActorSlot() {
        int slot = 1;
        int found = 0;
        for (int i = 1; i <= actorCount; i++) {
            if (actors[i] == null) {
                slot = i;
                found = 1;
                break;
            }
        }
        if (found == 0) {
            actorCount++;
            slot = actorCount;
        }
        System.out.println("npcMax = " + actorCount);
        return slot;
    }

    /**
     * Kills slot index. A minor enemy not killed by action 13 drops type 11 with 5% chance, or,
     * when variable "s" is 42, type 17 with 50%. Type 8 always drops type 12. The death script
     * runs unless it is "/". With respawning on, a new actor of the same type takes the slot on a
     * random tile outside the view.
     */
    public final void removeActor(int index) {
        targetId = -1;
        Actor actor;
        if ((actor = actors[index]) != null) {
            if (actor.faction == 0 && actor.killAction != 13 && actor.category < 100 && actor.rank < 10) {
                if (Math.abs(random.nextInt() % 100) < 5) {
                    spawnActor(11, 1, actor.posX + actor.hitOffX + (actor.hitW >> 1) >> 4,
                            actor.posY + actor.hitOffY >> 4, false);
                } else if (getVarValue("s") == 42 && Math.abs(random.nextInt() % 100) < 50) {
                    spawnActor(17, 1, actor.posX + actor.hitOffX + (actor.hitW >> 1) >> 4,
                            actor.posY + actor.hitOffY >> 4, false);
                }
            }
            if (actor.type == 8) {
                spawnActor(12, 1, actor.posX + actor.hitOffX + (actor.hitW >> 1) >> 4,
                        actor.posY + actor.hitOffY >> 4, false);
            }
            if (actor.deathScript.compareTo("/") != 0) {
                loadCommandFile(stagePak, actor.deathScript);
            }
            if (respawnEnabled && actor.respawns) {
                currentActor = new Actor(actor.type, index, true, 0);
                int placed = 0;
                int viewX = getCameraTileX();
                int viewY = getCameraTileY();
                int viewW = getVisibleCols();
                int viewH = getVisibleRows();
                while (placed == 0) {
                    int col = Math.abs(random.nextInt() % mapCols);
                    int row = Math.abs(random.nextInt() % mapRows);
                    if (col >= viewX && row >= viewY && col <= viewX + viewW && row <= viewY + viewH) {
                        continue;
                    }
                    currentActor.posX = col * tileW;
                    currentActor.posY = row * tileH;
                    if (canPlaceActor(currentActor)) {
                        placed = 1;
                    }
                }
                actors[index] = currentActor;
                return;
            }
            actors[index] = null;
        }
    }

    /**
     * Enters the loading screen with keys blocked and clears per-stage flags. The argument is not
     * read.
     */
    private void startLoading(String unused) {
        reportMemory();
        frameTick = 0;
        state = 13;
        paused = true;
        dashing = false;
        respawnEnabled = false;
        mission = "\u65e0";
        followOffscreen = false;
    }

    /**
     * Script command 'I'. Starts play and accepts keys again.
     */
    private void resetStage() {
        reportMemory();
        animTick = 0;
        player.resetAnimation();
        state = 11;
        paused = false;
    }

    /**
     * Runs "/var.s" to the end at once. Its '7' lines define every variable the stage scripts use.
     */
    private void loadScriptVars() {
        scriptVars = null;
        scriptVars = new Vector();
        scriptLines = null;
        scriptLines = new Vector();
        loadScriptFile(stagePak, "/var.s");
        mode = 3;
        while (mode != 5) {
            processScriptStep();
        }
    }

    private boolean loadCommandFile(PakArchive pak, String path) {
        // A one-character path such as "/" means no script. Files missing from the given archive
        // are read from corePak. The lines are appended to the running script without resetting
        // scriptLineIdx, so they run after the current ones.
        if (path != null && path.trim().length() != 1) {
            if (pak.indexOf(path) < 0) {
                pak = corePak;
            }
            mode = 4;
            cmdFile = path;
            // Lines are split on '\r'. Each non-empty line adds one to lineCount, so the loading
            // bar's total grows.
            String text = pak.readText(path) + '\r';
            int lineStart = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\r') {
                    String line = new String(text.substring(lineStart, i).trim());
                    lineStart = i;
                    if (line.trim().length() > 0) {
                        lineCount++;
                        scriptLines.addElement(line);
                    }
                }
            }
            System.gc();
            mode = 3;
            return true;
        }
        return false;
    }

    private boolean loadScriptFile(PakArchive pak, String path) {
        scriptLineIdx = 0;
        lineCount = 0;
        scriptLines.removeAllElements();
        if (path != null && path.trim().length() != 1) {
            if (pak.indexOf(path) < 0) {
                pak = corePak;
            }
            mode = 4;
            cmdFile = path;
            String text = pak.readText(path) + '\r';
            int lineStart = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\r') {
                    String line = new String(text.substring(lineStart, i).trim());
                    lineStart = i;
                    if (line.trim().length() > 0) {
                        // the loading bar counts lines up to the first 'I' (start play) command
                        if (line.charAt(0) == 'I' && lineCount == 0) {
                            lineCount = scriptLines.size();
                        }
                        scriptLines.addElement(line);
                    }
                }
            }
            System.gc();
            mode = 3;
            return true;
        }
        return false;
    }

    private void runScript(String path) {
        mode = 5;
        loadScriptFile(stagePak, path);
        scriptLineIdx = -1;
    }

    /**
     * The variable must already exist from a '7' line. Writing "s" also updates goalType.
     */
    private void setScriptVar(String name, int value) {
        ScriptCommand variable;
        (variable = (ScriptCommand) scriptVars.elementAt(findVarIndex(name))).value = value;
        if (name.compareTo("s") == 0) {
            goalType = value;
        }
    }

    /**
     * Executes one line. A line ending in ':' is a label and does nothing. Otherwise the first
     * character is the command and the rest is comma-separated arguments, as in
     * "<5,left,3,4,true".
     */
    private boolean executeScriptLine(String line) {
        if (line.charAt(line.length() - 1) == ':') {
            return true;
        }
        System.out.println("Cmd:" + (int) line.charAt(0) + " [" + line.substring(1) + "]");
        switch (line.charAt(0)) {
            case '0':
                centerCameraOn(getArgumentInt(line, 1), getArgumentInt(line, 2));
                break;
            case '1':
                showHeadDialog(getArgumentInt(line, 1), getArgument(line, 2));
                break;
            case '2':
                showTimedText("\u8fd4\u56de\u4e3b\u754c\u9762\n\u8bf7\u7a0d\u5019...", 2000, false);
                repaintScreen();
                resetGame();
                break;
            case '3':
                loadLevelData(getArgument(line, 1), getArgument(line, 2));
                break;
            case '4': {
                int duration = getArgumentInt(line, 2);
                showTimedText(getArgument(line, 1), duration, argumentIsTrue(line, 3));
                break;
            }
            case '6':
                runScript(getArgument(line, 1));
                break;
            case '7': {
                String name = getArgument(line, 1);
                int value = getArgumentInt(line, 2);
                ScriptCommand variable = new ScriptCommand();
                variable.name = name;
                variable.value = value;
                scriptVars.addElement(variable);
                break;
            }
            case '8': {
                // "8" assigns: the target is before '=', and the first of + - * / % found in the
                // expression is the operator. An operand is a variable's value, or, when that is
                // 0, a parsed integer. Example: "8x=-3" finds '-' with an empty left side, so x
                // becomes 0 - 3 = -3.
                String[] operators = {"+", "-", "*", "/", "%"};
                String expression = line.substring(1, line.length());
                ScriptCommand target = (ScriptCommand) scriptVars
                        .elementAt(findVarIndex(getField(expression, 1, "=").trim()));
                int equalsPos = expression.indexOf('=');
                int operatorPos = 0;
                int operator = -1;
                for (int i = 0; i < operators.length; i++) {
                    if ((operatorPos = expression.indexOf(operators[i])) >= 0) {
                        operator = i;
                        break;
                    }
                }
                if (operator >= 0) {
                    String leftText = expression.substring(equalsPos + 1, operatorPos).trim();
                    String rightText = expression.substring(operatorPos + 1, expression.length()).trim();
                    int left;
                    if ((left = getVarValue(leftText)) == 0) {
                        left = parseIntSafe(leftText);
                    }
                    int right;
                    if ((right = getVarValue(rightText)) == 0) {
                        right = parseIntSafe(rightText);
                    }
                    int result = 0;
                    switch (operator) {
                        case 0:
                            result = left + right;
                            break;
                        case 1:
                            result = left - right;
                            break;
                        case 2:
                            result = left * right;
                            break;
                        case 3:
                            if (right != 0) {
                                result = left / right;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        case 4:
                            result = left % right;
                            break;
                        default:
                            break;
                    }
                    setScriptVar(target.name, result);
                    break;
                }
                String valueText;
                if (findVarIndex(valueText = expression.substring(equalsPos + 1, expression.length()).trim()) >= 0) {
                    setScriptVar(target.name, getVarValue(valueText));
                    break;
                }
                setScriptVar(target.name, parseIntSafe(valueText));
                break;
            }
            case '9':
                // skip ahead to the next "a" line when the condition fails
                if (!evalCondition(getArgument(line, 1))) {
                    // The loop leaves scriptLineIdx on the "a" line, and the increment after this
                    // command moves past it, so "a" itself is never executed. If there is no "a"
                    // line, the rest of the script is skipped.
                    for (int i = scriptLineIdx; i < scriptLines.size()
                            && ((String) scriptLines.elementAt(i)).compareTo("a") != 0; i++) {
                        scriptLineIdx++;
                    }
                }
                break;
            case ';':
                // Ends the script at once. scriptLineIdx becomes 0 after processScriptStep's
                // increment.
                mode = 5;
                scriptLines.removeAllElements();
                lineCount = 0;
                scriptLineIdx = -1;
                break;
            case '<':
                spawnActor(getArgumentInt(line, 1), parseDirection(getArgument(line, 2).toLowerCase()),
                        getArgumentInt(line, 3), getArgumentInt(line, 4), argumentIsTrue(line, 5));
                break;
            case '=':
                startCameraPan(getArgumentInt(line, 1), getArgumentInt(line, 2), getArgumentInt(line, 3));
                break;
            case '>':
                player.setDirection(parseDirection(getArgument(line, 1).toLowerCase()));
                break;
            case '@':
                removeActor(getArgumentInt(line, 1));
                break;
            case 'B':
                startScriptedMove(getArgumentInt(line, 1), parseDirection(getArgument(line, 2).toLowerCase()),
                        getArgumentInt(line, 3));
                break;
            case 'D':
                respawnEnabled = true;
                break;
            case 'G':
                mission = getArgument(line, 1);
                break;
            case 'H':
                startLoading(getArgument(line, 1));
                break;
            case 'I':
                resetStage();
                break;
            case 'J':
                triggerType = getArgumentInt(line, 1);
                triggerArg = getArgumentInt(line, 2);
                triggerMet = false;
                if (triggerType != -1) {
                    // Holds the script until the tutorial's success text is closed.
                    mode = 4;
                }
                break;
            case 'K':
                showStoryScreen();
                break;
            case 'L':
                showTutorialMenu();
                break;
            case 'M':
                enterStage(getArgument(line, 1));
                break;
            case '\\':
                getArgumentInt(line, 1);
                break;
            case '^':
                changeWeaponCount(getArgumentInt(line, 1));
                break;
            case 'd':
                spawnActorGroup(getArgumentInt(line, 1), getArgumentInt(line, 2), argumentIsTrue(line, 3));
                break;
            case 'i':
                healPlayer(getArgumentInt(line, 1));
                break;
            case 'j':
                addRage(getArgumentInt(line, 1));
                break;
            case 'm':
                setCameraTarget(getArgumentInt(line, 1), getArgumentInt(line, 2), getArgumentInt(line, 3));
                break;
            case 'n':
                panBack();
                break;
            case 'p':
                if (actors[getArgumentInt(line, 1)] != null) {
                    actors[getArgumentInt(line, 1)].resetAnimation();
                    actors[getArgumentInt(line, 1)].setAction(getArgumentInt(line, 2));
                }
                break;
            case 'q':
                frameTick = 0;
                // Waits waitFrames frames in state 16 while actors animate.
                waitFrames = getArgumentInt(line, 1);
                savedState = state;
                state = 16;
                mode = 4;
                break;
            case 'r':
                setCameraTile(getArgumentInt(line, 1), getArgumentInt(line, 2));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Pans to an absolute tile, remembering where it started for panBack. Example: from tile 2 to
     * tile 10 pans 8 tiles.
     */
    private void setCameraTarget(int tileX, int tileY, int step) {
        panStartTileX = -cameraX >> 4;
        panStartTileY = -cameraY >> 4;
        startCameraPan(tileX - panStartTileX, tileY - panStartTileY, step);
    }

    private void panBack() {
        setCameraTarget(panStartTileX, panStartTileY, dragStep);
    }

    /**
     * Tile counts become pixels with << 4. The pan runs in state 15 with keys blocked.
     */
    private void startCameraPan(int tilesX, int tilesY, int step) {
        dragTargetX = tilesX << 4;
        dragTargetY = tilesY << 4;
        dragStep = step;
        savedState = state;
        state = 15;
        setActionKind(50);
        mode = 4;
    }

    private void setActionKind(int kind) {
        repaintScreen();
        actionKind = kind;
        actionActive = true;
        switch (kind) {
            case 50:
                paused = true;
                break;
            default:
                break;
        }
    }

    /**
     * Each axis moves dragStep pixels per frame toward zero. 48 px at step 8 takes 6 frames, then
     * finishAction ends the pan.
     */
    private void tickAction() {
        actionTicks++;
        switch (actionKind) {
            case 50:
                if (dragTargetX > 0) {
                    dragTargetX -= dragStep;
                    cameraX -= dragStep;
                }
                if (dragTargetX < 0) {
                    dragTargetX += dragStep;
                    cameraX += dragStep;
                }
                if (dragTargetY > 0) {
                    dragTargetY -= dragStep;
                    cameraY -= dragStep;
                }
                if (dragTargetY < 0) {
                    dragTargetY += dragStep;
                    cameraY += dragStep;
                }
                if (dragTargetX == 0 && dragTargetY == 0) {
                    finishAction(50);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restores the state saved before the pan and lets the script continue.
     */
    private void finishAction(int kind) {
        actionActive = false;
        actionKind = -1;
        switch (kind) {
            case 50:
                paused = false;
                state = savedState;
                savedState = 15;
                mode = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Jumps the camera so tile (tileX, tileY) is at the top-left, and rebuilds the buffer on the
     * next paint.
     */
    private void setCameraTile(int tileX, int tileY) {
        cameraX = -tileX * tileW;
        cameraY = -tileY * tileH;
        mapDirty = true;
    }

    /**
     * Only the first character counts: 'l' is 2, 'r' is 4, 'u' is 3, and anything else is 1.
     */
    private static int parseDirection(String text) {
        char first;
        if ((first = text.charAt(0)) == 'l') {
            return 2;
        }
        if (first == 'r') {
            return 4;
        }
        if (first == 'u') {
            return 3;
        }
        return 1;
    }

    /**
     * Tests "name<op>number" with the first of < = > ! found, where ! means not equal. The left
     * side is a variable's value (0 if undefined) and the right an integer. Example: "door>2" with
     * door 3 is true.
     */
    private boolean evalCondition(String condition) {
        String[] operators = {"<", "=", ">", "!"};
        int operator = 0;
        int operatorPos = 0;
        for (int i = 0; i < operators.length; i++) {
            if ((operatorPos = condition.indexOf(operators[i])) >= 0) {
                operator = i;
                break;
            }
        }
        int left = getVarValue(condition.substring(0, operatorPos));
        int right = parseIntSafe(condition.substring(operatorPos + 1, condition.length()));
        if (operatorPos < 0) {
            return false;
        }
        switch (operator) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left == right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left != right) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    private static int findVarIndex(String name) {
        for (int i = 0; i < scriptVars.size(); i++) {
            if (((ScriptCommand) scriptVars.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns 0 for an undefined name, the same as a variable set to 0.
     */
    private static int getVarValue(String name) {
        if (scriptVars != null) {
            for (int i = 0; i < scriptVars.size(); i++) {
                ScriptCommand variable;
                if ((variable = (ScriptCommand) scriptVars.elementAt(i)) != null
                        && variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                    return variable.value;
                }
            }
        }
        return 0;
    }

    /**
     * Arguments are the comma-separated fields after the command character, numbered from 1.
     * Example: "1 3,hi" gives "3" and "hi". Fields are not trimmed, so "1 3, 4" gives " 4", which
     * getArgumentInt reads as 0.
     */
    private static String getArgument(String line, int index) {
        try {
            String arguments = new String(line.substring(1, line.length()).trim());
            return getField(arguments + ",", index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares with "true", ignoring case. A missing argument is false.
     */
    private boolean argumentIsTrue(String line, int index) {
        try {
            if (getArgument(line, index).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private int getArgumentInt(String line, int index) {
        try {
            return parseIntSafe(getArgument(line, index));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Executes one line per call while mode is 3. At the end of the list the script is cleared and
     * mode becomes 5. A command may move scriptLineIdx before the increment.
     */
    private void processScriptStep() {
        if (mode == 3) {
            if (scriptLineIdx < scriptLines.size()) {
                executeScriptLine((String) scriptLines.elementAt(scriptLineIdx));
                scriptLineIdx++;
                return;
            }
            mode = 5;
            scriptLines.removeAllElements();
            lineCount = 0;
            scriptLineIdx = 0;
        }
    }

    /**
     * Draws a frame from a 3 x 3 cell image, with cells 0-8 row by row. The size rounds up to
     * whole cells and recenters. Example: cell 8 and width 100 give 104 px, shifted 2 px left. The
     * center is filled with fillColor, not cell 4.
     */
    public static void drawNinePatch(Graphics graphics, Image image, int x, int y, int width, int height,
            boolean fill, int fillColor) {
        int cellW = image.getWidth() / 3;
        int cellH = image.getHeight() / 3;
        int requestedW = width;
        int requestedH = height;
        int cols = width / cellW;
        int rows = height / cellH;
        if (cols * cellW < width) {
            width = cellW * (cols + 1);
            x += requestedW - width >> 1;
        }
        if (rows * cellH < height) {
            height = cellH * (rows + 1);
            y += requestedH - height >> 1;
        }
        if (fill) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + cellW, y + cellH, width - cellW * 2, height - cellH * 2);
        }
        for (int i = 0; i < width / cellW - 2; i++) {
            drawFrameFromSheet(graphics, image, x + cellW * (i + 1), y, 1, cellW, cellH, 0);
            drawFrameFromSheet(graphics, image, x + cellW * (i + 1), y + height - cellH, 7, cellW, cellH, 0);
        }
        for (int i = 0; i < height / cellH - 2; i++) {
            drawFrameFromSheet(graphics, image, x, y + cellH * (i + 1), 3, cellW, cellH, 0);
            drawFrameFromSheet(graphics, image, x + width - cellW, y + cellH * (i + 1), 5, cellW, cellH, 0);
        }
        drawFrameFromSheet(graphics, image, x, y, 0, cellW, cellH, 0);
        drawFrameFromSheet(graphics, image, x + width - cellW, y, 2, cellW, cellH, 0);
        drawFrameFromSheet(graphics, image, x, y + height - cellH, 6, cellW, cellH, 0);
        drawFrameFromSheet(graphics, image, x + width - cellW, y + height - cellH, 8, cellW, cellH, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * A one-character string's hashCode is its character code, so subtracting 48 gives the digit
     * ("7" gives 7), which selects a digitW-wide cell of the strip. The clip is reset to the view,
     * not the full screen.
     */
    public static void drawDigitString(Graphics graphics, Image image, String digits, int x, int y, int digitW,
            int spacing) {
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.substring(i, i + 1).hashCode() - 48;
            int digitX = i * (digitW + spacing) + x;
            graphics.setClip(digitX, y, digitW, image.getHeight());
            graphics.drawImage(image, digitX - digit * digitW, y, 20);
        }
        graphics.setClip(0, 0, screenWidth, viewHeight);
    }

    /**
     * Field index (1-based) of text split by delimiter, or null when there are fewer fields.
     */
    private static String getField(String text, int index, String delimiter) {
        int start;
        if ((start = findDelimiterPos(text, index, delimiter)) == -1) {
            return null;
        }
        return new String(text.substring(start, findFieldEnd(text, index, delimiter)));
    }

    /**
     * Start offset of field index. Example: "a,b,c" with index 3 gives 4.
     */
    private static int findDelimiterPos(String text, int index, String delimiter) {
        if (index < 1) {
            return -1;
        }
        if (index == 1) {
            return 0;
        }
        int position = 0;
        int field = 1;
        do {
            int found = text.indexOf(delimiter, position);
            field++;
            if (found == -1) {
                return -1;
            }
            position = found + delimiter.length();
        } while (field != index);
        return position;
    }

    /**
     * End offset, exclusive, of field index. Example: "a,b,c" with index 2 gives 3. The last field
     * ends at the text length.
     */
    private static int findFieldEnd(String text, int index, String delimiter) {
        if (index < 1) {
            return -1;
        }
        int field = 0;
        int position = 0;
        while (true) {
            int found = text.indexOf(delimiter, position);
            field++;
            if (found == -1) {
                return text.length();
            }
            if (field == index) {
                return found;
            }
            position = found + delimiter.length();
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric text.
     */
    private static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * On hide it remembers the state unless already paused, so a second hide keeps the real one.
     * It also clears held keys, stops music and shows the pause screen, where key 7 resumes.
     */
    protected final void hideNotify() {
        if (state != 53) {
            hiddenState = state;
        }
        keyRightHeld = false;
        keyLeftHeld = false;
        keyDownHeld = false;
        keyUpHeld = false;
        if (bgMusic != null) {
            bgMusic.stop();
        }
        state = 53;
    }

    /**
     * Returns to the remembered state. Music restarts only when it is enabled in saveFlags[0].
     */
    private void resumeFromHide() {
        state = hiddenState;
        if (bgMusic != null && saveFlags[0] == 1) {
            bgMusic.play();
        }
    }
}
