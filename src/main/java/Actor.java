import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A figure on the map: the player (type 0) and every other one.
 */
public class Actor {
    static boolean[] activeStates = new boolean[16];
    static boolean[] steerableStates = new boolean[16];
    static int knockThreshold;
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

    public Actor(int type, int id, boolean respawns, int controlled) {
        this.type = type;
        this.id = id;
        this.respawns = respawns;
    }

    public void setCrd(CrdTable crd) {
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public void setDirection(int direction) {
        this.direction = (byte) direction;
    }

    public void face(int direction) {
        setDirection(direction);
    }

    public void resetAnimation() {
    }

    public void resetPosition() {
    }

    public void prepare() {
    }

    public void update() {
    }

    public void advance(int direction) {
    }

    public void moveWithin(int direction, int left, int top, int right, int bottom) {
    }

    public void draw(Graphics graphics, int cameraX, int cameraY) {
    }
}
