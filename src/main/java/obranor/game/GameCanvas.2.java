package obranor.game;
import app.audio.SoundPlayer;
import app.text.display.ScrollingText;
import obranor.entity.Item;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas whose key handling drives the scenes. While active it runs the pause menu
 * over menuNames; otherwise keys are routed by GameState.getScene().
 */
public class GameCanvas extends FullCanvas {
    public static byte KEY_UP_ARROW = -1;
    public static byte KEY_DOWN_ARROW = -2;
    public static byte KEY_LEFT_ARROW = -3;
    public static byte KEY_RIGHT_ARROW = -4;
    public static byte KEY_FIRE = -5;
    
	protected GameMidlet midlet;
	
	protected boolean active;
	/**
	 * Static, so clearing it affects every instance.
	 */
	private static boolean backgroundDrawn = false;
	private boolean busy = false;
    private byte difficulty = 0x02;
    
    private byte subState = 0;
	private byte selectedIndex = 0;

    private byte itemIndex = 0;
    private byte actionIndex;
    private byte currentTab;
    private int inputCooldown = 96;
    private String[] menuNames;
    private String[] coverMenuItems;
    private String[] optionItems;
    private boolean menuOpen;
    private boolean detailOpen;
	private boolean dirty;
	private boolean dirty2 = false;
	private boolean confirmOpen;

    
    private byte returnState = 0;
    
    protected static int screenWidth = 176;

    private int counter = 0;

    private Image[] buttonImages;
    private Image[] aiconImages;
    public static Image backgroundImage = null;

    private static byte mode = 0;
    private String[] helpLines = null;
    
    private Vector items;

    public void keyPressed(int keyCode) {
        if (active) {
            // 50, 56, 53, 52 and 54 are the key codes of the digit keys 2, 8, 5, 4 and 6, used
            // beside the arrows and fire. -6 and -7 are the left and right soft keys of
            // FullCanvas.
            if (keyCode == 50 || keyCode == KEY_UP_ARROW) { // 50 - 2
            	selectedIndex--;
            	
            	// selectedIndex is a byte, so menus need fewer than 128 entries for these wraps to
            	// work.
            	if (selectedIndex < 0) {
            		selectedIndex = (byte) (menuNames.length - 1);
            	}
            } else if (keyCode == 56 || keyCode == KEY_DOWN_ARROW) {
            	selectedIndex++;
            	
            	if (selectedIndex > menuNames.length - 1) {
            		selectedIndex = 0x00;
            	}
            } else if (keyCode == (0 - 6) || keyCode == 53 || keyCode == KEY_FIRE) { // 53 - 5
                // Entry 0 clears backgroundDrawn and restarts the repaint timer, 1 toggles
                // needsRedraw with the sound, 2 leaves for scene 1 after checkSaveRecord, and 3
                // opens scene 4.
                switch (selectedIndex) {
                case 0x00:
                    backgroundDrawn = false;
                    startRepaintTimer(true);
                    break;
                case 0x01:
                    if (GameState.needsRedraw) {
                        SoundPlayer.instance.rewindCurrent();    
                        GameState.needsRedraw = false;
                    } else {
                        GameState.needsRedraw = true;
                    }
                    break;
	            case 0x02:
	                // Chained assignment: busy is set to false and active gets the same value.
	                active = 
	                        busy = false;
                    inputCooldown = 0;
	                difficulty = 0;

	                subState = 5;
	
	                GameState.checkSaveRecord();
	                GameState.setScene((byte) 1);
	                
	                break;
	            case 0x03:
	            	active = false;
	                difficulty = 0x00;

                    // returnState is the scene scene 4 goes back to when leaving is cancelled.
                    returnState = GameState.getScene();
                    GameState.setScene((byte) 4);

                    break;
	            }
            }
        } else {
        	switch (GameState.getScene()) {
        	case 0:
        		// Input is ignored until difficulty is 0x02. Every exit from the guarded scenes
        		// sets it to 0, so a scene takes keys again only once it holds 0x02 again.
        		if (difficulty != 0x02) {
        			return;
        		}
        		
	    		if (keyCode == 53 || keyCode == KEY_FIRE || keyCode == (0 - 6)) { // 53 - 5
		   			// needsRedraw acts as the sound switch here. It is set when play(0, -1) starts
		   			// and cleared when the current sound is rewound, the same pairing as in the
		   			// pause menu and scene 7.
		   			GameState.needsRedraw = true;

	                SoundPlayer.instance.play(0, -1);

	    			// A subState above 0 is put back to 5 with busy and inputCooldown cleared, the
	    			// state pause entry 2 also leaves.
	    			if (subState > 0) {
	                    busy = false;
                        inputCooldown = 0;
	    				difficulty = 0x00;
	    				
	    				subState = 5;
	    			}
	
	                GameState.setScene((byte) 1);
	    		}
	    		else if (keyCode == (0 - 7)) {
                    SoundPlayer.instance.rewindCurrent();    
                    GameState.needsRedraw = false;

	    			if (subState > 0) {
	                    busy = false;
                        inputCooldown = 0;
	    				difficulty = 0x00;
	    				
	    				subState = 5;
	    			}

                    GameState.setScene((byte) 1);
	    		}

	    		break;
        	// Scene 1 steps through subStates: 2 moves to 3 on any key, 3 picks a cover entry once
        	// dirty2 is set, and 5 picks an option once busy is set.
        	case 1:
                switch (subState) {
                case 2:
                    subState = 3;
                    break;
                case 3:
                    if (!dirty2) {
                        return;
                    }
    
                    if (keyCode == KEY_UP_ARROW || keyCode == 50) {
                        itemIndex--;
    
                        if (itemIndex < 0) {
                            itemIndex = (byte) (coverMenuItems.length - (byte) 1);
                        }
                    } else if (keyCode == KEY_DOWN_ARROW || keyCode == 56) {
                        itemIndex++;
    
                        if (itemIndex > coverMenuItems.length - (byte) 1) {
                            itemIndex = 0;
                        }
                    } else if (keyCode == 53 || keyCode == KEY_FIRE || keyCode == (0 - 6)) { // 53 - 5
                    	busy = false;
                        inputCooldown = 96;

                    	subState = 4;
                    }
                    	
                    break;
                case 5:
                    if (!busy) {
                        return;
                    }

                    if (keyCode == KEY_UP_ARROW || keyCode == 50) {
                    	itemIndex--;
    
                        if (itemIndex < 0) {
                            itemIndex = (byte) (optionItems.length - (byte) 1);
                        }
                        
                        // Skip the entry that needs a saved game when there is none
                        if (itemIndex == 1 && !GameState.hasSave()) {
                            itemIndex = 0;
                        }
                    } else if (keyCode == KEY_DOWN_ARROW || keyCode == 56) {
                    	itemIndex++;
    
                        if (itemIndex > optionItems.length - (byte) 1) {
                            itemIndex = 0;
                        }
                        
                        // Moving down skips entry 1 by landing on 2, moving up by landing on 0.
                        if (itemIndex == 1 && !GameState.hasSave()) {
                            itemIndex = 2;
                        }
                    } else if (keyCode == 53 || keyCode == KEY_FIRE || keyCode == (0 - 6)) { // 53 - 5
                    	busy = false;
                        // inputCooldown receives the left offset that centres the first button: a
                        // 176 px screen and an 80 px button give 48.
                        inputCooldown = (screenWidth - buttonImages[0].getWidth()) / 2;

                    	subState = 6;
                    }
                    
                	break;
                default:
                	break;
                }
    
                break;
        	case 2:
        		if (difficulty != 0x02) {
        			return;
        		}
        		
	    		// changePage gets 0 for down, '8' or the left soft key, and 1 for up or '2';
	    		// scenes 2 and 3 differ only in the first argument.
	    		if (keyCode == (0 - 6) || keyCode == KEY_DOWN_ARROW || keyCode == 56) { 
	    			changePage(4, (byte) 0);
	    		}
	    		else if (keyCode == KEY_UP_ARROW || keyCode == 50) { // 50 - 2
	    			changePage(4, (byte) 1);
	    		}
	    		else if (keyCode == (0 - 7)) { 
	    			difficulty = 0x00;
	    			subState = 3;

	    			counter = 0;

	    			dirty2 = false;

	    			helpLines = null;
	    			
		        	GameState.setScene((byte) 1);
	    		}
	
	    		break;
        	case 3:
        		if (difficulty != 0x02) {
        			return;
        		}
	    		
	    		if (keyCode == (0 - 6) || keyCode == KEY_DOWN_ARROW || keyCode == 56) {
	    			changePage(2, (byte) 0);
	    		}
	    		else if (keyCode == KEY_UP_ARROW || keyCode == 50) { // 50 - 2
	    			changePage(2, (byte) 1);
	    		}
	    		else if (keyCode == (0 - 7)) {
	    			difficulty = 0x00;
	    			subState = 3;

	    			counter = 0;
	    			
	    			dirty2 = false;

	    			helpLines = null;
	    			
		        	GameState.setScene((byte) 1);
	    		}
	
	    		break;
        	case 4:
        		if (difficulty != 0x02) {
        			return;
        		}
        		
	    		// notifyDestroyed ends the MIDlet without calling destroyApp.
	    		if (keyCode == 53 || keyCode == KEY_FIRE || keyCode == (0 - 6)) { // 53 - 5
		            ((MIDlet) midlet).notifyDestroyed();
	    		}
	    		else if (keyCode == (0 - 7)) {
	    			// selectedIndex still holds the last pause-menu entry. 0 goes back to scene 1
	    			// at subState 3, and anything else restores returnState and resumes.
	    			if (selectedIndex == 0) {
	    				difficulty = 0x00;
	    				subState = 3;

	    				counter = 0;
	    				
	    				dirty2 = false;
	    				
			        	GameState.setScene((byte) 1);
	    			}
	    			else {
	    				difficulty = 0x00;

			        	GameState.setScene(returnState);

			        	resumeGame();
	    			}
	    		}
	
	    		break;
        	case 7:
	    		if (keyCode == (0 - 7) || keyCode == 53 || keyCode == KEY_FIRE) { // 53 - 5
                    ScrollingText.instance.reset();
	    			
                    if (GameState.needsRedraw) {
                        SoundPlayer.instance.rewindCurrent();        
                    }
                    GameState.setScene((byte) 8);
	    		}
	    		
	    		break;
        	case 8:
	    		// The left soft key opens the pause menu and returns before handleKey, so this
	    		// press is not passed on. Its release still reaches handleKey through keyReleased.
	    		if (keyCode == (0 - 6)) {
	    			active = true;
	    			
                    backgroundDrawn = false;
	    			
                    SoundPlayer.instance.rewindCurrent();
                    
                    return;
	    		}
                
                handleKey(keyCode, true);
	    		break;
        	case 9:
                if ((keyCode == (0 - 6)) || (keyCode == KEY_FIRE) || (keyCode == 53)) { // 53 - 5
	    			busy = false;
	    			backgroundDrawn = false;
	    			
	    			difficulty = 0x00;
	    			subState = 5;

	    			inputCooldown = 0;

                    GameState.checkSaveRecord();
                    
                    GameState.setScene((byte) 1);
	    		}

	    		break;
        	case 11:
	    		if (difficulty != 0x02) {
	    			return;
	    		}
        		
	    		if ((keyCode == 53) || (keyCode == KEY_FIRE) || (keyCode == (0 - 6))) { // 53 - 5
	    			difficulty = 0x00;
	    			backgroundDrawn = false;

		        	GameState.setScene((byte) 5);
	    		} else if (keyCode == (0 - 7)) {
	    			busy = false;
	    			inputCooldown = 0;
	    			difficulty = 0x00;
	    			subState = 5;

                    GameState.setScene((byte) 1);
	    		}

	   			break;
        	// Checks run in order: confirmation, details, action menu, message 7, then tab keys.
        	// An open overlay therefore takes every key before the tab under it.
        	case 12:
        		// Confirmation dialog
        		if (confirmOpen) {
        			if ((keyCode == (0 - 6)) || (keyCode == KEY_FIRE) || (keyCode == 53)) {
        				switch (currentTab) {
        				// Confirming discards on tab 1 and uses the selected skill on tab 2.
        				// Stepping cursor back keeps it in range if the discard shortened the
        				// list.
        				case 1:
        					menuOpen = false;
        					GameState.discardItem(GameState.cursor);
        					if (GameState.cursor > 0) {
        						GameState.cursor--;
        					}
        					break;
        				case 2:
        					GameState.useSkill(GameState.skillIndex);
        					break;
        				default:
        					break;
        				}
        				confirmOpen = false;
        			} else if (keyCode == (0 - 7)) {
        				// Cancelling on tab 1 goes back to the action menu that opened the dialog;
        				// on tab 2 it returns straight to the skill list.
        				if (currentTab == 1) {
        					menuOpen = true;
        				}
        				confirmOpen = false;
        			}
        			break;
        		}
        		// Item details
        		if (detailOpen) {
        			if ((keyCode == (0 - 6)) || (keyCode == KEY_FIRE) || (keyCode == 53)) {
        				menuOpen = true;
        				detailOpen = false;
        			}
        			break;
        		}
        		// Action menu of the selected item
        		if (menuOpen) {
        			if (keyCode == 50 || keyCode == KEY_UP_ARROW) {
        				dirty = false;
        				actionIndex--;
        				// Four actions, 0 to 3, wrapping at both ends.
        				if (actionIndex < 0) {
        					actionIndex = 3;
        				}
        			} else if (keyCode == 56 || keyCode == KEY_DOWN_ARROW) {
        				dirty = false;
        				actionIndex++;
        				if (actionIndex > 3) {
        					actionIndex = 0;
        				}
        			} else if ((keyCode == (0 - 6)) || (keyCode == KEY_FIRE) || (keyCode == 53)) {
        				switch (actionIndex) {
        				case 0:
        					// Using needs a required level at or below the player's. Otherwise the
        					// menu closes and message 7 is set, and the block below holds it until
        					// the right soft key reopens the menu.
        					menuOpen = false;
        					if (((Item) GameState.inventory.elementAt(GameState.cursor)).getRequiredLevel()
        							<= GameState.getPlayer().getLevel()) {
        						GameState.useItem(GameState.cursor);
        						if (GameState.cursor > 0) {
        							GameState.cursor--;
        						}
        						break;
        					}
        					GameState.messageId = 7;
        					break;
        				case 1:
        					detailOpen = true;
        					menuOpen = false;
        					break;
        				case 2:
        					confirmOpen = true;
        					menuOpen = false;
        					break;
        				case 3:
        					menuOpen = false;
        					confirmOpen = false;
        					break;
        				default:
        					break;
        				}
        			}
        			break;
        		}
        		// While message 7 stands, every key but the right soft key is swallowed.
        		if (GameState.messageId == 7) {
        			if (keyCode == (0 - 7)) {
        				menuOpen = true;
        				GameState.messageId = -1;
        				GameState.messageTime = 0L;
        			}
        			break;
        		}
        		// '*' switches to the next tab
        		if (keyCode == 42) {
        			menuOpen = false;
        			confirmOpen = false;
        			detailOpen = false;
        			GameState.messageId = -1;
        			GameState.messageTime = 0L;
        			GameState.cursor = 0;
        			actionIndex = 0;
        			dirty = false;
        			currentTab++;
        			if (currentTab > aiconImages.length - 1) {
        				currentTab = 0;
        			}
        			return;
        		}
        		if (keyCode == (0 - 7)) {
        			menuOpen = false;
        			confirmOpen = false;
        			detailOpen = false;
        			GameState.messageId = -1;
        			GameState.messageTime = 0L;
        			GameState.cursor = 0;
        			actionIndex = 0;
        			currentTab = 0;
        			dirty = false;
        			backgroundDrawn = false;
        			GameState.setScene((byte) 8);
        			return;
        		}
        		switch (currentTab) {
        		case 0:
        			// Equipment moves only left and right; with nothing equipped, keys are
        			// ignored.
        			if (GameState.equipment.size() == 0) {
        				return;
        			}
        			if (keyCode == 52 || keyCode == KEY_LEFT_ARROW) {
        				GameState.cursor--;
        				if (GameState.cursor < 0) {
        					GameState.cursor = (byte) (GameState.equipment.size() - 1);
        				}
        			} else if (keyCode == 54 || keyCode == KEY_RIGHT_ARROW) {
        				GameState.cursor++;
        				if (GameState.cursor > GameState.equipment.size() - 1) {
        					GameState.cursor = 0;
        				}
        			}
        			break;
        		case 1:
        			if (GameState.inventory.size() == 0) {
        				return;
        			}
        			if (keyCode == 52 || keyCode == KEY_LEFT_ARROW) {
        				dirty = false;
        				GameState.cursor--;
        				if (GameState.cursor < 0) {
        					GameState.cursor = (byte) (GameState.inventory.size() - 1);
        				}
        			} else if (keyCode == 54 || keyCode == KEY_RIGHT_ARROW) {
        				dirty = false;
        				GameState.cursor++;
        				if (GameState.cursor > GameState.inventory.size() - 1) {
        					GameState.cursor = 0;
        				}
        			} else if (keyCode == KEY_UP_ARROW || keyCode == 50) {
        				// Move one row of five up, wrapping to the bottom
        				dirty = false;
        				// Rows hold five entries, and the +15 assumes at most three rows. Leaving
        				// the top row tries the same column two rows down. With 12 entries, 1
        				// becomes -4 and then 11. With 8 entries, -4+15 is out of range, so the
        				// size is added instead and 1 becomes 4. With 3 entries, 0 becomes -2 and
        				// falls back to the last entry, 2.
        				GameState.cursor -= 5;
        				if (GameState.cursor < 0) {
        					if (GameState.cursor + 15 >= GameState.inventory.size()) {
        						GameState.cursor += GameState.inventory.size();
        					} else {
        						GameState.cursor += 15;
        					}
        					if (GameState.cursor < 0) {
        						GameState.cursor = (byte) (GameState.inventory.size() - 1);
        					}
        				}
        			} else if (keyCode == KEY_DOWN_ARROW || keyCode == 56) {
        				// Move one row of five down, wrapping to the top
        				dirty = false;
        				// Past the end, cursor / 5 * 5 strips the whole rows and leaves the column
        				// in the top row: with 12 entries, 9 becomes 14 and then 4. The column is
        				// never larger than the old cursor, so the result stays in range.
        				GameState.cursor += 5;
        				if (GameState.cursor > GameState.inventory.size() - 1) {
        					GameState.cursor -= GameState.cursor / 5 * 5;
        				}
        			} else if ((keyCode == (0 - 6)) || (keyCode == KEY_FIRE) || (keyCode == 53)) {
        				Item item = (Item) GameState.inventory.elementAt(GameState.cursor);
        				if (item != null) {
        					if (item.getId() == 31042) {
        						return;
        					}
        					dirty = false;
        					menuOpen = true;
        					// Preselect the action that fits the item type
        					if (item.getType() == 0 || item.getType() == 1 || item.getType() == 2 || item.getType() == 3) {
        						actionIndex = 0;
        					} else if (item.getType() == 4 || item.getType() == 5) {
        						actionIndex = 1;
        					} else {
        						actionIndex = 2;
        					}
        				}
        			}
        			break;
        		case 2:
        			if (keyCode == 52 || keyCode == KEY_LEFT_ARROW) {
        				dirty = false;
        				if (GameState.skillIndex > 0) {
        					GameState.skillIndex--;
        				}
        			} else if (keyCode == 54 || keyCode == KEY_RIGHT_ARROW) {
        				dirty = false;
        				// Right stops at the last skill and never moves onto one that is not
        				// unlocked; left stops at 0 without wrapping.
        				if (GameState.skillIndex + 1 < GameState.skills.length
        						&& GameState.skills[GameState.skillIndex + 1].isUnlocked()) {
        					GameState.skillIndex++;
        				}
        			} else if ((keyCode == (0 - 6)) || (keyCode == KEY_FIRE) || (keyCode == 53)) {
        				confirmOpen = true;
        			}
        			break;
        		default:
        			break;
        		}
        		break;
        	case 13:
        		if (keyCode == KEY_LEFT_ARROW || keyCode == 52) {
        			GameState.cursor--;
        			if (GameState.cursor < 0) {
        				GameState.cursor = (byte) (items.size() - 1);
        			}
        		} else if (keyCode == KEY_RIGHT_ARROW || keyCode == 54) {
        			GameState.cursor++;
        			if (GameState.cursor > items.size() - 1) {
        				GameState.cursor = 0;
        			}
        		} else if (keyCode == KEY_UP_ARROW || keyCode == 50) {
        			// Same grid wrap as the inventory tab, sized by items.
        			GameState.cursor -= 5;
        			if (GameState.cursor < 0) {
        				if (GameState.cursor + 15 >= items.size()) {
        					GameState.cursor += items.size();
        				} else {
        					GameState.cursor += 15;
        				}
        				if (GameState.cursor < 0) {
        					GameState.cursor = (byte) (items.size() - 1);
        				}
        			}
        		} else if (keyCode == KEY_DOWN_ARROW || keyCode == 56) {
        			GameState.cursor += 5;
        			if (GameState.cursor > items.size() - 1) {
        				GameState.cursor -= GameState.cursor / 5 * 5;
        			}
        		} else if ((keyCode == (0 - 6)) || (keyCode == KEY_FIRE) || (keyCode == 53)) {
        			// actionIndex 1 means buying from the shop, otherwise selling from the inventory
        			Item item = null;
        			if (actionIndex == 1) {
        				item = (Item) GameState.shopItems.elementAt(GameState.cursor);
        			} else if (GameState.inventory.size() > 0) {
        				item = (Item) GameState.inventory.elementAt(GameState.cursor);
        			}
        			if (item == null) {
        				return;
        			}
        			// Fire works in two presses. The first runs the checks and opens confirmOpen,
        			// and the second commits the trade.
        			if (confirmOpen) {
        				confirmOpen = false;
        				if (actionIndex == 1) {
        					// Only entries past index 1 leave the list once bought; entries 0 and
        					// 1 stay on sale. cursor indexes items and also shopItems or
        					// inventory, so those lists have to stay in the same order.
        					if (GameState.cursor > 1) {
        						items.removeElementAt(GameState.cursor);
        					}
        					GameState.buyItem(GameState.cursor);
        					break;
        				}
        				items.removeElementAt(GameState.cursor);
        				GameState.sellItem(GameState.cursor);
        				break;
        			}
        			if (actionIndex == 1) {
        				if (GameState.inventory.size() >= 15) {
        					GameState.messageId = 2;
        					break;
        				}
        				// Entries 0 and 1 cost their price and later entries twice that: at price
        				// 40, cursor 3 needs at least 80 gold. Messages 2 and 3 are set in place
        				// of the confirmation.
        				if (GameState.gold < item.getPrice() && GameState.cursor <= 1) {
        					GameState.messageId = 3;
        					break;
        				}
        				if (GameState.gold < item.getPrice() * 2 && GameState.cursor > 1) {
        					GameState.messageId = 3;
        					break;
        				}
        				confirmOpen = true;
        				break;
        			}
        			confirmOpen = true;
        		} else if (keyCode == (0 - 7)) {
        			// Back leaves the shop only when no message or confirmation is showing;
        			// otherwise it just dismisses them.
        			if (GameState.messageId == -1 && !confirmOpen) {
        				actionIndex = 0;
        				mode = 3;
        				backgroundDrawn = false;
        				GameState.cursor = 0;
        				items.removeAllElements();
        				GameState.shopItems.removeAllElements();
        				GameState.setScene((byte) 8);
        			}
        			GameState.messageId = -1;
        			confirmOpen = false;
        		}
        		break;
        	default:
        		break;
       	}
        }
    }

    /**
     * Only scene 8 forwards releases, with false marking a release; this happens whether or not
     * the pause menu is active.
     */
    public void keyReleased(int keyCode) {
    	switch (GameState.getScene()) {
    	case 8:
            handleKey(keyCode, false);
            break;
    	default:
    		break;
    	}
    }
}
