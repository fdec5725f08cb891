import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A figure on the map: the player (type 0) and every other one. Its numbers come from record
 * type of GameCanvas's actor tables (x.str and x.sts), its look and boxes from a CrdTable.
 * Actions: 0 step, 1 idle, 2 walk, 3 short thrust, 4 long thrust, 5 sweep, 8 hurt, 9 stunned,
 * 10 knocked down, 12 dying, 13 after a special. Directions: 1 down, 2 left, 3 up, 4 right.
 */
public class Actor {
    /** Actions in which a figure hurts and can be hurt. */
    static boolean[] activeStates = {true, true, true, true, true, true, false, false, true, true, false, false,
            false, false};
    /** Actions the keys may steer out of. */
    static boolean[] steerableStates = {true, true, true, false, false, false, false, false, false, false, false,
            false, false, false};
    /** Which actions may cut which: an action starts only over one of no greater weight. */
    static final int[] actionWeights = {0, 0, 0, 1, 1, 1, 1, 1, 2, 3, 3, 0, 4, 2};
    static int knockThreshold = 60;
    int type;
    int id;
    boolean respawns;
    byte action;
    int actionFrame;
    int actionLength;
    int aiType;
    int attack;
    int attackAction;
    byte[] attackX;
    byte[] attackY;
    byte[] attackW;
    byte[] attackH;
    int attackReach;
    int baseSpeed;
    boolean burning;
    int canAttack;
    int category;
    int cooldown;
    int cooldownMax;
    CrdTable crd;
    int damageTaken;
    String deathScript;
    byte direction;
    boolean dropped;
    int faction;
    boolean[] frameAttacks;
    int frameIndex;
    byte[] frameOffX;
    byte[] frameOffY;
    int[] frameW;
    int[] frameH;
    int healAmount;
    int healTicks;
    boolean showHeal;
    int hitCount;
    int hitDirection;
    int hitOffX;
    int hitOffY;
    int hitW;
    int hitH;
    int[] hitPartCount;
    int[][] hitPartIds;
    byte[][] hitPartX;
    byte[][] hitPartY;
    int[] partW;
    int[] partH;
    int hittable;
    int hp;
    int maxHp;
    byte[] hurtX;
    byte[] hurtY;
    int[] hurtW;
    int[] hurtH;
    Image image;
    int killAction;
    int knockResist;
    int layer;
    int maxRage;
    int rage;
    int movable;
    int moveDirection;
    int posX;
    int posY;
    boolean pushDown;
    boolean pushUp;
    boolean pushLeft;
    boolean pushRight;
    int rank;
    int screenX;
    int screenY;
    int scriptedMove;
    int sightRange;
    int skillChance;
    int specialPhase;
    int specialType;
    int speed;
    int stance;
    int statusEffect;
    int talkOnTouch;
    String talkScript;
    int waitTicks;

    /**
     * Makes a figure of record type in slot id of GameCanvas.actors. controlled is 1 for the
     * player, whose record already sets it apart (faction 1, no AI).
     */
    public Actor(int type, int id, boolean respawns, int controlled) {
        this.type = type;
        this.id = id;
        this.respawns = respawns;
        category = GameCanvas.actorCategory[type];
        faction = GameCanvas.actorFaction[type];
        rank = GameCanvas.actorRank[type];
        sightRange = GameCanvas.actorSightRange[type];
        attackReach = GameCanvas.actorAttackReach[type];
        hp = maxHp = GameCanvas.actorHp[type];
        attack = GameCanvas.actorAttack[type];
        knockResist = GameCanvas.actorKnockResist[type];
        movable = GameCanvas.actorMovable[type];
        speed = baseSpeed = GameCanvas.actorSpeed[type];
        canAttack = GameCanvas.actorCanAttack[type];
        cooldownMax = GameCanvas.actorCooldown[type];
        skillChance = GameCanvas.actorSkillChance[type];
        hittable = GameCanvas.actorHittable[type];
        rage = GameCanvas.actorRage[type];
        talkOnTouch = GameCanvas.actorTalkOnTouch[type];
        aiType = GameCanvas.actorAiType[type];
        stance = GameCanvas.actorStance[type];
        scriptedMove = GameCanvas.actorScriptedMove[type];
        maxRage = GameCanvas.actorMaxRage[type];
        talkScript = GameCanvas.actorTalkScript[type].trim();
        deathScript = GameCanvas.actorDeathScript[type].trim();
        // The sprite and table come from the stage archive, else the core archive; the image
        // may also lie at the class-path root.
        String imagePath = GameCanvas.actorImagePath[type].trim();
        String crdPath = GameCanvas.actorCrdPath[type].trim();
        if (GameCanvas.stagePak != null && GameCanvas.stagePak.indexOf(imagePath) >= 0) {
            image = GameCanvas.loadImageFromPak(GameCanvas.stagePak, imagePath);
        } else if (GameCanvas.corePak.indexOf(imagePath) >= 0) {
            image = GameCanvas.loadImageFromPak(GameCanvas.corePak, imagePath);
        } else {
            image = GameCanvas.loadImageCached(imagePath);
        }
        if (GameCanvas.stagePak != null && GameCanvas.stagePak.indexOf(crdPath) >= 0) {
            crd = GameCanvas.loadCrdFromPak(GameCanvas.stagePak, crdPath);
        } else {
            crd = GameCanvas.loadCrdFromPak(GameCanvas.corePak, crdPath);
        }
        direction = 1;
        setCrd(crd);
    }

    /**
     * Takes the boxes and frames of a table and starts idling.
     */
    public void setCrd(CrdTable crd) {
        this.crd = crd;
        hitOffX = crd.hitOffX;
        hitOffY = crd.hitOffY;
        hitW = crd.hitW;
        hitH = crd.hitH;
        partW = crd.partW;
        partH = crd.partH;
        frameOffX = crd.frameOffX;
        frameOffY = crd.frameOffY;
        frameW = crd.frameW;
        frameH = crd.frameH;
        hurtX = crd.hurtX;
        hurtY = crd.hurtY;
        hurtW = crd.hurtW;
        hurtH = crd.hurtH;
        frameAttacks = crd.frameAttacks;
        attackX = crd.attackX;
        attackY = crd.attackY;
        attackW = crd.attackW;
        attackH = crd.attackH;
        hitPartCount = crd.hitPartCount;
        hitPartIds = crd.hitPartIds;
        hitPartX = crd.hitPartX;
        hitPartY = crd.hitPartY;
        resetAnimation();
    }

    /**
     * Starts an action unless it runs already or the running one weighs more. A dying figure
     * stops moving by itself and thinking.
     */
    public void setAction(int action) {
        if (action == this.action || actionWeights[action] < actionWeights[this.action]) {
            return;
        }
        this.action = (byte) action;
        actionFrame = 0;
        if (action == 12) {
            movable = 0;
            aiType = -1;
        }
        showFrame();
    }

    public void setDirection(int direction) {
        this.direction = (byte) direction;
        showFrame();
    }

    /**
     * Turns back along a direction, to face what lies that way from the target: GameCanvas gives
     * the direction from the target toward this figure.
     */
    public void face(int direction) {
        setDirection((direction + 1) % 4 + 1);
    }

    /**
     * Back to the first idle frame, whatever action ran.
     */
    public void resetAnimation() {
        action = 1;
        actionFrame = 0;
        showFrame();
    }

    /**
     * Puts the figure's hit box on the map's first tile, where the camera starts.
     */
    public void resetPosition() {
        posX = -hitOffX;
        posY = -hitOffY;
        screenX = posX + GameCanvas.cameraX;
        screenY = posY + GameCanvas.cameraY;
    }

    /**
     * Idles facing the direction set for a new figure.
     */
    public void prepare() {
        resetAnimation();
    }

    /**
     * One frame: the animation steps on. Steps, idling and walking loop; dying stays on its last
     * frame while the body flies on; any other action ends in idling.
     */
    public void update() {
        cooldown++;
        if (showHeal && ++healTicks > 10) {
            showHeal = false;
        }
        // A dying body flies on; the move also keeps the screen position in step with the camera.
        move(direction, action == 12 ? speed : 0);
        if (++actionFrame >= actionLength) {
            if (action == 12) {
                actionFrame = actionLength - 1;
            } else if (action > 2) {
                resetAnimation();
                return;
            } else {
                actionFrame = 0;
            }
        }
        showFrame();
    }

    /**
     * Fills the members of the current frame.
     */
    private void showFrame() {
        int[] frames = crd.actions[action][direction - 1];
        actionLength = frames.length;
        frameIndex = frames[Math.min(actionFrame, actionLength - 1)];
        attackAction = frameAttacks[frameIndex] ? action : 0;
        int push = crd.push[frameIndex];
        pushDown = push == 1;
        pushLeft = push == 2;
        pushUp = push == 3;
        pushRight = push == 4;
        specialPhase = crd.phase[frameIndex];
    }

    private void move(int direction, int distance) {
        switch (direction) {
            case 1:
                posY += distance;
                break;
            case 2:
                posX -= distance;
                break;
            case 3:
                posY -= distance;
                break;
            case 4:
                posX += distance;
                break;
            default:
                break;
        }
        screenX = posX + GameCanvas.cameraX;
        screenY = posY + GameCanvas.cameraY;
    }

    /**
     * A step on the map while the camera follows, so the figure keeps its place on screen.
     */
    public void advance(int direction) {
        move(direction, speed);
    }

    /**
     * A step on screen, taken only when the hit box stays inside left, top, right, bottom.
     */
    public void moveWithin(int direction, int left, int top, int right, int bottom) {
        move(direction, speed);
        int x = screenX + hitOffX;
        int y = screenY + hitOffY;
        if (x < left || y < top || x + hitW > right || y + hitH > bottom) {
            move(direction, -speed);
        }
    }

    /**
     * Draws the frame, then the marks of the states GameCanvas sets: hurt (blood), knocked down
     * (dust), stunned (faint), or in that stun frozen by the second weapon (ice) or electrified by
     * the fourth (elec); burning (fire); and the amount just healed (lnum).
     */
    public void draw(Graphics graphics, int cameraX, int cameraY) {
        int x = posX + frameOffX[frameIndex] + cameraX;
        int y = posY + frameOffY[frameIndex] + cameraY;
        int centerX = x + (frameW[frameIndex] >> 1);
        if (image != null) {
            GameCanvas.drawClippedFrame(graphics, image, crd.srcX[frameIndex], crd.srcY[frameIndex],
                    frameW[frameIndex], frameH[frameIndex], crd.transform[frameIndex], x, y);
        }
        Image mark = null;
        if (action == 8) {
            mark = GameCanvas.bloodImg;
        } else if (action == 10) {
            mark = GameCanvas.dustImg;
        } else if (action == 9) {
            mark = statusEffect == 1 ? GameCanvas.iceImg : statusEffect == 3 ? GameCanvas.elecImg : GameCanvas.faintImg;
        }
        if (mark != null) {
            drawMark(graphics, mark, centerX, y + frameH[frameIndex]);
        }
        if (burning) {
            drawMark(graphics, GameCanvas.fireImg, centerX, y + frameH[frameIndex]);
        }
        if (showHeal) {
            String amount = "" + healAmount;
            GameCanvas.drawDigitString(graphics, GameCanvas.lnumImg, amount, centerX - amount.length() * 4,
                    y - GameCanvas.lnumImg.getHeight() - healTicks, 8, 0);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * A mark as tall as the figure covers it; a smaller one sits over its head.
     */
    private void drawMark(Graphics graphics, Image mark, int centerX, int bottom) {
        int top = mark.getHeight() >= frameH[frameIndex] ? bottom - mark.getHeight() : bottom - frameH[frameIndex] - mark.getHeight();
        graphics.drawImage(mark, centerX - (mark.getWidth() >> 1), top, 20);
    }
}
