/*
 * Runs one side's turn on a 9x9 board held in board, and draws the board, the minimap, the status
 * panel and the battle animation. For a computer side, updateUnit calls planAction once the side's
 * shield and reload counters are zero. planAction scores every option for each owned cell and
 * writes the winner's cells into board.moveFromX/moveToX and related fields, and executeAction
 * applies it and ends the turn. For a human side, moveCursor and handleTap fill
 * board.lastRow/lastCol and set resolved, and update() turns that into the same executeAction
 * call. Animations use 13-int particle arrays holding a 16.16 fixed-point position, a
 * per-millisecond velocity and a remaining and total time, advanced by stepParticle. Nearly all
 * state is static, so every instance shares it, and screen states are read through host.peek(0).
 */
import java.util.Random;

public final class GameAi
{
  /**
   * Side index, 0 or 1. Cells whose owner is 2 belong to neither side and are what moves and
   * throws aim at.
   */
  public int player = 0;
  /**
   * Only mode 0 allocates the views, particles and cell sizes in the constructor. update() acts on
   * modes 0 and 2, and updateModeState acts on modes 0, 1 and 2.
   */
  public int mode;

  // canvas/resource references
  public static GameCanvas gameCanvas;
  public static ScreenPainter canvas;
  public static AssetLoader gameResources;
  public static StarWars_BFTR host;
  public static LevelBoard board;

  /**
   * Pending board event set by scheduleEvent and fired by checkScheduledEvents. After it fires,
   * scheduled takes the value of scheduledRepeat, so a non-repeating event fires once.
   */
  public static byte scheduledType;
  public static byte scheduledOwner;
  public static int scheduledInterval;
  public static int scheduledCount;
  public static byte scheduledAmount;
  public static boolean scheduledRepeat;
  public static boolean scheduled = false;
  /**
   * Action code chosen by planAction and run by executeAction: 1 move, 2 attack, 3 pass, 4 spread,
   * 5 collect, 6 repeat spawn, 7 throw, 8 step after a throw. 0 means no cell was owned.
   */
  public static byte bestAction;
  /**
   * Sequencing for the throw options. Choosing 7 with a usable drop cell sets it to 1, which lets
   * option 8 score 1000. Choosing 8 sets it to 2 (or to 0 when planMode is 1), which lets option 6
   * score 1000. Choosing 6 sets it back to 0.
   */
  public static int planState;
  /**
   * Per-cell ranking for the throw drop cell, indexed [x][y]. 99 excludes a cell, because
   * pickLowestDistance only accepts values below 99.
   */
  public static int[][] rankings = new int[9][9];
  /**
   * Goal picked by option 7: 1 throw beside enemy pieces, 2 the opponent has no reserve, 3 defend
   * our home, 4 attack the opponent's home. The planAction second pass reads it to build rankings.
   */
  public static int planMode = 0;

  /**
   * Best score and cell for each option 1 to 8. Index 0 is never used.
   */
  public static int[] bestScore = new int[9];
  public static int[] bestCol = new int[9];
  public static int[] bestRow = new int[9];

  /**
   * The last ten cells chosen for a spread, newest at index 0. A non-spread turn pushes (-1,-1),
   * so a spread cell stops blocking option 4 after ten more turns.
   */
  public static int[] recentCols = new int[10];
  public static int[] recentRows = new int[10];

  /**
   * stepDx/stepDy form a 16.16 direction from computeStep, and stepCol/stepRow hold the cell that
   * advanceUnit ends on.
   */
  public static int stepDx = 0;
  public static int stepDy = 0;
  public static int stepCol = 0;
  public static int stepRow = 0;
  /**
   * bestAttackTarget stores the target's first board index in attackRow and its second in
   * attackCol. planAction reads them back in that order as toX, toY.
   */
  public static int attackRow;
  public static int attackCol;
  /**
   * Target cell written as a side effect by every scorer, then read by planAction for computeStep
   * and the final move.
   */
  public static int chosenCol;
  public static int chosenRow;
  public static int foundCol;
  public static int foundRow;
  /**
   * Progress of the current level's script in runLevelScript. Level 10 uses it as bit flags 2, 4
   * and 8, and resetState clears it.
   */
  public static int actionStage;

  /**
   * baseCellSize is the board cell size in pixels at normal zoom. cellWidth/cellHeight size a
   * minimap cell. cellSize is the zoom target, and defaultCellSize is where the redrawBoard zoom
   * starts.
   */
  public static int baseCellSize;
  public static int cellWidth;
  public static int cellHeight;
  public static int cellSize;
  public static int defaultCellSize;

  /**
   * True during the first half of the battle reveal (state 9) and false during the second.
   * update() flips it each time mainView finishes its move.
   */
  public static boolean phaseOne = true;

  public static int cursorX = 0;
  public static int cursorY = 0;
  public static int spare = 0;
  public static int pendingCount = 0;

  /**
   * Minimap size in pixels: nine cells at a pitch of cellWidth+1 plus a border pixel. Tier 4 gives
   * (3+1)*9+1 = 37.
   */
  public static int panelWidth;
  public static int bottomBarHeight;
  /**
   * Particles per side still to launch in the battle, and the index of the next group of three to
   * fill.
   */
  public static int remainingSide1 = 0;
  public static int remainingSide0 = 0;
  public static int spawnGroup = 0;
  /**
   * Milliseconds until update() launches the next wave.
   */
  public static int refillTimer = 0;
  public static int selectedCount = 0;
  /**
   * Set by updateSelection: 1 when the selected cell has a unit with at least one legal target,
   * otherwise 2. canMove only looks at piece kind when this is 1.
   */
  public static int moveState = 0;
  /**
   * When not -1, the next mode 0 update plays a track once (if sound is on) and resets this to -1.
   */
  public static int pendingSound = -1;

  /**
   * Battle snapshot taken in update() before executeAction changes the board. A is the moving
   * stack and B the stack at the destination: count, kind, source cell and target cell.
   */
  public static byte valueA = 0;
  public static byte valueB = 0;
  public static byte kindA   = 0;
  public static byte kindB   = 0;
  public static byte fromCol  = 0;
  public static byte fromRow  = 0;
  public static byte toCol    = 0;
  public static byte toRow    = 0;
  public static byte spawnCountA = 0;
  public static byte spawnCountB = 0;

  /**
   * Scroll animations. mainView carries the board offset and the zoom progress, and auxView
   * carries the background offset.
   */
  public static int[] auxView = null;
  public static int[] mainView = null;
  /**
   * Nine particle slots per side for units, shots and bombs. spawnParticle fills three slots per
   * group.
   */
  public static int[][] units0 = new int[9][];
  public static int[][] units1 = new int[9][];
  public static int[][] shots0 = new int[9][];
  public static int[][] shots1 = new int[9][];
  public static int[][] bombs0 = new int[9][];
  public static int[][] bombs1 = new int[9][];

  /**
   * Slots stay null when resource item 12 is missing, and paint and startRound check for that.
   */
  public static int[][] playerSprites = new int[2][];

  /**
   * drawBackground reseeds this with a fixed value on every call, so any use of randomInt after a
   * background draw repeats the same sequence.
   */
  public static Random rng = new Random();

  /**
   * In mode 2, update() turns this into one full-screen repaint and clears it.
   */
  public static boolean needsRedraw = false;

  /**
   * The shared references are static, so each new instance replaces them for all instances. Only
   * mode 0 allocates the arrays and sets cell sizes; other modes leave whatever an earlier
   * instance set.
   */
  public GameAi(int mode, int player, GameCanvas gameCanvas, ScreenPainter painter, AssetLoader res, LevelBoard levelBoard, StarWars_BFTR app)
  {
    this.player = player;
    this.mode = mode;

    GameAi.gameCanvas = gameCanvas;
    canvas = painter;
    gameResources = res;
    board = levelBoard;
    host = app;

    if (this.mode == 0)
    {
      auxView = new int[13];
      // Slots 9 and 10 are the clip size used by invalidateParticle, so a view's invalidation
      // covers the whole screen. Slot 12 marks the particle active.
      auxView[9] = 20000;
      auxView[10] = 20000;
      auxView[12] = 1;
      mainView = new int[13];
      mainView[9] = 20000;
      mainView[10] = 20000;
      mainView[12] = 1;

      for (int i = 0; i < 9; i++)
      {
        units0[i] = new int[13];
        units1[i] = new int[13];
        shots0[i] = new int[13];
        shots1[i] = new int[13];
        bombs0[i] = new int[13];
        bombs1[i] = new int[13];
      }

      // The battle sprites need resource item 12, so their particle arrays exist only when it is
      // loaded.
      if (gameResources.getItem(12) != null)
      {
        for (int i = 0; i < 2; i++)
        {
          playerSprites[i] = new int[13];
        }
      }
      else
      {
        for (int i = 0; i < 2; i++)
        {
          playerSprites[i] = null;
        }
      }

      // cell sizes depend on the screen size class
      if (host.screenTier == 4)
      {
        baseCellSize = 66;
        cellWidth = 3;
        cellHeight = 3;
      }
      else if (host.screenTier == 3)
      {
        baseCellSize = 45;
        cellWidth = 3;
        cellHeight = 3;
      }
      else if (host.screenTier == 2)
      {
        baseCellSize = 34;
        cellWidth = 2;
        cellHeight = 2;
      }
      else if (host.screenTier == 1)
      {
        baseCellSize = 26;
        cellWidth = 2;
        cellHeight = 2;
      }
      else
      {
        baseCellSize = 22;
        cellWidth = 2;
        cellHeight = 1;
      }
      // The minimap and bottom bar take their size from the per-tier minimap cell. Tier 0 gives a
      // panel 28 wide and 19 high.
      panelWidth = (cellWidth + 1) * 9 + 1;
      bottomBarHeight = (cellHeight + 1) * 9 + 1;
      // Starting zoom equal to the target makes the redrawBoard interpolation yield baseCellSize
      // whatever the progress.
      cellSize = baseCellSize;

      defaultCellSize = baseCellSize;
    }
  }

  public void setPlayer(int player)
  {
    this.player = player;
  }

  public int opponent()
  {
    // + binds tighter than &, so this is (player+1)&1: 0 gives 1 and 1 gives 0.
    return (player + 1 & 1);
  }

  /**
   * Tells whether the piece at the first cell may go to the second, using Manhattan distance dist.
   * A distance of 1 (orthogonal neighbour) is always allowed. A distance of 2 allows a diagonal
   * neighbour, plus a straight two-cell jump for kind 4. A distance of 4 allows a kind 4 two-cell
   * diagonal jump. Every jump needs a middle cell that is not blocked and not the opponent's, and
   * a destination not owned by the opponent. Other distances return false.
   */
  public boolean canMove(int row1, int col1, int row2, int col2, int state)
  {
    boolean res = !board.isBlocked(row2, col2);

    int dist = Math.abs(row2 - row1) + Math.abs(col2 - col1);

    byte kind = board.getKind(row1, col1);
    // During a throw (movesMade 7), any unblocked neutral cell is valid, whatever the distance.
    if (board.movesMade[player] == 7)
    {
      return res && board.getOwner(row2, col2) == 2;
    }

    // Outside state 1, the piece is treated as kind 0, so only single steps pass.
    if (state != 1) {kind = 0;}

    int span = board.chebyshevDistance(row1, col1, row2, col2);

    // if shooting, we need the piece at the end to exist
    if (kind == 4 && span == 2 && board.getKind(row2, col2) != 0)
    {
      res = res && board.getOwner(row2, col2) == 2;
    }

    if (res)
    {
      switch (dist)
      {
        case 1:
          break;

        case 2:
          if (kind == 4)
          {
            int dx = row2 - row1;
            int dy = col2 - col1;
            res = false;

            // dx and dy become -1, 0 or 1, so row1+dx, col1+dy is the cell between start and
            // destination.
            if (dx != 0) dx /= Math.abs(dx);
            if (dy != 0) dy /= Math.abs(dy);

            // Both coordinates differ at distance 2, so this is a diagonal neighbour, allowed
            // without the middle check.
            if (row1 != row2 && col1 != col2)
            {
              res = true;
              break;
            }

            // the square before can't be blocked or owned by the opponent
            if (!board.isBlocked(row1 + dx, col1 + dy) &&
                board.getOwner(row1 + dx, col1 + dy) != opponent())
            {
              // dest can't be owned by opponent
              res = board.getOwner(row2, col2) != opponent();
            }
            break;
          }
          // For other kinds, distance 2 is legal only as a diagonal neighbour. From (3,3), (4,4)
          // passes and (3,5) fails.
          res = (row1 != row2) && (col1 != col2);
          break;

        // sniper unit
        case 4:
          if (kind == 4)
          {
            int dx = row2 - row1;
            int dy = col2 - col1;
            res = false;

            if (dx != 0) dx /= Math.abs(dx);
            if (dy != 0) dy /= Math.abs(dy);

            // Both differences must be 2. From (3,3) to (5,5), the checked middle cell is (4,4).
            // (3,3) to (7,3) also has distance 4 but fails here.
            if (!board.isBlocked(row1 + dx, col1 + dy) &&
                board.getOwner(row1 + dx, col1 + dy) != opponent() &&
                Math.abs(row1 - row2) == 2 &&
                board.getOwner(row2, col2) != opponent())
            {
              res = true;
            }
            break;
          }
          res = false;
          break;
        default:
          res = false;
          break;
      }
    }

    return res;
  }

  /**
   * Order matters: the board starts the next turn, then updateModeState clears the per-side
   * selection, then queued board actions run.
   */
  public void endTurn(boolean kindMoves)
  {
    board.startTurn(player, kindMoves);
    updateModeState();
    board.processActions();
  }

  /**
   * Applies action moveMade for this side using the board fields planAction or update() filled.
   * For 1 and 2 it returns checkMove's verdict (1 plain move, 2 battle, anything else nothing
   * done); for other known codes it returns the code; for unknown codes it returns 0. Every branch
   * except 9 resets or advances movesMade and ends the turn.
   */
  public int executeAction(int moveMade, boolean kindMoves)
  {
    int result = moveMade;
    // perform the move
    board.hoverState = 0;
    switch (moveMade)
    {
      case 1:
      case 2:
        // A negative source means no move was planned, so only the turn ends.
        if (board.moveFromX[player] >= 0)
        {
          result = board.checkMove(board.moveFromX[player],
              board.moveFromY[player],
              board.moveToX[player],
              board.moveToY[player]);

          switch (result)
          {
            case 1:
              board.moveStones(board.moveAmount[player], kindMoves,
                  board.moveFromX[player],
                  board.moveFromY[player],
                  board.moveToX[player],
                  board.moveToY[player],
                  false);
              break;
            case 2:
              // In a battle the attack resolves first, and resolveMove then settles the stacks on
              // both cells.
              board.resolveAttack(board.moveAmount[player], kindMoves,
                  board.moveFromX[player],
                  board.moveFromY[player],
                  board.moveToX[player],
                  board.moveToY[player]);
              board.resolveMove(board.moveAmount[player], kindMoves,
                  board.moveFromX[player],
                  board.moveFromY[player],
                  board.moveToX[player],
                  board.moveToY[player]);

              if (mode != 0)
              {
                // Still owning the destination after the battle picks text 43+player, otherwise
                // 45+player. Coordinates are shown 1-based, so cell (2,4) reads "(3,5)".
                if (board.getOwner(board.moveToX[player], board.moveToY[player]) == player)
                {
                  host.showMessage(gameResources.getStageText(43 + player) +
                      " (" + (board.moveToX[player] + 1) + ","
                      + (board.moveToY[player] + 1) + ")",
                      true, false);
                  break;
                }
                host.showMessage(gameResources.getStageText(45 + player) +
                    " (" + (board.moveToX[player] + 1) + ","
                    + (board.moveToY[player] + 1) + ")",
                    true, false);
              }
              break;
            default:
              break;
          }
        }

        // Full-screen clip so the next paint redraws the whole board.
        canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
        board.movesMade[player] = 0;
        endTurn(false);
        break;

      case 3:
        board.movesMade[player] = 0;
        endTurn(true);
        break;

      case 4:
        board.spreadStones(player, board.moveFromX[player], board.moveFromY[player]);
        board.movesMade[player] = 0;
        canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
        endTurn(true);
        break;

      case 5:
        board.collectSideStones(player, board.moveFromX[player], board.moveFromY[player]);
        board.movesMade[player] = 0;
        canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
        endTurn(true);
        break;

      case 6:
        board.repeatSpawn(player, board.moveFromX[player], board.moveFromY[player]);
        board.movesMade[player] = 0;
        canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
        endTurn(true);
        break;

      case 7:
        board.moveStones(0, true, board.moveFromX[player], board.moveFromY[player],
            board.moveToX[player], board.moveToY[player], true);
        // A throw sets movesMade to 8 rather than 0, so the side's next action is the step after
        // the throw. Action 8 moves it on to 9.
        board.movesMade[player] = 8;
        canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
        endTurn(false);
        break;

      case 8:
        board.movesMade[player] = 9;
        endTurn(false);
        break;

      case 9:
        // Action 9 neither ends the turn nor changes movesMade until hull points reach 0.
        if (board.getHullPoints(player) <= 0)
        {
          board.movesMade[player] = 0;
        }
        break;

      default:
        return 0;
    }

    return result;
  }

  /**
   * Only one event is held at a time, so a second call replaces the first.
   */
  public void scheduleEvent(byte type, byte owner, int interval,
                           int count, byte amount, boolean repeat)
  {
    scheduled = true;

    scheduledType = type;
    scheduledOwner = owner;
    scheduledInterval = interval;
    scheduledCount = count;
    scheduledAmount = amount;
    scheduledRepeat = repeat;
  }

  public void pushRecentCell(int x, int y)
  {
    // Shifts entries 0 to 8 up by one, dropping the oldest at index 9, then stores the new cell at
    // the front.
    for (int i = 8; i >= 0; i--)
    {
      recentCols[i + 1] = recentCols[i];
      recentRows[i + 1] = recentRows[i];
    }
    recentCols[0] = x;
    recentRows[0] = y;
  }

  /**
   * Sums the stack counts of owner's cells in the square of side 2 * radius + 1 around (col, row);
   * radius 1 is the 3x3 block. A kind 2 cell also adds the owner's reserve. The scan runs one ring
   * further, and that outer ring counts only kind 4 pieces, and only when anyKind is set. self
   * includes the centre cell; anyKind false limits the count to kind 0 cells.
   */
  public int countSupport(int radius, int col, int row, int owner, boolean self, boolean anyKind)
  {
    int res = 0;

    // determine if support
    for (int x = col - (radius + 1); x <= col + (radius + 1); x++)
    {
      if (x >= 0 && x < 9)
      {
        for (int y = row - (radius + 1); y <= row + (radius + 1); y++)
        {
          // Radius 1 at (4,4) scans 2..6 on both axes. 3..5 is the full block, and the ring at 2
          // and 6 only adds kind 4 stacks. With anyKind false, only kind 0 cells get past this
          // test, so the ring adds nothing.
          if ((self || x != col || y != row) && y >= 0 && y < 9
              && board.getOwner(x, y) == owner
              && (anyKind || board.getKind(x, y) == 0))
          {
            if (x != col - (radius + 1) && x != col + (radius + 1) &&
                y != row - (radius + 1) && y != row + (radius + 1))
            {
              res += board.getCount(x, y);
              // The owner's reserve is added once for each kind 2 cell in the block.
              if (board.getKind(x, y) == 2)
                res += board.reserve[owner];
            }
            else if (anyKind && board.getKind(x, y) == 4)
            {
              // snipers on the outer ring still count
              res += board.getCount(x, y);
            }
          }
        }
      }
    }

    return res;
  }

  /**
   * Turns the vector to the target into a 16.16 step in which the longer axis moves one whole
   * cell. dx 3, dy 1 gives stepDx 65536 and stepDy 21845, about a third of a cell. The same cell
   * gives a zero step.
   */
  public void computeStep(int col0, int row0, int col1, int row1)
  {
    int dx = col1 - col0;
    int dy = row1 - row0;

    int maxDiff = Math.max(Math.abs(dx), Math.abs(dy));

    if (maxDiff > 0)
    {
      stepDx = (dx << 16) / maxDiff;
      stepDy = (dy << 16) / maxDiff;
    }
    else
    {
      stepDx = 0;
      stepDy = 0;
    }
  }

  /**
   * Detour when the direct step is illegal. A diagonal step tries changing only the second
   * coordinate, then only the first. A straight step tries adding +1 then -1 on the other axis. On
   * success it rewrites stepDx/stepDy so the caller can add them. On failure it leaves them
   * unchanged.
   */
  private boolean moveAlongStep(int col_fp, int row_fp)
  {
    if (stepDx != 0 && stepDy != 0)
    {
      // moving diagonally; try a straight step instead
      if (canMove(col_fp >> 16, row_fp >> 16, col_fp >> 16, row_fp + stepDy >> 16, 1))
      {
        stepDx = 0;
        return true;
      }
      if (canMove(col_fp >> 16, row_fp >> 16, col_fp + stepDx >> 16, row_fp >> 16, 1))
      {
        stepDy = 0;
        return true;
      }
    }
    else
    {
      // moving straight; try a diagonal step instead
      int valueOne = 65536;
      int valueMinusOne = -65536;
      if (stepDx == 0)
      {
        if (canMove(col_fp >> 16, row_fp >> 16, col_fp + valueOne >> 16, row_fp + stepDy >> 16, 1))
        {
          stepDx = valueOne;
          return true;
        }
        if (canMove(col_fp >> 16, row_fp >> 16, col_fp + valueMinusOne >> 16, row_fp + stepDy >> 16, 1))
        {
          stepDx = valueMinusOne;
          return true;
        }
      }
      else
      {
        if (canMove(col_fp >> 16, row_fp >> 16, col_fp + stepDx >> 16, row_fp + valueOne >> 16, 1))
        {
          stepDy = valueOne;
          return true;
        }
        if (canMove(col_fp >> 16, row_fp >> 16, col_fp + stepDx >> 16, row_fp + valueMinusOne >> 16, 1))
        {
          stepDy = valueMinusOne;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Moves one step from a cell corner in 16.16. A sniper first tries a double step when a single
   * step would not already reach the target. Otherwise it tries a single step, then a detour. If
   * all fail, stepCol/stepRow equal the start cell, which planAction treats as no move.
   */
  public void advanceUnit(int col0, int row0, int col1, int row1, boolean sniper)
  {
    int col_fp = col0 << 16;
    int row_fp = row0 << 16;

    // a sniper can move two squares
    if (sniper && ((col_fp + stepDx >> 16) != col1 || (row_fp + stepDy >> 16) != row1)
        && canMove(col_fp >> 16, row_fp >> 16, col_fp + (stepDx << 1) >> 16, row_fp + (stepDy << 1) >> 16, 1))
    {
      col_fp += stepDx << 1;
      row_fp += stepDy << 1;
    }
    else if (canMove(col_fp >> 16, row_fp >> 16, col_fp + stepDx >> 16, row_fp + stepDy >> 16, 1))
    {
      col_fp += stepDx;
      row_fp += stepDy;
    }
    else if (moveAlongStep(col_fp, row_fp))
    {
      col_fp += stepDx;
      row_fp += stepDy;
    }

    stepCol = col_fp >> 16;
    stepRow = row_fp >> 16;
  }

  /**
   * Nearest cell of owner within the square of the given radius around (col,row), by Chebyshev
   * distance, excluding the centre. Own cells count only if kind 0, opponent cells of any kind.
   * Strict < keeps the first of equal candidates in x-then-y scan order. The result goes in
   * foundCol/foundRow.
   */
  private boolean findNearestCell(int radius, int col, int row, int owner)
  {
    int x = -1, y = -1;
    int dist = 99;

    for (int x2 = col - radius; x2 <= col + radius; x2++)
    {
      if (x2 >= 0 && x2 < 9)
      {
        for (int y2 = row - radius; y2 <= row + radius; y2++)
        {
          if ((x2 != col || y2 != row) && y2 >= 0 && y2 < 9
              && board.getOwner(x2, y2) == owner
              && (board.getKind(x2, y2) == 0 || owner == opponent()))
          {
            int cost = board.chebyshevDistance(x2, y2, col, row);
            if (cost < dist)
            {
              dist = cost;
              x = x2;
              y = y2;
            }
          }
        }
      }
    }

    if (x != -1)
    {
      foundCol = x;
      foundRow = y;
      return true;
    }
    return false;
  }

  /**
   * Always returns 10. When evaluateDirection gives anything other than 1 to 4, chosenCol/chosenRow keep
   * whatever an earlier scorer left there.
   */
  private int chooseSpecial(int col, int row)
  {
    // head for one of the board corners
    switch (board.evaluateDirection(player, col, row, false))
    {
      case 1:
        chosenCol = 8;
        chosenRow = 0;
        break;
      case 2:
        chosenCol = 0;
        chosenRow = 0;
        break;
      case 3:
        chosenCol = 0;
        chosenRow = 8;
        break;
      case 4:
        chosenCol = 8;
        chosenRow = 8;
        break;
      default:
        break;
    }

    return 10;
  }

  /**
   * Scans row by row (y outer) and stops at the first cell of that kind, whoever owns it.
   */
  public boolean findCellWithType(byte type)
  {
    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        if (board.getKind(x, y) == type)
        {
          chosenCol = x;
          chosenRow = y;
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Sets the move target for a cell. An attacker on our home cell (the < 1 tests mean equal) aims
   * at the nearest opponent cell within 2, for 10. An attacker elsewhere with fewer than 6 pieces
   * aims at an own kind 0 cell within 3 to merge, for 20. Otherwise it compares support around our
   * home and returns 0.
   */
  private int scoreTarget(int col, int row, boolean attacker)
  {
    if (attacker)
    {
      if (Math.abs(col - board.getHomeRow(player)) < 1 &&
          Math.abs(row - board.getHomeCol(player)) < 1)
      {
        if (findNearestCell(2, col, row, opponent()))
        {
          chosenCol = foundCol;
          chosenRow = foundRow;
          return 10;
        }
      }
      else if (board.getCount(col, row) < 6 && findNearestCell(3, col, row, player))
      {
        // make defensive
        chosenCol = foundCol;
        chosenRow = foundRow;
        return 20;
      }
    }

    // Both sides' strength within radius 2 of our home, centre included. Ours 12 against theirs 5
    // sends the piece to the opponent's home. A tie or deficit sends it back to our home.
    int ourDefense = countSupport(2, board.getHomeRow(player), board.getHomeCol(player), player, true, true);
    int theirDefense = countSupport(2, board.getHomeRow(player), board.getHomeCol(player), opponent(), true, true);

    if ((ourDefense - theirDefense) > 0)
    {
      // go for their base
      chosenCol = board.getHomeRow(opponent());
      chosenRow = board.getHomeCol(opponent());
    }
    else
    {
      chosenCol = board.getHomeRow(player);
      chosenRow = board.getHomeCol(player);
    }

    return 0;
  }

  /**
   * An attacker with fewer than 6 pieces heads for an own kind 0 cell within 3. Anything else
   * heads for the nearest opponent cell within 5. Attackers score 10 even when no cell is found,
   * keeping the earlier target.
   */
  private int scoreCell(int col, int row, boolean attacker)
  {
    if (attacker && board.getCount(col, row) < 6)
    {
      if (findNearestCell(3, col, row, player))
      {
        chosenCol = foundCol;
        chosenRow = foundRow;
      }
    }
    else if (findNearestCell(5, col, row, opponent()))
    {
      chosenCol = foundCol;
      chosenRow = foundRow;
    }

    return attacker ? 10 : 0;
  }

  /**
   * Level scripts apply only in the campaign (mode 2); otherwise every cell goes through
   * scoreTarget. Like the scorers it calls, this writes chosenCol/chosenRow as a side effect.
   */
  private int scoreByMode(int col, int row)
  {
    // Kind 4 pieces are scored as attackers throughout.
    boolean sniper = (board.getKind(col, row) == 4);

    if (host.mode == 2)
    {
      switch (board.currentLevel)
      {
        case 4:
          return scoreCell(col, row, sniper);
        case 5:
          break;
        case 6:
          // From stage 1, the first cell of kind 12, else the first of kind 2, becomes the target
          // with score 20.
          if (actionStage >= 1)
          {
            if (findCellWithType((byte) 12))
            {
              return 20;
            }
            if (findCellWithType((byte) 2))
            {
              return 20;
            }
            return scoreTarget(col, row, sniper);
          }
          return scoreTarget(col, row, sniper);
        case 7:
          if (findCellWithType((byte) 7))
          {
            return 20;
          }
          break;
        case 9:
          // A kind 12 stack of at most 5 is scored as an attacker. A larger one heads for a
          // corner.
          if (board.getKind(col, row) == 12)
          {
            if (board.getCount(col, row) <= 5)
              return scoreTarget(col, row, true);
            return chooseSpecial(col, row);
          }
          return scoreCell(col, row, sniper);
        case 14:
          if (board.getKind(col, row) == 1)
          {
            return scoreTarget(col, row, sniper);
          }
          return scoreCell(col, row, sniper);
        case 16:
          return scoreCell(col, row, sniper || board.getKind(col, row) == 13);
        default:
          return scoreTarget(col, row, sniper);
      }
      // Reached from level 5, and from level 7 when no kind 7 cell exists. A kind 33 piece scores
      // 20 (chooseSpecial's 10 plus 10) toward a corner.
      if (board.getKind(col, row) == 33)
      {
        return chooseSpecial(col, row) + 10;
      }

      return scoreCell(col, row, sniper);
    }

    return scoreTarget(col, row, sniper);
  }

  /**
   * Reads stepCol/stepRow, so it must follow advanceUnit. Stepping into a neutral cell scores
   * twice dist plus 3 for a sniper: dist 4 and a sniper give 14. Stepping onto our own stack
   * scores twice the combined count, if the merge stays at or under 9 and either stack is kind 0:
   * 3 and 4 give 14.
   */
  private int scoreMove(int col0, int row0, int dist, boolean sniper)
  {
    int result = 0;

    if (board.getOwner(stepCol, stepRow) == 2)
    {
      result += (dist + (sniper ? 3 : 0)) << 1;
    }
    else if (board.getOwner(stepCol, stepRow) == player
        && board.getCount(col0, row0) > 0
        && board.getCount(col0, row0) + board.getCount(stepCol, stepRow) <= 9
        && (board.getKind(col0, row0) == 0 || board.getKind(stepCol, stepRow) == 0))
    {
      // merge with our own stack
      result += (board.getCount(col0, row0) + board.getCount(stepCol, stepRow)) << 1;
    }

    return result;
  }

  /**
   * Picks the best adjacent opponent cell, never from our home cell. Value is own cost+power minus
   * theirs, plus the count difference. It is multiplied by 16 for the opponent's home and again
   * for kind 2, and the best is returned times 4. Own 5 and count 6 against their 3 and count 2
   * gives 6. At their home that is 96, returned as 384.
   */
  private int bestAttackTarget(int col, int row)
  {
    int bestVal = -99;
    int x2 = -1, y2 = -1;

    if (col != board.getHomeRow(player) || row != board.getHomeCol(player))
    {
      for (int x = col - 1; x <= col + 1; x++)
      {
        if (x >= 0 && x < 9)
        {
          for (int y = row - 1; y <= row + 1; y++)
          {
            if (y >= 0 && y < 9 && (x != col || y != row) && board.getOwner(x, y) == opponent())
            {
              int cost1 = board.unitCost(board.getKind(x, y)) + board.unitPower(board.getKind(x, y));
              int val = board.unitCost(board.getKind(col, row)) + board.unitPower(board.getKind(col, row)) - cost1
                  + (board.getCount(col, row) - board.getCount(x, y));

              if (x == board.getHomeRow(opponent()) && y == board.getHomeCol(opponent()))
              {
                val <<= 4;
              }

              if (board.getKind(x, y) == 2)
              {
                val <<= 4;
              }

              switch (board.currentLevel)
              {
                // On campaign level 7, every adjacent target is worth 100, so the first found
                // wins.
                case 7:
                  val = 100;
                  break;
                default:
                  break;
              }

              // A negative value becomes 1 and zero stays 0, so an adjacent target always scores
              // at least 0. That still beats the starting -99.
              if (val < 0) val = 1;

              if (val > bestVal)
              {
                bestVal = val;
                x2 = x;
                y2 = y;
              }
            }
          }
        }
      }

      if (x2 != -1)
      {
        attackRow = x2;
        attackCol = y2;
        return bestVal << 2; // attack triumphs strategy
      }
    }

    return 0;
  }

  /**
   * Adds each cell's Chebyshev distance to the goal, so among eligible cells the one nearest the
   * goal ends lowest. Excluded cells stay at 99 or above.
   */
  public void accumulateDistance(int col1, int row1)
  {
    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        rankings[x][y] += board.chebyshevDistance(x, y, col1, row1);
      }
    }
  }

  /**
   * Only values below 99 qualify, and strict < keeps the first in row-by-row order. The winning
   * cell goes into hoverCol/hoverRow as the throw destination. It returns false when every cell is
   * excluded.
   */
  private boolean pickLowestDistance()
  {
    int best = 99;
    int col = -1, row = -1;

    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        if (rankings[x][y] < best && !board.isBlocked(x, y))
        {
          best = rankings[x][y];
          col = x;
          row = y;
        }
      }
    }

    if (col != -1)
    {
      board.hoverCol[player] = col;
      board.hoverRow[player] = row;
      return true;
    }

    return false;
  }

  /**
   * A neutral cell qualifies only when no opponent stack lies within radius 2, or a kind 4 stack
   * on the ring at 3. In attack mode its rank is minus our support within 1, so a cell beside more
   * of our pieces ranks lower and wins. Otherwise eligible cells start at 0 for
   * accumulateDistance.
   */
  private void computeDistances(boolean attack)
  {
    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        if (board.getOwner(x, y) == 2)
        {
          // make sure attack targets aren't near
          if (countSupport(2, x, y, opponent(), false, true) == 0)
          {
            rankings[x][y] = attack ? -countSupport(1, x, y, player, false, true) : 0;
          }
          else
          {
            rankings[x][y] = 99;
          }
        }
        else
        {
          rankings[x][y] = 99;
        }
      }
    }
  }

  /**
   * Picks the AI action and leaves it in bestAction, with its cells written into the board fields.
   * Each owned cell gets a score per option, and executeAction later runs the winner. The options
   * are 1 move, 2 attack, 4 spreadStones, 6 repeatSpawn, 7 the throw and 8 the step after a throw.
   * Options 3 and 5 always score -1, so they never win on score; 3 is the fallback. forcePass 1
   * forces 3 at once.
   */
  private void planAction(byte forcePass)
  {
    int bestVal = -1;

    if (forcePass == 1)
    {
      bestAction = 3;
      return;
    }
    bestAction = 0;

    // Every option starts at -1, so any option with a value of 0 or more records a cell.
    for (int i = 1; i <= 8; i++)
    {
      bestScore[i] = -1;
      bestCol[i] = -1;
      bestRow[i] = -1;
    }

    for (int y = 0; y < 9; y++)
    {
      for (int x = 0; x < 9; x++)
      {
        if (board.getOwner(x, y) == player)
        {
          for (int i = 1; i <= 8; i++)
          {
            int val = 0;

            // what option is this
            switch (i)
            {
              case 1:
              {
                boolean sniper = (board.getKind(x, y) == 4);
                int dist = board.chebyshevDistance(x, y, chosenCol, chosenRow);

                // scoreByMode writes chosenCol/chosenRow, which computeStep and advanceUnit read
                // next.
                val = scoreByMode(x, y);

                computeStep(x, y, chosenCol, chosenRow);
                advanceUnit(x, y, chosenCol, chosenRow, sniper);

                if (x == stepCol && y == stepRow)
                {
                  // don't move
                  val = 0;
                  break;
                }

                // don't move our home defense
                if (x == board.getHomeRow(player) && y == board.getHomeCol(player))
                {
                  break;
                }

                if (host.mode == 2)
                {
                  switch (board.currentLevel)
                  {
                    case 6:
                    case 7:
                      if (board.getOwner(stepCol, stepRow) == 2)
                      {
                        // On campaign levels 6 and 7, only steps into neutral cells earn a bonus,
                        // 4 per unit of 9 minus dist.
                        val += (9 - dist) << 2;
                      }
                      break;
                    default:
                      val += scoreMove(x, y, dist, sniper);
                      break;
                  }
                  break;
                }
                val += scoreMove(x, y, dist, sniper);
                break;
              }
              case 2:
                val = bestAttackTarget(x, y);
                break;
              case 4:
              {
                // Cells spread within the last ten turns score 0.
                int seen = 0;
                for (int k = 0; k < 10; k++)
                {
                  if (x == recentCols[k] && y == recentRows[k])
                  {
                    seen = 1;
                  }
                }
                if (seen == 0)
                {
                  // room is free space under the cap of 9, and support is nearby own kind 0
                  // pieces. Count 4 gives room 5; with support 3 the score is (26-2)>>1 = 12.
                  // Terrain level 6 or more adds 20, and a non-zero kind adds 5.
                  int room = 9 - board.getCount(x, y);
                  int support = countSupport(1, x, y, player, false, false);
                  int score;
                  if (room >= 1 && support >= 1)
                  {
                    score = (26 - Math.abs(room - support)) >> 1;
                    if (board.getLevel(x, y) >= 6)
                    {
                      score += 20;
                    }
                    if (board.getKind(x, y) > 0)
                    {
                      score += 5;
                    }
                  }
                  else
                  {
                    score = 0;
                  }
                  val = score;
                }
                break;
              }
              case 6:
                // Only a kind 2 cell after a completed throw step (planState 2), worth 1000 so it
                // outranks the rest.
                if (board.getKind(x, y) == 2 && planState == 2)
                {
                  val = 1000;
                }
                break;
              case 7:
                // Needs a kind 2 cell and reserve. Enemy pieces beside it score 500. An empty
                // opponent reserve scores 250. Otherwise defendScore is twice the opponent's
                // support at our home minus ours, and attackScore is twice 15 minus their own
                // support at their home. Their 10 and our 4 give 12; their 9 at home gives 12, and
                // the tie attacks.
                if (board.getKind(x, y) == 2 && board.reserve[player] > 0)
                {
                  if (countSupport(1, x, y, opponent(), false, true) > 0)
                  {
                    planMode = 1;
                    val = 500;
                    break;
                  }
                  if (board.reserve[opponent()] == 0)
                  {
                    planMode = 2;
                    val = 250;
                    break;
                  }
                  // are we the vulnerable one?
                  int defendScore = (countSupport(1, board.getHomeRow(player), board.getHomeCol(player), opponent(), true, true)
                      - countSupport(1, board.getHomeRow(player), board.getHomeCol(player), player, true, true)) << 1;
                  int attackScore = (15 - countSupport(1, board.getHomeRow(opponent()), board.getHomeCol(opponent()), opponent(), true, true)) << 1;
                  if (defendScore > attackScore)
                  {
                    // defend our home
                    planMode = 3;
                    val = defendScore;
                    break;
                  }
                  // go for the opponent's home
                  planMode = 4;
                  val = attackScore;
                }
                break;
              case 8:
                if (board.getKind(x, y) == 2 && planState == 1)
                {
                  val = 1000;
                }
                break;
              default:
                // Options 3 and 5 stay at -1.
                val = -1;
                break;
            }

            // Strict > keeps the first cell, in row-by-row order, among equal scores for the same
            // option.
            if (val > bestScore[i])
            {
              bestScore[i] = val;
              bestCol[i] = x;
              bestRow[i] = y;
            }
          }

          System.out.println("");
        }
      }
    }

    // Strict > makes the lower option number win ties between options.
    for (int i = 1; i <= 8; i++)
    {
      if (bestScore[i] > bestVal)
      {
        bestVal = bestScore[i];
        bestAction = (byte) i;
      }
    }

    // When no cell is owned every score stays -1 and bestAction stays 0. The block below is then
    // skipped, and executeAction returns 0.
    if (bestVal == 0)
    {
      // means no moves are valid
      bestAction = 3;
    }

    // The shared target fields hold whatever the last scored cell left, so the winner's targets
    // are computed again here.
    if (bestAction > 0 && bestCol[bestAction] > -1)
    {
      int toX = -1;
      int toY = -1;

      switch (bestAction)
      {
        case 1:
          scoreByMode(bestCol[bestAction], bestRow[bestAction]);
          toX = chosenCol;
          toY = chosenRow;
          break;
        case 2:
          bestAttackTarget(bestCol[bestAction], bestRow[bestAction]);
          toX = attackRow;
          toY = attackCol;
          break;
        case 4:
          pushRecentCell(bestCol[bestAction], bestRow[bestAction]);
          break;
        case 6:
          planState = 0;
          break;
        case 7:
        {
          int ok = 1;
          switch (planMode)
          {
            case 1:
              computeDistances(true);
              break;
            case 2:
            {
              int shieldX = -1;
              int shieldY = -1;
              for (int y = 0; y < 9; y++)
              {
                for (int x = 0; x < 9; x++)
                {
                  if (board.getOwner(x, y) == opponent() && board.getKind(x, y) == 2)
                  {
                    shieldX = x;
                    shieldY = y;
                    break;
                  }
                }
              }
              if (shieldX != -1)
              {
                computeDistances(false);
                accumulateDistance(shieldX, shieldY);
                break;
              }
              ok = 0;
              break;
            }
            case 3:
              computeDistances(false);
              accumulateDistance(board.getHomeRow(player), board.getHomeCol(player));
              break;
            case 4:
              computeDistances(false);
              accumulateDistance(board.getHomeRow(opponent()), board.getHomeCol(opponent()));
              break;
            default:
              break;
          }

          // Without a usable drop cell, or with no shield cell for goal 2, the throw becomes a
          // pass.
          if (pickLowestDistance() && ok != 0)
          {
            planState = 1;
            break;
          }
          bestAction = 3;
          break;
        }
        case 8:
          planState = planMode == 1 ? 0 : 2;
          break;
        default:
          break;
      }

      if (bestAction != 4) {pushRecentCell(-1, -1);}

      // movesMade records the action, and the switch fills the board fields executeAction reads.
      board.movesMade[player] = bestAction;
      switch (bestAction)
      {
        case 1:
        case 2:
          if (bestAction == 1)
          {
            boolean sniper = (board.getKind(bestCol[bestAction], bestRow[bestAction]) == 4);

            computeStep(bestCol[bestAction], bestRow[bestAction], toX, toY);
            advanceUnit(bestCol[bestAction], bestRow[bestAction], toX, toY, sniper);
          }
          else // attack
          {
            // An attack targets the adjacent enemy cell directly, with no stepping.
            stepCol = toX;
            stepRow = toY;
          }

          if (stepCol >= 0 && stepRow >= 0)
          {
            // The whole stack moves.
            board.moveAmount[player] = board.getCount(bestCol[bestAction], bestRow[bestAction]);
            board.setActive(player, board.hasUnit(bestCol[bestAction], bestRow[bestAction]));

            board.moveFromX[player] = bestCol[bestAction];
            board.moveFromY[player] = bestRow[bestAction];

            board.moveToX[player] = stepCol;
            board.moveToY[player] = stepRow;
          }
          break;
        case 4:
        case 5:
        case 6:
          board.moveFromX[player] = bestCol[bestAction];
          board.moveFromY[player] = bestRow[bestAction];
          break;
        case 7:
          board.throwFromX[player] = bestCol[bestAction];
          board.throwFromY[player] = bestRow[bestAction];

          board.moveFromX[player] = bestCol[bestAction];
          board.moveFromY[player] = bestRow[bestAction];
          // The drop cell comes from pickLowestDistance.
          board.moveToX[player] = board.hoverCol[player];
          board.moveToY[player] = board.hoverRow[player];
          break;
        default:
          break;
      }
    }
  }

  /**
   * Retries random cells until one is neutral and empty, so it needs at least one such cell, or it
   * never returns.
   */
  public void placeRandomPiece()
  {
    int x = host.nextRandom(9);
    int y = host.nextRandom(9);

    while (board.getOwner(x, y) != 2 || board.getCount(x, y) != 0)
    {
      x = host.nextRandom(9);
      y = host.nextRandom(9);
    }

    board.setOwner(x, y, scheduledOwner);
    board.setCount(x, y, scheduledAmount);
    invalidateCell(x, y);
  }

  private void checkScheduledEvents()
  {
    // Fires when half the move count, modulo the interval, is interval-1. An interval of 3 fires
    // at move counts 4-5, 10-11, 16-17 and so on. The interval must be non-zero while scheduled.
    // The message is shown for any type, but only type 0 places pieces.
    if (scheduled && (board.getMoveCount() >> 1) % scheduledInterval == scheduledInterval - 1)
    {
      switch (scheduledType)
      {
        case 0:
          // place units in random tiles
          for (int i = 0; i < scheduledCount; i++)
          {
            placeRandomPiece();
          }
          break;
        default:
          break;
      }

      scheduled = scheduledRepeat;

      host.showMessage(gameResources.getStageText(41 + scheduledOwner), true, false);
    }
  }

  /**
   * Looks at every cell whose terrain level equals terrain. A kind of -1 asks whether the opponent
   * owns any of them; otherwise it asks whether any of them holds that kind.
   */
  private boolean hasPieceNear(int terrain, int kind)
  {
    for (int x = 0; x < 9; x++)
    {
      for (int y = 0; y < 9; y++)
      {
        if (board.getLevel(x, y) == terrain)
        {
          if (kind == -1)
          {
            if (board.getOwner(x, y) == opponent())
            {
              return true;
            }
          }
          else if (board.getKind(x, y) == kind)
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Writes a whole cell and clips its area for repaint.
   */
  public void applyMove(int x, int y, int owner, int count, int kind, int level)
  {
    board.setCell(x, y, owner, count, kind, level);
    invalidateCell(x, y);
  }

  /**
   * Scripted level events, run only in the campaign (mode 2). Returns 1 only on level 0, which
   * makes planAction fall back to 3; every other path returns 0. actionStage tracks how far each level's
   * script has run, and resetState clears it.
   */
  private byte runLevelScript()
  {
    if (host.mode == 2)
    {
      switch (board.currentLevel)
      {
        case 0:
          // Opponent pieces on terrain 3 move the message sequence to 4, otherwise pieces on
          // terrain 4 move it to 7.
          if (hasPieceNear(3, -1))
          {
            host.advanceMessage(4);
          }
          else if (hasPieceNear(4, -1))
          {
            host.advanceMessage(7);
          }
          return 1;

        case 3:
          // Once, when hull points fall to 20 or fewer, it places a 9-stack of kind 2 at (0,0) for
          // side 0, with a reserve of 9.
          if (board.getHullPoints(player) <= 20 && actionStage == 0)
          {
            host.showMessage(gameResources.getStageText(175), true, true);
            applyMove(0, 0, 0, 9, 2, 0);
            board.reserve[player] = 9;
            board.hand[player][0] = 17;
            actionStage = 1;
          }
          break;

        case 6:
          // Stage 0 to 1 after 34 moves. Stage 1 to 2 when a kind 12 piece reaches terrain 3,
          // which also sets the marker at (8,8). In stage 2, a kind 2 piece on terrain 4 ends the
          // game with the opponent winning.
          if (actionStage == 1 && board.getHullPoints(player) <= 3)
          {
            applyMove(0, 0, 0, 9, 4, 0);
          }
          if (board.getMoveCount() >= 34 && actionStage == 0)
          {
            host.showMessage(gameResources.getStageText(176), true, true);
            applyMove(1, 7, 1, 9, 12, 15);
            board.queueAction(12, 0, 1, -1, -1);
            actionStage = 1;
            break;
          }
          if (hasPieceNear(3, 12) && actionStage == 1)
          {
            applyMove(7, 5, 1, 7, 2, 0);
            board.markerX = 8;
            board.markerY = 8;
            actionStage = 2;
            break;
          }
          if (hasPieceNear(4, 2) && actionStage == 2)
          {
            board.setGameOver(true);
            board.winner = opponent();
          }
          break;

        case 7:
          if (hasPieceNear(3, -1) && actionStage == 0)
          {
            board.setGameOver(true);
            board.winner = opponent();
          }
          break;

        case 10:
        {
          // && binds tighter than ||, so a threat re-runs all three placements on every call,
          // whatever the flags. Once all three bits are set, actionStage is 14, so the threat test
          // stops.
          boolean threat = actionStage < 7
              && (board.movesMade[opponent()] == 8 || board.reserve[opponent()] == 0);
          if (threat || hasPieceNear(3, -1) && (actionStage & 2) == 0)
          {
            applyMove(3, 4, 1, 9, 2, 0);
            board.reserve[player] = 50;
            actionStage |= 2;
            board.lockedOut = false;
          }

          if (threat || hasPieceNear(4, -1) && (actionStage & 4) == 0)
          {
            applyMove(6, 4, 1, 6, 4, 0);
            actionStage |= 4;
            board.lockedOut = false;
          }

          if (threat || hasPieceNear(5, -1) && (actionStage & 8) == 0)
          {
            applyMove(6, 6, 1, 9, 0, 0);
            actionStage |= 8;
            board.lockedOut = false;
          }
          break;
        }

        case 11:
          if (board.getMoveCount() >= 20 && actionStage == 0)
          {
            host.showMessage(gameResources.getStageText(177), true, true);
            applyMove(0, 3, 0, 8, 4, 0);
            applyMove(1, 4, 0, 9, 0, 0);
            applyMove(3, 0, 0, 8, 0, 0);
            applyMove(5, 0, 0, 5, 0, 0);
            actionStage = 1;
          }
          break;

        case 14:
          // When the opponent owns a cell at terrain level 9, six cells are rewritten at once, and
          // stage 1 stops a repeat.
          if (board.ownsCellAtLevel(opponent(), 9) && actionStage == 0)
          {
            applyMove(0, 0, 1, 9, 0, 0);
            applyMove(0, 1, 1, 9, 0, 0);
            applyMove(7, 0, 1, 6, 4, 0);
            applyMove(8, 1, 1, 8, 0, 0);
            applyMove(3, 1, 0, 9, 8, 0);
            applyMove(5, 1, 0, 9, 23, 0);
            board.lockedOut = false;
            actionStage = 1;
          }
          break;

        default:
          break;
      }
    }

    return 0;
  }

  /**
   * The level script runs before planning, and its result forces a pass when it is 1. Nothing runs
   * while the reload timer is non-zero.
   */
  private boolean tryPlan(int side)
  {
    if (board.getReloadTimer(side) == 0)
    {
      planAction(runLevelScript());
      return true;
    }
    return false;
  }

  public void updateUnit(int side)
  {
    // Game over is checked again after planning because the level script can end the game.
    if (board.getShieldPoints(side) == 0 && !board.isGameOver()
        && tryPlan(side) && !board.isGameOver())
    {
      // carry out plan
      executeAction(bestAction, board.isActive(player));
      checkScheduledEvents();
    }
  }

  public void resetState()
  {
    scheduled = false;
    scheduledType = 0;
    scheduledOwner = 0;
    // An interval of -1 is harmless here because scheduled is false, and checkScheduledEvents
    // tests that first.
    scheduledInterval = -1;
    scheduledCount = -1;
    scheduledAmount = 0;
    planState = 0;
    actionStage = 0;

    for (int i = 0; i < 10; i++)
    {
      recentCols[i] = -1;
      recentRows[i] = -1;
    }
  }

  public int getCursorX()
  {
    return cursorX;
  }

  public int getCursorY()
  {
    return cursorY;
  }

  public void setCursor(int x, int y)
  {
    cursorX = x;
    cursorY = y;
  }

  /**
   * Direction codes follow a phone keypad: 1, 3, 7 and 9 are diagonals; 2, 4, 6 and 8 are up,
   * left, right and down; 15 to 18 repeat the four straight moves. A move that would leave the
   * board is ignored.
   */
  public void moveCursor(int direction)
  {
    switch (direction)
    {
      case 1:
        if (board.inBounds(cursorX - 1, cursorY - 1))
        {
          cursorX--;
          cursorY--;
        }
        break;

      case 2:
      case 15:
        if (board.inBounds(cursorX, cursorY - 1))
          cursorY--;
        break;

      case 3:
        if (board.inBounds(cursorX + 1, cursorY - 1))
        {
          cursorX++;
          cursorY--;
        }
        break;

      case 4:
      case 17:
        if (board.inBounds(cursorX - 1, cursorY))
          cursorX--;
        break;

      case 6:
      case 18:
        if (board.inBounds(cursorX + 1, cursorY))
          cursorX++;
        break;

      case 7:
        if (board.inBounds(cursorX - 1, cursorY + 1))
        {
          cursorX--;
          cursorY++;
        }
        break;

      case 8:
      case 16:
        if (board.inBounds(cursorX, cursorY + 1))
          cursorY++;
        break;

      case 9:
        if (board.inBounds(cursorX + 1, cursorY + 1))
        {
          cursorX++;
          cursorY++;
        }
        break;

      default:
        break;
    }

    centerView(false);
    canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
    // On a piece the hint waits 1000 ms before showing; setting hintShown to false hides it now.
    if (board.getKind(getCursorX(), getCursorY()) >= 1)
    {
      board.hintTimer = 1000;
    }
    else
    {
      board.hintTimer = 0;
    }
    board.hintShown = false;
  }

  /**
   * Scrolls so the chosen cell's centre lands at the screen centre, clamped so the board never
   * scrolls past its edges. The bottom limit also keeps the last row above the bottom bar.
   * Following the active move takes 1000 ms; following the cursor takes 250 ms and also moves the
   * background.
   */
  public void centerView(boolean followActive)
  {
    int oldX = getX(mainView);
    int oldY = getY(mainView);
    int speed = followActive ? 1000 : 250;
    int newX_px, newY_px;

    if (followActive)
    {
      // center on active square
      newX_px = getUnitX(player);
      newY_px = getUnitY(player);
    }
    else
    {
      // center on cursor square
      newX_px = cursorX;
      newY_px = cursorY;
    }

    // With cellSize 45, width 240 and cursor column 0, this gives -22+120 = 98, which the clamp
    // sets to 0.
    newX_px = -(newX_px * cellSize + (cellSize >> 1)) + (canvas.getWidth() >> 1);
    newY_px = -(newY_px * cellSize + (cellSize >> 1)) + (canvas.getHeight() >> 1);

    // make sure it's onscreen
    if (newX_px > 0) newX_px = 0;
    else if (newX_px < canvas.getWidth() - 9 * cellSize)
    {
      newX_px = canvas.getWidth() - 9 * cellSize;
    }

    if (newY_px > 0) newY_px = 0;
    else if (newY_px < canvas.getHeight() - 9 * cellSize - bottomBarHeight)
    {
      newY_px = canvas.getHeight() - 9 * cellSize - bottomBarHeight;
    }

    if (!followActive) initParticle(auxView, oldX, oldY, newX_px, newY_px, speed);
    initParticle(mainView, oldX, oldY, newX_px, newY_px, speed);
  }

  public static int randomInt(int max)
  {
    // Returns a value in 0..max-1 when nextInt is non-negative after abs.
    return Math.abs(rng.nextInt()) % max;
  }

  public void redrawBoard()
  {
    drawBackground();
    // The cell size grows from defaultCellSize to cellSize with mainView progress: 45 toward 240
    // at 50 % gives 45+195*50/100 = 142.
    drawBoard(defaultCellSize + (cellSize - defaultCellSize) * getProgress(mainView) / 100);
  }

  private void drawBackground()
  {
    if (gameResources.getItem(5) == null)
    {
      canvas.setColorRgb(0, 0, 0);
      canvas.fillRectClipped(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    else
    {
      // The background scrolls with auxView. Each tile shows a random slice, half the tile wide,
      // of the background strip.
      int bX = getX(auxView);
      int bY = getY(auxView);

      int v = gameResources.getItem(5).getTileWidth() >> 1;
      // fixed seed so the background pattern stays the same each frame
      rng.setSeed(69L);
      for (int x = 0; x < 9; x++)
      {
        for (int y = 0; y < 10; y++)
        {
          canvas.drawImageClipped(gameResources.getItem(5),
              x * baseCellSize + bX, y * baseCellSize + bY, v,
              gameResources.getItem(5).getTileHeight(), randomInt(v), 0);
        }
      }
    }
  }

  /**
   * Side 0's marker is drawn up and to the left of the point, ending at it, and side 1's starts
   * just right and below the point.
   */
  private void drawMarker(int team, int counter, int px, int py)
  {
    if (team == 0)
    {
      canvas.drawTile(gameResources.getItem(9),
          px - gameResources.getItem(9).getTileWidth(),
          py - gameResources.getItem(9).getImageHeight(),
          0, 0);
      canvas.drawNumber(gameResources.getItem(4), counter, 1, px - 6, py - 9, 0);
    }
    else if (team == 1)
    {
      canvas.drawTile(gameResources.getItem(9), px + 1, py + 1, 1, 0);
      canvas.drawNumber(gameResources.getItem(4), counter, 1, px + 5, py + 3, 0);
    }
  }

  public void drawTerrain(int px, int py, int cellType)
  {
    // 0 and 3 draw nothing. 1 and 2 are the two tiles of item 7. Types of 6 and above index sheet
    // 18 row by row from 6: with 4 columns, type 11 is index 5, column 1, row 1.
    switch (cellType)
    {
      case 0:
      case 3:
        break;
      case 1:
        canvas.drawTile(gameResources.getItem(7), px, py, 0, 0);
        break;
      case 2:
        canvas.drawTile(gameResources.getItem(7), px, py, 1, 0);
        break;
      default:
        canvas.drawTile(gameResources.getItem(18), px, py,
            (cellType - 6) % gameResources.getItem(18).getColumns(),
            (cellType - 6) / gameResources.getItem(18).getColumns());
        break;
    }
  }

  public void drawUnitOverlay(int px, int py, int pieceType, int pieceOwner, byte onPanel)
  {
    switch (pieceType)
    {
      case 0:
        break;
      case 1:
        canvas.drawImage(gameResources.getItem(10), px, py);
        break;
      case 2:
        canvas.drawTile(gameResources.getItem(13), px, py, pieceOwner, 0);

        // shield meter
        if (onPanel == 0 && pieceOwner == player)
        {
          // onPanel 0 means drawn on the board; the panels pass 1 and get no meter.
          canvas.setColor(board.colorFor(pieceOwner, false, true));
          // The meter fills in proportion to reserve out of 50: half a cell of 22 with reserve 25
          // gives 11 pixels.
          canvas.fillRectClipped(px, py - 6, (baseCellSize >> 1) * board.reserve[pieceOwner] / 50, 5);
          canvas.setColor(16777215);
          canvas.drawRectOutline(px, py - 6, baseCellSize >> 1, 5);
        }
        break;
      case 4:
        canvas.drawTile(gameResources.getItem(13), px, py, pieceOwner, 1);
        break;
      default:
        // Types from 5 index an 8-wide grid: type 14 is index 9, column 1, row 1. Columns 4 to 7
        // come from sheet 17 when it is loaded.
        if (gameResources.getItem(16) != null)
        {
          // pick a tile from the unit sprite sheet based on the piece type
          int pX = (pieceType - 5) % 8;
          int pY = (pieceType - 5) / 8;

          if (gameResources.getItem(17) != null && pX >= 4)
          {
            canvas.drawTile(gameResources.getItem(17), px, py, pX - 4, pY);
            break;
          }
          canvas.drawTile(gameResources.getItem(16), px, py, pX, pY);
        }
        break;
    }
  }

  public void invalidateCell(int x, int y)
  {
    // Converts a board cell to its screen rectangle with the mainView scroll and the target cell
    // size.
    canvas.setClipRect(cellSize * x + getX(mainView),
        cellSize * y + getY(mainView),
        cellSize, cellSize);
  }

  /**
   * The sizes come from the same sheets drawUnitOverlay uses for each kind, and 0 when nothing is
   * drawn.
   */
  public static int pieceHeight(byte pieceType)
  {
    switch (pieceType)
    {
      case 0:
        return 0;
      case 1:
        return gameResources.getItem(10).getTileHeight();
      case 2:
      case 4:
        return gameResources.getItem(13).getTileHeight();
      default:
        if (gameResources.getItem(16) != null)
        {
          return gameResources.getItem(16).getTileHeight();
        }
        return 0;
    }
  }

  public static int pieceWidth(byte pieceType)
  {
    switch (pieceType)
    {
      case 0:
        return 0;
      case 1:
        return gameResources.getItem(10).getTileWidth();
      case 2:
      case 4:
        return gameResources.getItem(13).getTileWidth();
      default:
        if (gameResources.getItem(16) != null)
        {
          return gameResources.getItem(16).getTileWidth();
        }
        return 0;
    }
  }

  /**
   * The cell a side's action ends on: the human's picked cell once this side has resolved its
   * choice, the drop cell during a throw (movesMade 7 or more), otherwise the planned destination.
   */
  private int getUnitX(int owner)
  {
    boolean test = (player == owner) && board.resolved[owner];

    if (board.movesMade[owner] >= 7)
      return test ? board.lastRow[owner] : board.hoverCol[owner];

    return test ? board.lastRow[owner] : board.moveToX[owner];
  }

  private int getUnitY(int owner)
  {
    boolean test = (player == owner) && board.resolved[owner];

    if (board.movesMade[owner] >= 7)
      return test ? board.lastCol[owner] : board.hoverRow[owner];

    return test ? board.lastCol[owner] : board.moveToY[owner];
  }

  /**
   * The cell a side's action starts from, following the same three cases as getUnitX.
   */
  private int getUnitTargetX(int owner)
  {
    boolean test = (player == owner) && board.resolved[owner];

    if (board.movesMade[owner] >= 7)
      return test ? board.targetRow[owner] : board.throwFromX[owner];

    return test ? board.targetRow[owner] : board.moveFromX[owner];
  }

  private int getUnitTargetY(int owner)
  {
    boolean test = (player == owner) && board.resolved[owner];

    if (board.movesMade[owner] >= 7)
      return test ? board.targetCol[owner] : board.throwFromY[owner];

    return test ? board.targetCol[owner] : board.moveFromY[owner];
  }

  /**
   * Picks the colour index for the grid line between two cells. One cell of each side, or two
   * neutral cells, give 2. Otherwise the non-neutral owner wins: owners 0 and 2 give 0.
   */
  public int mergeCellType(int owner, int x, int y, int nx, int ny)
  {
    byte res;

    if (board.getOwner(nx, ny) != board.getOwner(x, y)
        && board.getOwner(nx, ny) + board.getOwner(x, y) < 2
        || board.getOwner(nx, ny) == 2 && board.getOwner(x, y) == 2)
    {
      res = 2;
    }
    else if (board.getOwner(nx, ny) != 2)
    {
      res = board.getOwner(nx, ny);
    }
    else
    {
      res = board.getOwner(x, y);
    }

    return res;
  }

  public void drawBoard(int targetCellSize)
  {
    int myX = getX(mainView);
    int myY = getY(mainView);

    // Only visible cells are drawn. A scroll of -90 with 45-pixel cells starts at column 2, and a
    // 240-wide screen spans 240/45+2 = 7 more, capped at 9.
    int closeX = canvas.getWidth() / targetCellSize + 2;
    int closeY = canvas.getHeight() / targetCellSize + 2;
    int iterX = Math.max(-(myX / targetCellSize), 0);
    int iterY = Math.max(-(myY / targetCellSize), 0);

    closeX = Math.min(closeX + iterX, 9);
    closeY = Math.min(closeY + iterY, 9);

    int lastRow = -1, lastCol = -1;
    int notifInX = -1, notifInY = -1;

    for (int x = iterX; x < closeX; x++)
    {
      for (int y = iterY; y < closeY; y++)
      {
        int owner = board.getOwner(x, y);
        // The vertical line takes its colour from the left neighbour and the horizontal line from
        // the one above.
        int owner2 = board.getOwner(x, y);
        if (x > 0)
          owner = mergeCellType(owner, x, y, x - 1, y);

        if (y > 0)
          owner2 = mergeCellType(owner2, x, y, x, y - 1);

        // highlight reachable cells
        if (host.peek(0) == 7
            && canMove(board.targetRow[player], board.targetCol[player], x, y, moveState))
        {
          canvas.setColor(ScreenPainter.rgb(80, 80, 80));
          canvas.fillRectClipped(
              x * targetCellSize + 1 + myX,
              y * targetCellSize + 1 + myY,
              targetCellSize - 1, targetCellSize - 1);
        }

        if (x == getCursorX() && y == getCursorY())
        {
          canvas.setColor(16776960);
          canvas.drawRectOutline(
              getCursorX() * targetCellSize + 1 + myX,
              getCursorY() * targetCellSize + 1 + myY,
              targetCellSize - 1,
              targetCellSize - 1);
        }

        // draw grid
        canvas.setColor(board.colorFor(owner2, false, false));
        canvas.drawHorizontalLine(
            y * targetCellSize + myY,
            x * targetCellSize + myX,
            targetCellSize + 1);
        // The last row also needs its bottom edge, always drawn in the neutral colour.
        if (y == 8)
        {
          canvas.setColor(board.colorFor(2, false, false));
          canvas.drawHorizontalLine(
              (y + 1) * targetCellSize + myY,
              x * targetCellSize + myX,
              targetCellSize + 1);
        }
        canvas.setColor(board.colorFor(owner, false, false));
        canvas.drawVerticalLine(
            x * targetCellSize + myX,
            y * targetCellSize + myY,
            targetCellSize + 1);

        // draw terrain
        drawTerrain(x * targetCellSize
            - (board.getLevel(x, y) >= 6 ? gameResources.getItem(18).getTileWidth() - 1 - targetCellSize : 0) + myX,
            y * targetCellSize + 2 + myY,
            board.getLevel(x, y));

        int unitOwner = board.getOwner(x, y);
        byte drawnType = board.getKind(x, y);
        byte nPieces = board.getCount(x, y);

        // during the reveal, show the pieces as they were before the battle
        if (host.peek(0) == 9 && phaseOne)
        {
          if (x == toCol && y == toRow)
          {
            unitOwner = opponent();
            drawnType = kindB;
            nPieces = valueB;
          }
          else if (x == fromCol && y == fromRow)
          {
            unitOwner = player;
            drawnType = kindA;
            nPieces = valueA;
          }
        }

        // Pieces stand on the bottom of their cell.
        drawUnitOverlay(x * targetCellSize + 2 + myX,
            (y + 1) * targetCellSize - pieceHeight(drawnType) - 1 + myY,
            drawnType, unitOwner, (byte) 0);

        // Side 0 counts sit at the cell's bottom-right corner and side 1 counts at its top-left.
        if (unitOwner == 0)
        {
          drawMarker(0, nPieces,
              (x + 1) * targetCellSize + myX, (y + 1) * targetCellSize + myY);
        }
        else if (unitOwner == 1)
        {
          drawMarker(1, nPieces,
              x * targetCellSize + myX, y * targetCellSize + myY);
        }
      }
    }

    // pulsing marker cell
    if (board.markerX != -1)
    {
      int centerX = targetCellSize * board.markerX + myX + (targetCellSize >> 1);
      int centerY = targetCellSize * board.markerY + myY + (targetCellSize >> 1);
      int myCellSize = targetCellSize - 5;

      canvas.setColor(16711935);

      // The square shrinks from full size to zero twice per 2000 ms. With myCellSize 40, a timer
      // of 1750 gives 40-20 = 20.
      int palpitate = myCellSize * 1000 * 4 / 2000;
      int size = myCellSize - (2000 - board.markerTimer) * palpitate / 1000 % myCellSize;

      canvas.drawRectOutline(centerX - (size >> 1), centerY - (size >> 1), size, size);
      canvas.drawRectOutline(centerX - (size >> 1) + 3, centerY - (size >> 1) + 3, size - 6, size - 6);
    }

    if (host.peek(0) == 5)
    {
      for (int i = 0; i < 2; i++)
      {
        if (board.getHullPoints(i) > 0)
        {
          int x = getUnitX(i), y = getUnitY(i);
          int sx = getUnitTargetX(i), sy = getUnitTargetY(i);

          if (board.movesMade[i] >= 7)
          {
            int centerX = targetCellSize * x + myX + (targetCellSize >> 1);
            int centerY = targetCellSize * y + myY + (targetCellSize >> 1);
            int myCellSize = targetCellSize - 5;

            // The pulsing square marks a throw's drop cell, with a different colour once movesMade
            // reaches 9.
            canvas.setColor(board.movesMade[i] == 9 ? 65280 : 16711680);

            int palpitate = myCellSize * 1000 * 4 / 2000;
            int size = myCellSize - (2000 - board.getHullPoints(i)) * palpitate / 1000 % myCellSize;

            canvas.drawRectOutline(centerX - (size >> 1), centerY - (size >> 1), size, size);
          }
          else
          {
            int phaseX = targetCellSize * sx + myX;
            int phaseY = targetCellSize * sy + myY;
            int dx = x - sx;
            int dy = y - sy;
            int ejectionDirection = (player == i) ? player : opponent();
            int dir;

            // dir runs clockwise from up (0) to up-left (7), with y growing downward. dx 1, dy -1
            // is 1.
            if (dx == 0)
            {
              if (dy > 0)
                dir = 4;
              else
                dir = 0;
            }
            else if (dx > 0)
            {
              if (dy == 0)
                dir = 2;
              else if (dy > 0)
                dir = 3;
              else
                dir = 1;
            }
            else if (dy == 0)
            {
              dir = 6;
            }
            else if (dy > 0)
            {
              dir = 5;
            }
            else
            {
              dir = 7;
            }

            phaseX += (targetCellSize - gameResources.getItem(8).getTileWidth()) >> 1;
            phaseY += (targetCellSize - gameResources.getItem(8).getTileHeight()) >> 1;

            // arrow travels along the move direction
            int palpitate = targetCellSize * 1000 * 4 / 2000;
            // The arrow slides from the source toward the target, up to one cell per half second.
            // A two-cell move doubles the slide.
            int offset = (2000 - board.getHullPoints(i)) * palpitate / 1000 % targetCellSize;

            int px = dir % gameResources.getItem(8).getColumns();
            // Each side uses its own pair of tile rows.
            int py = dir / gameResources.getItem(8).getColumns() + (ejectionDirection << 1);

            canvas.drawTile(gameResources.getItem(8),
                phaseX + offset * dx,
                phaseY + offset * dy,
                px, py);
          }
        }
      }
    }

    // minimap
    canvas.setColorRgb(168, 168, 168);
    canvas.fillRectClipped(0, canvas.getHeight() - bottomBarHeight, panelWidth, bottomBarHeight);
    for (int x = 0; x < 9; x++)
    {
      for (int y = 0; y < 9; y++)
      {
        // The cursor and tall terrain get a border by filling a rectangle two pixels larger before
        // the cell itself.
        if (x == getCursorX() && y == getCursorY())
        {
          canvas.setColor(16776960);
          canvas.fillRectClipped(x * (cellWidth + 1), y * (cellHeight + 1) + canvas.getHeight() - bottomBarHeight,
              cellWidth + 2, cellHeight + 2);
        }
        else if (board.getLevel(x, y) >= 6)
        {
          canvas.setColor(65280);
          canvas.fillRectClipped(x * (cellWidth + 1), y * (cellHeight + 1) + canvas.getHeight() - bottomBarHeight,
              cellWidth + 2, cellHeight + 2);
        }

        int colorPick;

        if (board.isBlocked(x, y))
          colorPick = ScreenPainter.rgb(0, 0, 0);
        else
          colorPick = board.colorFor(board.getOwner(x, y), true, board.getCount(x, y) > 0);

        canvas.setColor(colorPick);
        canvas.fillRectClipped(x * (cellWidth + 1) + 1,
            y * (cellHeight + 1) + canvas.getHeight() - (bottomBarHeight - 1), cellWidth, cellHeight);
      }
    }

    for (int i = 0; i < 2; i++)
    {
      // flash source and destination of an ongoing move
      if (board.getHullPoints(i) > 0)
      {
        int x = getUnitX(i), y = getUnitY(i);
        int sx = getUnitTargetX(i), sy = getUnitTargetY(i);

        int palpitate = 1000 * 1000 * 4 / 2000;
        // Toggles every 250 ms: a counter of 1900 gives 200, so false, and 1700 gives 600, so
        // true. Source and destination then swap colours.
        boolean show = (2000 - board.getHullPoints(i)) * palpitate / 1000 % 1000 > 500;

        canvas.setColor(board.colorFor(show ? i : 2, true, false));
        canvas.fillRectClipped(sx * (cellWidth + 1) + 1,
            sy * (cellHeight + 1) + canvas.getHeight() - (bottomBarHeight - 1), cellWidth, cellHeight);

        canvas.setColor(board.colorFor(show ? 2 : i, true, false));
        canvas.fillRectClipped(x * (cellWidth + 1) + 1,
            y * (cellHeight + 1) + canvas.getHeight() - (bottomBarHeight - 1), cellWidth, cellHeight);
      }
    }

    if (board.markerX != -1)
    {
      int palpitate = 1000 * 1000 * 4 / 2000;
      int localCounter = (2000 - board.markerTimer) * palpitate / 1000 % 1000;

      canvas.setColor(localCounter > 500 ?
          16711935 : board.colorFor(board.getOwner(board.markerX, board.markerY), true, false));
      canvas.fillRectClipped(
          board.markerX * (cellWidth + 1) + 1,
          board.markerY * (cellHeight + 1) + canvas.getHeight() - (bottomBarHeight - 1),
          cellWidth, cellHeight);
    }

    // state panel
    TileSheet statePanel;
    // Without sheet 20, both sides use sheet 19 over a fill in the side's colour. Otherwise each
    // side has its own sheet. The source offset shows the sheet's right-hand part.
    if (gameResources.getItem(20) == null)
    {
      statePanel = gameResources.getItem(19);
      if (player == 1)
      {
        canvas.setColorRgb(151, 33, 24);
      }
      else
      {
        canvas.setColorRgb(60, 99, 167);
      }
      canvas.fillRectClipped(panelWidth,
          canvas.getHeight() - statePanel.getTileHeight(),
          canvas.getWidth() - panelWidth,
          statePanel.getTileHeight());
    }
    else
    {
      statePanel = gameResources.getItem(player == 0 ? 19 : 20);
    }

    canvas.drawImageClipped(statePanel,
        panelWidth,
        canvas.getHeight() - statePanel.getTileHeight(),
        canvas.getWidth() - panelWidth,
        statePanel.getTileHeight(),
        statePanel.getTileWidth() - canvas.getWidth() + panelWidth,
        0);

    // separator
    canvas.setColorRgb(255, 209, 17);
    if (gameResources.getItem(20) != null)
      canvas.drawVerticalLine(panelWidth, canvas.getHeight() - statePanel.getTileHeight(),
          statePanel.getTileHeight());

    byte kind = board.getKind(getCursorX(), getCursorY());

    if (kind != 0)
    {
      // unit cost and power
      final int PLUS_SIZE = 5;
      final int POWER_OFFSET_X, READOUT_FROM_RIGHT, READOUT_FROM_BOTTOM;

      if (host.screenTier == 0)
      {
        READOUT_FROM_RIGHT = 55;
        POWER_OFFSET_X = 23;
        READOUT_FROM_BOTTOM = 10;
      }
      else
      {
        READOUT_FROM_RIGHT = 70;
        POWER_OFFSET_X = 30;
        READOUT_FROM_BOTTOM = 13;
      }

      canvas.setColorRgb(255, 255, 255);
      canvas.drawVerticalLine(canvas.getWidth() - READOUT_FROM_RIGHT + (PLUS_SIZE >> 1), canvas.getHeight() - READOUT_FROM_BOTTOM + 1, PLUS_SIZE);
      canvas.drawHorizontalLine(canvas.getHeight() - READOUT_FROM_BOTTOM + (PLUS_SIZE >> 1) + 1, canvas.getWidth() - READOUT_FROM_RIGHT, PLUS_SIZE);
      canvas.drawNumber(gameResources.getItem(4), board.unitCost(kind), 1,
          canvas.getWidth() - READOUT_FROM_RIGHT + PLUS_SIZE + 2, canvas.getHeight() - READOUT_FROM_BOTTOM, 2);
      canvas.drawVerticalLine(canvas.getWidth() - READOUT_FROM_RIGHT + (PLUS_SIZE >> 1) + POWER_OFFSET_X, canvas.getHeight() - READOUT_FROM_BOTTOM + 1, PLUS_SIZE);
      canvas.drawHorizontalLine(canvas.getHeight() - READOUT_FROM_BOTTOM + (PLUS_SIZE >> 1) + 1, canvas.getWidth() - READOUT_FROM_RIGHT + POWER_OFFSET_X, PLUS_SIZE);
      canvas.drawNumber(gameResources.getItem(4), board.unitPower(kind), 1,
          canvas.getWidth() - READOUT_FROM_RIGHT + PLUS_SIZE + 2 + POWER_OFFSET_X, canvas.getHeight() - READOUT_FROM_BOTTOM, 2);
    }

    // reload indicator
    canvas.setColor(board.getShieldPoints(player) == 0 ? ScreenPainter.rgb(41, 155, 22) :
        ScreenPainter.rgb(155, 22, 22));

    if (host.screenTier == 0)
    {
      canvas.fillRectClipped(canvas.getWidth() - 18, canvas.getHeight() - 12, 16, 10);
      // Seconds rounded to nearest: 1499 ms shows 1 and 1500 shows 2.
      if (board.getShieldPoints(player) > 0)
        canvas.drawNumber(gameResources.getItem(4), (board.getShieldPoints(player) + 500) / 1000, 1,
            canvas.getWidth() - 12, canvas.getHeight() - 10, 2);
    }
    else
    {
      canvas.fillRectClipped(canvas.getWidth() - 23, canvas.getHeight() - 16, 18, 13);
      if (board.getShieldPoints(player) > 0)
        canvas.drawNumber(gameResources.getItem(4), (board.getShieldPoints(player) + 500) / 1000, 1,
            canvas.getWidth() - 16, canvas.getHeight() - 13, 2);
    }

    // unit name hint under the cursor
    if (board.hintShown && kind >= 1
        && (host.peek(0) == 5 || host.peek(0) == 7))
    {
      int hintX = getCursorX() * targetCellSize + myX + (targetCellSize >> 1);
      int hintY = (getCursorY() + 1) * targetCellSize + myY + StarWars_BFTR.padding * 3;
      boolean small = false;
      if (host.screenTier == 0)
      {
        small = true;
      }
      else if (getCursorY() >= 8)
      {
        // On the last row, the hint moves above the cell so it stays on screen.
        hintY -= targetCellSize + host.metrics.getTotalHeight() + StarWars_BFTR.padding * 5;
      }
      int textId = -1;
      switch (kind)
      {
        case 0:
          break;
        case 1:
          textId = 104;
          break;
        case 2:
          textId = 105;
          break;
        case 4:
          textId = 106;
          break;
        default:
          // Kinds from 5 map to consecutive texts: kind 7 gives 145.
          textId = 143 + kind - 5;
          break;
      }
      if (textId != -1)
      {
        host.drawCenteredText(textId, hintX, hintY, false, small);
      }
    }
  }

  /**
   * State 0: a confirm on one of our pieces (kind 1 only with pieces) returns 1 to the caller,
   * except after a throw. State 1: a confirm on a legal target records the cell, marks this side
   * resolved and replaces the top state with 5, so update() performs the move. Any other key moves
   * the cursor.
   */
  public int handleTap(int key, int state)
  {
    switch (state)
    {
      case 0:
        if (host.isConfirmKey(key))
        {
          // pick up a piece of ours
          if (board.getOwner(getCursorX(), getCursorY()) == player
              && (board.getKind(getCursorX(), getCursorY()) != 1 || board.getCount(getCursorX(), getCursorY()) > 0)
              && board.movesMade[player] != 8)
          {
            return 1;
          }
          break;
        }
        moveCursor(key);
        break;
      case 1:
        if (host.isConfirmKey(key))
        {
          // set target where we want the piece to move
          if (canMove(board.targetRow[player], board.targetCol[player], getCursorX(), getCursorY(), moveState))
          {
            host.advanceMessage(3);
            host.advanceMessage(13);
            board.lastRow[player] = getCursorX();
            board.lastCol[player] = getCursorY();
            board.resolved[player] = true;
            host.replaceTop(5);
          }
          break;
        }
        moveCursor(key);
        break;
      default:
        break;
    }
    return 0;
  }

  /**
   * Side 1's piece goes top-left, right of the marker. Other sides go bottom-right.
   */
  private void drawPlayerPanel(int kind, int side)
  {
    if (side == 1)
    {
      drawUnitOverlay(gameResources.getItem(9).getTileWidth(), 0, kind, side, (byte) 1);
    }
    else
    {
      drawUnitOverlay(canvas.getWidth() - gameResources.getItem(9).getTileWidth() - pieceWidth((byte) kind),
          canvas.getHeight() - pieceHeight((byte) kind), kind, side, (byte) 1);
    }
  }

  /**
   * Draws a particle's arc according to progress, flipped for the blue side. It stops at 100 % and
   * is skipped for a firing particle above 40 %. 80 % or more fills the bar; 40 % shows 50. A
   * firing particle also shows spark frames between 35 and 55 %: 43 gives frame 1.
   */
  public void drawHealthBar(int[] object, boolean doingBlue)
  {
    int totalHealth = getProgress(object);
    int health = totalHealth;

    if (getProgress(object) < 100)
    {
      if (object[11] == 0 || health <= 40)
      {
        if (doingBlue) health = 100 - health;

        int adj = (health > 80) ? 100 : (health * 100 / 80);

        if (doingBlue)
        {
          drawBar(adj, object, gameResources.getItem(14), true);
        }
        else
        {
          drawBar(adj, object, gameResources.getItem(15), false);
        }
      }

      // draw sparks while firing
      if (object[11] == 1 && totalHealth >= 35 && totalHealth <= 55)
      {
        int section = (totalHealth - 35) / ((55 - 35) / 4);

        canvas.setClipRect(getX(object), getY(object),
            gameResources.getItem(6).getTileWidth(),
            gameResources.getItem(6).getTileHeight());
        canvas.drawTile(gameResources.getItem(6), getX(object), getY(object), section, 0);
      }
    }
  }

  public void paint()
  {
    canvas.setColorRgb(0, 0, 0);
    canvas.drawRectOutline(0, 0, canvas.getWidth(), canvas.getHeight());

    drawBackground();

    drawTerrain(canvas.getWidth() - gameResources.getItem(18).getTileWidth() >> 1,
        gameCanvas.getViewHeight() - gameResources.getItem(18).getTileHeight() >> 1,
        board.getLevel(board.moveToX[player], board.moveToY[player]));

    // The moving side's sprite appears only when a unit moves (moveState 1). The other side's
    // always appears.
    if (moveState == 1)
    {
      drawPlayerPanel(kindA, player);
    }
    drawPlayerPanel(kindB, player + 1 & 1);

    byte nKind = 0, bKind = 0;

    if (player == 0)
    {
      if (moveState == 1)
        nKind = kindA;

      bKind = kindB;
    }
    else
    {
      if (moveState == 1)
        bKind = kindA;

      nKind = kindB;
    }

    if (playerSprites[0] != null)
    {
      if (playerSprites[0][12] == 1)
        canvas.drawTile(gameResources.getItem(12),
            getX(playerSprites[0]),
            getY(playerSprites[0]), 0, nKind == 2 ? 0 : 1);
      if (playerSprites[1][12] == 1)
        canvas.drawTile(gameResources.getItem(12),
            getX(playerSprites[1]),
            getY(playerSprites[1]), 1, bKind == 2 ? 0 : 1);
    }

    if (gameResources.getItem(11) != null)
    {
      for (int i = 0; i < 9; i++)
      {
        if (shots0[i][12] == 1)
        {
          canvas.drawTile(gameResources.getItem(11), getX(shots0[i]), getY(shots0[i]), 0, 0);
        }
        if (shots1[i][12] == 1)
        {
          canvas.drawTile(gameResources.getItem(11), getX(shots1[i]), getY(shots1[i]), 1, 0);
        }
        if (bombs0[i][12] == 1)
        {
          canvas.drawTile(gameResources.getItem(11), getX(bombs0[i]), getY(bombs0[i]), 0, 0);
        }
        if (bombs1[i][12] == 1)
        {
          canvas.drawTile(gameResources.getItem(11), getX(bombs1[i]), getY(bombs1[i]), 1, 0);
        }
        if (units0[i][12] == 1)
          drawHealthBar(units0[i], true);
        if (units1[i][12] == 1)
          drawHealthBar(units1[i], false);
      }
    }

    // Each corner shows its own side's count: valueA belongs to this player, valueB to the
    // opponent.
    drawMarker(1, player == 1 ? valueA : valueB, 0, 0);
    drawMarker(0, player == 0 ? valueA : valueB, canvas.getWidth(), canvas.getHeight());
  }

  // barFill: 0 - 100 filled
  public static void drawBar(int barFill, int[] item, TileSheet arc, boolean rightSide)
  {
    // - binds tighter than >>, so bV is 100 minus half the empty part: a fill of 40 gives 70.
    // rightSide swaps the two values.
    int bV = 100 - (100 - barFill >> 1);

    if (rightSide)
    {
      int swap = barFill;
      barFill = bV;
      bV = swap;
    }

    int half = arc.getImageWidth() >> 1;

    // outer quarters
    int outer = arc.getImageWidth() * bV / 100;
    // With an image 64 wide and bV 70, outer is 44. Each quarter is 22 square, cut from 5 pixels
    // in so the slice stays centred.
    int outerA = outer >> 1;
    int outerB = outer - outerA;
    int srcA = half - outerA >> 1;
    int srcB = half - outerB >> 1;

    canvas.drawImageClipped(arc,
        getX(item) + half - outerA,
        getY(item) + half - outerA,
        outerA, outerA,
        srcA, srcA);
    canvas.drawImageClipped(arc,
        getX(item) + half,
        getY(item) + half,
        outerB, outerB,
        half + srcB, half + srcB);

    // inner quarters
    int inner = arc.getImageWidth() * barFill / 100;
    int innerA = inner >> 1;
    int innerB = inner - innerA;
    int srcInnerA = half - innerA >> 1;
    int srcInnerB = half - innerB >> 1;

    canvas.drawImageClipped(arc,
        getX(item) + half,
        getY(item) + half - innerA,
        innerB, innerA,
        half + srcInnerB, srcInnerA);
    canvas.drawImageClipped(arc,
        getX(item) + half - innerA,
        getY(item) + half,
        innerA, innerB,
        srcInnerA, half + srcInnerB);
  }

  /**
   * Each group uses three consecutive slots, so spawnGroup must stay below 3 for nine slots. loop
   * runs from left to right, otherwise from right to left. Odd groups and halved particles start
   * or end offset. Swimmers 1 and 2 are offset by range in start or end to form a group. Slot 11
   * clears the firing mark and slot 12 activates the particle.
   */
  public static void spawnParticle(int swimmer, int[][] units, int duration, int range,
                                   int spriteSize, boolean loop, boolean halved)
  {
    // 3 particles per group
    int idx = spawnGroup * 3 + swimmer;
    int sX, sY, eX, eY;
    int msX = 0, msY = 0;

    int lhalf = range >> 1;

    if (loop)
    {
      sX = -range;
      sY = canvas.getWidth();
      eX = canvas.getWidth() + lhalf;
      eY = -range - lhalf;
      msX = range;

      if ((spawnGroup & 1) == 1)
      {
        sX += lhalf >> 1;
        sY += lhalf >> 1;
      }

      if (halved)
      {
        sX += range >> 1;
        sY += range >> 1;
      }
    }
    else
    {
      sX = canvas.getWidth() + lhalf;
      sY = -range - lhalf;
      eX = -range;
      eY = canvas.getWidth();
      msY = range;

      if ((spawnGroup & 1) == 1)
      {
        eX += lhalf >> 1;
        eY += lhalf >> 1;
      }

      if (halved)
      {
        eX += range >> 1;
        eY += range >> 1;
      }
    }

    units[idx][9] = spriteSize;
    units[idx][10] = spriteSize;
    units[idx][11] = 0;
    units[idx][12] = 1;

    switch (swimmer)
    {
      case 0:
        initParticle(units[idx], sX, sY, eX, eY, duration);
        break;
      case 1:
        initParticle(units[idx], sX + msX, sY, eX, eY + msY, duration);
        break;
      case 2:
        initParticle(units[idx], sX, sY - msX, eX - msY, eY, duration);
        break;
      default:
        break;
    }
  }

  public void toggleZoom()
  {
    // The current size becomes the start of the zoom. During the first reveal half the cell grows
    // to the screen height; otherwise it returns to normal. The view then follows the active move.
    defaultCellSize = cellSize;
    cellSize = phaseOne ? canvas.getHeight() : baseCellSize;
    centerView(true);
  }

  private void spawnWave()
  {
    int duration = 3000;
    // Each wave launches up to three particles per side, fewer when less remain: 7 launches as 3,
    // 3, 1.
    int groups1 = remainingSide1 / 3;
    int groups0 = remainingSide0 / 3;
    int count0 = 3;
    int count1 = 3;
    int travel = gameResources.getItem(14).getImageWidth();
    int shotSize = gameResources.getItem(11).getTileWidth();

    if (groups0 < 1) count0 = remainingSide0;
    if (groups1 < 1) count1 = remainingSide1;

    for (int i = 0; i < count0; i++)
    {
      spawnParticle(i, units0, duration, travel, travel, true, false);
      spawnParticle(i, shots0, duration >> 1, travel, shotSize, true, false);
      spawnParticle(i, bombs0, duration >> 1, travel, shotSize, true, true);
    }
    for (int i = 0; i < count1; i++)
    {
      spawnParticle(i, units1, duration, travel, travel, false, false);
      spawnParticle(i, shots1, duration >> 1, travel, shotSize, false, false);
      spawnParticle(i, bombs1, duration >> 1, travel, shotSize, false, true);
    }

    // mark the particles that fire in this group
    for (int i = spawnGroup * 3; i < spawnGroup * 3 + 3; i++)
    {
      // The first hit-outcome counts of this group's units are marked as firing.
      if (getOwnParticles()[i][12] == 1 && spawnCountA > 0)
      {
        getOwnParticles()[i][11] = 1;
        spawnCountA--;
      }
      if (getOtherParticles()[i][12] == 1 && spawnCountB > 0)
      {
        getOtherParticles()[i][11] = 1;
        spawnCountB--;
      }
    }

    remainingSide1 -= count1;
    remainingSide0 -= count0;

    spawnGroup++;
  }

  private int[][] getOwnParticles()
  {
    return player == 1 ? units1 : units0;
  }

  private int[][] getOtherParticles()
  {
    return player == 1 ? units0 : units1;
  }

  public void startRound()
  {
    byte pendingItem = 0, eItem = 0;

    for (int i = 0; i < 9; i++)
    {
      units1[i][12] = 0;
      units0[i][12] = 0;
      shots1[i][12] = 0;
      shots0[i][12] = 0;
      bombs1[i][12] = 0;
      bombs0[i][12] = 0;
    }

    // Side 0 gets this player's count when it is player 0: player 1 with valueA 5 and valueB 3
    // gives side 0 three and side 1 five.
    remainingSide0 = player == 0 ? valueA : valueB;
    remainingSide1 = player == 1 ? valueA : valueB;

    spawnCountA = board.getHitOutcome(0);
    spawnCountB = board.getHitOutcome(1);

    spawnGroup = 0;
    refillTimer = 500;

    spawnWave();

    if (player == 0)
    {
      if (moveState == 1)
        pendingItem = kindA;

      eItem = kindB;
    }
    else
    {
      if (moveState == 1)
        eItem = kindA;

      pendingItem = kindB;
    }

    // Only kinds 2 and 4 get a battle sprite. Ours slides in from the bottom right and theirs from
    // the top left, each over 2000 ms.
    if (playerSprites[0] != null && (pendingItem == 2 || pendingItem == 4))
    {
      playerSprites[0][12] = 1;
      playerSprites[0][9] = gameResources.getItem(12).getTileWidth();
      playerSprites[0][10] = gameResources.getItem(12).getTileHeight();

      initParticle(playerSprites[0],
          canvas.getWidth() - (gameResources.getItem(12).getTileWidth() << 1),
          canvas.getHeight(),
          canvas.getWidth(),
          canvas.getHeight() - (gameResources.getItem(12).getTileHeight() << 1),
          2000);
    }
    if (playerSprites[1] != null && (eItem == 2 || eItem == 4))
    {
      playerSprites[1][12] = 1;
      playerSprites[1][9] = gameResources.getItem(12).getTileWidth();
      playerSprites[1][10] = gameResources.getItem(12).getTileHeight();

      initParticle(playerSprites[1],
          gameResources.getItem(12).getTileWidth(),
          -gameResources.getItem(12).getTileHeight(),
          -gameResources.getItem(12).getTileWidth(),
          gameResources.getItem(12).getTileHeight(),
          2000);
    }
  }

  public void updateSelection()
  {
    selectedCount = board.getCount(board.targetRow[player], board.targetCol[player]);
    board.moveAmount[player] = selectedCount;

    // moveState becomes 1 only when the selected cell has a unit and at least one of the 81 cells
    // is a legal target. The inner break just ends that row's scan.
    moveState = board.hasUnit(board.targetRow[player], board.targetCol[player]) ? 1 : 0;

    if (moveState == 1)
    {
      // fall back when the unit has nowhere to go
      boolean hasMove = false;
      for (int x = 0; x < 9; x++)
      {
        for (int y = 0; y < 9; y++)
        {
          if (canMove(board.targetRow[player], board.targetCol[player], x, y, moveState))
          {
            hasMove = true;
            break;
          }
        }
      }

      if (!hasMove)
        moveState = 2;
    }
    else
    {
      moveState = 2;
    }
  }

  public static int getX(int[] object)
  {
    // The whole-pixel part of a 16.16 coordinate.
    return object[0] >> 16;
  }

  public static int getY(int[] object)
  {
    return object[1] >> 16;
  }

  // set source and dest info into item, positions in 16.16 fixed point
  public static void initParticle(int[] particle,
                                  int sX, int sY, int eX, int eY, int timeRemaining)
  {
    particle[7] = timeRemaining;
    // src
    particle[0] = sX << 16;
    particle[1] = sY << 16;
    // dest
    particle[2] = eX << 16;
    particle[3] = eY << 16;

    if (particle[7] != 0)
    {
      // Velocity per millisecond: 0 to 100 over 1000 ms gives (100<<16)/1000 = 6553. The remainder
      // is lost, and stepParticle snaps to the end on the last step.
      particle[4] = (particle[2] - particle[0]) / particle[7];
      particle[5] = (particle[3] - particle[1]) / particle[7];
    }
    else
    {
      particle[4] = 0;
      particle[5] = 0;
    }

    particle[6] = particle[7];
    particle[8] = 1;
  }

  public static void invalidateParticle(int[] particle, int xOff, int yOff)
  {
    canvas.setClipRect(getX(particle) + xOff,
        getY(particle) + yOff,
        particle[9],
        particle[10]);
  }

  /**
   * Clips the old and new rectangle so both repaint. The last step snaps to the destination. A
   * finished particle is clipped once more while slot 8 is still set, then left alone.
   */
  public static void stepParticle(int[] particle, int deltaMs, int xOff, int yOff)
  {
    if (particle[6] == 0)
    {
      if (particle[8] != 0)
      {
        invalidateParticle(particle, xOff, yOff);
        particle[8] = 0;
      }
      return;
    }

    invalidateParticle(particle, xOff, yOff);

    if (deltaMs >= particle[6])
    {
      particle[0] = particle[2];
      particle[1] = particle[3];
      particle[6] = 0;
    }
    else
    {
      particle[0] += particle[4] * deltaMs;
      particle[1] += particle[5] * deltaMs;
      particle[6] -= deltaMs;
    }

    invalidateParticle(particle, xOff, yOff);
    particle[8] = 0;
  }

  public static int getProgress(int[] particle)
  {
    // Elapsed percentage of the total time. The total in slot 7 must be non-zero.
    return 100 - particle[6] * 100 / particle[7];
  }

  /**
   * Mode 0 runs the battle animation in state 10 and the reveal scroll in state 9 and the others.
   * Then, with the shield counter at 0, it turns a resolved human choice into an action. It also
   * runs the hint blink, the move highlights and the marker.
   */
  public void update(int deltaMs)
  {
    switch (mode)
    {
      case 0:
        if (host.peek(0) == 10)
        {
          boolean done = true;

          for (int i = 0; i < 2; i++)
          {
            if (playerSprites[i] != null && playerSprites[i][12] == 1)
            {
              stepParticle(playerSprites[i], deltaMs, 0, 0);
            }
          }

          for (int i = 0; i < 9; i++)
          {
            if (units1[i][12] == 1)
            {
              stepParticle(units1[i], deltaMs, 0, 0);
            }
            if (units0[i][12] == 1)
            {
              stepParticle(units0[i], deltaMs, 0, 0);
            }
            if (shots1[i][12] == 1)
            {
              stepParticle(shots1[i], deltaMs, 0, 0);
            }
            if (shots0[i][12] == 1)
            {
              stepParticle(shots0[i], deltaMs, 0, 0);
            }
            if (bombs1[i][12] == 1)
            {
              stepParticle(bombs1[i], deltaMs, 0, 0);
            }
            if (bombs0[i][12] == 1)
            {
              stepParticle(bombs0[i], deltaMs, 0, 0);
            }
          }

          refillTimer -= deltaMs;

          // Waves keep coming every 500 ms while either side has particles left.
          if (refillTimer <= 0 && remainingSide1 + remainingSide0 > 0)
          {
            // spawn successive waves
            refillTimer = 500;
            spawnWave();
          }

          // The battle ends once every active unit particle has reached 100 %, and the top state
          // becomes 9.
          for (int i = 0; i < 9; i++)
          {
            if (units1[i][12] == 1 && getProgress(units1[i]) < 100)
            {
              done = false;
              break;
            }

            if (units0[i][12] == 1 && getProgress(units0[i]) < 100)
            {
              done = false;
              break;
            }
          }

          if (done)
          {
            host.replaceTop(9);
          }
        }
        else
        {
          if (host.peek(0) == 9)
          {
            // Each reveal half ends when mainView finishes. The second returns to state 5 at
            // normal zoom and recentres on the cursor.
            if (phaseOne && getProgress(mainView) == 100)
            {
              host.replaceTop(10);
              phaseOne = false;
            }
            else if (!phaseOne && getProgress(mainView) == 100)
            {
              host.replaceTop(5);
              phaseOne = true;
              defaultCellSize = baseCellSize;
              centerView(false);
              host.advanceMessage(9);
            }
          }

          stepParticle(auxView, deltaMs, 0, 0);
          stepParticle(mainView, deltaMs, 0, 0);
        }

        if (board.getShieldPoints(player) == 0)
        {
          switch (board.movesMade[player])
          {
            case 1:
              // An illegal pick resets both sides' selection and nothing else happens.
              if (board.resolved[player])
              {
                if (canMove(board.targetRow[player], board.targetCol[player],
                    board.lastRow[player], board.lastCol[player], moveState))
                {
                  board.moveFromX[player] = board.targetRow[player];
                  board.moveFromY[player] = board.targetCol[player];
                  board.moveToX[player] = board.lastRow[player];
                  board.moveToY[player] = board.lastCol[player];

                  // Snapshot before executeAction changes the board, so the reveal can show the
                  // stacks as they were.
                  valueA = (byte) board.moveAmount[player];
                  valueB = board.getCount(board.lastRow[player], board.lastCol[player]);

                  kindA = board.getKind(board.targetRow[player], board.targetCol[player]);
                  kindB = board.getKind(board.lastRow[player], board.lastCol[player]);

                  fromCol = (byte) board.targetRow[player];
                  fromRow = (byte) board.targetCol[player];
                  toCol = (byte) board.lastRow[player];
                  toRow = (byte) board.lastCol[player];

                  host.advanceMessage(8);

                  // checkMove result 1 returns to state 5 and 2 goes to the battle in state 9;
                  // mode 1 leaves the state alone.
                  int attackRes = executeAction(board.movesMade[player], moveState == 1);

                  if (host.mode != 1)
                  {
                    if (attackRes == 1)
                    {
                      host.replaceTop(5);
                      break;
                    }
                    if (attackRes == 2)
                    {
                      host.replaceTop(9);
                    }
                  }
                  break;
                }
                board.resetSides();
              }
              break;

            case 3:
            case 4:
            case 5:
            case 6:
              if (board.resolved[player])
              {
                board.moveFromX[player] = board.targetRow[player];
                board.moveFromY[player] = board.targetCol[player];
                executeAction(board.movesMade[player], false);
              }
              break;

            case 7:
              if (board.resolved[player])
              {
                board.throwFromX[player] = board.targetRow[player];
                board.throwFromY[player] = board.targetCol[player];
                board.hoverCol[player] = board.lastRow[player];
                board.hoverRow[player] = board.lastCol[player];

                int fromX = board.throwFromX[player];
                int fromY = board.throwFromY[player];

                int dropX = board.hoverCol[player];
                int dropY = board.hoverRow[player];

                // thrown onto an enemy cell: drop next to it
                if (board.getOwner(dropX, dropY) == opponent())
                {
                  // The drop goes to the first non-blocked, non-opponent neighbour, scanning x
                  // then y. Without one it stays on the enemy cell.
                  search:
                  for (int ax = dropX - 1; ax <= dropX + 1; ax++)
                  {
                    for (int ay = dropY - 1; ay <= dropY + 1; ay++)
                    {
                      if (!board.isBlocked(ax, ay) && board.getOwner(ax, ay) != opponent())
                      {
                        dropX = ax;
                        dropY = ay;
                        break search;
                      }
                    }
                  }
                }

                board.moveFromX[player] = fromX;
                board.moveFromY[player] = fromY;
                board.moveToX[player] = dropX;
                board.moveToY[player] = dropY;

                executeAction(board.movesMade[player], false);
              }
              break;

            case 8:
            case 9:
              executeAction(board.movesMade[player], false);
              break;

            default:
              break;
          }
        }

        // blink the unit hint
        if ((host.peek(0) == 5 || host.peek(0) == 7) && board.hintTimer > 0)
        {
          // When hintTimer runs out, a hidden hint shows for 3000 ms. A shown hint hides and
          // the counter stays at or below 0, so it remains hidden until moveCursor sets it again.
          board.hintTimer -= deltaMs;
          if (board.hintTimer <= 0)
          {
            if (board.hintShown)
            {
              board.hintShown = false;
              canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
            }
            else
            {
              board.hintShown = true;
              board.hintTimer = 3000;
              canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
            }
          }
        }

        for (int i = 0; i < 2; i++)
        {
          // Once this side has picked, a spent counter restarts at 2000 and phase advances.
          // updateModeState clears the counter after phase passes 1.
          if (player == i && board.lastRow[player] != -1 && board.getHullPoints(i) <= 0)
          {
            board.setHullPoints(i, 2000);
            board.phase++;
          }

          if (board.getHullPoints(i) > 0 || board.destroyed[i] || board.markerX != -1)
          {
            // only repaint the affected cells
            int x1 = getUnitX(i);
            int y1 = getUnitY(i);
            int x2 = getUnitTargetX(i);
            int y2 = getUnitTargetY(i);
            // During a throw only the drop cell repaints. Otherwise the box between source and
            // target repaints, along with the minimap.
            if (board.movesMade[player] >= 7)
            {
              invalidateCell(x1, y1);
            }
            else
            {
              int mX = Math.min(x2, x1);
              int maX = Math.max(x2, x1);
              int mY = Math.min(y2, y1);
              int maY = Math.max(y2, y1);

              for (int x = mX; x <= maX; x++)
              {
                for (int y = mY; y <= maY; y++)
                {
                  invalidateCell(x, y);
                }
              }
            }

            canvas.setClipRect(0, canvas.getHeight() - bottomBarHeight, panelWidth, bottomBarHeight);
            board.destroyed[i] = false;
          }
        }

        // The status strip is 19 pixels high, to the right of the minimap.
        canvas.setClipRect(panelWidth + 1,
            canvas.getHeight() - 19,
            canvas.getWidth() - (panelWidth + 1),
            19);

        if (board.markerX != -1)
        {
          board.markerTimer -= deltaMs;

          // Adding 2000 instead of setting it keeps the pulse in step when a frame overshoots.
          if (board.markerTimer <= 0)
          {
            board.markerTimer += 2000;
          }

          invalidateCell(board.markerX, board.markerY);
        }

        if (pendingSound != -1)
        {
          if (host.soundOn)
          {
            gameCanvas.playTrack(gameResources.getResult(1));
          }
          pendingSound = -1;
        }
        break;

      case 2:
        if (needsRedraw)
        {
          canvas.setClipRect(0, 0, canvas.getWidth(), canvas.getHeight());
          needsRedraw = false;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Runs from endTurn after the board's turn starts. Mode 0 clears both sides' picks. Modes 1 and
   * 2 reset both sides and return to state 5 when this side's destination matches the opponent's
   * pick. In mode 1, a -1 destination does not count as a match, and the destination may also
   * match the host cursor while the top state is 8.
   */
  public void updateModeState()
  {
    switch (mode)
    {
      case 0:
        if (board.phase > 1)
        {
          board.setHullPoints(player, 0);
          board.destroyed[player] = true;
          board.phase = 0;
        }

        for (int i = 0; i < 2; i++)
        {
          board.targetRow[i] = -1;
          board.targetCol[i] = -1;
          board.lastRow[i] = -1;
          board.lastCol[i] = -1;
          board.resolved[i] = false;
        }
        break;

      case 1:
        if (board.moveToX[player] == board.targetRow[opponent()]
            && board.moveToY[player] == board.targetCol[opponent()])
        {
          if (board.moveToX[player] != -1)
          {
            board.resetSides();
            host.replaceTop(5);
          }
          break;
        }
        if (host.peek(0) == 8
            && board.moveToX[player] == host.player.getCursorX()
            && board.moveToY[player] == host.player.getCursorY())
        {
          board.resetSides();
          host.replaceTop(5);
        }
        break;

      case 2:
        if (board.moveToX[player] == board.targetRow[opponent()]
            && board.moveToY[player] == board.targetCol[opponent()])
        {
          board.resetSides();
          host.replaceTop(5);
        }
        break;

      default:
        break;
    }
  }
}
