package jdev;

import javax.microedition.lcdui.Graphics;

public class Pet extends Unit {
   //
   // instance variables
   //

   /** Free points: 0 - attribute points, 1 - skill points. */
   protected short[] points = new short[2];
   /** Pet counters. */
   protected byte[] counters = new byte[20]; 
   /** Pet slots. */
   protected byte[][] slots = new byte[][] {{-1, -1, -1}, {-1, -1, -1} };  
   //
   /** Complete equipment sets: 0 - the weapon set (0-5), 1 - the armour set (6-7), -1 for none. */
   protected byte[] setBonuses = new byte[] { -1, -1 };
   /** Pet experience. 
      * 0 - the actual experience,
      * 1 - experience until previous level up,
      * 2 - experience required to next level up */
   protected int[] experience = new int[] { 0, 0, 50 };
   // 
   /** The game canvas. */
   private GameCanvas hud;
   protected short money = 100; 
   //
   // GameActor methods
   //
   
   /**
    * Creates a new player.
    *
    * @param world the parent game screen
    */
   public Pet(GameScreen world) {
      super(world, 0, 0);
      hud = world.game;
   }

   /*
    * @brif Adds free points for stats and perks, or experience
    * @param type { 0-stats, 1-perks, 2-experience }
    * @param amount Free points count
    */
   void addPoints(int type, int amount) {
      switch(type) {         
         case 0: points[0] += amount; world.game.showMessage("属性点增加", null, 0); 
                    world.redrawFlags |= 4; world.pointsAvailable = true; break;
         case 1: points[1] += amount; world.game.showMessage("技能点增加", null, 0); 
                    world.redrawFlags |= 4; world.pointsAvailable = true; break;
         case 2: world.game.showMessage("经验增加", null, 0);
                    // Experience rewards are scaled by 1000 and go to world.player, not to this
                    // pet.
                    world.player.gainExperience(amount * 1000); break;
      }
   }
    /** 
     * Increases an actor's experience and performs level-ups if necessary.
     * A non-positive amount forces a level-up.
     *
     * @param amount the amount of experience to add
     */
   void gainExperience(int amount) { 
      // A zero or negative amount sets experience just past the threshold, so the check below
      // always levels up.
      if (amount > 0) experience[0] += amount; else experience[0] = experience[2] + 1;
      int level = stats[5];
      // On level-up the current experience restarts at 0, not at the surplus, so any overflow past
      // the threshold is lost.
      if (experience[0] > experience[2]) {
         experience[0] = 0;
         // Level 99 is the cap. At the cap, experience still resets to 0 but thresholds, points
         // and level stay unchanged.
         if (level < 99) {
            // The next threshold is the sum of the previous two, so 50 then 50, 100, 150, 250 and
            // so on. A negative sum means int overflow and is clamped to Integer.MAX_VALUE.
            int needed = experience[1] + experience[2];
            if (needed < 0) needed = Integer.MAX_VALUE; // clamp on overflow
            experience[1] = experience[2];
            experience[2] = needed;
            // set stat points
            level++;
            // Each level-up grants 5 attribute points and 1 skill point, the same two free-point
            // kinds that addPoints raises.
            points[0] += 5;
            points[1] ++;
            setLevel(level, 0, 0);
            world.redrawFlags |= 4;
            world.pointsAvailable = true;
         }
      }
   }
   /*
    * @brif Handles unit counter
    * @param index Counter index
    * @param amount Counter additional value
    * @param drop If set, queues a dropped item (index < 17) or changes the counter
    * @param xOrCheck The dropped item's x; otherwise 1 checks the counter against amount
    * @param y The dropped item's y
    * @return True if the check succeeded or the counter was changed
    */
   boolean handleCounter(int index, int amount, boolean drop, int xOrCheck, int y) {
      if (drop) {
         // Indices below 17 are queued as dropped items of {index, xOrCheck, y}. Those
         // values are cast to short, and the counter is left unchanged.
         if (index < 17) {
            short[] item = new short[3];
            item[0] = (short)index;
            item[1] = (short)xOrCheck;
            item[2] = (short)y;
            world.droppedItems.addElement(item);
         } else 
            counters[index] += amount;
      } else {
         // A check only compares and never changes the counter.
         if (xOrCheck == 1) { // check
            if (counters[index] >= amount) {
               return true; 
            } 
         } else {
            // Any other mode changes the counter only if it is already positive. A counter at 0
            // stays 0 and returns false.
            if (counters[index] > 0) {
               counters[index] += amount;
               return true;
            }
         }
      }
      return false;
   } 
   
   //
   // Unit methods
   //
 
   /**
    * Returns the player to his home area.
    */
   void returnHome() {
      int effectType = stats[20];
      // remove effects
      if (effectType != -1) {
         switch (effectType) {
            case 0: {
               // This undoes the scaling of attrs[11] and attrs[15] by spellLevel/10 using the
               // stored power stats[26]. For example, with power 2, spellLevel is 10 + 75/10 = 17,
               // so the values are multiplied by 10/17.
               int spellLevel = 10 + (25 + 25 * stats[26]) / 10;
               attrs[11] = (short) ((attrs[11] * 10) / spellLevel);
               attrs[15] = (short) ((attrs[15] * 10) / spellLevel);
            } break;
            case 3: {
               // This rebuilds attrs[10] from attrs[4], attrs[5] and attrs[6]. For example, 40, 20
               // and 8 give 10 + 10 + 2 = 22.
               attrs[10] = (short)(attrs[4] / 4 
                     + attrs[5] / 2 + attrs[6] / 4);
            } break;
         } // switch
         effectFrames = null;
         attrs[8] = 0;
      } // if eff
      // disable effect
      stats[20] = -1;
      attrs[8] = 0;
      effectFrames = null;
      if (world.hardMode) {
         // Bits 10-15 of packedInfo hold the base value of stats[14]. Hard mode adds 1, matching
         // the toggle under key 35.
         stats[14] = (byte)(((packedInfo >> 10) & 0x3f) + 1);
      } else {
         stats[14] = (byte)((packedInfo >> 10) & 0x3f);
      }
      // restore half of HP and SP
      attrs[15] = (short)(attrs[11] >> 1);
      attrs[16] = (short)(attrs[12] >> 1);
      world.game.showMessage(hud.strings[9], null, 0);
      // reposition at home
      int homeUnitSlot = 0;
      // This only records whether some unit, possibly this one, already stands on the home tile.
      for (int i = 0; i < world.mapObjects.size(); i++) {
         // check for an actor standing on the home tile
         Unit actor = (Unit)world.mapObjects.elementAt(i);
         if (actor.stats[0] == stats[29] 
               && actor.stats[1] == stats[30]) {
            homeUnitSlot = 1;
            break;
         }
      }
      if (homeUnitSlot != 0) {
         for (int i = 0; i < GameScreen.dirs4.length; i++) {
            // try to select free neighbour spawning tile
            byte dstX = (byte)(GameScreen.dirs4[i][0] + stats[29]);
            byte dstY = (byte)(GameScreen.dirs4[i][1] + stats[30]);
            // isoToScreen writes the probe position into attrs[0] and attrs[1]. If no free tile is
            // found, the player goes to the home tile below.
            world.isoToScreen(dstX, dstY, attrs);
            // detect actor in that dir
            Unit actor = world.findActorNear(attrs[0], attrs[1], (packedInfo >> 16) & 0xFF, (packedInfo >> 24) & 0xFF, this, true);
            if (actor == null && actor != this) {
               stats[0] = dstX;
               stats[1] = dstY;
               // recalculate screen position
               world.isoToScreen(stats[0], stats[1], attrs);
               homeUnitSlot = 2;
               break;
            }
         }
      }
      // reposition to home spawn
      if (homeUnitSlot != 2) {
         world.isoToScreen(stats[29], stats[30], attrs);
         stats[0] = stats[29]; 
         stats[1] = stats[30]; 
      }
      // randomly decrease counters, except the last three and counter 12
      for (int i = 0; i < counters.length - 3; i++) {
         if (counters[i] > 0 && world.randomInt(10) > 7 && i != 12) counters[i]--;
      }
      // The shift rounds down, so 1 becomes 0.
      experience[0] = experience[0] >> 1; // lose half your experience when returning home
      setAction(stats[9] % 4, 0);
      world.mapCached = false;
      world.centerCamera(attrs[0], attrs[1], false, false);
      world.game.pollKey();
      // refresh the map
      world.mapCached = false;
      world.redrawFlags = 127;
   }

   /**
    * Does nothing for a pet.
    *
    * @param tileX the tile's X coordinate
    * @param tileY the tile's Y coordinate
    */
   void onTick(int tileX, int tileY) { }

   /**
    * Handles a game tick (key code 0) or a key press.
    *
    * @param keyCode the key code, or 0 for a tick
    * @param canMove whether movement is possible
    */
   void idle(int keyCode, boolean canMove) {
      // Key code 0 is a tick. Any other value is a key press, and key presses are ignored while
      // stats[10] is 8.
      if (keyCode == 0) { // tick
         // set the normal facing action
         if (canMove && stats[10] != 0) setAction(stats[9], 0);
         // regenerate sp while state 5 is active
         if (setBonuses[0] == 5 && world.stats[0] % 15 == 0) {
            attrs[16] += attrs[12] / 100 + 1;
            if (attrs[16] > attrs[12]) attrs[16] = attrs[12];
         }
         // regenerate every 25 ticks
         if (world.stats[0] % 25 == 0) {
            // Each pulse restores 1% of the maximum plus 1, so a maximum of 250 restores 3 each
            // time.
            attrs[15] += attrs[11] / 100 + 1;
            attrs[16] += attrs[12] / 100 + 1;
            if (attrs[15] > attrs[11]) attrs[15] = attrs[11];
            if (attrs[16] > attrs[12]) attrs[16] = attrs[12];
         }
      } else if (stats[10] != 8) {
         int dir = -1;
         switch (keyCode) {
            case -5:
            case 53:
            case 56: {
               if (!world.hardMode && keyCode == 53) {
                  stats[23] = (byte)(packedInfo & 0xf);
                  // follow-up attack if the key came quickly enough
                  if (System.currentTimeMillis() - world.lastHitTime <= 100L) {
                     setAction(stats[9] % 4 + 4 * world.comboStep, 3);
                  } else {
                     world.lastHitTime = 0L;
                     world.comboStep = 0;
                     setAction(stats[9] % 4, 3);
                  }
                  hud.resetInput();
                  break;
               }
               if (!world.hardMode) {
                  stats[23] = 2;
               } else {
                  stats[23] = 0;
               }
               // Each slot has 3 bits of skill level. The values 1, 3 and 7 give power 1 to 3, 0
               // cancels the input, and other values give power 0.
               int levelBits = (skillLevels >>> (world.equippedSlot * 3)) & 7;
               int powerLevel = 0;
               switch (levelBits) {
                  case 0:
                     hud.resetInput();
                     return;
                  case 1:
                     powerLevel = 1;
                     break;
                  case 3:
                     powerLevel = 2;
                     break;
                  case 7:
                     powerLevel = 3;
                     break;
               }
               // A new skill starts only if effect 1 or 8 is not running or its timer attrs[8] has
               // run out. Otherwise the key is dropped without resetting input.
               if ((stats[20] != 1 && stats[20] != 8) || attrs[8] <= 0) {
                  world.applyPendingEffects();
                  stats[26] = (byte)powerLevel;
                  stats[20] = world.equippedSlot;
                  world.playSfx(2, 1);
                  // spend SP depending on the skill and its power level
                  switch (world.equippedSlot) {
                     case 0: {
                        // A skill runs only if SP covers its full cost. When SP is short, the
                        // effect is still recorded in stats[20] and stats[26] and the sound still
                        // plays.
                        if (attrs[16] - (5 + powerLevel * 5) >= 0) {
                           attrs[16] -= 5 + powerLevel * 5;
                           attrs[8] = (short)(50 + powerLevel * 50);
                           setAction(stats[9] % 4 
                                 + 4, 5);
                        }
                     } break;
                     case 1:
                     {
                        if (attrs[16] - (5 + powerLevel * 15) >= 0) {
                           attrs[16] -= 5 + powerLevel * 15;
                           setAction(stats[9] % 4 + 4, 5);
                        }
                     } break;
                     case 2: {
                        if (attrs[16] - (10 + powerLevel * 10) >= 0) {
                           attrs[16] -= 10 + powerLevel * 10;
                           setAction(stats[9] % 4 + 4, 5);
                        }
                     } break;
                     case 3:
                     {
                        if (attrs[16] - (5 + powerLevel * 2) >= 0) {
                           attrs[16] -= 5 + powerLevel * 2;
                           attrs[8] = (short)(50 + powerLevel * 60);
                           setAction(stats[9] % 4 + 4, 5);
                        }
                     } break;
                     case 4:
                     {
                        // Slot 4 gets cheaper with power: 10, 8, 6 or 4 SP.
                        if (attrs[16] - (10 - powerLevel * 2) >= 0) {
                           attrs[16] -= 10 - powerLevel * 2;
                           setAction(stats[9] % 4, 5);
                        }
                     } break;
                     case 5: {
                        if (attrs[16] - (8 + powerLevel * 5) >= 0) {
                           attrs[16] -= 8 + powerLevel * 5;
                           setAction(stats[9] % 4, 5);
                        }
                     } break;
                     case 6: {
                        if (attrs[16] - (powerLevel * 10) >= 0) {
                           attrs[16] -= powerLevel * 10;
                           setAction(stats[9] % 4, 5);
                        }
                     } break;
                     case 7: {
                        if (attrs[16] - (12 + powerLevel * 15) >= 0) {
                           attrs[16] -= 12 + powerLevel * 15;
                           setAction(stats[9] % 4, 5);
                        }
                     } break;
                     case 8: {
                        if (attrs[16] - (powerLevel * 12) >= 0) {
                           attrs[16] -= powerLevel * 12;
                           setAction(stats[9] % 4, 5);
                        }
                     } break;
                     case 9: {
                        if (attrs[16] - (13 + powerLevel * 15) >= 0) {
                           attrs[16] -= 13 + powerLevel * 15;
                           setAction(stats[9] % 4, 5);
                        }
                     } break;
                     case 10: {
                        if (attrs[16] - (2 + powerLevel * 8) >= 0) {
                           attrs[16] -= 2 + powerLevel * 8;
                           setAction(stats[9] % 4, 5);
                        }
                     } break;
                  }
                  // refresh the status bar
                  world.redrawFlags |= 4;
                  hud.resetInput();
                  break;
               }
               return;
            }
            case -4:
               dir = 1;
               break;
            case -3:
               dir = 3;
               break;
            case -2:
               dir = 0;
               break;
            case -1:
               dir = 2;
               break;
            case 35:
               // Key 35 toggles hard mode only with canTransform and when no effect 1 or 8 is
               // running. It swaps equippedSlot between lastSlot and lastEquip.
               if (((stats[20] != 1 && stats[20] != 8) || attrs[8] <= 0) && world.canTransform) {
                  // enable or disable hard mode
                  world.applyPendingEffects();
                  world.hardMode = !world.hardMode;
                  if (world.hardMode) {
                     world.equippedSlot = world.lastSlot;
                     setAction(52, 9);
                     stats[14] = (byte)(((packedInfo >> 10) & 0x3f) + 1);
                  } else {
                     world.equippedSlot = world.lastEquip;
                     setAction(53, 9);
                     stats[14] = (byte)((packedInfo >> 10) & 0x3f);
                  }
                  stats[23] = (byte)(packedInfo & 0xF);
                  // refresh the screen
                  world.redrawFlags |= 4;
                  hud.resetInput();
                  break;
               }
               return;
            case 42:
               world.accessStat(0, 6, true);
               hud.resetInput();
               break;
            // healing potion
            case 49:
               if (counters[14] > 0) {
                  counters[14]--;
                  // Potions act on world.player, not on this pet, while the stock used is this
                  // pet's counter. Healing restores 60% of maximum HP, capped at the maximum.
                  world.player.attrs[15] += world.player.attrs[11] * 60 / 100; // 60%
                  if (world.player.attrs[15] > world.player.attrs[11]) world.player.attrs[15] = world.player.attrs[11];
               }
               hud.resetInput();
               world.redrawFlags |= 4;
               break;
            // mana potion
            case 50:
               if (counters[15] > 0) {
                  counters[15]--;
                  world.player.attrs[16] += world.player.attrs[12] * 65 / 100; // 65%
                  if (world.player.attrs[16] > world.player.attrs[12]) world.player.attrs[16] = world.player.attrs[12];
               }
               hud.resetInput();
               world.redrawFlags |= 4;
               break;
            // max potion
            case 51:
               if (counters[16] > 0) {
                  counters[16]--;
                  world.player.attrs[15] += world.player.attrs[11] * 70 / 100; // 70%
                  if (world.player.attrs[15] > world.player.attrs[11]) world.player.attrs[15] = world.player.attrs[11];
                  world.player.attrs[16] += world.player.attrs[12] * 75 / 100; // 75%
                  if (world.player.attrs[16] > world.player.attrs[12]) world.player.attrs[16] = world.player.attrs[12];
               }
               hud.resetInput();
               world.redrawFlags |= 4;
               break;
            case 52:
               world.accessStat(0, 8, true);
               hud.resetInput();
               break;
            case 54:
               world.cursorX = 20;
               world.cursorY = 16;
               world.accessStat(0, 7, true);
               hud.resetInput();
               break;
            case 55:
               world.accessStat(0, 9, true);
               hud.resetInput();
               break;
            case 57:
               world.accessStat(0, 10, true);
               hud.resetInput();
               break;
         }

         if (dir >= 0) {
            // switch to the new direction and/or type of action
            if (stats[9] != dir) {
               setAction(dir, stats[10]);
            } else {
               if (stats[10] != 1) {
                  setAction(dir, 1);
                  stats[6] = 1;
                  world.redrawFlags |= 1;
               } // if action
            } // if direction
         } // if direction
      } // if tick
   }

   /**
    * Draws the additional effects for an actor.
    * @param g the graphics context
    */
   void drawOverlay(Graphics g) {
      if (frames == null) return;
   } // draw overlay

   //
   // instance methodss
   //

   /**
    * Resets the player's equipment, attributes, etc. for a new game.
    */
   void resetState() {
      world.lastEquip = -1;
      world.lastSlot = -1;
      world.canTransform = false;
      //
      // reset counters
      //
      counters = new byte[20];
      // A new game starts with 3, 2 and 1 of the three potion counters used by keys 49, 50 and 51.
      counters[14] = 3;
      counters[15] = 2;
      counters[16] = 1;
      stats[13] = 0;
      for (int i = 0; i < slots.length; i++) {
         for (int j = 0; j < slots[0].length; j++) {
            slots[i][j] = -1;
         }
      }
      experience[0] = 0;
      experience[1] = 0;
      experience[2] = 50;
      points = new short[2];
      setBonuses[0] = -1;
      setBonuses[1] = -1;
      money = 100;
      // 262144 is 1 << 18, which sets only the level field of slot 6. Every other slot reads 0,
      // so its skill key is ignored.
      skillLevels = 262144;
      attrs[14] |= 0x40;
      marked = false;
      healthBarShown = false;
      world.hardMode = false;
      world.pointsAvailable = false;
      world.unlockFlags = new byte[13];
      for (int i = 0; i < world.unlockFlags.length; i++) {
         world.unlockFlags[i] = -1;
      }

      // set initial stats
      attrs[4] = (short)world.game.menuItemValue(world.classTable, stats[13], 1, 0, null, false);
      attrs[5] = (short)world.game.menuItemValue(world.classTable, stats[13], 2, 0, null, false);
      attrs[6] = (short)world.game.menuItemValue(world.classTable, stats[13], 3, 0, null, false);
      attrs[7] = (short)world.game.menuItemValue(world.classTable, stats[13], 4, 0, null, false);
      // setLevel runs last so that it sees the attributes that were just loaded.
      setLevel(1, 0, 0);
   }
}
