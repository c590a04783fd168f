/*
 * Keeps the state of a two-sided game on a 9 by 9 grid, where each cell has an owner (0, 1, or 2
 * for neither side), a stone count that the move and spawn methods cap at 9, a unit kind, a
 * terrain level and a flag, and each side has an off-board reserve, a five-slot hand of kinds,
 * scores and countdown timers. Combat is a two-step sequence: resolveAttack rolls dice and records
 * losses in hitOutcome without touching the board, then resolveMove applies those losses and hands
 * the cell over if the defenders are wiped out. startScenario wipes the grid and builds a layout
 * from the leveldata.dat resource or from a built-in layout, queuing up to ten end conditions that
 * processActions later tests to set gameOver and winner. The grids, timers, action queue and game
 * reference are static, so every instance reads and writes the same copies.
 */
import java.io.InputStream;

public final class LevelBoard {
   /**
    * Each length-2 array in this class is indexed by side, 0 or 1; resetBoard and resetSides set
    * the position fields to -1, meaning no cell.
    */
   public int[] lastRow = new int[2];
   public int[] lastCol = new int[2];
   public int[] targetRow = new int[2];
   public int[] targetCol = new int[2];
   public boolean[] resolved = new boolean[2];
   public byte[] movesMade = new byte[2];
   public byte phase = 0;
   public boolean[] destroyed = new boolean[2];
   public boolean[] active = new boolean[2];
   /**
    * Stones a side holds off the board: collectSideStones fills it up to 50, placeUnit and
    * repeatSpawn draw from it, findWinner counts it, and clearTarget gives all of it to the side
    * that takes a kind 2 cell.
    */
   public byte[] reserve = new byte[2];
   /**
    * Five slots of unit kinds per side, with 0 meaning an empty slot; collectSideStones fills the
    * first empty slot and placeUnit empties the first used one.
    */
   public byte[][] hand = new byte[2][5];
   public int[] hoverCol = new int[2];
   public int[] hoverRow = new int[2];
   public int[] throwFromX = new int[2];
   public int[] throwFromY = new int[2];
   public int[] score = new int[2];
   public int[] bonus = new int[2];
   public int[] kills = new int[2];
   public int[] hits = new int[2];
   /**
    * While true, findWinner always returns -1, so running out of stones ends nothing; setupLevel
    * sets it for levels 10 and 14, and startScenario clears it.
    */
   public boolean lockedOut = false;
   public int turnCount = 0;
   public int spawnCount;
   public int spawnDelay;
   public boolean paused = false;
   public int hintTimer = 0;
   public boolean hintShown = false;
   public int[] moveFromX = new int[2];
   public int[] moveFromY = new int[2];
   public int[] moveToX = new int[2];
   public int[] moveToY = new int[2];
   public int[] moveAmount = new int[2];
   /**
    * Static like the grids below, so all instances share them; tickTimers counts them down by its
    * delta, and startTurn and resetBoard give one side 8000 shield and the other 0.
    */
   public static int[] shieldPoints = new int[2];
   public static int[] hullPoints = new int[2];
   public static int[] reloadTimers = new int[2];
   public static boolean gameOver = false;
   /**
    * The grids are indexed [row][col] with both in 0..8; owner 2 marks a cell held by neither
    * side, which clearCells sets everywhere and the move methods set on cells they empty.
    */
   public static byte[][] owners = new byte[9][9];
   public static byte[][] counts = new byte[9][9];
   public static byte[][] kinds = new byte[9][9];
   public static byte[][] levels = new byte[9][9];
   public static byte[][] flags = new byte[9][9];
   /**
    * Losses from the last resolveAttack: slot 0 counts attacker stones lost, slot 1 defender
    * stones lost. resolveMove reads them, so the two calls must come in that order for the same
    * pair of cells.
    */
   public static byte[] hitOutcome = new byte[9];
   public static int moveCount;
   public int winner = -1;
   public int currentLevel = -1;
   /**
    * Bounds for updateReloadTimer, set per scenario through setRandomRange by setupLevel and
    * startScenario.
    */
   public static int minRandom = 1;
   public static int maxRandom = 1;
   /**
    * Written only by findKind, which stores the first board cell holding the searched kind in
    * row-major order; left unchanged when the kind turns up only in a hand.
    */
   public static int selRow = -1;
   public static int selCol = -1;
   // A marked cell pulses on the board while markerX is not -1; markerTimer runs down from 2000.
   public int markerX = -1;
   public int markerY = -1;
   public int markerTimer = 2000;
   public int hoverState;
   public int lastAction = -1;
   public int selectedPiece = -1;
   public int lastSide = -1;
   /**
    * Static, so each constructor call replaces the game reference for every existing board.
    */
   public static StarWars_BFTR game;
   /**
    * Home cell per side, written through setHome; startScenario sets both to -1 before a layout
    * assigns them.
    */
   public int homeRow0 = -1;
   public int homeCol0 = -1;
   public int homeRow1 = -1;
   public int homeCol1 = -1;
   /**
    * Queue of up to ten end conditions, filled by queueAction and tested in order by
    * processActions; startScenario resets the count to 0 and every type to -1, which no case in
    * processActions handles.
    */
   public static int actionCount;
   public static byte[] actionValue = new byte[10];
   public static int[] actionType = new int[10];
   public static byte[] actionSide = new byte[10];
   public static byte[] actionRow = new byte[10];
   public static byte[] actionCol = new byte[10];
   /**
    * Side passed to startScenario; processActions reads the side codes in queued actions relative
    * to it, with 1 meaning this side and 0 the other.
    */
   public int currentSide = -1;
   public static String statusText = "";
   public static String hintText = "";
   public static String nameText = "";
   public static boolean debugMode = false;

   public LevelBoard(StarWars_BFTR starWars_BFTR) {
      this.game = starWars_BFTR;
   }

   /**
    * The cell accessors do no bounds check, so a row or column outside 0..8 throws
    * ArrayIndexOutOfBoundsException; placeUnit guards with isBlocked before touching edge
    * neighbours.
    */
   public byte getOwner(int r, int c) {
      return this.owners[r][c];
   }

   public void setOwner(int r, int c, byte v) {
      this.owners[r][c] = v;
   }

   public byte getCount(int r, int c) {
      return this.counts[r][c];
   }

   public void setCount(int r, int c, byte v) {
      this.counts[r][c] = v;
   }

   public byte getKind(int r, int c) {
      return this.kinds[r][c];
   }

   public void setKind(int r, int c, byte v) {
      this.kinds[r][c] = v;
   }

   public byte getLevel(int r, int c) {
      return this.levels[r][c];
   }

   public void setLevel(int r, int c, byte v) {
      this.levels[r][c] = v;
   }

   public byte getFlag(int r, int c) {
      return this.flags[r][c];
   }

   public void setFlag(int r, int c, byte v) {
      this.flags[r][c] = v;
   }

   public int getShieldPoints(int side) {
      return this.shieldPoints[side];
   }

   public void setShieldPoints(int side, int v) {
      this.shieldPoints[side] = v;
   }

   public int getHullPoints(int side) {
      return this.hullPoints[side];
   }

   public void setHullPoints(int side, int v) {
      this.hullPoints[side] = v;
   }

   public int getReloadTimer(int side) {
      return this.reloadTimers[side];
   }

   public void updateReloadTimer(int side) {
      // Draws a new reload delay in multiples of 1000: with range 3..6 it calls nextRandom(4), and
      // a draw of 2 gives (3 + 2) * 1000 = 5000.
      this.reloadTimers[side] = (this.minRandom + this.game.nextRandom(this.maxRandom - this.minRandom + 1)) * 1000;
   }

   public void setRandomRange(int min, int max) {
      this.minRandom = min;
      this.maxRandom = max;
   }

   public byte getHitOutcome(int index) {
      return this.hitOutcome[index];
   }

   public int getMoveCount() {
      return this.moveCount;
   }

   public boolean isActive(int side) {
      return this.active[side];
   }

   public void setActive(int side, boolean value) {
      this.active[side] = value;
   }

   /**
    * Kinds 0 and 1 count as no unit; the built-in layouts in this class put kind 1 only on each
    * side's home cell.
    */
   public boolean hasUnit(int row, int col) {
      return this.getKind(row, col) >= 2;
   }

   /**
    * Scans the board row by row, stores the first match in selRow and selCol and returns true. If
    * the kind is absent from the board, a match in either side's hand also returns true but leaves
    * the selection as it was. processActions treats a false result as a type 0 trigger.
    */
   public boolean findKind(byte kind) {
      for(int r = 0; r < 9; ++r) {
         for(int c = 0; c < 9; ++c) {
            if(this.getKind(r, c) == kind) {
               this.selRow = r;
               this.selCol = c;
               return true;
            }
         }
      }

      for(int side = 0; side < 2; ++side) {
         for(int i = 0; i < 5; ++i) {
            if(this.hand[side][i] == kind) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * True if the side owns any cell whose level equals the given value; the built-in layouts put
    * their base and start level numbers on the home cells, so this tells processActions whether a
    * side holds the other side's home.
    */
   public boolean ownsCellAtLevel(int side, int level) {
      for(int r = 0; r < 9; ++r) {
         for(int c = 0; c < 9; ++c) {
            if(this.getLevel(r, c) == level && this.getOwner(r, c) == side) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Advances both sides' timers by delta, clamping each at 0. A hull that drops from a positive
    * value to 0 marks the side destroyed; a hull already at 0 is skipped. Reload timers count down
    * only while that side's shield is 0, and the shield loop runs first, so a shield that empties
    * this tick lets the reload start in the same tick.
    */
   public void tickTimers(int delta) {
      int side;
      for(side = 0; side < 2; ++side) {
         if(this.getShieldPoints(side) > 0) {
            this.setShieldPoints(side, this.getShieldPoints(side) - delta);
            if(this.getShieldPoints(side) <= 0) {
               this.setShieldPoints(side, 0);
            }
         }

         if(this.getHullPoints(side) > 0) {
            this.setHullPoints(side, this.getHullPoints(side) - delta);
            if(this.getHullPoints(side) <= 0) {
               this.setHullPoints(side, 0);
               this.destroyed[side] = true;
            }
         }
      }

      for(side = 0; side < 2; ++side) {
         if(this.getShieldPoints(side) == 0 && this.reloadTimers[side] > 0) {
            this.reloadTimers[side] -= delta;
            if(this.reloadTimers[side] <= 0) {
               this.reloadTimers[side] = 0;
            }
         }
      }

   }

   /**
    * Moves stones between cells with no dice. When the destination belongs to the other side,
    * clearTarget first strips its unit and the source side's kills rise; ownership then passes to
    * the source owner even on an empty or friendly cell. The source owner must be 0 or 1, since it
    * indexes kills. A kind moves only if kindMoves is set and the owners differ or either cell had
    * no kind, so two friendly cells that both hold a unit keep their own kinds.
    */
   public synchronized void moveStones(int count, boolean kindMoves, int fromRow, int fromCol, int toRow, int toCol, boolean keepCounts) {
      byte fromOwner = this.getOwner(fromRow, fromCol);
      byte toOwner = this.getOwner(toRow, toCol);
      byte fromKind = this.getKind(fromRow, fromCol);
      byte toKind = this.getKind(toRow, toCol);
      if(this.getOwner(toRow, toCol) != 2 && this.getOwner(toRow, toCol) != this.getOwner(fromRow, fromCol)) {
         this.clearTarget(fromRow, fromCol, toRow, toCol);
      }

      if(toOwner != fromOwner && toOwner != 2) {
         ++this.kills[fromOwner];
      }

      this.setOwner(toRow, toCol, this.getOwner(fromRow, fromCol));
      if(!keepCounts) {
         // Clamps the destination to 9 stones, and the source loses only what actually moved.
         // Example: destination 7 plus 4 gives 11, so count becomes 2 and the destination 9. With
         // keepCounts no stones move, but ownership still passes.
         if(this.getCount(toRow, toCol) + count > 9) {
            count -= this.getCount(toRow, toCol) + count - 9;
         }

         this.setCount(toRow, toCol, (byte)(this.getCount(toRow, toCol) + count));
         this.setCount(fromRow, fromCol, (byte)(this.getCount(fromRow, fromCol) - count));
      }

      if(kindMoves && (fromOwner != toOwner || fromKind <= 0 || toKind <= 0)) {
         this.setKind(toRow, toCol, this.getKind(fromRow, fromCol));
         this.setKind(fromRow, fromCol, (byte)0);
      }

      // The source is released to owner 2 only when both its count and its kind are 0, so a unit
      // left behind keeps the cell owned.
      if(this.getCount(fromRow, fromCol) == 0 && this.getKind(fromRow, fromCol) == 0) {
         this.setOwner(fromRow, fromCol, (byte)2);
      }

   }

   /**
    * Rolls the combat but changes only hitOutcome, never the board. It runs max(attackers,
    * defenders) rounds; each side rolls its bonus plus nextRandom(20), a tie costs nothing, and a
    * win removes an enemy stone only while the round index is below the winner's own stone count.
    * Example: 3 attackers against 5 defenders runs up to 5 rounds, and attacker wins in rounds 3
    * and 4, counting from 0, remove nothing. The loop stops once either side has no stones left.
    */
   public synchronized void resolveAttack(int attackers, boolean kindMoves, int fromRow, int fromCol, int toRow, int toCol) {
      byte defenders = this.getCount(toRow, toCol);
      byte fromKind = this.getKind(fromRow, fromCol);
      int attackBonus = 0;
      int defenceBonus = 0;
      int attackersLeft = attackers;
      int defendersLeft = defenders;
      int total = Math.max(attackers, defenders);

      int i;
      // Only the two slots that resolveMove reads are reset; the other seven are left as they
      // were.
      for(i = 0; i < 2; ++i) {
         this.hitOutcome[i] = 0;
      }

      if(kindMoves) {
         // The attacker bonus applies only when kindMoves is set, and comes from the source kind.
         // The defender always gets unitPower of the target kind, so a kind 1 home cell defends
         // with +5.
         attackBonus = this.unitCost(fromKind);
      }

      defenceBonus = this.unitPower(this.getKind(toRow, toCol));

      for(i = 0; i < total; ++i) {
         int att = attackBonus + this.game.nextRandom(20);
         int def = defenceBonus + this.game.nextRandom(20);
         if(att > def) {
            if(defendersLeft > 0 && i < attackers) {
               ++this.hitOutcome[1];
               --defendersLeft;
            }
         } else if(att < def && attackersLeft > 0 && i < defenders) {
            ++this.hitOutcome[0];
            --attackersLeft;
         }

         // On level 0 the tallies are overwritten every round, not only at the end. The hintStep
         // 9 case forces one defender loss and no attacker loss. Otherwise whichever side does not
         // match game.player.player loses nothing. The remaining counters still drop from the real
         // rolls, so they alone decide when the loop stops.
         if(game.mode == 2 && this.currentLevel == 0) {
            if(game.hintStep == 9) {
               this.hitOutcome[0] = 0;
               this.hitOutcome[1] = 1;
            } else if(game.player.player == this.getOwner(fromRow, fromCol)) {
               this.hitOutcome[0] = 0;
            } else {
               this.hitOutcome[1] = 0;
            }
         }

         if(defendersLeft < 1 || attackersLeft < 1) {
            break;
         }
      }

   }

   /**
    * Strips the unit from the captured cell (to) in favour of the owner of from. Any kind earns
    * that owner one bonus point; a kind 2 cell also adds the loser's whole reserve to the
    * capturer's score and every hand slot value to the capturer's bonus, emptying both. Both
    * owners must be 0 or 1 when the target has a kind. Example: taking a kind 2 cell from a side
    * with reserve 24 and hand {7,0,0,0,0} adds 24 to score and 1 + 7 = 8 to bonus.
    */
   private void clearTarget(int fromRow, int fromCol, int toRow, int toCol) {
      if(this.getKind(toRow, toCol) > 0) {
         ++this.bonus[this.getOwner(fromRow, fromCol)];
         if(this.getKind(toRow, toCol) == 2) {
            this.score[this.getOwner(fromRow, fromCol)] += this.reserve[this.getOwner(toRow, toCol)];
            this.reserve[this.getOwner(toRow, toCol)] = 0;

            for(int i = 0; i < 5; ++i) {
               this.bonus[this.getOwner(fromRow, fromCol)] += this.hand[this.getOwner(toRow, toCol)][i];
               this.hand[this.getOwner(toRow, toCol)][i] = 0;
            }
         }

         this.setKind(toRow, toCol, (byte)0);
      }

   }

   /**
    * Applies the losses from resolveAttack: each side's score rises by the stones the other side
    * lost, then the target either changes hands or both cells just shrink. Both cells must be
    * owned by a side, since their owners index score. Example: a source of 7 sends 4 against 3;
    * with 1 attacker and 3 defenders lost, the source keeps 3 and the target becomes the
    * attacker's with 3 stones, adding one kill.
    */
   public synchronized void resolveMove(int attackers, boolean kindMoves, int fromRow, int fromCol, int toRow, int toCol) {
      byte defenders = this.getCount(toRow, toCol);
      int attackersLeft = attackers;
      int defendersLeft = defenders;
      attackersLeft -= this.hitOutcome[0];
      this.score[this.getOwner(toRow, toCol)] += this.hitOutcome[0];
      defendersLeft -= this.hitOutcome[1];
      this.score[this.getOwner(fromRow, fromCol)] += this.hitOutcome[1];
      // The unit kind follows only when kindMoves is set. The flag always follows, and it moves
      // before the empty source is released to owner 2.
      if(defendersLeft == 0 && attackersLeft > 0) {
         this.clearTarget(fromRow, fromCol, toRow, toCol);
         this.setCount(fromRow, fromCol, (byte)(this.getCount(fromRow, fromCol) - attackers));
         this.setOwner(toRow, toCol, this.getOwner(fromRow, fromCol));
         this.setCount(toRow, toCol, (byte)attackersLeft);
         if(kindMoves) {
            this.setKind(toRow, toCol, this.getKind(fromRow, fromCol));
            this.setKind(fromRow, fromCol, (byte)0);
         }

         if(this.getFlag(fromRow, fromCol) > 0) {
            this.setFlag(toRow, toCol, this.getFlag(fromRow, fromCol));
            this.setFlag(fromRow, fromCol, (byte)0);
         }

         if(this.getCount(fromRow, fromCol) == 0) {
            this.setOwner(fromRow, fromCol, (byte)2);
         }

         ++this.kills[this.getOwner(toRow, toCol)];
      } else {
         this.setCount(fromRow, fromCol, (byte)(this.getCount(fromRow, fromCol) - attackers + attackersLeft));
         this.setCount(toRow, toCol, (byte)defendersLeft);
         if(this.getCount(fromRow, fromCol) == 0) {
            this.clearTarget(toRow, toCol, fromRow, fromCol);
            this.setOwner(fromRow, fromCol, (byte)2);
         }
      }

   }

   /**
    * Returns 0 if any coordinate is negative, 2 if the target is owned by a side other than the
    * source's owner and still has stones, and 1 otherwise, which covers empty, friendly and
    * stoneless targets. Only negatives are rejected; values above 8 pass through.
    */
   public int checkMove(int fromRow, int fromCol, int toRow, int toCol) {
      return fromRow >= 0 && fromCol >= 0 && toRow >= 0 && toCol >= 0?(this.getOwner(toRow, toCol) != 2 && this.getOwner(toRow, toCol) != this.getOwner(fromRow, fromCol) && this.getCount(toRow, toCol) != 0?2:1):0;
   }

   public boolean inBounds(int row, int col) {
      return row >= 0 && row < 9 && col >= 0 && col < 9;
   }

   public boolean isGameOver() {
      return this.gameOver;
   }

   public void setGameOver(boolean value) {
      this.gameOver = value;
   }

   /**
    * Cells off the grid and cells at level 1 or 2 count as blocked; the built-in layouts put those
    * levels on unowned cells.
    */
   public boolean isBlocked(int r, int c) {
      return !inBounds(r, c)?true:(this.getLevel(r, c) == 1 || this.getLevel(r, c) == 2);
   }

   /**
    * A side's total stones: its reserve plus the count of every board cell it owns, scanned column
    * by column.
    */
   public int sumSideStones(int side) {
      int total = this.reserve[side];

      for(int c = 0; c < 9; ++c) {
         for(int r = 0; r < 9; ++r) {
            if(this.getOwner(r, c) == side) {
               total += this.getCount(r, c);
            }
         }
      }

      return total;
   }

   /**
    * Checks side 0 before side 1, and the first whose total is 0 hands the win to the other side;
    * example: side 1 with nothing left gives (1 + 1) % 2 = 0. Returns -1 when neither side is out
    * or lockedOut is set.
    */
   public int findWinner() {
      if(!this.lockedOut) {
         for(int s = 0; s < 2; ++s) {
            if(this.sumSideStones(s) == 0) {
               return (s + 1) % 2;
            }
         }
      }

      return -1;
   }

   /**
    * Counts the move, gives the side 8000 shield and, unless reset, 2000 hull, while the other
    * side gets 0 of both and is marked destroyed; then draws a fresh reload delay for the side
    * only.
    */
   public void startTurn(int side, boolean reset) {
      ++moveCount;
      this.setHullPoints(side, reset?0:2000);
      this.setHullPoints((side + 1) % 2, 0);
      this.destroyed[(side + 1) % 2] = true;
      this.setShieldPoints(side, 8000);
      this.setShieldPoints((side + 1) % 2, 0);
      this.updateReloadTimer(side);
   }

   /**
    * Sets four of the five cell layers; the flag layer keeps its value, which after clearCells is
    * 0.
    */
   public void setCell(int r, int c, int owner, int count, int kind, int level) {
      this.setOwner(r, c, (byte)owner);
      this.setCount(r, c, (byte)count);
      this.setKind(r, c, (byte)kind);
      this.setLevel(r, c, (byte)level);
   }

   /**
    * shieldSide starts with shield 8000, the other side with 0.
    */
   public void resetBoard(int shieldSide) {
      // Resets timers and per-side positions but not the grid, reserves, hands or stats, which
      // startScenario and clearStats handle.
      this.gameOver = false;
      moveCount = 0;

      int p;
      for(p = 0; p < 2; ++p) {
         this.hullPoints[p] = 0;
         this.destroyed[p] = false;
         this.targetRow[p] = -1;
         this.moveFromY[p] = -1;
         this.moveToX[p] = -1;
         this.moveToY[p] = -1;
         this.lastRow[p] = -1;
         this.lastCol[p] = -1;
         this.moveFromX[p] = -1;
         this.targetCol[p] = -1;
         this.hoverCol[p] = -1;
         this.hoverRow[p] = -1;
         this.throwFromX[p] = -1;
         this.throwFromY[p] = -1;
      }

      this.setShieldPoints(shieldSide, 8000);
      this.setShieldPoints((shieldSide + 1) % 2, 0);
      // Both reload timers are redrawn from the current random range, so setRandomRange must run
      // before this to take effect.
      this.updateReloadTimer(0);
      this.updateReloadTimer(1);
      this.resetSides();

      for(p = 0; p < 2; ++p) {
         this.movesMade[p] = 0;
      }

      this.winner = -1;
   }

   /**
    * Clears per-turn selection state for both sides and returns phase to 0; resetBoard calls it
    * after its own position reset.
    */
   public void resetSides() {
      for(int p = 0; p < 2; ++p) {
         this.lastRow[p] = -1;
         this.lastCol[p] = -1;
         this.targetRow[p] = -1;
         this.targetCol[p] = -1;
         this.resolved[p] = false;
      }

      this.phase = 0;
   }

   public void clearStats() {
      for(int s = 0; s < 2; ++s) {
         this.score[s] = 0;
         this.bonus[s] = 0;
         this.kills[s] = 0;
         this.hits[s] = 0;
      }

   }

   /**
    * Empties the grid: every cell goes to owner 2 with zero count, kind, level and flag.
    */
   public void clearCells() {
      for(int r = 0; r < 9; ++r) {
         for(int c = 0; c < 9; ++c) {
            this.setOwner(r, c, (byte)2);
            this.setCount(r, c, (byte)0);
            this.setKind(r, c, (byte)0);
            this.setLevel(r, c, (byte)0);
            this.setFlag(r, c, (byte)0);
         }
      }

   }

   /**
    * Pulls stones into the target from its eight neighbours that the side owns and that hold no
    * unit kind, starting at row - 1, col - 1 and going row by row, until the target holds 9.
    * Example: target 5 and first neighbour 6 moves 4, leaving the target at 9 and the neighbour at
    * 2; later neighbours move 0. A neighbour left with 0 stones goes to owner 2, and the target's
    * owner is not changed.
    */
   public void spreadStones(int side, int toRow, int toCol) {
      if(this.getCount(toRow, toCol) >= 9) {
         return;
      }

      int srcRow = toRow - 1;

      while(true) {
         while(srcRow <= toRow + 1) {
            if(srcRow >= 0 && srcRow < 9) {
               int srcCol = toCol - 1;

               while(srcCol <= toCol + 1) {
                  if(srcCol < 0 || srcCol >= 9 || srcRow == toRow && srcCol == toCol || this.getOwner(srcRow, srcCol) != side || this.getKind(srcRow, srcCol) != 0) {
                     ++srcCol;
                     continue;
                  }

                  int moved = this.getCount(srcRow, srcCol);
                  if(moved + this.getCount(toRow, toCol) > 9) {
                     moved = 9 - this.getCount(toRow, toCol);
                  }

                  this.setCount(toRow, toCol, (byte)(this.getCount(toRow, toCol) + moved));
                  this.setCount(srcRow, srcCol, (byte)(this.getCount(srcRow, srcCol) - moved));
                  if(this.getCount(srcRow, srcCol) == 0) {
                     this.setOwner(srcRow, srcCol, (byte)2);
                  }

                  ++srcCol;
               }
            }

            ++srcRow;
         }

         return;
      }
   }

   /**
    * Moves stones from the side's own cells in the 3 by 3 block around (row, col) into its
    * reserve, capped at 50. The centre is always drained; a neighbour only if it has no kind or a
    * kind above 4, so kinds 1 to 4 keep their stones. Example: reserve 46 and a neighbour of 9
    * moves 4, leaving the reserve at 50 and the neighbour at 5.
    */
   public void collectSideStones(int side, int row, int col) {
      for(int sr = row - 1; sr <= row + 1; ++sr) {
         if(sr >= 0 && sr < 9) {
            for(int sc = col - 1; sc <= col + 1; ++sc) {
               if(sc >= 0 && sc < 9 && this.getOwner(sr, sc) == side) {
                  byte kind = this.getKind(sr, sc);
                  if(kind == 0 || kind > 4 || sr == row && sc == col) {
                     int moved = this.getCount(sr, sc);
                     if(moved + this.reserve[side] > 50) {
                        moved = 50 - this.reserve[side];
                     }

                     this.reserve[side] = (byte)(this.reserve[side] + moved);
                     this.setCount(sr, sc, (byte)(this.getCount(sr, sc) - moved));
                     // Only neighbours that gave stones change further: emptied ones go to owner
                     // 2, and a kind above 4 moves into the first free hand slot. With a full
                     // hand, or a full reserve that moved nothing, the kind stays on the board;
                     // the centre keeps both its owner and its kind.
                     if(moved > 0 && (sr != row || sc != col)) {
                        if(this.getCount(sr, sc) == 0) {
                           this.setOwner(sr, sc, (byte)2);
                        }

                        if(kind > 4) {
                           for(int i = 0; i < 5; ++i) {
                              if(this.hand[side][i] == 0) {
                                 this.hand[side][i] = kind;
                                 this.setKind(sr, sc, (byte)0);
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

   }

   // Weighs enemy strength in each of the four quadrants around (row, col) and returns the chosen quadrant (1-4), or 0.
   public int evaluateDirection(int side, int row, int col, boolean pickBest) {
      // Quadrant 1 covers rows row..8 with columns col..0, 2 rows row..0 with columns col..0, 3
      // rows row..0 with columns col..8, and 4 rows row..8 with columns col..8; cells on the
      // shared row and column, including (row, col), count in each quadrant that covers them. Each
      // enemy cell adds (9 - distance) * stones, and each enemy kind 2 cell adds the enemy reserve
      // again. Example: 3 stones at distance 2 add 7 * 3 = 21.
      int best = 0;
      int bestValue = pickBest?0:1000;
      int enemy = (side + 1) % 2;

      int score = 0;
      int sr;
      int sc;
      for(sr = row; sr < 9; ++sr) {
         for(sc = col; sc >= 0; --sc) {
            if(this.getOwner(sr, sc) == enemy) {
               score += (9 - this.chebyshevDistance(sr, sc, row, col)) * this.getCount(sr, sc);
               if(this.getKind(sr, sc) == 2) {
                  score += this.reserve[enemy];
               }
            }
         }
      }

      // With pickBest a quadrant must score above the best so far, which starts at 0; otherwise
      // below it, starting at 1000. Ties keep the earlier quadrant, and if no quadrant qualifies
      // the result is 0.
      if(pickBest) {
         if(score > bestValue) {
            bestValue = score;
            best = 1;
         }
      } else if(score < bestValue) {
         bestValue = score;
         best = 1;
      }

      score = 0;

      for(sr = row; sr >= 0; --sr) {
         for(sc = col; sc >= 0; --sc) {
            if(this.getOwner(sr, sc) == enemy) {
               score += (9 - this.chebyshevDistance(sr, sc, row, col)) * this.getCount(sr, sc);
               if(this.getKind(sr, sc) == 2) {
                  score += this.reserve[enemy];
               }
            }
         }
      }

      if(pickBest) {
         if(score > bestValue) {
            bestValue = score;
            best = 2;
         }
      } else if(score < bestValue) {
         bestValue = score;
         best = 2;
      }

      score = 0;

      for(sr = row; sr >= 0; --sr) {
         for(sc = col; sc < 9; ++sc) {
            if(this.getOwner(sr, sc) == enemy) {
               score += (9 - this.chebyshevDistance(sr, sc, row, col)) * this.getCount(sr, sc);
               if(this.getKind(sr, sc) == 2) {
                  score += this.reserve[enemy];
               }
            }
         }
      }

      if(pickBest) {
         if(score > bestValue) {
            bestValue = score;
            best = 3;
         }
      } else if(score < bestValue) {
         bestValue = score;
         best = 3;
      }

      score = 0;

      for(sr = row; sr < 9; ++sr) {
         for(sc = col; sc < 9; ++sc) {
            if(this.getOwner(sr, sc) == enemy) {
               score += (9 - this.chebyshevDistance(sr, sc, row, col)) * this.getCount(sr, sc);
               if(this.getKind(sr, sc) == 2) {
                  score += this.reserve[enemy];
               }
            }
         }
      }

      if(pickBest) {
         if(score > bestValue) {
            bestValue = score;
            best = 4;
         }
      } else if(score < bestValue) {
         bestValue = score;
         best = 4;
      }

      return best;
   }

   /**
    * Tops the cell up to 9 stones from the reserve and takes it over if unowned; cells off the
    * grid, at level 1 or 2, or owned by the other side are skipped. Example: a cell holding 4 with
    * a reserve of 3 gets all 3 and reaches 7. A cell that receives stones and has no kind takes
    * the kind from the first used hand slot, which is then emptied.
    */
   public void placeUnit(int side, int r, int c) {
      if(!this.isBlocked(r, c) && this.getOwner(r, c) != (side + 1) % 2) {
         int amount = 9 - this.getCount(r, c);
         if(amount > this.reserve[side]) {
            amount = this.reserve[side];
         }

         if(amount > 0) {
            this.setCount(r, c, (byte)(amount + this.getCount(r, c)));
            this.setOwner(r, c, (byte)side);
            this.reserve[side] = (byte)(this.reserve[side] - amount);

            for(int i = 0; i < 5; ++i) {
               if(this.hand[side][i] != 0 && this.getKind(r, c) == 0) {
                  this.setKind(r, c, this.hand[side][i]);
                  this.hand[side][i] = 0;
                  break;
               }
            }

         }
      }
   }

   /**
    * Places reserve stones at distance ring from (r, c), starting on the quadrant with the highest
    * enemy weight: the diagonal corner toward it, the two edge cells beside it, the two corners
    * flanking it, and finally the centre. Each placeUnit drains the reserve, so the cells named
    * first fill first. With result 0 only the centre is filled.
    */
   public void spawnAround(int side, int r, int c, int ring) {
      switch(this.evaluateDirection(side, r, c, true)) {
      case 1:
         this.placeUnit(side, r + ring, c - ring);
         this.placeUnit(side, r, c - ring);
         this.placeUnit(side, r + ring, c);
         this.placeUnit(side, r - ring, c - ring);
         this.placeUnit(side, r + ring, c + ring);
         break;
      case 2:
         this.placeUnit(side, r - ring, c - ring);
         this.placeUnit(side, r, c - ring);
         this.placeUnit(side, r - ring, c);
         this.placeUnit(side, r + ring, c - ring);
         this.placeUnit(side, r - ring, c + ring);
         break;
      case 3:
         this.placeUnit(side, r - ring, c + ring);
         this.placeUnit(side, r, c + ring);
         this.placeUnit(side, r - ring, c);
         this.placeUnit(side, r + ring, c + ring);
         this.placeUnit(side, r - ring, c - ring);
         break;
      case 4:
         this.placeUnit(side, r + ring, c + ring);
         this.placeUnit(side, r, c + ring);
         this.placeUnit(side, r + ring, c);
         this.placeUnit(side, r - ring, c + ring);
         this.placeUnit(side, r + ring, c - ring);
         break;
      }

      this.placeUnit(side, r, c);
   }

   /**
    * Grows outward one ring at a time, up to ring 9, while the reserve lasts; each pass tops up
    * the centre again, and cells past the grid edge are skipped by placeUnit through isBlocked.
    */
   public void repeatSpawn(int side, int r, int c) {
      int ring = 0;

      while(this.reserve[side] > 0 && ring < 9) {
         ++ring;
         this.spawnAround(side, r, c, ring);
      }

   }

   /**
    * King-move distance, the larger of the row and column gaps: (0, 0) to (3, 5) is 5.
    */
   public int chebyshevDistance(int r1, int c1, int r2, int c2) {
      return Math.max(Math.abs(r1 - r2), Math.abs(c1 - c2));
   }

   /**
    * Side 1 maps to red, side 0 to blue, and any other value to green when active or grey when
    * not; highlight picks the brighter shade of each, with grey the same in both.
    */
   public int colorFor(int side, boolean highlight, boolean active) {
      return highlight?(side == 1?ScreenPainter.rgb(255, 0, 0):(side == 0?ScreenPainter.rgb(0, 0, 255):(active?ScreenPainter.rgb(0, 255, 0):ScreenPainter.rgb(127, 127, 127)))):(side == 1?ScreenPainter.rgb(180, 0, 0):(side == 0?ScreenPainter.rgb(0, 128, 255):(active?ScreenPainter.rgb(48, 169, 0):ScreenPainter.rgb(127, 127, 127))));
   }

   /**
    * Stone totals come first: if findWinner names a side, that side wins and no queued action is
    * checked. Otherwise the ten slots are tested in order and the first that triggers ends the
    * game.
    */
   public void processActions() {
      boolean triggered = false;
      int winner = this.findWinner();
      if(winner == -1) {
         for(int i = 0; i < 10; ++i) {
            switch(actionType[i]) {
            // Type 0 triggers when the kind in actionValue exists nowhere, neither on the board
            // nor in any hand.
            case 0:
               triggered = !this.findKind(actionValue[i]);
               break;
            // Type 1 triggers at once when there is no otherPlayer. Otherwise it scans column by
            // column, since k is the column, and the last cell owned by that player with the
            // wanted kind decides: it triggers only if that cell is at actionRow, actionCol.
            case 1:
               if(game.otherPlayer == null) {
                  triggered = true;
               } else {
                  triggered = false;

                  for(int k = 0; k < 9; ++k) {
                     for(int j = 0; j < 9; ++j) {
                        if(this.getOwner(j, k) == game.otherPlayer.player && this.getKind(j, k) == actionValue[i]) {
                           triggered = j == actionRow[i] && k == actionCol[i];
                        }
                     }
                  }
               }
               break;
            // Type 2 reads actionSide 1 as currentSide and 0 as the other side, and triggers when
            // that side owns a cell at level actionValue.
            case 2:
               int side = actionSide[i] == 1?this.currentSide:(this.currentSide + 1) % 2;
               triggered = this.ownsCellAtLevel(side, actionValue[i]);
            }

            if(triggered) {
               this.setGameOver(true);
               // The winner uses the same mapping: actionSide 1 makes currentSide the winner, 0
               // the other side.
               this.winner = actionSide[i] == 0?(this.currentSide + 1) % 2:this.currentSide;
               return;
            }
         }
      } else {
         this.setGameOver(true);
         this.winner = winner;
      }

   }

   /**
    * Appends at actionCount with every value narrowed to a byte; the arrays hold ten entries, so
    * an eleventh call before startScenario resets the count throws ArrayIndexOutOfBoundsException.
    */
   public void queueAction(int value, int type, int side, int row, int col) {
      actionValue[actionCount] = (byte)value;
      actionType[actionCount] = (byte)type;
      actionSide[actionCount] = (byte)side;
      actionRow[actionCount] = (byte)row;
      actionCol[actionCount] = (byte)col;
      ++actionCount;
   }

   /**
    * Reads a big-endian 16-bit value: bytes 0x01 0x2C give 300, and 0xFC 0x19 gives -999. An
    * exception returns 0; at end of stream both reads return -1 and the result is -1.
    */
   public short readShort(InputStream stream) {
      try {
         int high = stream.read() << 8;
         int low = stream.read();
         return (short)(high | low);
      } catch (Exception e) {
         return 0;
      }
   }

   public void loadLevel(int target) {
      InputStream stream = this.getClass().getResourceAsStream("/leveldata.dat");
      try {
         // The first two header values are ignored; a third that is not 0 closes the stream with
         // nothing loaded.
         this.readShort(stream);
         this.readShort(stream);
         int i = this.readShort(stream);
         if(i != 0) {
            stream.close();
            return;
         }

         short level = this.readShort(stream);
         // records start with the pair -999, 0 followed by the level number
         while(level != target) {
            // A -999 followed by something other than 0 consumes both values, so a level number is
            // taken only right after the exact pair.
            if(this.readShort(stream) == -999 && this.readShort(stream) == 0) {
               level = this.readShort(stream);
            }
         }

         // One value after the level number is skipped before the first command.
         this.readShort(stream);
         i = -999;
         short readFlag = 0;

         // each command is followed by a -999 marker; command 0 ends the level
         while(readFlag == 0 && i == -999) {
            // Java evaluates arguments left to right, so each command's values are read in
            // parameter order: command 1 is side, row, column; 2 is row, column, owner, count,
            // kind, level; 3 is value, type, side, row, column; 4 gives the two setCursor values.
            // An unknown code reads nothing and goes straight to the separator check.
            switch(this.readShort(stream)) {
            case 0:
               readFlag = 1;
               break;
            case 1:
               this.setHome(this.readShort(stream), this.readShort(stream), this.readShort(stream));
               break;
            case 2:
               this.setCell(this.readShort(stream), this.readShort(stream), this.readShort(stream), this.readShort(stream), this.readShort(stream), this.readShort(stream));
               break;
            case 3:
               this.queueAction(this.readShort(stream), this.readShort(stream), this.readShort(stream), this.readShort(stream), this.readShort(stream));
               break;
            case 4:
               game.player.setCursor(this.readShort(stream), this.readShort(stream));
            }

            i = this.readShort(stream);
         }

         stream.close();
      } catch (Exception e) {
         try {
            stream.close();
         } catch (Exception closeFailed) {
         }
      }

   }

   /**
    * Applies the file layout, then a 3..6 random range and per-level extras: starting reserves, a
    * first hand slot, spawn settings, lockedOut, or for level 13 an event scheduled on
    * otherPlayer.
    */
   public void setupLevel(int target) {
      this.loadLevel(target);
      this.setRandomRange(3, 6);
      switch(target) {
      case 3:
         this.reserve[1] = 18;
         break;
      case 5:
         this.reserve[1] = 36;
         this.hand[1][0] = 7;
         break;
      case 7:
         this.spawnCount = 8;
         this.spawnDelay = 0;
         break;
      case 10:
         this.reserve[0] = 45;
         this.lockedOut = true;
         break;
      case 12:
         this.reserve[1] = 25;
         this.reserve[0] = 25;
         break;
      case 13:
         this.reserve[0] = 50;
         this.hand[0][0] = 14;
         game.otherPlayer.scheduleEvent((byte)0, (byte)1, 10, 2, (byte)5, false);
         break;
      case 14:
         this.lockedOut = true;
      }

   }

   /**
    * Wipes everything a layout sets, then builds one: levels 1 to 16 come from the file through
    * setupLevel, 0 is a built-in layout, and 101 to 104 are built-in layouts whose humanFirst
    * argument is true when side is 1. Other numbers leave an empty grid with no actions. Stats are
    * cleared last, after the layout is in place.
    */
   public void startScenario(int level, int side) {
      this.currentSide = side;
      actionCount = 0;

      int c;
      for(c = 0; c < 10; ++c) {
         actionType[c] = -1;
      }

      this.currentLevel = level;
      this.markerX = -1;
      this.lockedOut = false;
      this.clearCells();

      for(c = 0; c < 2; ++c) {
         this.reserve[c] = 0;
         this.setHome(c, -1, -1);

         for(int k = 0; k < 5; ++k) {
            this.hand[c][k] = 0;
         }
      }

      if(level >= 1 && level <= 16) {
         this.setupLevel(level);
      } else {
         switch(level) {
         // Level 0 gives both sides home (5, 5), surrounds side 1's single stone at (4, 3) with
         // level 4 cells on all eight sides, and fixes the random range at 1..1; game.hintStep
         // starts at 0, which resolveAttack checks on this level.
         case 0:
            game.hintStep = 0;
            this.setHome(0, 5, 5);
            this.setHome(1, 5, 5);
            this.setCell(4, 3, 1, 1, 0, 0);
            this.setCell(8, 8, 1, 6, 0, 7);
            this.setCell(8, 7, 1, 3, 0, 0);
            this.setCell(7, 8, 1, 4, 0, 0);
            this.setCell(1, 0, 0, 2, 0, 0);
            this.setCell(0, 3, 0, 3, 0, 0);
            this.setCell(2, 3, 0, 4, 0, 0);
            this.setCell(0, 7, 0, 7, 0, 0);
            this.setCell(0, 8, 0, 8, 0, 0);
            this.setCell(1, 8, 0, 9, 0, 0);
            this.setCell(1, 7, 0, 5, 2, 0);
            this.setCell(1, 3, 2, 0, 0, 3);

            for(c = 0; c < 3; ++c) {
               this.setCell(3, 2 + c, 2, 0, 0, 4);
               this.setCell(5, 2 + c, 2, 0, 0, 4);
            }

            this.setCell(4, 2, 2, 0, 0, 4);
            this.setCell(4, 4, 2, 0, 0, 4);
            game.player.setCursor(1, 0);
            this.setRandomRange(1, 1);
            game.advanceMessage(0);
            break;
         case 101:
            this.buildLevelA(this.currentSide == 1);
            // With game.aiSpeed non-zero the random bounds are fixed at 1 and 1.
            this.setRandomRange(game.aiSpeed == 0?3:1, game.aiSpeed == 0?6:1);
            break;
         case 102:
            this.buildLevelB(this.currentSide == 1);
            this.setRandomRange(game.aiSpeed == 0?3:1, game.aiSpeed == 0?6:1);
            break;
         case 103:
            this.buildLevelC(this.currentSide == 1);
            this.setRandomRange(game.aiSpeed == 0?3:1, game.aiSpeed == 0?6:1);
            break;
         case 104:
            this.buildLevelD(this.currentSide == 1);
            this.setRandomRange(game.aiSpeed == 0?3:1, game.aiSpeed == 0?6:1);
         }
      }

      this.clearStats();
   }

   /**
    * Any side other than 0 writes side 1's home; startScenario passes -1, -1 to mean no home.
    */
   public void setHome(int side, int row, int col) {
      if(side == 0) {
         this.homeRow0 = row;
         this.homeCol0 = col;
      } else {
         this.homeRow1 = row;
         this.homeCol1 = col;
      }

   }

   public int getHomeRow(int side) {
      return side == 0?this.homeRow0:this.homeRow1;
   }

   public int getHomeCol(int side) {
      return side == 0?this.homeCol0:this.homeCol1;
   }

   /**
    * Each home cell gets kind 1 and a level number, base on side 1's home at (1, 1) and start on
    * side 0's at (6, 6); both sides start with 24 in reserve.
    */
   public void buildLevelA(boolean humanFirst) {
      final int base = 12;
      final int start = 13;
      this.setHome(0, 6, 6);
      this.setHome(1, 1, 1);
      this.setCell(0, 0, 1, 8, 0, 0);
      this.setCell(0, 1, 1, 3, 4, 0);
      this.setCell(0, 2, 1, 3, 2, 0);
      this.setCell(1, 2, 1, 9, 0, 0);
      this.setCell(2, 1, 1, 4, 0, 0);
      this.setCell(3, 1, 1, 6, 0, 0);
      this.setCell(6, 0, 1, 7, 0, 0);
      this.setCell(1, 1, 1, 4, 1, base);
      this.reserve[1] = 24;
      this.setCell(2, 7, 0, 6, 0, 0);
      this.setCell(4, 6, 0, 6, 0, 0);
      this.setCell(5, 6, 0, 5, 0, 0);
      this.setCell(6, 5, 0, 7, 0, 0);
      this.setCell(7, 6, 0, 3, 4, 0);
      this.setCell(8, 6, 0, 3, 2, 0);
      this.setCell(7, 7, 0, 9, 0, 0);
      this.setCell(6, 6, 0, 3, 1, start);
      this.reserve[0] = 24;
      // The cursor starts on side 0's home when humanFirst, otherwise on side 1's.
      game.player.setCursor(this.getHomeRow(humanFirst?0:1), this.getHomeCol(humanFirst?0:1));
      // Both branches queue the same two conditions in terms of currentSide: a side that owns the
      // other's home level wins. Example with side 1 current: the first slot triggers when side 1
      // owns a cell at level 13 and makes side 1 the winner; the second triggers when side 0 owns
      // one at level 12 and makes side 0 the winner.
      if(humanFirst) {
         this.queueAction(start, 2, 1, -1, -1);
         this.queueAction(base, 2, 0, -1, -1);
      } else {
         this.queueAction(start, 2, 0, -1, -1);
         this.queueAction(base, 2, 1, -1, -1);
      }

   }

   /**
    * Same scheme as buildLevelA with homes at (1, 6) and (7, 2), reserves of 45 each, and unowned
    * level 1 and 2 cells that isBlocked reports as blocked.
    */
   public void buildLevelB(boolean humanFirst) {
      final int base = 8;
      final int start = 13;
      this.setHome(0, 1, 6);
      this.setHome(1, 7, 2);
      this.setCell(5, 0, 1, 5, 0, 0);
      this.setCell(8, 1, 1, 9, 0, 0);
      this.setCell(5, 2, 1, 6, 0, 0);
      this.setCell(6, 2, 1, 3, 0, 0);
      this.setCell(7, 3, 1, 4, 0, 0);
      this.setCell(6, 0, 1, 3, 2, 0);
      this.setCell(5, 3, 1, 5, 4, 0);
      this.setCell(7, 2, 1, 5, 1, base);
      this.reserve[1] = 45;
      this.setCell(1, 4, 0, 9, 0, 0);
      this.setCell(0, 5, 0, 5, 0, 0);
      this.setCell(1, 5, 0, 2, 0, 0);
      this.setCell(3, 5, 0, 7, 0, 0);
      this.setCell(1, 8, 0, 4, 0, 0);
      this.setCell(2, 6, 0, 5, 4, 0);
      this.setCell(0, 8, 0, 3, 2, 0);
      this.setCell(1, 6, 0, 5, 1, start);
      this.reserve[0] = 45;
      this.setCell(5, 1, 2, 0, 0, 1);
      this.setCell(8, 2, 2, 0, 0, 2);
      this.setCell(1, 3, 2, 0, 0, 1);
      this.setCell(2, 3, 2, 0, 0, 2);
      this.setCell(0, 6, 2, 0, 0, 1);
      this.setCell(5, 6, 2, 0, 0, 2);
      this.setCell(6, 6, 2, 0, 0, 1);
      this.setCell(8, 6, 2, 0, 0, 2);
      this.setCell(6, 8, 2, 0, 0, 1);
      game.player.setCursor(this.getHomeRow(humanFirst?0:1), this.getHomeCol(humanFirst?0:1));
      if(humanFirst) {
         this.queueAction(start, 2, 1, -1, -1);
         this.queueAction(base, 2, 0, -1, -1);
      } else {
         this.queueAction(start, 2, 0, -1, -1);
         this.queueAction(base, 2, 1, -1, -1);
      }

   }

   /**
    * Same scheme with start level 7 on side 0's home at (1, 2) and base level 16 on side 1's at
    * (7, 6), reserves of 45, and unowned level 1 and 2 cells.
    */
   public void buildLevelC(boolean humanFirst) {
      final int base = 16;
      final int start = 7;
      this.setHome(0, 1, 2);
      this.setHome(1, 7, 6);
      this.setCell(7, 4, 1, 8, 4, 0);
      this.setCell(6, 5, 1, 7, 0, 0);
      this.setCell(3, 6, 1, 9, 0, 0);
      this.setCell(4, 6, 1, 6, 0, 0);
      this.setCell(4, 7, 1, 3, 0, 0);
      this.setCell(7, 7, 1, 2, 0, 0);
      this.setCell(7, 6, 1, 9, 1, base);
      this.setCell(8, 7, 1, 6, 2, 0);
      this.reserve[1] = 45;
      this.setCell(1, 0, 0, 2, 2, 0);
      this.setCell(2, 1, 0, 6, 0, 0);
      this.setCell(4, 1, 0, 6, 0, 0);
      this.setCell(5, 1, 0, 3, 0, 0);
      this.setCell(4, 2, 0, 9, 0, 0);
      this.setCell(2, 3, 0, 7, 0, 0);
      this.setCell(1, 2, 0, 9, 1, start);
      this.setCell(2, 4, 0, 8, 4, 0);
      this.reserve[0] = 45;
      this.setCell(0, 0, 2, 0, 0, 1);
      this.setCell(7, 1, 2, 0, 0, 2);
      this.setCell(6, 2, 2, 0, 0, 1);
      this.setCell(3, 3, 2, 0, 0, 2);
      this.setCell(4, 4, 2, 0, 0, 1);
      this.setCell(4, 5, 2, 0, 0, 2);
      this.setCell(2, 6, 2, 0, 0, 1);
      this.setCell(5, 6, 2, 0, 0, 1);
      this.setCell(1, 7, 2, 0, 0, 1);
      this.setCell(8, 8, 2, 0, 0, 1);
      game.player.setCursor(this.getHomeRow(humanFirst?0:1), this.getHomeCol(humanFirst?0:1));
      if(humanFirst) {
         this.queueAction(start, 2, 1, -1, -1);
         this.queueAction(base, 2, 0, -1, -1);
      } else {
         this.queueAction(start, 2, 0, -1, -1);
         this.queueAction(base, 2, 1, -1, -1);
      }

   }

   /**
    * Same scheme with start level 14 on side 0's home at (1, 1) and base level 11 on side 1's at
    * (7, 1), reserves of 45, and unowned level 1 and 2 cells.
    */
   public void buildLevelD(boolean humanFirst) {
      final int base = 11;
      final int start = 14;
      this.setHome(0, 1, 1);
      this.setHome(1, 7, 1);
      this.setCell(7, 0, 1, 9, 0, 0);
      this.setCell(6, 1, 1, 8, 0, 0);
      this.setCell(7, 1, 1, 6, 1, base);
      this.setCell(8, 1, 1, 4, 2, 0);
      this.setCell(6, 4, 1, 6, 0, 0);
      this.setCell(7, 4, 1, 7, 0, 0);
      this.setCell(8, 4, 1, 9, 0, 0);
      this.setCell(7, 5, 1, 2, 0, 0);
      this.setCell(7, 6, 1, 3, 4, 0);
      this.reserve[1] = 45;
      this.setCell(1, 0, 0, 9, 2, 0);
      this.setCell(0, 1, 0, 6, 0, 0);
      this.setCell(1, 1, 0, 4, 1, start);
      this.setCell(2, 1, 0, 8, 0, 0);
      this.setCell(1, 4, 0, 9, 0, 0);
      this.setCell(2, 4, 0, 7, 0, 0);
      this.setCell(1, 5, 0, 6, 0, 0);
      this.setCell(0, 6, 0, 3, 0, 0);
      this.setCell(2, 7, 0, 2, 4, 0);
      this.reserve[0] = 45;
      this.setCell(0, 0, 2, 0, 0, 1);
      this.setCell(3, 0, 2, 0, 0, 2);
      this.setCell(5, 0, 2, 0, 0, 1);
      this.setCell(8, 0, 2, 0, 0, 2);
      this.setCell(4, 1, 2, 0, 0, 2);
      this.setCell(4, 2, 2, 0, 0, 1);
      this.setCell(2, 3, 2, 0, 0, 2);
      this.setCell(3, 3, 2, 0, 0, 1);
      this.setCell(5, 3, 2, 0, 0, 2);
      this.setCell(6, 3, 2, 0, 0, 1);
      game.player.setCursor(this.getHomeRow(humanFirst?0:1), this.getHomeCol(humanFirst?0:1));
      if(humanFirst) {
         this.queueAction(start, 2, 1, -1, -1);
         this.queueAction(base, 2, 0, -1, -1);
      } else {
         this.queueAction(start, 2, 0, -1, -1);
         this.queueAction(base, 2, 1, -1, -1);
      }

   }

   /**
    * Maps a unit kind to the value resolveAttack adds to each attacker roll when kindMoves is set;
    * unlisted kinds, including 0 and 1, give 0. Kind 29 gives the largest value, 5.
    */
   public int unitCost(int id) {
      switch(id) {
      case 4:
      case 6:
      case 12:
      case 13:
         return 4;
      case 5:
      case 10:
      case 15:
      case 16:
      case 25:
      case 26:
      case 28:
      case 31:
      case 35:
         return 2;
      case 7:
      case 14:
      case 17:
      case 24:
      case 27:
      case 30:
      case 33:
         return 3;
      case 8:
      case 9:
      case 11:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 32:
      case 34:
      case 36:
         return 1;
      case 29:
         return 5;
      default:
         return 0;
      }
   }

   /**
    * Maps the target cell's kind to the defender's bonus in resolveAttack; unlisted kinds give 0.
    * The two tables differ per kind: kind 13 scores 4 both ways, while kind 4 attacks with 4 but
    * defends with 3.
    */
   public int unitPower(int id) {
      switch(id) {
      case 1:
         return 5;
      case 4:
      case 6:
      case 7:
      case 12:
      case 14:
      case 26:
         return 3;
      case 5:
      case 8:
      case 15:
      case 16:
      case 24:
      case 25:
      case 27:
      case 28:
      case 31:
      case 33:
      case 35:
         return 2;
      case 10:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 36:
         return 1;
      case 13:
      case 17:
      case 29:
      case 30:
         return 4;
      default:
         return 0;
      }
   }
}
