/*
 * Keeps one game session in mostly static fields: the player unit, experience and gold, story
 * flags, item lists, skill slots and wells, plus per-instance tables of registered actors and map
 * items. checkStageTransition matches the player's cell and facing against the current stage's
 * exit bands, picks nextStage and an entry cell, moves the player and saves. updateStage places
 * the player for the current stage and sets up its actors, rolling enemy levels with rollLevel.
 * Shop, equip, level-up and skill-toggle methods change the player's stats directly. saveGame and
 * loadGame write and read one RMS record in the same field order, and loadGame needs the skill
 * table that resetGame builds.
 */
package obranor.game;

import obranor.actor.Actor;
import obranor.actor.GameData;
import obranor.actor.MapArray;
import obranor.actor.Point;
import obranor.actor.Unit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Central game state: the player, world-object registries, stage
 * progression, shop stock, skills and save / restore.
 */
public class GameState {

    /**
     * Action codes handed to Unit.setAction; here only ACTION_DYING is used, when stage 5 puts the
     * tree demon into its dying action.
     */
    public static final byte ACTION_NONE = -1;
    public static final byte ACTION_IDLE = 0;
    public static final byte ACTION_WALK = 1;
    public static final byte ACTION_ATTACK = 2;
    public static final byte ACTION_GUARD = 3;
    public static final byte ACTION_REST = 4;
    public static final byte ACTION_DYING = 5;
    public static final byte ACTION_HURT = 6;
    public static final byte ACTION_SKILL = 7;
    public static final byte ACTION_TALK = 8;
    public static final byte ACTION_TRADE = 9;
    public static final byte ACTION_SEARCH = 10;
    public static final byte ACTION_CLIMB = 11;
    public static final byte ACTION_JUMP = 12;
    public static final byte ACTION_SLEEP = 13;
    /**
     * Unit type ids, compared with getTypeId(); ID_PLAYER is the GameData template for a new
     * player, and ID_ENEMY_GUARD, ID_HARASSER and ID_BEAST get their own level bases in rollLevel.
     */
    public static final int ID_PLAYER = 21001;
    public static final int ID_ANIMAL = 21002;
    public static final int ID_BEAST = 21003;
    public static final int ID_BOSS = 21004;
    public static final int ID_GIRL = 21005;
    public static final int ID_MERCHANT = 21006;
    public static final int ID_TIENIU = 21007;
    public static final int ID_CHILD = 21008;
    public static final int ID_ENEMY_GUARD = 21009;
    public static final int ID_HARASSER = 21010;
    public static final int ID_SUICIDE_ATTACKER = 21011;
    public static final int ID_OBSTACLE = 21012;
    public static final int ID_TREE_DEMON = 21013;
    public static final int ID_WATER_DEMON = 21014;
    public static final int ID_FINAL_BOSS = 21015;
    public static final int ID_WANDERER = 21016;
    /**
     * Item ids are compared with getTypeId().
     */
    public static final int EVENT_NONE = 31002;
    public static final int ITEM_HIT_EFFECT = 31005;
    /**
     * Fragment ids; hasAcquiredItem on fragments 2, 3, 4 and 5 gates stage exits and stage setup,
     * and fragment 5 also switches getQuestHint to its end text.
     */
    public static final int ITEM_FRAGMENT_1 = 31010;
    public static final int ITEM_FRAGMENT_2 = 31011;
    public static final int ITEM_FRAGMENT_3 = 31012;
    public static final int ITEM_FRAGMENT_4 = 31013;
    public static final int ITEM_FRAGMENT_5 = 31014;
    /**
     * Equipment ids picked by tierIdFor from a family 0 to 3 and a band of four levels; the TIER1
     * block is numbered below TIER0, so the ids are not in family order.
     */
    public static final int TIER1_LEVEL1 = 31015;
    public static final int TIER1_LEVEL2 = 31016;
    public static final int TIER1_LEVEL3 = 31017;
    public static final int TIER1_LEVEL4 = 31018;
    public static final int TIER1_LEVEL5 = 31019;
    public static final int TIER0_LEVEL1 = 31020;
    public static final int TIER0_LEVEL2 = 31021;
    public static final int TIER0_LEVEL3 = 31022;
    public static final int TIER0_LEVEL4 = 31023;
    public static final int TIER0_LEVEL5 = 31024;
    public static final int TIER2_LEVEL1 = 31025;
    public static final int TIER2_LEVEL2 = 31026;
    public static final int TIER2_LEVEL3 = 31027;
    public static final int TIER2_LEVEL4 = 31028;
    public static final int TIER2_LEVEL5 = 31029;
    public static final int TIER3_LEVEL1 = 31030;
    public static final int TIER3_LEVEL2 = 31031;
    public static final int TIER3_LEVEL3 = 31032;
    public static final int TIER3_LEVEL4 = 31033;
    public static final int TIER3_LEVEL5 = 31034;
    /**
     * Ration ids go into the foodStockA and foodStockB counters in buyItem, not into the
     * inventory, and each counter stops at 100.
     */
    public static final int FOOD_RATION_A = 31039;
    public static final int FOOD_RATION_B = 31040;
    public static final int ITEM_GOLD = 31041;
    /**
     * The wooden sword is offered by fillShopStock only while quest flag 6 is set, flag 7 is clear
     * and no wooden sword is already in the inventory.
     */
    public static final int ITEM_WOODEN_SWORD = 31042;
    // Skill ids
    public static final int SKILL_FIRE_SWORD = 32001;
    public static final int SKILL_WUDANG = 32002;
    public static final int SKILL_TAIYI = 32003;
    public static final int SKILL_XUANWU = 32004;
    public static final int SKILL_SELFLESS = 32005;
    public static final int SKILL_TAIJI = 32006;
    public static final int SKILL_TAIQING = 32007;
    /**
     * Template id for the five well actors that loadGame rebuilds.
     */
    public static final int ITEM_WELL = 33000;
    /**
     * Used as an item type id: in stage 7 updateStage resets every registered item whose getTypeId
     * equals this value.
     */
    public static final int ACTION_BATTLE_WAIT = 33011;
    /** The player actor. */
    public static Unit player = null;
    /** Shared RNG. */
    public static Random random = new Random();
    /**
     * Zero means no id has been handed out yet; nextUniqueId seeds it from random before the first
     * increment.
     */
    private static int lastUniqueId = 0;
    /**
     * actOnActorsInRect acts only in scene 8, getIntroText picks its text by scene 7, and
     * checkStageTransition sets scene 10 at the stage 10 east edge.
     */
    private static byte scene = 0;
    /**
     * Every registered unit keyed by an Integer of getUniqueId; setPlayer puts the player here
     * without adding it to actors, so the table can hold units that are not in the active list.
     */
    private Hashtable actorsById = new Hashtable();
    /**
     * Map items keyed by an Integer of getUniqueId, filled by registerItem and read by getItemById
     * and resetItemsOfType.
     */
    private Hashtable itemsById = new Hashtable();
    /**
     * Units that think and get rolled levels; addActor appends here and also registers the unit in
     * actorsById.
     */
    private Vector actors = new Vector();            // active actors
    /** Progress toward the next level. */
    public static int experience = 0;
    /**
     * 20 matches the level curve at level 1: 8 * 1 * 1 + 12 * 1 = 20, the same value resetGame
     * restores.
     */
    public static int levelThreshold = 20;
    /**
     * Set only by checkSaveRecord, from whether the record store holds any record.
     */
    private static boolean hasSave;
    /** Skill slots. */
    public static Fixity[] skills = new Fixity[7];
    /**
     * Story items; saveGame keeps only their type ids, and loadGame rebuilds each from its
     * GameData template.
     */
    public static Vector acquiredItems = new Vector();
    /**
     * Carried items; saveGame keeps the type id, tier, level and four stats of each.
     */
    public static Vector inventory = new Vector();
    /** Equipped items. */
    public static Vector equipment = new Vector();
    /** Shop stock. */
    public static Vector shopStock = new Vector();
    /**
     * Well actors; a well's index in this list is the slot that rightWell, enteredWell and
     * findWellSlot refer to.
     */
    public static Vector wells = new Vector();
    public static Actor pickedUpItem = null;
    public static byte cursor = 0;
    public static byte skillIndex = 0;
    /**
     * The well slot from 0 to 4 chosen at random by resetGame, or by loadGame when the saved byte
     * is -1; stages 7 and 8 compare it with enteredWell.
     */
    public static byte rightWell = -1;
    /**
     * The well slot the player went down; leaving stage 7 eastward uses it as an index into wells,
     * so it must lie in 0 to wells.size() - 1 there.
     */
    public static byte enteredWell = -1;
    /**
     * Nine story flags: -1 is not started, 0 is open (findOpenQuest returns the last open index)
     * and 1 is done, which is the value the stage checks test.
     */
    public static byte[] eventFlags = {-1,-1,-1,-1,-1,-1,-1,-1,-1};
    /**
     * Fifteen 0 or 1 flags; flags 6 and 7 are tested together in findOpenQuest and fillShopStock,
     * and flag 7 alone gates the stage 3 south exit.
     */
    public static byte[] questFlags = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Written to and read from the save record, with no other use here.
     */
    public static byte chapter = 0;
    public static int npcType = 0;
    /**
     * Message to show, -1 for none; checkStageTransition sets 1, 9 or 11 and zeroes messageTimer,
     * and levelUp sets 6.
     */
    public static byte messageId = -1;
    public static long messageTimer = 0L;
    public static boolean autoWalk = false;
    public static boolean freshStart = true;
    /** Current and pending stage index. */
    public static byte stage = 0;
    /**
     * Some blocked branches set this before they decide not to move (stage 3 north, stages 5 and
     * 8), so it can name a stage that was never entered.
     */
    public static byte nextStage = 0;
    /**
     * Ration counts; buyItem stops adding at 100, which keeps them inside the byte range.
     */
    public static byte foodStockA = 0;
    public static byte foodStockB = 0;
    /**
     * resetGame sets this to 0 for a new run, so the 1000 only applies before resetGame runs.
     */
    public static int gold = 1000;
    /** Map file per stage. */
    public static String[] mapFiles = null;
    /** Place name per stage. */
    public static final String[] placeNames = new String[] {
        "\u6b66\u5f53\u4ed9\u5883", "\u6b66\u5f53\u5c71\u5c71\u8def", "\u6b66\u5f53\u5c71\u5c71\u8def", "\u4e94\u9f99\u6751",
        "\u6b66\u5f53\u540e\u5c71", "\u6b66\u5f53\u540e\u5c71", "\u6708\u9633\u6e56", "\u4e95\u4e0b\u6d1e\u7a74",
        "\u4e95\u4e0b\u6d1e\u7a74", "\u9669\u8981\u7684\u5c71\u8def", "\u9669\u8981\u7684\u5c71\u8def"
    };
    public static boolean musicOn = false;
    /**
     * Entry cell for stage 3 when leaving stage 7 or 8; like every Point here it carries the first
     * coordinate in x and the second in y.
     */
    public static Point returnPoint = null;
    /**
     * A copy of the kind 1 skill's GameData entry while that skill is toggled on; toggleSkill and
     * resetGame set it back to null.
     */
    public static Actor activeEffect = null;

    static {
        mapFiles = new String[11];
        mapFiles[0] = "/data/01.map";
        mapFiles[1] = "/data/02.map";
        // Stages 1 and 2 load the same map file; only the stage number tells them apart, for
        // example by the guard updateStage places in stage 2.
        mapFiles[2] = "/data/02.map";
        mapFiles[3] = "/data/04.map";
        mapFiles[4] = "/data/05.map";
        mapFiles[5] = "/data/06.map";
        mapFiles[6] = "/data/07.map";
        mapFiles[7] = "/data/08.map";
        mapFiles[8] = "/data/09.map";
        mapFiles[9] = "/data/10.map";
        mapFiles[10] = "/data/11.map";
    }

    /** In scene 8, runs the actors inside the given rectangle. */
    public void actOnActorsInRect(int x1, int y1, int x2, int y2) {
        // Bounds are inclusive on all four sides: with x1 = 0 and x2 = 10, an actor at x = 10 is
        // inside. Any scene but 8 does nothing.
        switch (scene) {
            case 8:
                // With a hover skill whose getTypeId() is 32003 (the SKILL_TAIYI value), actors in
                // the rectangle first run checkTaiyiRange. Any other hover skill returns before
                // levelUp and think.
                if (GameData.hoverSkill != null) {
                    if (GameData.hoverSkill.getTypeId() == SKILL_TAIYI) {
                        for (int i = 0; i < actors.size(); i++) {
                            Unit a = (Unit) actors.elementAt(i);
                            if (a.getPosition().x >= x1
                                    && a.getPosition().x <= x2
                                    && a.getPosition().y >= y1
                                    && a.getPosition().y <= y2)
                                a.checkTaiyiRange();
                        }
                    } else
                        return;
                }
                // levelUp is checked once per call, before any actor thinks, and it adds at most
                // one level per call.
                levelUp();
                for (int i = 0; i < actors.size(); i++) {
                    Unit a = (Unit) actors.elementAt(i);
                    if (a.getPosition().x >= x1 && a.getPosition().x <= x2
                            && a.getPosition().y >= y1
                            && a.getPosition().y <= y2)
                        a.think();
                }
                break;
            default:
                return;
        }
    }

    /** Stage transition: returns true when the player moves to another stage. */
    public boolean checkStageTransition() {
        // No player means no transition and no save.
        if (player == null)
            return false;
        boolean moved = false;
        // dest holds the entry cell in the next stage, and each moving branch sets both x (the
        // row) and y (the column).
        Point dest = new Point();
        // Facing codes pair with edges: 6 leaves toward high x, 2 toward low x, 0 toward high y
        // and 4 toward low y.
        Point pos = player.getPosition();
        // Each case tests an edge band plus a facing. Branches that block only post a message and
        // keep moved false, while the early returns give false with no message.
        switch (stage) {
            case 0:
                // Example: standing at (25, 10) facing 6 moves the player to stage 1 at (4, 11).
                if (pos.y >= 9 && pos.y <= 14 && pos.x >= 24
                        && player.getDirection() == 6) {
                    nextStage = 1;
                    dest.y = 11;
                    dest.x = 4;
                    moved = true;
                }
                break;
            case 1:
                // The east edge is read from the grid width, so it follows the loaded map's size
                // instead of a fixed number.
                if (pos.y >= 9 && pos.y <= 14
                        && pos.x >= GameData.getGrid().getWidth() - 2
                        && player.getDirection() == 6) {
                    nextStage = 2;
                    dest.y = 11;
                    dest.x = 4;
                    moved = true;
                } else if (pos.y >= 9 && pos.y <= 14 && pos.x <= 4
                        && player.getDirection() == 2) {
                    dest.y = 10;
                    dest.x = 26;
                    nextStage = 0;
                    moved = true;
                }
                break;
            case 2:
                // Both stage 2 exits open only once event flag 1 is 1; before that the east edge
                // shows message 1.
                if (eventFlags[1] == 1) {
                    if (pos.y >= 9 && pos.y <= 14
                            && pos.x >= GameData.getGrid().getWidth() - 2
                            && player.getDirection() == 6) {
                        nextStage = 3;
                        dest.y = 32;
                        dest.x = 8;
                        moved = true;
                    } else if (pos.y >= 9 && pos.y <= 14 && pos.x <= 4
                            && player.getDirection() == 2) {
                        dest.y = 11;
                        dest.x = 68;
                        nextStage = 1;
                        moved = true;
                    }
                } else if (pos.y >= 9 && pos.y <= 14
                        && pos.x >= GameData.getGrid().getWidth() - 2
                        && player.getDirection() == 6) {
                    messageId = 1;
                    messageTimer = 0L;
                    moved = false;
                } else if (pos.y >= 9 && pos.y <= 14 && pos.x < 2
                        && player.getDirection() == 2) {
                    // Before flag 1 is 1, the west band (x below 2) posts message 1 only while the
                    // flag is 0; at -1 the method returns false with no message.
                    if (eventFlags[1] == 0) {
                        messageId = 1;
                        messageTimer = 0L;
                        moved = false;
                    } else
                        return false;
                } else
                    return false;
                break;
            case 3:
                if (pos.y >= 28 && pos.y <= 32 && pos.x <= 4
                        && player.getDirection() == 2) {
                    dest.y = 11;
                    dest.x = 68;
                    nextStage = 2;
                    moved = true;
                } else if (pos.y >= 60 && pos.x >= 43 && pos.x <= 49
                        && player.getDirection() == 0) {
                    // The south exit is refused with no message until quest flag 7 is 1.
                    if (questFlags[7] != 1)
                        return false;
                    dest.y = 2;
                    dest.x = 18;
                    nextStage = 4;
                    moved = true;
                } else if (pos.y <= 2 && pos.x >= 24 && pos.x <= 30
                        && player.getDirection() == 4) {
                    // nextStage is set to 6 before the check, so it stays 6 even while event flag
                    // 4 is still -1 and message 9 blocks the move.
                    nextStage = 6;
                    if (eventFlags[4] == -1) {
                        messageId = 9;
                        messageTimer = 0L;
                        moved = false;
                    } else {
                        dest.y = 92;
                        dest.x = 13;
                        moved = true;
                    }
                } else if (pos.y >= 10 && pos.y <= 16
                        && pos.x >= 68
                        && player.getDirection() == 6) {
                    // The east exit to stage 9 is refused with no message while event flag 8 is
                    // -1.
                    if (eventFlags[8] == -1)
                        return false;
                    nextStage = 9;
                    dest.y = 13;
                    dest.x = 4;
                    moved = true;
                }
                break;
            case 4:
                if (pos.y <= 4 && pos.x >= 14 && pos.x <= 22
                        && player.getDirection() == 4) {
                    dest.y = 60;
                    dest.x = 46;
                    player.setPosition(dest);
                    nextStage = 3;
                    moved = true;
                } else if (pos.x <= 4 && pos.y >= 78 && pos.y <= 82
                        && player.getDirection() == 2) {
                    // Saving before the stage changes writes stage 4 into the record, and the
                    // shared block below skips saving when the new stage is 5.
                    saveGame();
                    nextStage = 5;
                    dest.y = 11;
                    dest.x = 26;
                    moved = true;
                }
                break;
            case 5:
                if (pos.x >= GameData.getGrid().getWidth() - 4
                        && pos.y >= 9 && pos.y <= 13
                        && player.getDirection() == 6) {
                    nextStage = 4;
                    // Returning to stage 4 needs fragment 2; without it message 1 is shown and the
                    // player stays.
                    if (!hasAcquiredItem(ITEM_FRAGMENT_2)) {
                        messageId = 1;
                        messageTimer = 0L;
                        moved = false;
                    } else {
                        dest.y = 79;
                        dest.x = 2;
                        moved = true;
                    }
                }
                break;
            case 6:
                if (pos.x >= 12 && pos.x <= 17 && pos.y >= 93
                        && player.getDirection() == 0) {
                    nextStage = 3;
                    dest.y = 2;
                    dest.x = 27;
                    moved = true;
                }
                break;
            case 7:
                if (pos.x <= 4 && pos.y >= 4 && pos.y <= 22
                        && player.getDirection() == 2) {
                    // The north exit opens only when rightWell equals enteredWell.
                    if (rightWell != enteredWell)
                        return false;
                    nextStage = 8;
                    dest.y = 13;
                    dest.x = 26;
                    moved = true;
                } else if (pos.x >= 68 && pos.y >= 4 && pos.y <= 22
                        && player.getDirection() == 6) {
                    // The east exit opens only when no active actor is left; otherwise message 11
                    // is posted.
                    if (actors.size() != 0) {
                        messageId = 11;
                        messageTimer = 0L;
                        moved = false;
                    } else {
                        nextStage = 3;
                        // returnPoint is one-shot: it is used once and then
                        // cleared. Without it, the default entry at row 4, col 30 applies.
                        if (returnPoint == null) {
                            dest.y = 30;
                            dest.x = 4;
                        } else {
                            dest.y = returnPoint.y;
                            dest.x = returnPoint.x;
                            returnPoint = null;
                        }
                        ((Actor) wells.elementAt(enteredWell)).setSpawned(false);
                        moved = true;
                    }
                }
                break;
            case 8:
                if (pos.x >= 26 && pos.y >= 4 && pos.y <= 22
                        && player.getDirection() == 6) {
                    nextStage = 3;
                    // Leaving stage 8 needs fragment 4, and then the spawned flag of every well is
                    // cleared.
                    if (!hasAcquiredItem(ITEM_FRAGMENT_4)) {
                        messageId = 1;
                        messageTimer = 0L;
                        moved = false;
                    } else {
                        if (returnPoint == null) {
                            dest.y = 30;
                            dest.x = 4;
                        } else {
                            dest.y = returnPoint.y;
                            dest.x = returnPoint.x;
                            returnPoint = null;
                        }
                        for (int slot = 0; slot < wells.size(); slot++) {
                            ((Actor) wells.elementAt(slot)).setSpawned(false);
                        }
                        moved = true;
                    }
                }
                break;
            case 9:
                if (pos.x <= 4 && pos.y >= 6 && pos.y <= 20
                        && player.getDirection() == 2) {
                    nextStage = 3;
                    dest.y = 16;
                    dest.x = 68;
                    moved = true;
                } else if (pos.y >= 20 && pos.x >= 25 && pos.x <= 34
                        && player.getDirection() == 0) {
                    nextStage = 10;
                    dest.y = 2;
                    dest.x = 16;
                    moved = true;
                }
                break;
            case 10:
                if (pos.y <= 4 && pos.x >= 14 && pos.x <= 26
                        && player.getDirection() == 4) {
                    nextStage = 9;
                    dest.y = 20;
                    dest.x = 28;
                    moved = true;
                } else if (pos.x >= 68) {
                    // With fragment 5 this edge only switches scene to 10: moved stays false, so
                    // the player neither moves nor saves here, and facing is not tested.
                    if (hasAcquiredItem(ITEM_FRAGMENT_5))
                        scene = 10;
                    else {
                        messageId = 1;
                        messageTimer = 0L;
                        moved = false;
                    }
                }
                break;
        }
        // The shared move step: place the player at the entry cell, make it stand and switch
        // stage.
        if (moved) {
            player.setPosition(dest);
            player.stand();
            stage = nextStage;
            // Stages 5 and 8 are not saved on entry; saveGame would write them as stage 3 anyway.
            if (stage != 5 && stage != 8) {
                saveGame();
            }
        }
        return moved;
    }

    /**
     * Set up the active stage content and place the player.
     */
    public void updateStage() {
        // A new player is copied from the template, given full hp and placed at (grid width minus
        // its height, 11) before stage setup.
        if (player == null) {
            player = GameData.getUnit(ID_PLAYER).copy();
            player.setHp(player.getMaxHp());
            player.setPosition(new Point(GameData.getGrid().getWidth() - player.getHeight(), 11));
            player.resetState();
        }
        // Called on every setup so the player is always registered in actorsById under its current
        // id.
        setPlayer(player);
        switch (stage) {
            case 0:
                // (0, 0) is taken as no position yet and replaced by the stage's default entry
                // cell; a player that has a position keeps it.
                if (player.getPosition().x ==0 && player.getPosition().y == 0) {
                    player.setDirection(Unit.DIR_2);
                    player.setPosition(new Point(26, 11));
                }
                break;
            case 1:
                if (player.getPosition().x == 0
                        && player.getPosition().y == 0)
                    player.setPosition(new Point(4, 11));
                break;
            case 2:
                if (player.getPosition().x == 0 && player.getPosition().y == 0)
                    player.setPosition(new Point(4, 11));
                // Until event flag 1 is 1, a guard copy is placed at (68, 11), its spawn point is
                // recorded, and its tiles are marked before it is added.
                if (eventFlags[1] != 1) {
                    Unit guard = GameData.getUnit(ID_ENEMY_GUARD).copy();
                    guard.setPosition(new Point(68,11));
                    guard.setSpawnPoint(guard.getPosition());
                    placeActorOnMap(GameData.getGrid(), guard, guard.getPosition());
                    addActor(guard);
                }
                break;
            case 3:
                if (player.getPosition().x == 0 && player.getPosition().y == 0)
                    player.setPosition(new Point(8, 32));
                if (questFlags[7] != 1) {
                    // The actor is removed with erase first, so its old tiles are cleared before
                    // it is marked at row 46, col 62. An ID_CHILD actor must be registered,
                    // since a null here throws.
                    Unit child = findActorByType(ID_CHILD);
                    removeActor(child, true);
                    child.setPosition(new Point(46,62));
                    placeActorOnMap(GameData.getGrid(), child, child.getPosition());
                    addActor(child);
                }
                if (eventFlags[0] != 1) {
                    // ID_GIRL and ID_TIENIU must both be registered; findActorByType returns
                    // whichever matching unit the table enumerates first.
                    Point girlPos = findActorByType(ID_GIRL).getPosition();
                    Unit tieniu = findActorByType(ID_TIENIU);
                    removeActor(tieniu, true);
                    // Tieniu ends one column left of the girl. With the girl at col 20 and a
                    // Tieniu width of 3, Tieniu covers cols 16 to 18 and col 19 stays free.
                    tieniu.setPosition(new Point(girlPos.x, girlPos.y - 1 - tieniu.getWidth()));
                    placeActorOnMap(GameData.getGrid(), tieniu, tieniu.getPosition());
                    addActor(tieniu);
                    Unit girl = findActorByType(ID_GIRL);
                    // The girl is fainted and resized to 4 wide and 2 high only after Tieniu
                    // is placed from her position.
                    girl.faint();
                    girl.setWidth(4);
                    girl.setHeight(2);
                }

                if (eventFlags[5] == 1
                        && eventFlags[7] != 1) {
                    // Wells are respawned only if none is spawned yet, so a partially spawned
                    // roster is left alone. Each well's item is looked up by getUniqueId and
                    // must be registered.
                    boolean noneSpawned = true;
                    for (int i = 0; i < wells.size(); i++) {
                        if (((Actor) wells.elementAt(i)).isSpawned()) {
                            noneSpawned = false;
                            break;
                        }
                    }
                    if (noneSpawned) {
                        for (int i = 0; i < wells.size(); i++) {
                            Actor well = (Actor) wells.elementAt(i);
                            well.setSpawned(true);
                            getItemById(well.getUniqueId()).setSpawned(true);
                        }
                    }
                }
                break;
            case 4:
                if (player.getPosition().x == 0
                        && player.getPosition().y == 0)
                    player.setPosition(new Point(18, 2));
                // Each active actor gets a rolled level, and the same level is written through
                // getActorById; every active actor must also be in actorsById, since a missing id
                // gives null here.
                for (int i = 0; i < actors.size(); i++) {
                    Unit a = (Unit) actors.elementAt(i);
                    byte lvl = rollLevel(a.getTypeId(), stage);
                    a.setLevel(lvl);
                    getActorById(a.getUniqueId()).setLevel(lvl);
                }
                break;
            case 5:
                if (player.getPosition().x == 0
                        && player.getPosition().y == 0)
                    player.setPosition(new Point(34, 16));
                // Once event flag 3 is 1, both the registered and the active tree demon must
                // exist, as both lookups are dereferenced.
                if (eventFlags[3] == 1) {
                    findActorByType(ID_TREE_DEMON).setAction("dying", ACTION_DYING, (byte) 6);
                    findActiveActorByType(ID_TREE_DEMON).setAction("dying",
                            ACTION_DYING, (byte) 6);
                }
                break;
            case 6:
                if (player.getPosition().x == 0
                        && player.getPosition().y == 0) {
                    player.setDirection(Unit.DIR_4);
                    player.setPosition(new Point(13, 92));
                }
                // Once fragment 3 has been acquired, every registered map item of that type is
                // reset on entry.
                if (hasAcquiredItem(ITEM_FRAGMENT_3))
                    resetItemsOfType(ITEM_FRAGMENT_3);
                for (int i = 0; i < actors.size(); i++) {
                    Unit a = (Unit) actors.elementAt(i);
                    byte lvl = rollLevel(a.getTypeId(), stage);
                    a.setLevel(lvl);
                    getActorById(a.getUniqueId()).setLevel(lvl);
                }
                break;
            case 7:
                if (player.getPosition().x == 0
                        && player.getPosition().y == 0) {
                    player.setDirection(Unit.DIR_2);
                    player.setPosition(new Point(62, 13));
                }
                // When the chosen well matches rightWell, registered items with the
                // ACTION_BATTLE_WAIT type id are reset.
                if (rightWell == enteredWell)
                    resetItemsOfType(ACTION_BATTLE_WAIT);
                for (int i = 0; i < actors.size(); i++) {
                    Unit a = (Unit) actors.elementAt(i);
                    byte lvl = rollLevel(a.getTypeId(), stage);
                    a.setLevel(lvl);
                    getActorById(a.getUniqueId()).setLevel(lvl);
                }
                break;
            case 8:
                if (player.getPosition().x == 0
                        && player.getPosition().y == 0) {
                    player.setDirection(Unit.DIR_2);
                    player.setPosition(new Point(26, 13));
                }
                for (int i = 0; i < actors.size(); i++) {
                    Unit a = (Unit) actors.elementAt(i);
                    byte lvl = rollLevel(a.getTypeId(), stage);
                    a.setLevel(lvl);
                    getActorById(a.getUniqueId()).setLevel(lvl);
                }
                break;
            case 9:
                if (player.getPosition().x == 0
                        && player.getPosition().y == 0) {
                    player.setDirection(Unit.DIR_6);
                    player.setPosition(new Point(4, 13));
                }
                for (int i = 0; i < actors.size(); i++) {
                    Unit a = (Unit) actors.elementAt(i);
                    byte lvl = rollLevel(a.getTypeId(), stage);
                    a.setLevel(lvl);
                    getActorById(a.getUniqueId()).setLevel(lvl);
                }
                break;
            case 10:
                if (player.getPosition().x == 0
                        && player.getPosition().y == 0) {
                    player.setDirection(Unit.DIR_0);
                    player.setPosition(new Point(16, 2));
                }
                // Once ITEM_FRAGMENT_5 is acquired, every ID_FINAL_BOSS actor is removed and its
                // tiles are cleared.
                if (hasAcquiredItem(ITEM_FRAGMENT_5))
                    removeActorByType(ID_FINAL_BOSS);
                for (int i = 0; i < actors.size(); i++) {
                    Unit a = (Unit) actors.elementAt(i);
                    byte lvl = rollLevel(a.getTypeId(), stage);
                    a.setLevel(lvl);
                    getActorById(a.getUniqueId()).setLevel(lvl);
                }
                break;
        }
    }

    /**
     * Roll an enemy level for the stage: a base value with a random
     * offset of up to two.
     */
    private byte rollLevel(int id, byte stage) {
        // Any stage or id without its own case keeps level 1, for example every actor in stages 0
        // to 3.
        int level = 1;
        // num picks a band: below 10 gives a swing of 2 and 10 to 29 a swing of 1, each up or down
        // at even odds from a second draw; 30 to 99 keeps the base. A stage 4 guard is 4 or 8 with
        // 10% odds, 5 or 7 with 20% and 6 with 70%.
        int num = Math.abs(random.nextInt()) % 100;
        switch (stage) {
            case 4:
                switch (id) {
                    case ID_ENEMY_GUARD:
                        level = 6;
                        if (num < 10) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 2;
                            else
                                level += 2;
                        } else if (num < 30) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 1;
                            else
                                level += 1;
                        }
                        break;
                    case ID_HARASSER:
                        level = 4;
                        if (num < 10) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 2;
                            else
                                level += 2;
                        } else if (num < 30) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 1;
                            else
                                level += 1;
                        }
                        break;
                }
                break;
            // Stages 5, 8 and 10 give a fixed level with no swing, whatever the actor's id.
            case 5:
                level = 8;
                break;
            case 6:
                switch (id) {
                    case ID_ENEMY_GUARD:
                        level = 12;
                        if (num < 10) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 2;
                            else
                                level += 2;
                        } else if (num < 30) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 1;
                            else
                                level += 1;
                        }
                        break;
                    case ID_HARASSER:
                        level = 10;
                        if (num < 10) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 2;
                            else
                                level += 2;
                        } else if (num < 30) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 1;
                            else
                                level += 1;
                        }
                        break;
                    case ID_BEAST:
                        level = 8;
                        if (num < 10) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 2;
                            else
                                level += 2;
                        } else if (num < 30) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 1;
                            else
                                level += 1;
                        }
                        break;
                }
                break;
            // Stage 7 applies the swing around 14 to every actor id alike.
            case 7:
                level = 14;
                if (num < 10) {
                    if (Math.abs(random.nextInt()) % 100 < 50)
                        level -= 2;
                    else
                        level += 2;
                } else if (num < 30) {
                    if (Math.abs(random.nextInt()) % 100 < 50)
                        level -= 1;
                    else
                        level += 1;
                }
                break;
            case 8:
                level = 16;
                break;
            case 9:
                switch (id) {
                    case ID_ENEMY_GUARD:
                        level = 18;
                        if (num < 10) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 2;
                            else
                                level += 2;
                        } else if (num < 30) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 1;
                            else
                                level += 1;
                        }
                        break;
                    case ID_HARASSER:
                        level = 16;
                        if (num < 10) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 2;
                            else
                                level += 2;
                        } else if (num < 30) {
                            if (Math.abs(random.nextInt()) % 100 < 50)
                                level -= 1;
                            else
                                level += 1;
                        }
                        break;
                }
                break;
            case 10:
                level = 20;
                break;
        }
        return (byte) level;
    }

    /** Raise the player's level once enough progress has been made. */
    public static void levelUp() {
        // One level per call: with experience 50 at threshold 20, one call leaves 30 and a new,
        // higher threshold.
        if (experience >= levelThreshold) {
            player.setLevel((byte) (player.getLevel() + 1));
            // Each equipped item's four stats are added again on every level, so an item with
            // attack 5 gives 5 more attack per level. hp and mp are refilled to their new maximum
            // inside this loop only, so with nothing equipped they keep their current values.
            for (int i = 0; i < equipment.size(); i++) {
                Actor obj = (Actor) equipment.elementAt(i);
                player.setAttack(player.getAttack() + obj.getStats()[0]);
                player.setDefense(player.getDefense() + obj.getStats()[1]);
                player.setMaxHp(player.getMaxHp() + obj.getStats()[2]);
                player.setHp(player.getMaxHp());
                player.setMaxMp(player.getMaxMp() + obj.getStats()[3]);
                player.setMp(player.getMaxMp());
            }
            // The surplus carries over: experience 25 at threshold 20 leaves 5.
            experience -= levelThreshold;
            // The save runs before the threshold is recomputed; the threshold is not stored, and
            // loadGame recomputes it from the level.
            saveGame();
            messageId = 6;
            recalcLevelThreshold();
            // Unlocking runs after the level rise, so a skill becomes usable on the level that
            // reaches its minimum.
            unlockSkills();
        }
    }

    /** Required experience for the next level (level curve). */
    private static void recalcLevelThreshold() {
        // Examples: level 2 needs 8 * 4 + 24 = 56, level 5 needs 260 and level 19 needs 3116; from
        // level 20 up the threshold is 1000000.
        if (player.getLevel() < 20)
            levelThreshold = 8 * player.getLevel() * player.getLevel() + 12
                    * player.getLevel();
        else
            levelThreshold = 1000000;
    }

    /**
     * Scans the event flags from the end and returns the index of the last
     * flag that is 0; -1 when quest flag 6 is set and quest flag 7 is not,
     * -2 when no flag is 0.
     */
    public static byte findOpenQuest() {
        // Its results, -2, -1 and 0 to 8, fall in the range getQuestHint handles, and -2 reaches
        // its default text.
        if (questFlags[6] == 1 && questFlags[7] == 0)
            return -1;
        // The loop counts down from index 8, so when several flags are 0 the highest index wins.
        for (byte i = (byte) (eventFlags.length - 1); i >= 0; i--) {
            if (eventFlags[i] == 0)
                return i;
        }
        return -2;
    }


    public void setPlayer(Unit unit) {
        // The player is also registered in the id table under getUniqueId, replacing any entry with
        // that id.
        player = unit;
        player.setWorld(this);
        actorsById.put(new Integer(player.getUniqueId()), player);
    }


    public static Unit getPlayer()
    {
        return player;
    }



    /** Narration text: the opening one in scene 7, else the closing one. */
    public static String getIntroText() {
        if (scene == 7) {
            return "公元976年，宋太祖赵匡胤病逝，其弟赵光义即位，称宋太宗，改开宝九年，为兴国元年。此事过于蹊跷，引得世间种种猜疑。而有关镇国之宝山河社稷图碎片现世的消息，也在江湖中各大门派中蔓延开来。一场腥风血雨，一触即发。我们的故事，正是在这样的历史背景下发生的。";
        } else {
            return "莫秋风带着五片山河社稷图碎片踏上了北上少林之路，五龙村也暂时恢复了平静。但随着更多山河社稷图碎片的现世，江湖中各大门派又将被卷入一场人妖大战的乱世之中。到底莫秋风北上路途中会有怎样的奇特经历发生呢，敬请关注。";
        }
    }


    /** Quest hint text for the quest-log dialog. */
    public static String getQuestHint(byte slot) {
        // Once fragment 5 is acquired, every slot gets the same end text.
        if (hasAcquiredItem(ITEM_FRAGMENT_5))
            return "已通关，请待续集";
        switch (slot) {
            case 3:
                return "到后山调查中毒缘由";
            case 2:
                return "向师傅报告中毒事件";
            case 1:
                return "消灭妖物：行尸";
            case 0:
                return "把紫金丹给铁牛";
            case -1:
                return "送一把木剑给福娃";
            case 5:
                return "通过月阳湖下山去少林";
            case 6:
                return "回五龙村另寻出路";
            case 7:
                return "回五龙村下井查探";
            case 8:
                return "寻找另外的路下山";
            case 4:
                return "向师傅报告调查结果";
            default:
                return "暂时没有接受任何任务";
        }
    }

    /**
     * Dialogue line for a chapter and line index. Chapters 0 to 2 fall
     * through to the lines of the following chapters when they have no line
     * of their own.
     */
    public static String getDialogue(int chapterIndex, int line) {
        // An index missing from chapters 0 to 2 falls into chapter 3, which matches it or returns
        // its default.
        switch (chapterIndex) {
            case 0: {
                switch(line)
                {
                    case 0:return "五龙村铁牛拜见道长。";
                    case 1:return "不必多礼，这般急着找贫道，所为何事？";
                    case 2:return "恳请道长下山救救俺们村的小霞。";
                    case 3:return "不要急，有什么事情慢慢道来。";
                    case 4:return "事情是这样的，小霞一直以采药为生，前天她上山采药，太阳下山却不见回来，昨天福娃在后山发现了昏迷不醒的小霞，大伙把她背回村，可现在又过去一天了，仍不见她醒来。";
                    case 5:return "你先回去，贫道随后派人送来丹药。";
                    case 6:return "多谢道长。";
                }
            }
            case 1: {
                switch(line)
                {
                    case 0:return "弟子莫秋风拜见师傅。";
                    case 1:return "五龙村村民说村中有人昏迷不醒，已经三天了，你带这颗紫金丹速下山，给五龙村的铁牛，让小霞服下，待小霞醒后问清事情缘由，回来与我报告。";
                    case 2:return "是，师傅。";
                    case 3:return "星象错乱，人间积怨，必有大事发生。";
                }
            }
            case 2: {
                switch(line)
                {
                    case 0:return "！！武当圣地，怎会出现此等妖物？";
                    case 1:return "嗷……嗷……";
                }
            }
            // Chapter 3 has a default, so it ends every fall-through from chapters 0 to 2; like
            // later chapters, it also matches negative line indices.
            case 3: {
                switch(line)
                {
                    case -6:
                        return "村西的路断了，以后下山可怎么办呀？";
                    case -5:
                        return "这井水都流出来了，以后喝水可省事了。";
                    case -4:
                        return "你要下山呀，延村西一直走就是了，不过下山的路可不好走哟。";
                    case -3:
                        return "少侠真是神功盖世，铲除妖孽，我又可上山打猎了。";
                    case -2:
                        return "谢谢少侠，小霞已经醒了。";
                    case 0:
                        return "见小霞姑娘面色焦黄，唇口发黑，必是中了尸毒。这是紫金丹，快给小霞姑娘服下，半个时辰之后便会毒散而醒。";
                    default:
                        return "出了这事，以后都不敢去后山打猎了。";
                }
            }
            case 4: {
                switch(line)
                {
                    case -6:
                        return "村中卖东西的小李子长期游走大江南北，他应该知道另一条下山的路。";
                    case -5:
                        return "传说五龙村五口井是为了镇压五龙村的妖怪而开凿的。";
                    case -4:
                        return "村子以西便是下山的路，少侠一路小心。";
                    case -3:
                        return "福娃经常在后山路口上玩耍，少侠若要去后山，可以问福娃。";
                    case -2:
                        return "小霞处于昏迷中，无法与之交谈。";
                    case 0:
                        return "小女子多谢少侠救命之恩。";
                    case 1:
                        return "姑娘不必多礼，你能把事情的经过再描述一遍吗？";
                    case 2:
                        return "我只记得前天上后山采药，忽然眼前一黑，就什么也不知道了。";
                    case 3:
                        return "看来得到后山调查一番。";
                    default:
                        return "小女子多谢少侠救命之恩情。";
                }
            }
            case 5: {
                switch(line)
                {
                    case -2:
                        return "向小霞问明了事情的缘由吗？";
                    case 0:
                        return "弟子莫秋风拜见师傅。";
                    case 1:
                        return "小霞姑娘怎么样了？";
                    case 2:
                        return "小霞服用了丹药后已经醒来，从症状来看，中的应是尸毒。而我在下山的路上遭遇了一具妖物：行尸，并且在它身上找到这本书。";
                    case 3:
                        return "山河社稷图碎片！";
                    case 4:
                        return "师傅，什么是山河社稷图？";
                    case 5:
                        return "山河社稷图本为中原龙脉，相传山河社稷图已碎作无数碎片，分布于中原大江南北，却在这里出现一碎片，你速去五龙村东边的后山查个究竟。";
                    case 6:
                        return "是，师傅。";
                    default:
                        return "速把紫金丹送去给五龙村铁牛。";
                }
            }
            case 6: {
                switch(line)
                {
                    case 0:
                        return "你不让我摸你宝剑，我便不让你过去，除非你给我一把宝剑。";
                    case -2:
                        return "哇！好酷的剑，借我摸一下吧。";
                    default:
                        return "等我长大了，也去武当拜师学艺，杀尽天下妖魔鬼怪。";
                }
            }
            case 7: {
                switch(line)
                {
                    case -5:
                        return "村里人说，五龙升天的时候井水就会倒流。";
                    case -4:
                        return "哇，好壮观的场面。";
                    case -3:
                        return "我知道下山的路，嘿嘿，不告诉你。";
                    case -2:
                        return "你知道村子五口井的来历吗？嘿嘿，不告诉你。";
                    case 0:
                        return "哇，宝剑呢，这下我也可以当大侠了。";
                    case 1:
                        return "侠之大者，为国为民。";
                    default:
                        return "看我武当剑法。";
                }
            }
            case 8: {
                switch(line)
                {
                    case -2:
                        return "随着妖孽的消失，空气弥漫的尸气也逐渐散去。";
                    case 0:
                        return "妖孽，竟敢盘踞本门后山作怪。";
                    case 1:
                        return "啊，活的，我要活的……";
                    case 2:
                        return "看来这里的尸气便是这妖孽散发的。";
                }
                // Chapter 8 answers any other index with this line.
                return "这里充斥着一股尸体腐烂的气味。";
            }
            case 9: {
                switch(line)
                {
                    case -4:
                        return "每一片山河社稷图碎片，都会牵扯出一段灾难。事情已经刻不容缓，你去五龙村打探另一条下山的路，把这里发生的事情告诉少林的玄慈大师。";
                    case -3:
                        return "山河社稷图碎片灵力强大，你动的这一块碎片，震动了武当龙脉，以至妖孽得以猖狂。快去五龙村助村民灭井中之妖。";
                    case -2:
                        return "此次下山，一路上多加小心。";
                    case 0:
                        return "禀报师傅，后山盘踞了一只巨型树妖。这妖孽召唤腐尸，散发尸气，小霞姑娘便是中了尸气昏迷不醒的。";
                    case 1:
                        return "武当圣地竟会出现此等妖孽，想必其道行一定很深。";
                    case 2:
                        return "弟子已铲除此妖孽，在它身上发现这本书。";
                    case 3:
                        return "果然是山河社稷图碎片。事情重大，你带着碎片沿五龙村西下山，北上少林找玄慈大师，向他禀明原由，请示召开武林大会。";
                    case 4:
                        return "是，师傅。";
                    case 5:
                        return "秋风，这些年来你从未离开过武当山，此次下山，江湖险恶，一路上妖魔横行，你要多加小心。";
                    case 6:
                        return "弟子谨记师傅教诲。";
                    default:
                        return "根据五龙村村民所说，小霞出事的地点应在后山。";
                }
            }
            case 10: {
                switch(line)
                {
                    case 0:
                        return "拾取这本山河社稷图碎片，似乎引起了河溪水位的下降。";
                    case 1:
                        return "前方下山的路已经断开，看来得回村另寻下山的路了。";
                    default:
                        return "一股阴气袭来，想是多年未有人来过此地，先找到下山的出路吧。";
                }
            }
            case 11:
                // Chapter 11 ignores the index.
                return "井水逆流！必有妖孽作怪。待我下井看个究竟。";
            case 12: {
                switch(line)
                {
                    case 0:
                        return "妖孽，竟然盘踞于此兴风作浪。";
                    case 1:
                        return "咝……让我吸点阳气。";
                    case 2:
                        return "找死！";
                    case -2:
                        return "妖孽已除，得赶紧寻找下山的出路。";
                    default:
                        return "水井中聚满了蛀蝾，得消灭干净。";
                }
            }

            case 13: {
                switch(line)
                {
                    case 0:
                        return "村子南边到有一条下山的路，不过地势险要，已经很久没有人走了。";
                    case -3:
                        return "在这儿这么多年，头一次见到井水倒流。";
                    case -2:
                        return "小孩子最喜欢木剑、木马这些玩意儿了。";
                    default:
                        return "找我买东西你是找对人了，本人买卖东西童叟无欺，绝对货真价实！";
                }
            }
            default:
                // Unknown chapters give null.
                return null;
        }
    }

    /** Base level with a random offset, clamped to 1..20. */
    public static int jitterLevel(int base) {
        // The remainder takes the sign of nextInt(), so the offset runs from -2 to 2: base 1 with
        // -2 gives -1, which is raised to 1, and base 20 with +2 gives 22, which is cut to 20.
        int level = base + (random.nextInt() % 3);
        if (level <= 0) {
            level = 1;
        } else if (level > 20) {
            level = 20;
        }
        return level;
    }

    /** Maps a level and an item category to a concrete shop item id. */
    public static int tierIdFor(int level, byte family) {
        // Levels fall into bands of four: 1 to 4, 5 to 8, 9 to 12, 13 to 16 and anything above.
        // Level 9 in family 2 gives TIER2_LEVEL3, levels of 0 or less use the first band, and an
        // unknown family gives 0.
        switch (family) {
            case 0:
                if (level <= 4)
                    return TIER0_LEVEL1;
                if (level <= 8)
                    return TIER0_LEVEL2;
                if (level <= 12)
                    return TIER0_LEVEL3;
                if (level <= 16)
                    return TIER0_LEVEL4;
                return TIER0_LEVEL5;
            case 1:
                if (level <= 4)
                    return TIER1_LEVEL1;
                if (level <= 8)
                    return TIER1_LEVEL2;
                if (level <= 12)
                    return TIER1_LEVEL3;
                if (level <= 16)
                    return TIER1_LEVEL4;
                return TIER1_LEVEL5;
            case 2:
                if (level <= 4)
                    return TIER2_LEVEL1;
                if (level <= 8)
                    return TIER2_LEVEL2;
                if (level <= 12)
                    return TIER2_LEVEL3;
                if (level <= 16)
                    return TIER2_LEVEL4;
                return TIER2_LEVEL5;
            case 3:
                if (level <= 4)
                    return TIER3_LEVEL1;
                if (level <= 8)
                    return TIER3_LEVEL2;
                if (level <= 12)
                    return TIER3_LEVEL3;
                if (level <= 16)
                    return TIER3_LEVEL4;
                return TIER3_LEVEL5;
            default:
                return 0;
        }
    }

    /** Find an equipped item by its type. */
    public static Actor findEquippedInSlot(byte type) {
        // There is at most one equipped item per getCategory value, so the first match is the only
        // one.
        for (int i = 0; i < equipment.size(); i++) {
            Actor item = (Actor) equipment.elementAt(i);
            if (item.getCategory() == type)
                return item;
        }
        return null;
    }

    /** True if an acquired item has the given id. */
    public static boolean hasAcquiredItem(int item) {
        // Items are identified by getTypeId() across the acquired, inventory and shop lists.
        for (int i = 0; i < acquiredItems.size(); i++) {
            if (((Actor) acquiredItems.elementAt(i)).getTypeId() == item)
                return true;
        }
        return false;
    }

    /**
     * No duplicate test is made; the same type id may be added twice, and hasAcquiredItem only
     * asks whether any entry matches.
     */
    public static void addAcquiredItem(Actor actor) {
        acquiredItems.addElement(actor);
    }

    /** Add an item to the inventory. */
    public static void addInventoryItem(Actor item) {
        inventory.addElement(item);
    }

    /** True if an inventory item has the given id. */
    public static boolean hasInventoryItem(int item) {
        for (int i = 0; i < inventory.size(); i++) {
            if (((Actor) inventory.elementAt(i)).getTypeId() == item)
                return true;
        }
        return false;
    }

    /** Discard an inventory item by index. */
    public static void discardInventoryItem(byte index) {
        // Same effect as dropInventoryItem; later items shift down by one, and the index must lie
        // within the inventory.
        inventory.removeElementAt(index);
    }

    /** Remove the first inventory item with the given id. */
    public static void removeInventoryById(int item) {
        // Only the first entry with that type id is removed.
        for (int i = 0; i < inventory.size(); i++) {
            if (((Actor) inventory.elementAt(i)).getTypeId() == item) {
                inventory.removeElementAt(i);
                break;
            }
        }
    }

    /** Drop an inventory item by index. */
    public static void dropInventoryItem(byte index) {
        inventory.removeElementAt(index);
    }

    /**
     * Equip an inventory item: an equipped item of the same type goes back
     * to the inventory, and the stat difference is applied to the player.
     */
    public static void equipItem(byte inventoryIndex) {
        // The item leaves the inventory before the slot search, and the index must lie within the
        // inventory.
        Actor newItem = (Actor) inventory.elementAt(inventoryIndex);
        inventory.removeElementAt(inventoryIndex);
        Actor oldItem = null;
        for (int i = 0; i < equipment.size(); i++) {
            Actor placed = (Actor) equipment.elementAt(i);
            // getCategory acts as the equipment slot, so there is at most one equipped item per
            // value. findEquippedInSlot relies on this.
            if (newItem.getCategory() == placed.getCategory()) {
                equipment.removeElement(placed);
                inventory.addElement(placed);
                // The copy of the replaced item is taken after it goes back to the inventory, and
                // only its stats are used to work out the difference.
                oldItem = placed.copy();
                break;
            }
        }
        // Swapping applies only the difference: replacing attack 5 with attack 8 adds 3. hp and mp
        // move by the same amount as their maximums, so a weaker item can lower current hp.
        if (oldItem != null) {
            player.setAttack(player.getAttack()
                    + (newItem.getStats()[0] - oldItem.getStats()[0]));
            player.setDefense(player.getDefense()
                    + (newItem.getStats()[1] - oldItem.getStats()[1]));
            player.setMaxHp(player.getMaxHp()
                    + (newItem.getStats()[2] - oldItem.getStats()[2]));
            player.setHp(player.getHp()
                    + (newItem.getStats()[2] - oldItem.getStats()[2]));
            player.setMaxMp(player.getMaxMp()
                    + (newItem.getStats()[3] - oldItem.getStats()[3]));
            player.setMp(player.getMp()
                    + (newItem.getStats()[3] - oldItem.getStats()[3]));
        } else {
            // With the slot empty, the new item's full stats are added and current hp and mp rise
            // by the same amounts as the maximums.
            player.setAttack(player.getAttack()
                    + newItem.getStats()[0]);
            player.setDefense(player.getDefense()
                    + newItem.getStats()[1]);
            player.setMaxHp(player.getMaxHp()
                    + newItem.getStats()[2]);
            player.setHp(player.getHp()
                    + newItem.getStats()[2]);
            player.setMaxMp(player.getMaxMp()
                    + newItem.getStats()[3]);
            player.setMp(player.getMp()
                    + newItem.getStats()[3]);
        }
        equipment.addElement(newItem);
    }

    /** Fill the shop stock up to 15 items around the player's level. */
    public static void fillShopStock() {
        // The rations are added on every call and the list is not cleared first, so any stock
        // already present counts toward the 15.
        Actor item = GameData.getSkill(FOOD_RATION_A).copy();
        Actor ration = GameData.getSkill(FOOD_RATION_B).copy();
        shopStock.addElement(item);
        shopStock.addElement(ration);
        if (questFlags[6] == 1 && questFlags[7] == 0
                && !hasInventoryItem(ITEM_WOODEN_SWORD)) {
            Actor special = GameData.getSkill(ITEM_WOODEN_SWORD).copy();
            special.setLevel(1);
            special.setTier((byte) 1);
            shopStock.addElement(special);
        }
        // If the stock already holds 15 or more items, slots is zero or negative and the loop adds
        // nothing.
        int slots = 15 - shopStock.size();
        for (int n = 0; n < slots; n++) {
            int level = player.getLevel();
            // A roll below 70 lowers the level by the offset, 70 to 79 raises it, and 80 to 99
            // keeps it. Example: level 5, roll 40 and offset 2 give level 3, which falls in the
            // first tier band.
            int roll = Math.abs(random.nextInt()) % 100;
            // The absolute remainder gives an offset from 0 to 2.
            int offset = Math.abs(random.nextInt() % 3);
            if (roll < 70)
                level -= offset;
            else if (roll < 80)
                level += offset;
            if (level <= 0)
                level = 1;
            // The family is a random 0 to 3, so every generated item maps to one of the four tier
            // blocks.
            int itemId = tierIdFor(level,
                    (byte) Math.abs(random.nextInt() % 4));
            item = GameData.getSkill(itemId).copy();
            // The item's level and its rolled stats both use the adjusted level, not the player's
            // own level.
            item.setLevel(level);
            item.rollStats((byte) level);
            shopStock.addElement(item);
        }
    }

    /** Buy the shop item at the given index. */
    public static void buyItem(int i) {
        // The index must lie within shopStock.
        Actor item = (Actor) shopStock.elementAt(i);
        switch (item.getTypeId()) {
            case FOOD_RATION_A:
                // Rations stay in the stock and are charged getPrice once; at a count of 100
                // nothing is bought or charged.
                if (foodStockA < 100) {
                    foodStockA += 1;
                    gold -= item.getPrice();
                }
                break;
            case FOOD_RATION_B:
                if (foodStockB < 100) {
                    foodStockB += 1;
                    gold -= item.getPrice();
                }
                break;
            default:
                // Other items cost twice getPrice, move to the inventory and leave the stock,
                // which shifts later indices down by one.
                gold -= item.getPrice() * 2;
                inventory.addElement(item);
                shopStock.removeElementAt(i);
                break;
        }
    }

    /** Sell an inventory item for gold, removing it from the inventory. */
    public static void sellInventoryItem(int i) {
        // An item sells for getPrice, half the shop price of a non-ration item.
        gold += ((Actor) inventory.elementAt(i)).getPrice();
        inventory.removeElementAt(i);
    }

    /** Unlock skill slots according to the player's level. */
    private static void unlockSkills() {
        // Unlocking only sets flags and never clears them, so a slot unlocked once stays unlocked
        // until resetGame rebuilds the table.
        if (player == null) return;
        for (int i = 0; i < skills.length; i++) {
            // Every slot must be built, as skills[i] is dereferenced. At level 10, for example,
            // the fire sword, Wudang, Xuanwu, Taiyi and Selfless slots are unlocked.
            switch (skills[i].getId()) {
                case SKILL_FIRE_SWORD:
                    if (player.getLevel() >= 3) skills[i].setUnlocked(true);
                    break;
                case SKILL_WUDANG:
                    if (player.getLevel() >= 4) skills[i].setUnlocked(true);
                    break;
                case SKILL_TAIYI:
                    if (player.getLevel() >= 10) skills[i].setUnlocked(true);
                    break;
                case SKILL_XUANWU:
                    if (player.getLevel() >= 6) skills[i].setUnlocked(true);
                    break;
                case SKILL_SELFLESS:
                    if (player.getLevel() >= 10) skills[i].setUnlocked(true);
                    break;
                case SKILL_TAIJI:
                    if (player.getLevel() >= 14) skills[i].setUnlocked(true);
                    break;
                case SKILL_TAIQING:
                    if (player.getLevel() >= 14) skills[i].setUnlocked(true);
                    break;
                default:
                    break;
            }
        }
    }

    /** Toggle a skill slot (only one per kind active at a time). */
    public static void toggleSkill(byte slotIndex) {
        // Returns at once unless the slot is unlocked.
        if (!skills[slotIndex].isUnlocked()) return;
        // A preset slot is switched off: its 15% boost is divided back out and the slot is
        // deselected. Integer division can lose a point, for example maxHp 101 becomes 116 when on
        // and 100 when off.
        if (skills[slotIndex].isSelected()) {
            switch (skills[slotIndex].getId()) {
                case SKILL_WUDANG:
                    player.setMaxHp(player.getMaxHp() * 100 / 115);
                    if (player.getHp() > player.getMaxHp())
                        player.setHp(player.getMaxHp());
                    break;
                case SKILL_SELFLESS:
                    player.setDefense(player.getDefense() * 100 / 115);
                    break;
                case SKILL_TAIQING:
                    player.setAttack(player.getAttack() * 100 / 115);
                    break;
            }
            skills[slotIndex].setSelected(false);
            activeEffect = null;
            return;
        } else {
            // Kind 1 slots, which are Wudang, Selfless and Taiqing in initSkills, also copy their
            // GameData entry into activeEffect.
            if (skills[slotIndex].getKind() == 1) {
                activeEffect = GameData.getSkill(skills[slotIndex].getId())
                        .copy();
            }
            switch (skills[slotIndex].getId()) {
                case SKILL_WUDANG:
                    // Example: maxHp 200 becomes 230, and hp 100 becomes 115 in the same step.
                    player.setMaxHp(player.getMaxHp() * 115 / 100);
                    player.setHp(player.getHp() * 115 / 100);
                    break;
                case SKILL_SELFLESS:
                    player.setDefense(player.getDefense() * 115 / 100);
                    break;
                case SKILL_TAIQING:
                    player.setAttack(player.getAttack() * 115 / 100);
                    break;
            }
            // Other preset kind 1 slots have their boosts divided out, so only one kind 1 boost
            // stays applied. The chosen slot is not preset in this branch, so the boost just
            // added to it is kept. Here hp is floored at 1.
            for (int i = 0; i < skills.length; i++) {
                if (skills[slotIndex].getKind() == 1
                        && skills[i].getKind() == 1
                        && skills[i].isSelected()) {
                    switch (skills[i].getId()) {
                        case SKILL_WUDANG: {
                            int newHp = player.getHp() * 100 / 115;
                            if (newHp == 0) newHp = 1;
                            player.setHp(newHp);
                            player.setMaxHp(player.getMaxHp() * 100 / 115);
                            break;
                        }
                        case SKILL_SELFLESS:
                            player.setDefense(player.getDefense() * 100 / 115);
                            break;
                        case SKILL_TAIQING:
                            player.setAttack(player.getAttack() * 100 / 115);
                            break;
                    }
                }
            }
        }
        // After the boosts are settled, every slot of the same kind is deselected and the chosen
        // slot is selected, so at most one kind 0 and one kind 1 slot are selected at a time.
        for (int i = 0; i < skills.length; i++) {
            if ((skills[slotIndex].getKind() == 1 && skills[i].getKind() == 1)
                    || (skills[slotIndex].getKind() == 0 && skills[i].getKind() == 0)) {
                skills[i].setSelected(false);
            }
        }
        skills[slotIndex].setSelected(true);
    }

    public static String getSkillName(int skillId) {
        switch (skillId) {
            case SKILL_FIRE_SWORD:
                return "烈焰剑法";
            case SKILL_WUDANG:
                return "武当剑经";
            case SKILL_TAIYI:
                return "太乙三清剑";
            case SKILL_XUANWU:
                return "玄武剑阵";
            case SKILL_SELFLESS:
                return "无我心法";
            case SKILL_TAIJI:
                return "无上太极剑";
            case SKILL_TAIQING:
                return "太清剑意";
            default:
                // Any unknown id gets the fire sword name.
                return "烈焰剑法";
        }
    }

    /** Register the fixed skill table. */
    private static void initSkills() {
        // The slot order is part of the save format: saveGame stores slot indices, so reordering
        // this table changes which skill a saved record selects. Only the kind 0 slots get an
        // offset, running from 10 to 40.
        skills[0] = new Fixity((byte) 0, SKILL_FIRE_SWORD);
        skills[0].setOffset(10);
        skills[1] = new Fixity((byte) 1, SKILL_WUDANG);
        skills[2] = new Fixity((byte) 0, SKILL_XUANWU);
        skills[2].setOffset(20);
        skills[3] = new Fixity((byte) 0, SKILL_TAIYI);
        skills[3].setOffset(30);
        skills[4] = new Fixity((byte) 1, SKILL_SELFLESS);
        skills[5] = new Fixity((byte) 0, SKILL_TAIJI);
        skills[5].setOffset(40);
        skills[6] = new Fixity((byte) 1, SKILL_TAIQING);
    }

    /** Resolve a skill id to its slot. */
    public static Fixity findSkillById(int id) {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i].getId() == id)
                return skills[i];
        }
        return null;
    }

    /** Find the active skill id of a given kind. */
    public static int findSkillIdByType(byte type) {
        // Only the first selected slot of that kind is returned.
        for (int i = 0; i < skills.length; i++) {
            if (skills[i].isSelected() && skills[i].getKind() == type)
                return skills[i].getId();
        }
        // 0 means no preset skill of that kind.
        return 0;
    }

    /** Slot index of the active skill of a given kind, or -1. */
    private static byte findSlotByType(byte type) {
        // saveGame writes this index, with -1 for none, and loadGame skips toggling when it reads
        // -1.
        for (byte i = 0; i < skills.length; i++) {
            if (skills[i].getKind() == type && skills[i].isSelected())
                return i;
        }
        return -1;
    }

    /** Description text for a skill id. */
    public static String getSkillDescription(int id) {
        // Costs come from the live slots, so the table must be built; the three 15% texts match
        // the factors toggleSkill applies.
        switch (id) {
            case SKILL_FIRE_SWORD:
                return "攻击附近所有敌人，消耗" + findSkillById(SKILL_FIRE_SWORD).getCost()
                        + "点真气。";
            case SKILL_WUDANG:
                return "增加生命上限15%。";
            case SKILL_TAIYI:
                return "攻击同方向直线上的所有敌人，消耗" + findSkillById(SKILL_TAIYI).getCost()
                        + "点真气。";
            case SKILL_XUANWU:
                return "攻击附近所有敌人，消耗" + findSkillById(SKILL_XUANWU).getCost()
                        + "点真气。";
            case SKILL_SELFLESS:
                return "增加防御上限15%。";
            case SKILL_TAIJI:
                return "攻击屏幕内所有敌人，真气必须全满并消耗所有真气。";
            case SKILL_TAIQING:
                return "增加攻击上限15%。";
            default:
                return "攻击附近所有敌人，消耗" + findSkillById(SKILL_FIRE_SWORD).getCost()
                        + "点真气。";
        }
    }

    public static boolean walkPlayer(byte direction) {
        // The player must exist, and the result is whatever walkDir returns.
        return player.walkDir(direction);
    }

    public static void standPlayer() {
        if (player != null)
            player.stand();
    }

    public static void playerAttack() {
        // The "chopat" animation is played at offset (0, 0) on the player.
        player.castSkillAt("chopat", 0, 0);
    }

    /** Play the named skill on the player, except "taiyi". */
    public static void castPlayerSkill(String name) {
        // Any name but "taiyi" is played; name must not be null.
        if (!name.equals("taiyi"))
            player.castSkillAt(name, 0, 0);
    }

    /** Reset all game state for a new run. */
    public static void resetGame() {
        experience = 0x0;
        // A new run starts with 0 gold, not the field's initial 1000.
        gold = 0x0;
        stage = 0;
        messageTimer = 0x0;
        skillIndex = 0x0;
        // 0x14 is 20, the level 1 value of the curve in recalcLevelThreshold.
        levelThreshold = 0x14;
        for (int i = 0; i < eventFlags.length; i++)
            eventFlags[i] = -1;
        for (int j = 0; j < questFlags.length; j++)
            questFlags[j] = 0;
        chapter = 0;
        foodStockA = 0;
        foodStockB = 0;
        autoWalk = false;
        freshStart = true;
        returnPoint = null;
        activeEffect = null;
        player = null;
        // Clearing and rebuilding the table also clears every unlocked and selected flag.
        for (int i = 0; i < skills.length; i++)
            skills[i] = null;
        initSkills();
        if (acquiredItems != null)
            acquiredItems.removeAllElements();
        if (inventory != null)
            inventory.removeAllElements();
        if (equipment != null)
            equipment.removeAllElements();
        // The remainder of nextInt() by 5 lies in -4 to 4, so its absolute value is a slot from 0
        // to 4. wells and shopStock are not cleared here.
        rightWell = (byte) Math.abs(random.nextInt() % 5);
    }

    // --- Actor / item registry -----------------------------------
    //

    public void releaseAll() {
        // Afterward all three fields are null, so the registry methods that use them throw;
        // findActiveActorByType returns null instead.
        if (actorsById != null)
            actorsById.clear();
        if (itemsById != null)
            itemsById.clear();
        if (actors != null)
            actors.removeAllElements();
        actorsById = null;
        itemsById = null;
        actors = null;
    }

    /** Next non-zero id, counting up from a random start. */
    public static final int nextUniqueId() {
        // The seed is a random non-zero start, so ids from one run rarely match those of another.
        while (lastUniqueId == 0)
            lastUniqueId = GameState.random.nextInt();
        lastUniqueId++;
        // Zero is skipped on wrap-around: -1 becomes 0 and then 1, so no id is ever 0.
        if (lastUniqueId == 0) lastUniqueId++;
        return lastUniqueId;
    }

    public static final byte getScene() {
        return scene;
    }

    public static final void setScene(byte s) {
        scene = s;
    }

    public final Unit getActorById(int id) {
        return (Unit) actorsById.get(new Integer(id));
    }

    public final Unit findActorByType(int type) {
        // Hashtable order is not fixed, so with several units of one type, any one of them may be
        // returned.
        Enumeration en = actorsById.elements();
        while (en.hasMoreElements()) {
            Unit a = (Unit) en.nextElement();
            if (a.getTypeId() == type) return a;
        }
        return null;
    }

    public final Unit findActiveActorByType(int type) {
        if (actors == null) return null;
        for (int i = 0; i < actors.size(); i++) {
            Unit a = (Unit) actors.elementAt(i);
            if (a.getTypeId() == type) return a;
        }
        return null;
    }

    /**
     * Adding the same unit twice lists it twice in actors while the table keeps one entry;
     * updateStage removes a unit before it adds it again.
     */
    public final void addActor(Unit a) {
        a.setWorld(this);
        actorsById.put(new Integer(a.getUniqueId()), a);
        actors.addElement(a);
    }

    public final int getActorCount() {
        return actors.size();
    }

    public final Vector getActors() {
        return actors;
    }

    public final Actor getItemById(int id) {
        return (Actor) itemsById.get(new Integer(id));
    }

    /**
     * Items are keyed by getUniqueId(), not by getTypeId(). A second item with the same key
     * replaces the first.
     */
    public void registerItem(Actor item) {
        item.setGame(this);
        itemsById.put(new Integer(item.getUniqueId()), item);
    }

    public final void unregisterItem(Actor item) {
        itemsById.remove(new Integer(item.getUniqueId()));
    }

    /**
     * Items are matched by getTypeId, and every registered item with that id is reset.
     */
    public final void resetItemsOfType(int type) {
        Enumeration en = itemsById.elements();
        while (en.hasMoreElements()) {
            Actor item = (Actor) en.nextElement();
            if (item.getTypeId() == type)
                item.reset();
        }
    }

    public Unit getActorAt(byte index) {
        return (Unit) actors.elementAt(index);
    }

    /**
     * Well slots are matched by getUniqueId, the same key the item table uses.
     */
    public static byte findWellSlot(int id) {
        for (byte i = 0; i < wells.size(); i++) {
            if (((Actor) wells.elementAt(i)).getUniqueId() == id)
                return i;
        }
        return -1;
    }

    // --- Map rebuild with actor/place footprints -----------------

    public void removeActor(Unit a, boolean erase) {
        // With erase set, the unit's tiles are cleared through unmarkTiles; without it, the map
        // keeps its footprint.
        actorsById.remove(new Integer(a.getUniqueId()));
        actors.removeElement(a);
        if (erase)
            a.unmarkTiles();
    }

    /** Remove every actor of the given kind; returns the last one's position. */
    public Point removeActorByType(int type) {
        Point result = null;
        // Returns null when no unit has that type; otherwise the position of the last match in
        // enumeration order.
        Enumeration en = actorsById.elements();
        while (en.hasMoreElements()) {
            Unit a = (Unit) en.nextElement();
            if (a.getTypeId() == type) {
                result = a.getPosition();
                a.unmarkTiles();
                actorsById.remove(new Integer(a.getUniqueId()));
                actors.removeElement(a);
            }
        }
        return result;
    }

    public void placeActorOnMap(MapArray map, Unit a, Point pos) {
        // Three layers are written over height rows and width columns: layer 0 the type id, layer
        // 1 the value 1 for an actor footprint (item placement writes 2), and layer 2 the unique
        // id.
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 0, a.getTypeId(),
                a.getHeight(), a.getWidth(), -1);
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 1, 1,
                a.getHeight(), a.getWidth(), 1);
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 2, a.getUniqueId(),
                a.getHeight(), a.getWidth(), a.getUniqueId());
    }

    public void placeItemOnMap(MapArray map, Actor item, Point pos, int offsetX,
                               int offsetY) {
        // A null item is ignored.
        if (item == null) return;
        // Every covered cell must pass checkCell before anything is written; the first failing
        // cell returns with the map and registry unchanged. A 2 by 3 item checks six cells.
        for (int dr = 0; dr < item.getSizeY(); dr++) {
            for (int dc = 0; dc < item.getSizeX(); dc++) {
                int val = GameData.getGrid().getCellValue(MapArray.KIND_CELL,
                        pos.x + dr, pos.y + dc, 0);
                if (!GameData.getGrid().checkCell(item, val, pos.x + dr,
                        pos.y + dc)) return;
            }
        }
        // The item itself is placed and registered, not a copy, so placing it again re-registers
        // it under the same id.
        item.playAnimation("stand");
        item.setPosition(pos);
        item.setOffsetX(offsetX);
        item.setOffsetY(offsetY);
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 0,
                item.getTypeId(), item.getSizeY(), item.getSizeX(), -1);
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 1, 2,
                item.getSizeY(), item.getSizeX(), 2);
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 2,
                item.getUniqueId(), item.getSizeY(), item.getSizeX(),
                item.getUniqueId());
        registerItem(item);
    }

    public void placeItemByIdOnMap(MapArray map, int id, Point pos, int offsetX,
                                   int offsetY) {
        // The check uses the template's size, and the copy is made only once every cell passes, so
        // a refused placement allocates nothing.
        Actor item = GameData.getSkill(id);
        if (item == null) return;
        for (int dr = 0; dr < item.getSizeY(); dr++) {
            for (int dc = 0; dc < item.getSizeX(); dc++) {
                int val = GameData.getGrid().getCellValue(MapArray.KIND_CELL,
                        pos.x + dr, pos.y + dc, 0);
                if (!GameData.getGrid().checkCell(item, val, pos.x + dr,
                        pos.y + dc)) return;
            }
        }
        // Each successful call adds a separate copy with its own unique id.
        Actor copy = item.copy();
        copy.playAnimation("stand");
        copy.setPosition(pos);
        copy.setOffsetX(offsetX);
        copy.setOffsetY(offsetY);
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 0,
                copy.getTypeId(), copy.getSizeY(), copy.getSizeX(), -1);
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 1, 2,
                copy.getSizeY(), copy.getSizeX(), 2);
        map.fillRect(MapArray.KIND_CELL, pos.x, pos.y, 2,
                copy.getUniqueId(), copy.getSizeY(), copy.getSizeX(),
                copy.getUniqueId());
        registerItem(copy);
    }

    // --- Save / load ---------------------------------------------
    //

    public static boolean hasSave() {
        return hasSave;
    }

    public static void checkSaveRecord() {
        // The store is opened without creating it, so a missing store reads as no save.
        RecordStore rs = openStore("OBRANOR_SMGhost", false);
        if (rs != null) {
            try {
                if (rs.getNumRecords() > 0) {
                    hasSave = true;
                } else {
                    hasSave = false;
                }
            } catch (RecordStoreNotOpenException e) {
                hasSave = false;
            }
            closeStore(rs);
        } else {
            hasSave = false;
        }
    }

    public static void saveGame() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        RecordStore rs = null;
        try {
            // The record layout is fixed by write order: level, experience, gold, two food stocks,
            // stage, chapter, two skill slot bytes, the 9 event flags, the 15 quest flags,
            // equipped items, inventory, acquired ids, well count, rightWell and well
            // flags. loadGame reads the same order, so any change must be made in both.
            out.writeByte(player.getLevel());
            out.writeInt(experience);
            out.writeInt(gold);
            out.writeByte(foodStockA);
            out.writeByte(foodStockB);
            if (stage != 5 && stage != 8) // stages 5 and 8 are saved as stage 3
            {
                out.writeByte(stage);
            } else {
                out.writeByte(3);
            }
            out.writeByte(chapter);
            // The two skill bytes are slot indices, -1 when no slot of that kind is selected.
            out.writeByte(findSlotByType((byte) 0));
            out.writeByte(findSlotByType((byte) 1));
            for (int i = 0; i < eventFlags.length; i++)
                out.writeByte(eventFlags[i]);
            for (int i = 0; i < questFlags.length; i++)
                out.writeByte(questFlags[i]);
            out.writeInt(equipment.size());
            for (int i = 0; i < equipment.size(); i++) {
                Actor obj = (Actor) equipment.elementAt(i);
                out.writeInt(obj.getTypeId());
                out.writeByte(obj.getTier());
                out.writeInt(obj.getLevel());
                // loadGame reads exactly four stats per item, so each stats array must hold four
                // ints.
                for (int k = 0; k < obj.getStats().length; k++)
                    out.writeInt(obj.getStats()[k]);
            }
            out.writeInt(inventory.size());
            for (int i = 0; i < inventory.size(); i++) {
                Actor obj = (Actor) inventory.elementAt(i);
                out.writeInt(obj.getTypeId());
                out.writeByte(obj.getTier());
                out.writeInt(obj.getLevel());
                for (int k = 0; k < obj.getStats().length; k++)
                    out.writeInt(obj.getStats()[k]);
            }
            out.writeInt(acquiredItems.size());
            for (int i = 0; i < acquiredItems.size(); i++) {
                out.writeInt(((Actor) acquiredItems.elementAt(i)).getTypeId());
            }
            // The count is followed by rightWell and then one flag per well.
            out.writeInt(wells.size());
            out.writeByte(rightWell);
            for (int i = 0; i < wells.size(); i++)
                out.writeBoolean(((Actor) wells.elementAt(i)).isSpawned());

            byte[] saveBytes = baos.toByteArray();
            // If openStore returns null, the NullPointerException from the next call lands in the
            // catch, so nothing is written.
            rs = openStore("OBRANOR_SMGhost", true);
            // Record 1 is overwritten once it exists; in a new store addRecord creates it, as RMS
            // numbers the first record 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, saveBytes, 0, saveBytes.length);
            } else {
                rs.addRecord(saveBytes, 0, saveBytes.length);
            }
            closeStore(rs);
            baos = null;
            saveBytes = null;
            out.close();
            out = null;
        } catch (Exception e) {
            // Any failure is printed and the store closed; nothing is retried, and a failure
            // before setRecord leaves the old record as it was.
            e.printStackTrace();
            if (rs != null)
                closeStore(rs);
        }
    }

    public static void loadGame() {
        RecordStore rs = openStore("OBRANOR_SMGhost", true);
        try {
            byte[] saveData = rs.getRecord(1);
            closeStore(rs);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData));
            // A fresh player copy gets the saved values; position is not in the record, so
            // updateStage's default entry applies if the copy is at (0, 0).
            player = GameData.getUnit(ID_PLAYER).copy();
            player.setLevel(in.readByte());
            experience = in.readInt();
            gold = in.readInt();
            foodStockA = in.readByte();
            foodStockB = in.readByte();
            stage = in.readByte();
            chapter = in.readByte();

            // Unlocking needs the loaded level and must run before the toggles, as toggleSkill
            // returns early on locked slots; skills must already be built by resetGame.
            unlockSkills();
            byte skillA = in.readByte();
            // The 15% boosts are applied to the template's base stats here, before any equipment
            // bonus is added.
            if (skillA != -1)
                toggleSkill(skillA);
            byte skillB = in.readByte();
            if (skillB != -1)
                toggleSkill(skillB);

            for (int i = 0; i < eventFlags.length; i++)
                eventFlags[i] = in.readByte();
            for (int i = 0; i < questFlags.length; i++)
                questFlags[i] = in.readByte();

            // Equipment, inventory and acquired items are appended and not cleared, so loading
            // into non-empty lists keeps their old entries.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Actor item = GameData.getSkill(in.readInt()).copy();
                item.setTier(in.readByte());
                item.setLevel(in.readInt());
                int[] stats = new int[4];
                for (int k = 0; k < stats.length; k++)
                    stats[k] = in.readInt();
                item.setStats(stats);
                player.setAttack(player.getAttack() + item.getStats()[0]);
                player.setDefense(player.getDefense() + item.getStats()[1]);
                player.setMaxHp(player.getMaxHp() + item.getStats()[2]);
                // hp and mp are refilled to the new maximum after each equipped item.
                player.setHp(player.getMaxHp());
                player.setMaxMp(player.getMaxMp() + item.getStats()[3]);
                player.setMp(player.getMaxMp());
                equipment.addElement(item);
            }
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                Actor item = GameData.getSkill(in.readInt()).copy();
                item.setTier(in.readByte());
                item.setLevel(in.readInt());
                int[] stats = new int[4];
                for (int k = 0; k < stats.length; k++)
                    stats[k] = in.readInt();
                item.setStats(stats);
                inventory.addElement(item);
            }
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Acquired items come back as fresh template copies carrying only their type id.
                Actor item = GameData.getSkill(in.readInt()).copy();
                acquiredItems.addElement(item);
            }
            // well data is only read when its count is positive
            if (in.readInt() > 0) {
                // After the slot byte, exactly five well flags are read and five fresh
                // well actors replace the list, whatever count was saved.
                rightWell = in.readByte();
                if (rightWell == -1)
                    rightWell = (byte) Math.abs(random.nextInt() % 5);
                if (!wells.isEmpty())
                    wells.removeAllElements();
                for (int i = 0; i < 5; i++) {
                    Actor well = GameData.getSkill(ITEM_WELL).copy();
                    well.setSpawned(in.readBoolean());
                    wells.addElement(well);
                }
            }
            // The threshold is recomputed from the loaded level; experience was read from the
            // record.
            recalcLevelThreshold();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static RecordStore openStore(String name, boolean createIfNecessary) {
        RecordStore store = null;
        try {
            // Every RMS failure is swallowed and null returned, so callers must test for null.
            store = RecordStore.openRecordStore(name, createIfNecessary);
            return store;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        return store;
    }

    private static boolean closeStore(RecordStore store) {
        try {
            // A store failure gives false; a null store throws, as it is dereferenced directly.
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            return false;
        }
        return true;
    }
}
