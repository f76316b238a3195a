package obranor.game;

import app.transition.CurtainTransition;
import app.text.display.PagedText;
import obranor.actor.GameData;
import obranor.actor.Point;
import obranor.actor.Unit;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas for the game. Key input goes through handleKey, which branches on the
 * static mode. Story pages move forward through updateStep.
 */
public class GameCanvas extends FullCanvas {

    // Keys
    public static byte KEY_LEFT_ARROW = -3;
    public static byte KEY_RIGHT_ARROW = -4;
    public static byte KEY_UP_ARROW = -1;
    public static byte KEY_DOWN_ARROW = -2;
    /**
     * Confirm accepts either this code or 53, the MIDP KEY_NUM5 code, so the centre key and the
     * number key act the same.
     */
    public static byte KEY_FIRE = -5;

    /**
     * Despite its name, handleKey uses this as an action code. A held direction sets 0 to 3,
     * release sets 4, fire sets 5 and skills set 6, 7 or 9.
     */
    public static byte animSpeed = 4;

    private byte subState = 0;
    private int inputCooldown = 96;
    private boolean menuVisible = false;
    private byte menuIndex = 2;
    private boolean paused = false;

    // Scene control
    private static boolean backgroundDrawn = false;
    /**
     * Selects the handleKey branch. 2 pages story text, 3 handles in-game keys, 4 confirms into
     * scene 1, 5 handles the choice for GameState.byteValue.
     */
    private static byte mode = 0;

    private boolean promptShown;
    private boolean statusShown;
    private boolean hintShown;
    private byte actionIndex;
    private byte selectedTab;
    private byte sceneVariant;

    public static GameState gameData = null;

    private Image bufferImage;
    private Image background;
    private Vector items;

    private String[] menuItems;

    // Dispatches a key press or release according to the current mode.
    private void handleKey(int keyCode, boolean isPressed) {
        switch (mode) {
            case 2:
                // Because && binds tighter than ||, this skips releases and every key except -7,
                // fire and 5.
                if (keyCode != -7 && keyCode != KEY_FIRE && keyCode != 53 || !isPressed) {
                    break;
                }
                // State 1 only requests the next page. State 0 advances the story. Any other state
                // ignores the key.
                if (PagedText.state == 1) {
                    PagedText.requestAdvance();
                    break;
                }
                if (PagedText.state == 0) {
                    updateStep();
                }
                break;
            case 3:
                if (keyCode == 50 || keyCode == KEY_UP_ARROW) {
                    // Up changes animSpeed only while gameData is set. The other directions do not
                    // check this.
                    if (gameData != null) {
                        if (isPressed) {
                            animSpeed = 1;
                        } else {
                            animSpeed = 4;
                        }
                    }
                    return;
                }
                if (keyCode == 52 || keyCode == KEY_LEFT_ARROW) {
                    if (isPressed) {
                        animSpeed = 2;
                    } else {
                        animSpeed = 4;
                    }
                    return;
                }
                if (keyCode == 54 || keyCode == KEY_RIGHT_ARROW) {
                    if (isPressed) {
                        animSpeed = 0;
                    } else {
                        animSpeed = 4;
                    }
                    return;
                }
                if (keyCode == 56 || keyCode == KEY_DOWN_ARROW) {
                    if (isPressed) {
                        animSpeed = 3;
                    } else {
                        animSpeed = 4;
                    }
                    return;
                }
                // Fire sets 5 on press, but its release does not restore 4.
                if (keyCode == 53 || keyCode == KEY_FIRE) {
                    if (isPressed) {
                        animSpeed = 5;
                    }
                    return;
                }
                if (keyCode == 57) {
                    // Active skill; only one skill effect may be in flight at a time
                    if (isPressed && GameData.hoverSkill == null) {
                        // Whenever MP is too low, the skill is replaced by nextMode 10 with
                        // messageTimer zeroed. messageTimer is zeroed every time nextMode is
                        // assigned in this class.
                        switch (GameState.findSkillIdByType((byte) 0)) {
                            case 32001:
                                if (GameState.getPlayer().getMp() >= GameState.skills[0].getCost()) {
                                    animSpeed = 6;
                                } else {
                                    GameState.nextMode = 10;
                                    GameState.messageTimer = 0L;
                                }
                                break;
                            case 32003:
                                if (GameState.getPlayer().getMp() >= GameState.skills[3].getCost()) {
                                    // Only 32003 creates its effect and deducts MP here. The other
                                    // skills only set animSpeed, and this method takes no MP for
                                    // them.
                                    GameData.hoverSkill = GameData.getSkill(32003).createInstance();
                                    GameData.hoverSkill.setDirection(GameState.getPlayer().getDirection());
                                    GameState.getPlayer()
                                            .setMp(GameState.getPlayer().getMp()
                                                    - GameState.getSkill(32003).getCost());
                                } else {
                                    GameState.nextMode = 10;
                                    GameState.messageTimer = 0L;
                                }
                                break;
                            case 32004:
                                if (GameState.getPlayer().getMp() >= GameState.skills[2].getCost()) {
                                    animSpeed = 7;
                                } else {
                                    GameState.nextMode = 10;
                                    GameState.messageTimer = 0L;
                                }
                                break;
                            case 32006:
                                // 32006 needs MP exactly at the maximum, not just enough to pay a
                                // cost.
                                if (GameState.getPlayer().getMp() == GameState.getPlayer().getMaxMp()) {
                                    animSpeed = 9;
                                } else {
                                    GameState.nextMode = 10;
                                    GameState.messageTimer = 0L;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (keyCode == 48) {
                    // Restores 30% of max HP
                    if (isPressed && GameState.getPlayer().getHp() < GameState.getPlayer().getMaxHp()) {
                        if (GameState.foodStockA > 0) {
                            --GameState.foodStockA;
                            // Multiplying before dividing keeps precision. With maxHp 250 the gain
                            // is 250*30/100 = 75. At hp 200 that gives 275, capped to 250. The
                            // stock is used even when the cap cuts the gain.
                            int v1 = GameState.getPlayer().getHp()
                                    + GameState.getPlayer().getMaxHp() * 30 / 100;
                            if (v1 > GameState.getPlayer().getMaxHp())
                                v1 = GameState.getPlayer().getMaxHp();
                            GameState.getPlayer().setHp(v1);
                        }
                    }
                    return;
                }
                if (keyCode == 35) {
                    // Restores 30% of max MP
                    if (isPressed && GameState.getPlayer().getMp() < GameState.getPlayer().getMaxMp()) {
                        if (GameState.foodStockB > 0) {
                            --GameState.foodStockB;
                            // Same rule for MP. With maxMp 40 the gain is 40*30/100 = 12.
                            int v0 = GameState.getPlayer().getMp()
                                    + GameState.getPlayer().getMaxMp() * 30 / 100;
                            if (v0 > GameState.getPlayer().getMaxMp())
                                v0 = GameState.getPlayer().getMaxMp();
                            GameState.getPlayer().setMp(v0);
                        }
                    }
                    return;
                }
                // If a nextMode is pending, the first -7 press only clears it and selectedObject.
                // A press while nextMode is already -1 resets the tab, action and hint flags and
                // opens scene 12.
                if (keyCode == -7 && isPressed) {
                    switch (GameState.nextMode) {
                        case -1:
                            // Cleared so scene 12 draws its background again.
                            backgroundDrawn = false;
                            selectedTab = 0;
                            hintShown = false;
                            statusShown = false;
                            promptShown = false;
                            actionIndex = 0;
                            GameState.messageTimer = 0L;
                            GameState.setScene((byte) 12);
                            break;
                        default:
                            GameState.nextMode = -1;
                            GameState.selectedObject = null;
                            GameState.messageTimer = 0L;
                            break;
                    }
                }
                break;
            case 4:
                // Releases are ignored. Only -6, fire or 5 leaves this mode.
                if (!isPressed) {
                    return;
                }
                if (keyCode != -6 && keyCode != KEY_FIRE && keyCode != 53) {
                    break;
                }
                menuVisible = false;
                menuIndex = 0;
                subState = 5;
                inputCooldown = 0;
                GameState.setScene((byte) 1);
                break;
            case 5:
                if (!isPressed) {
                    return;
                }
                // The offered choice depends on GameState.byteValue. Codes not listed ignore every
                // key.
                switch (GameState.byteValue) {
                    case 21005:
                    case 21007:
                    case 21008:
                        // This is a two-option choice between actionIndex 0 and 3, so up and down
                        // both flip it.
                        if (keyCode == KEY_UP_ARROW || keyCode == 50 || keyCode == KEY_DOWN_ARROW || keyCode == 56) {
                            if (actionIndex == 0)
                                actionIndex = 3;
                            else
                                actionIndex = 0;
                            break;
                        }
                        if (keyCode != KEY_FIRE && keyCode != 53) {
                            break;
                        }
                        // Option 0 starts story text in mode 2. Option 3 returns to mode 3. In
                        // both cases byteValue and actionIndex are reset so the choice is not
                        // offered again.
                        if (actionIndex == 0) {
                            mode = 2;
                            switch (GameState.byteValue) {
                                case 21005:
                                    GameState.chapter = 4;
                                    // Flags are tested in a fixed order, 8, 7, 5, 3, 0, and the
                                    // first match wins. If no branch matches, sceneVariant keeps
                                    // its previous value.
                                    if (GameState.eventFlags[8] == 0) {
                                        sceneVariant = -6;
                                    } else if (GameState.eventFlags[7] == 0) {
                                        sceneVariant = -5;
                                    } else if (GameState.eventFlags[5] == 0) {
                                        sceneVariant = -4;
                                    } else if (GameState.eventFlags[3] != 1) {
                                        if (GameState.eventFlags[3] != -1) {
                                            sceneVariant = -3;
                                        } else if (GameState.eventFlags[0] != 1) {
                                            sceneVariant = -2;
                                        } else if (GameState.questFlags[4] == 0) {
                                            sceneVariant = 0;
                                        }
                                    }
                                    break;
                                case 21007:
                                    GameState.chapter = 3;
                                    if (GameState.eventFlags[8] == 0) {
                                        sceneVariant = -6;
                                    } else if (GameState.eventFlags[7] == 0) {
                                        sceneVariant = -5;
                                    } else if (GameState.eventFlags[5] == 0) {
                                        sceneVariant = -4;
                                    } else if (GameState.eventFlags[3] == 1) {
                                        sceneVariant = -3;
                                    } else if (GameState.eventFlags[0] != 1) {
                                        if (GameState.eventFlags[0] == 0)
                                            sceneVariant = 0;
                                    } else if (GameState.questFlags[4] == 0) {
                                        sceneVariant = -2;
                                    }
                                    break;
                                case 21008:
                                    // The chapter is picked per branch here, 6 or 7. Some branches
                                    // set no sceneVariant and leave the old one.
                                    if (GameState.eventFlags[8] == 0) {
                                        GameState.chapter = 7;
                                        sceneVariant = -5;
                                    } else if (GameState.eventFlags[7] == 0) {
                                        GameState.chapter = 7;
                                        sceneVariant = -4;
                                    } else if (GameState.eventFlags[5] == 0) {
                                        GameState.chapter = 7;
                                        sceneVariant = -3;
                                    } else if (GameState.eventFlags[3] == 1) {
                                        GameState.chapter = 7;
                                        sceneVariant = -2;
                                    } else if (GameState.eventFlags[3] == -1) {
                                        GameState.chapter = 6;
                                        if (GameState.eventFlags[0] == 1)
                                            sceneVariant = -2;
                                    } else if (GameState.eventFlags[3] == 0) {
                                        if (GameState.questFlags[7] == 1) {
                                            GameState.chapter = 7;
                                        } else if (GameState.hasInventoryItem(31042)) {
                                            GameState.chapter = 7;
                                            sceneVariant = 0;
                                        } else {
                                            GameState.chapter = 6;
                                            sceneVariant = 0;
                                        }
                                    } else {
                                        GameState.chapter = 7;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (actionIndex == 3) {
                            mode = 3;
                        }
                        GameState.byteValue = 0;
                        actionIndex = 0;
                        break;
                    case 21006:
                        // Wraps around in both directions. With 4 items, up from 0 goes to 3 and
                        // down from 3 goes to 0. menuItems must be non-null and non-empty here.
                        if (keyCode == KEY_UP_ARROW || keyCode == 50) {
                            actionIndex--;
                            if (actionIndex < 0) {
                                actionIndex = (byte) (menuItems.length - 1);
                            }
                            break;
                        }
                        if (keyCode == KEY_DOWN_ARROW || keyCode == 56) {
                            actionIndex++;
                            if (actionIndex > menuItems.length - 1) {
                                actionIndex = 0;
                            }
                            break;
                        }
                        if (keyCode != KEY_FIRE && keyCode != 53) {
                            break;
                        }
                        // Cleared before the option runs, so the option cannot reopen this choice.
                        GameState.byteValue = 0;
                        switch (actionIndex) {
                            case 0:
                                actionIndex = 0;
                                mode = 2;
                                GameState.chapter = 13;
                                if (GameState.eventFlags[8] == 0) {
                                    sceneVariant = 0;
                                } else if (GameState.eventFlags[7] == 0) {
                                    sceneVariant = -3;
                                } else if (GameState.questFlags[6] == 1 && GameState.questFlags[7] == 0) {
                                    sceneVariant = -2;
                                }
                                break;
                            case 1:
                                // Entries are only appended here. items is never emptied in this
                                // method, so earlier contents stay.
                                GameState.buildItemList();
                                for (int i = 0; i < GameState.itemList.size(); i++) {
                                    items.addElement(GameState.itemList.elementAt(i));
                                }
                                backgroundDrawn = false;
                                GameState.setScene((byte) 13);
                                break;
                            case 2:
                                for (int i = 0; i < GameState.equipList.size(); i++) {
                                    items.addElement(GameState.equipList.elementAt(i));
                                }
                                backgroundDrawn = false;
                                GameState.setScene((byte) 13);
                                break;
                            case 3:
                                actionIndex = 0;
                                mode = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Advances the current story chapter by one step.
    private void updateStep() {
        // Reset first so the next page starts from its beginning.
        PagedText.reset();
        switch (GameState.chapter) {
            case 0:
                // Starting from 0, this shows variants 0 to 6 before finishing.
                if (sceneVariant < 6) {
                    sceneVariant++;
                    return;
                }

                GameState.questFlags[0] = 1;
                GameState.chapter = 1;
                sceneVariant = 0;
                menuIndex = 0;
                GameState.redrawNeeded = true;
                GameState.freshStart = false;
                // The actor list and map change before the grid is redrawn into bufferImage, so
                // the buffer shows the removed actor gone and the player placed.
                gameData.removeActor(gameData.findActorByType(21007), true);
                gameData.placeActorOnMap(GameData.getGrid(), GameState.getPlayer(), GameState.getPlayer().getPosition());
                GameData.drawGrid(bufferImage.getGraphics(), 0, 0);
                computeViewBounds();
                return;
            case 1:
                // Advances only while freshStart is true. Variant 2 sets it false, so variant 3 is
                // reached only after something sets freshStart true again.
                if (!GameState.freshStart)
                    return;
                if (sceneVariant < 3) {
                    if (sceneVariant == 2) {
                        GameState.eventFlags[0] = 0;
                        GameState.nextMode = 4;
                        GameState.messageTimer = 0L;
                        GameState.redrawNeeded = true;
                        GameState.freshStart = false;
                    }
                    sceneVariant++;
                } else {
                    sceneVariant = -1;
                    menuIndex = 0;
                    GameState.questFlags[1] = 1;
                    // Position, stage and scroll are set before saveGame so the save holds them.
                    GameState.getPlayer().setPosition(new Point(4, 11));
                    GameState.stage = 1;
                    resetScroll();
                    paused = false;
                    GameState.saveGame();
                }
                return;
            case 2:
                if (sceneVariant == 1) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[2] = 1;
                    GameState.eventFlags[1] = 0;
                    GameState.nextMode = 4;
                    GameState.messageTimer = 0L;
                } else {
                    sceneVariant++;
                }
                return;
            case 3:
                // A non-negative variant ends this chapter without changing mode. The next page
                // shows after CurtainTransition.reset.
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                } else {
                    sceneVariant = -1;
                    GameState.freshStart = false;
                    CurtainTransition.reset();
                    GameState.eventFlags[0] = 1;
                    GameState.saveGame();
                }
                return;
            case 4:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // This chapter runs variants 0 to 3, four pages, before finishing.
                if (sceneVariant == 3) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[4] = 1;
                    GameState.eventFlags[2] = 0;
                    GameState.nextMode = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 5:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                if (sceneVariant == 6) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[5] = 1;
                    GameState.eventFlags[2] = 1;
                    // Closes event 2 with 1 and opens event 3 with 0. The choice in handleKey then
                    // branches on eventFlags[3].
                    GameState.eventFlags[3] = 0;
                    GameState.nextMode = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 6:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Any non-negative variant finishes this chapter at once, without saving.
                sceneVariant = -1;
                mode = 3;
                GameState.questFlags[6] = 1;
                return;
            case 7:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                if (sceneVariant == 1) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.removeInventoryById(31042);
                    GameState.questFlags[7] = 1;
                    // The actor is taken off, moved back to its start position, then placed on the
                    // map at that position and added again.
                    Unit actor = gameData.findActorByType(21008);
                    gameData.removeActor(actor, true);
                    actor.setPosition(actor.getStartPosition());
                    gameData.placeActorOnMap(GameData.getGrid(), actor, actor.getPosition());
                    gameData.addActor(actor);
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 8:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                if (sceneVariant == 2) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[8] = 1;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 9:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                if (sceneVariant == 6) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[9] = 1;
                    GameState.eventFlags[4] = 1;
                    GameState.eventFlags[5] = 0;
                    GameState.nextMode = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 10:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                if (sceneVariant == 1) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[10] = 1;
                    GameState.nextMode = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            // Single-page chapter: every call finishes it.
            case 11:
                sceneVariant = -1;
                mode = 3;
                GameState.questFlags[11] = 1;
                GameState.eventFlags[6] = 1;
                GameState.eventFlags[7] = 0;
                GameState.nextMode = 4;
                GameState.messageTimer = 0L;
                GameState.saveGame();
                return;
            case 12:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                if (sceneVariant == 2) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[12] = 1;
                    // Setting eventFlags[8] to 0 makes it the first test in handleKey. For
                    // example, choosing 21005 then picks sceneVariant -6.
                    GameState.eventFlags[8] = 0;
                    GameState.nextMode = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    return;
                }
                sceneVariant++;
                return;
            case 13:
                if (sceneVariant < 0) {
                    sceneVariant = -1;
                    mode = 3;
                    return;
                }
                // Only variant 0 finishes this chapter. Any other non-negative variant returns
                // without change.
                if (sceneVariant == 0) {
                    sceneVariant = -1;
                    mode = 3;
                    GameState.questFlags[13] = 1;
                    GameState.nextMode = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                }
                return;
            default:
                return;
        }
    }

}
