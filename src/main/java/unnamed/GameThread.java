/*
 * Runs one turn-based tactics session on a grid map. A frame loop reads canvas actions in tick,
 * advances a phase machine in updateState, and draws the map, the units and a full-screen combat
 * scene through the static paint methods. Most map data is static and shared between the game
 * thread and the painting calls: terrain, units, the visibility and move masks, the prevCell
 * predecessor array filled by computeMoveCosts, and the camera. A level script of trigger and
 * command word pairs drives spawning, gold, relations, and winning or losing; processScript and
 * the run*Script methods fire its entries and clear their triggers. Player 0, and from level 9
 * every player, acts through the cursor, while aiMove picks cells with findBestMove, walks to them
 * with moveUnitAlongPath and attacks with playUnitTurn. loadLevel must run before any other map
 * call, because it allocates every grid.
 */
package unnamed;

import game.PMMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameThread extends Thread {
	/**
	 * Direction i moves by (rowDeltas[i], colDeltas[i]): 0 right, 1 up, 2 left, 3 down, with rows
	 * growing downward on screen. tick uses action codes 0-3 directly as these indices, and every
	 * neighbour search tries directions in this order.
	 */
	public static final int[] colDeltas = { 1, 0, -1, 0 };
	public static final int[] rowDeltas = { 0, -1, 0, 1 };
	private static Random random = new Random(System.currentTimeMillis());
	private long lastFrameTime;
	private static Popup messageBox = new Popup();
	private static Popup infoPanel = new Popup();
	private static Popup statusPanel = new Popup();
	private static Popup actionPanel = new Popup();
	/**
	 * One gold total per player 0-3; gold.length is the player count of 4 used by runAiTurn below
	 * level 9 and by updateState.
	 */
	private int[] gold = new int[4];
	/**
	 * Even indices hold trigger or condition words and the following odd index holds the command
	 * they fire; firing sets the trigger word to 0, so each entry fires once.
	 */
	private int[] script;
	/**
	 * relations[a][b] == 1 means player a treats b's units as hostile; loadLevel sets every pair
	 * to 1 except a player with itself.
	 */
	private int[][] relations;
	private int turn;
	private int currentPlayer;
	private int levelIndex;
	/**
	 * Both flags are set by script commands and polled by run after each updateState, which then
	 * moves on to the next level or restarts this one.
	 */
	private boolean levelWon;
	private boolean gameOver;
	private static int[][] overlays = null;
	private static int[][] terrain = null;
	private static Sprite[][] units = null;
	/**
	 * Holds the selected unit's move costs after floodMoveRange, or a 0/1 attack circle after
	 * scanAttackRange or playUnitTurn; paintUnits reads it to highlight cells in states 1 and 6.
	 */
	private static int[][] moveMask = null;
	/**
	 * A cell is drawn only where this is 1; updateVision and revealAround set it.
	 */
	private static int[][] visibleMask = null;
	/**
	 * Predecessor of each flat cell row * width + col along the cheapest path from the last
	 * computeMoveCosts start, or -1 for the start and for unreached cells; moveUnitAlongPath and
	 * paintPath walk it backwards.
	 */
	private static int[] prevCell = null;
	/**
	 * Pixel centre of the selected cell; toViewX and toViewY scroll the map around it.
	 */
	public static int cameraX;
	public static int cameraY;
	private static int selRow;
	private static int selCol;
	/**
	 * Cell the moving or attacking unit started from; paintPath stops there and updateState moves
	 * from it.
	 */
	private static int prevRow;
	private static int prevCol;
	/**
	 * Image index of the cursor; -1 hides it while a unit walks.
	 */
	private static int cursorImage;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	/**
	 * The view starts at 128 by 96 at (0, 16); startLevel widens it to the full 176 by 208 screen.
	 */
	private static int viewWidth = 128;
	private static int viewHeight = 96;
	private static int viewX = 0;
	private static int viewY = 16;
	private static GameScreen canvas = null;
	public int level = 0;
	public boolean soundOn = true;
	private MainMenu callback = null;
	private PMMidlet midlet = null;
	private boolean running = true;
	/**
	 * Step of updateState's machine: 1 run scripts and hand over input, 2 move the chosen unit, 3
	 * resolve an attack, 4 return to 1.
	 */
	private int phase;
	private static int listX = ResourceManager.unitWidth;
	private static int listOffset = ResourceManager.unitHeight;
	private static int listStep = ResourceManager.unitSize;
	private static int listRowGap = ResourceManager.unitRadius;
	/**
	 * While true, paint draws only the combat scene.
	 */
	private static boolean animating;
	private static int topTile;
	private static int bottomTile;
	private static int leftTeam;
	private static int rightTeam;
	private static AnimatedSprite[] leftSprites;
	private static AnimatedSprite[] rightSprites;
	private static int leftDamage;
	private static int leftBonus;
	private static int rightDamage;
	private static int rightBonus;
	private static AnimatedSprite[] flyingSprites;
	/**
	 * Sentinel for unreachable steps; it is larger than the 10000 limit findBestMove passes, so
	 * such cells never enter a reach grid.
	 */
	private int infiniteCost = 20000;
	/**
	 * Step cost per terrain class of the unit being searched; computeMoveCosts sets it before
	 * stepCost reads it.
	 */
	private int[] costTable;
	/**
	 * Four script variables changed by commands 9-11 and tested by conditions 7 and 9.
	 */
	private int[] varRegs = new int[4];
	/**
	 * Id handed to the next script-spawned unit; loadLevel resets it to 1.
	 */
	private int nextUnitId = 1;
	private static int savedClipHeight;
	private static int savedClipWidth;
	private static int savedClipX;
	private static int savedClipY;
	/**
	 * Input and paint mode: 1 choosing a move target, 2 free cursor, 3 or 4 after a confirm or
	 * cancel, when updateState takes over, 5 waiting for any action, 6 choosing an attack target,
	 * 7 a unit walk in progress.
	 */
	public static int state = 2;

	/**
	 * Only stores the collaborators; no map exists until run calls startLevel.
	 */
	public GameThread(PMMidlet midlet, MainMenu callback, GameScreen screen) {
		this.callback = callback;
		this.midlet = midlet;
		canvas = screen;
		running = true;
		gameOver = false;
	}

	/**
	 * Loads the level and resets turn, visibility and cursor for a fresh start; nextLevel and
	 * retryLevel also call it.
	 */
	private void startLevel(int levelNumber) {
		lastFrameTime = System.currentTimeMillis();
		state = 3;
		loadLevel(levelNumber);
		viewWidth = 176;
		viewHeight = 208;
		viewX = 0;
		viewY = 0;
		levelWon = false;
		gameOver = false;
		// Reset after loading, so updateState begins at phase 1 with player 0 and runs the level
		// script once before the cursor is handed over.
		resetTurnState();
		// Visibility is built from player 0's units, which the level's start commands have just
		// spawned.
		updateVision(0);
		focusPlayerUnit(0);
		repaintCanvas();
	}

	/**
	 * The outer loop keeps the thread alive while paused: with running false it only yields until
	 * resumeGame sets running back to true.
	 */
	public final void run() {
		try {
			startLevel(level);
			Thread.yield();

			while (true) {
				Thread.yield();

				while (running) {
					long now;
					// tick runs at most once every 30 ms, while updateState and the level checks
					// run on every pass.
					if ((now = System.currentTimeMillis())
							- lastFrameTime >= 30L) {
						tick();
						lastFrameTime = now;
					}

					if (running) {
						updateState();
						if (levelWon) {
							nextLevel();
						}

						if (gameOver) {
							retryLevel();
						}

						Thread.yield();
						// Pauses the MIDlet as soon as the canvas is no longer shown.
						if (!canvas.isShown()) {
							midlet.pauseApp();
						}
					}
				}
			}
		} catch (Exception exception) {
			// An exception ends the thread; resumeGame starts it again only when isAlive reports
			// false.
			exception.printStackTrace();
		}
	}

	/**
	 * Ends the human turn and plays the other players in order until input goes back to a person.
	 * Each pass finishes the previous player, advances currentPlayer, pays income, then either
	 * returns to input or runs scripts and aiMove for that player.
	 */
	private void runAiTurn() {
		int playerCount = gold.length;
		// From level 9 only players 0 and 1 take turns.
		if (level >= 9) {
			playerCount = 2;
		}

		phase = 1;

		while (true) {
			// Units of the player whose turn is ending get ready set to true again.
			resetPlayerUnits(currentPlayer);
			currentPlayer = (currentPlayer + 1) % playerCount;
			// Wrapping back to player 0 starts a new turn, so with four players the order is 0, 1,
			// 2, 3, then turn + 1.
			if (currentPlayer == 0) {
				++turn;
				phase = 1;
				state = 3;
			}

			// Income is paid from turn 2 on; no player collects during turn 1.
			if (turn > 1) {
				collectIncome(currentPlayer);
			}

			// Player 0, or any player from level 9, gets the cursor; a player with no unit left
			// loses, and the level restarts after message 1003 or 1004.
			if (currentPlayer == 0 || level >= 9) {
				if (!focusPlayerUnit(currentPlayer)) {
					if (currentPlayer == 0) {
						showMessage(1003);
					} else {
						showMessage(1004);
					}

					retryLevel();
					return;
				}

				phase = 1;
				state = 3;
				return;
			}

			// Scripts run before the AI player's units act, and the loop then continues with the
			// next player.
			processScript();
			aiMove();
		}
	}

	/**
	 * Scans the grid row by row and lets each active unit of currentPlayer choose a cell, walk
	 * there and attack from it.
	 */
	private void aiMove() {
		int width = units[0].length;

		for (int row = 0; row < units.length; ++row) {
			for (int col = 0; col < units[0].length; ++col) {
				Sprite unit;
				if ((unit = units[row][col]) != null
						&& unit.owner == currentPlayer && unit.isActive()) {
					// An exception from one unit is printed and the scan goes on with the next
					// cell.
					try {
						int bestCell;
						if ((bestCell = findBestMove(unit, row, col)) == -1) {
							// With no cell to move to, the unit fires from where it stands.
							bestCell = row * width + col;
						}

						moveUnitAlongPath(row, col, bestCell / width,
								bestCell % width);
						playUnitTurn(bestCell / width,
								bestCell % width);
						// ready is cleared once the unit has acted and set again by
						// resetPlayerUnits at the end of its owner's turn.
						unit.ready = false;
						// Stops as soon as a script or combat has ended the level.
						if (gameOver || levelWon) {
							return;
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Returns the chosen destination as a flat index row * width + col, or -1. Every branch ends
	 * by flooding the unit's own move range, so prevCell holds paths from the unit's cell when
	 * moveUnitAlongPath later walks to the result.
	 */
	private int findBestMove(Sprite unit, int row, int col) {
		int[][] reach = new int[units.length][];

		int c;
		for (c = 0; c < reach.length; ++c) {
			reach[c] = new int[units[0].length];

			for (int j = 0; j < reach[0].length; ++j) {
				reach[c][j] = 0;
			}
		}

		// Mode 2 guards a circle around targetRow and targetCol: a unit outside it heads for the
		// reachable cell costing least from the circle's centre, a unit inside looks for a free
		// cell next to a hostile unit inside the circle, or else a random reachable cell.
		if (unit.mode == 2) {
			markVisibleCircle(reach, unit.targetRow, unit.targetCol, unit.size);
			if (reach[row][col] == 0) {
				// The first search measures cost from the circle centre; the flood that follows
				// overwrites prevCell with paths from the unit, so it must come second.
				computeMoveCosts(unit.targetRow, unit.targetCol, row, col, reach,
						10000, unit.getMoveCosts());
				floodMoveRange(row, col);
				keepNearestMove(reach, moveMask);
				return pickRandomFreeCell(reach);
			} else {
				floodMoveRange(row, col);

				// The first hostile unit in row-major order wins, and its neighbours are tried
				// right, up, left, down.
				for (c = 0; c < reach.length; ++c) {
					for (int j = 0; j < reach[0].length; ++j) {
						if (reach[c][j] != 0 && units[c][j] != null
								&& relations[unit.owner][units[c][j].owner] == 1) {
							for (int dir = 0; dir < colDeltas.length; ++dir) {
								int nextRow = c + rowDeltas[dir];
								int nextCol = j + colDeltas[dir];
								if (!isOutOfBounds(nextRow, nextCol)
										&& reach[nextRow][nextCol] != 0
										&& moveMask[nextRow][nextCol] != 0
										&& units[nextRow][nextCol] == null) {
									return nextRow * units[0].length + nextCol;
								}
							}
						}
					}
				}

				// Keeps only cells both inside the circle and within move range.
				intersectMask(reach, moveMask);
				return pickRandomFreeCell(reach);
			}
		} else {
			int target;
			// Other modes chase the unit whose id is targetId and give up when it is gone.
			if ((target = indexOfUnit(findUnitById(unit.targetId))) == -1) {
				return -1;
			} else {
				// Costs are measured from the target's cell, so keepNearestMove keeps the
				// reachable cells closest to it.
				computeMoveCosts(target / reach[0].length, target % reach[0].length,
						row, col, reach, 10000, unit
								.getMoveCosts());
				floodMoveRange(row, col);
				keepNearestMove(reach, moveMask);
				return pickRandomFreeCell(reach);
			}
		}
	}

	/**
	 * Attacks from the unit's current cell: the first hostile unit inside a circle whose radius is
	 * stat 15 in tenths of a cell.
	 */
	private void playUnitTurn(int row, int col) {
		Sprite unit = units[row][col];
		int width = units[0].length;
		if (unit == null) {
			return;
		} else {
			// The move costs are cleared first, so only the attack circle is left in the mask.
			intersectMask(moveMask, new int[units.length][width]);
			markVisibleCircle(moveMask, row, col, unit.getStat(15));
			int targetId;
			// Mode 1 units attack only the unit they follow; other modes accept any hostile unit.
			if (unit.mode == 1) {
				targetId = unit.targetId;
			} else {
				targetId = 0;
			}

			int target;
			if ((target = findAttackTarget(moveMask, unit.owner,
					targetId)) == -1) {
				return;
			} else {
				boolean showScene;
				// The scene is shown only when the target belongs to player 0.
				if (units[target / width][target % width].owner == 0) {
					showScene = true;
				} else {
					showScene = false;
				}

				resolveCombatAt(row, col, target / width, target % width,
						showScene);
			}
		}
	}

	/**
	 * targetId 0 accepts any hostile unit in reach; otherwise the unit's id must equal it, the
	 * same field findUnitById compares.
	 */
	private int findAttackTarget(int[][] reach, int owner, int targetId) {
		// The first match in row-major order wins; the result is a flat index, or -1 when nothing
		// qualifies.
		for (int r = 0; r < units.length; ++r) {
			for (int c = 0; c < units[0].length; ++c) {
				if (reach[r][c] != 0 && units[r][c] != null
						&& relations[owner][units[r][c].owner] == 1
						&& (targetId != 0 && units[r][c].id == targetId || targetId == 0)) {
					return r * units[0].length + c;
				}
			}
		}

		return -1;
	}

	/**
	 * Cuts reach down to cells also set in mask, then keeps only the cells with the smallest
	 * remaining cost. For costs 7, 5 and 5 both 5s stay and the 7 becomes 0; if nothing remains,
	 * bestCost is -1 and every cell is 0.
	 */
	private void keepNearestMove(int[][] reach, int[][] mask) {
		int bestRow = -1;
		int bestCol = -1;
		intersectMask(reach, mask);

		for (int r = 0; r < reach.length; ++r) {
			for (int c = 0; c < reach[0].length; ++c) {
				if (bestRow == -1 && reach[r][c] != 0) {
					bestRow = r;
					bestCol = c;
				} else if (reach[r][c] != 0
						&& reach[r][c] < reach[bestRow][bestCol]) {
					bestRow = r;
					bestCol = c;
				}
			}
		}

		int bestCost;
		if (bestRow == -1) {
			bestCost = -1;
		} else {
			bestCost = reach[bestRow][bestCol];
		}

		for (int r = 0; r < reach.length; ++r) {
			for (int c = 0; c < reach[0].length; ++c) {
				if (reach[r][c] != bestCost) {
					reach[r][c] = 0;
				}
			}
		}

	}

	/**
	 * Clears a wherever either grid is 0; a keeps its own values elsewhere and b is left
	 * unchanged.
	 */
	private void intersectMask(int[][] a, int[][] b) {
		for (int r = 0; r < a.length; ++r) {
			for (int c = 0; c < a[0].length; ++c) {
				if (a[r][c] == 0 || b[r][c] == 0) {
					a[r][c] = 0;
				}
			}
		}

	}

	/**
	 * Returns a random flat index among nonzero cells with no unit on them, or -1 when there are
	 * none.
	 */
	private int pickRandomFreeCell(int[][] reach) {
		int[] freeCells = new int[reach.length * reach[0].length];
		int count = 0;

		for (int r = 0; r < reach.length; ++r) {
			for (int c = 0; c < reach[0].length; ++c) {
				if (reach[r][c] != 0 && units[r][c] == null) {
					freeCells[count] = r * reach[0].length + c;
					++count;
				}
			}
		}

		if (count == 0) {
			return -1;
		} else {
			return freeCells[randomRange(0, count)];
		}
	}

	/**
	 * Sets ready on every unit of the player, including units that did not act.
	 */
	private void resetPlayerUnits(int player) {
		for (int r = 0; r < units.length; ++r) {
			for (int c = 0; c < units[0].length; ++c) {
				if (units[r][c] != null && units[r][c].owner == player) {
					units[r][c].ready = true;
				}
			}
		}

	}

	/**
	 * Adds stat 12 of each of the player's units to that player's gold.
	 */
	private void collectIncome(int player) {
		for (int r = 0; r < units.length; ++r) {
			for (int c = 0; c < units[0].length; ++c) {
				Sprite unit;
				if ((unit = units[r][c]) != null && unit.owner == player) {
					gold[player] += unit.getStat(12);
				}
			}
		}

	}

	/**
	 * Advances the human turn one phase per call, and only while tick has left state 3 or 4. Phase
	 * 1 runs scripts and returns to the free cursor; phase 2 moves the unit chosen in state 1 and
	 * checks for targets; phase 3 resolves the attack; phase 4 loops back.
	 */
	private void updateState() {
		if (state != 3 && state != 4) {
			return;
		}

		switch (phase) {
		case 1:
			processScript();
			phase = 2;
			state = 2;
			cursorImage = 48;
			return;
		case 2:
			// State 4 means the move was cancelled; phase 1 then returns to the free cursor.
			if (state == 4) {
				phase = 1;
				repaintCanvas();
				return;
			}

			// A unit that only fires arrives with prevRow equal to selRow and prevCol equal to
			// selCol, so the walk is empty and it stays put.
			moveUnitAlongPath(prevRow, prevCol, selRow, selCol);
			prevRow = selRow;
			prevCol = selCol;
			// The cell is empty when the unit died on a path cell; then no attack is offered.
			if (units[selRow][selCol] == null) {
				phase = 4;
			} else if (scanAttackRange(moveMask, selRow, selCol)) {
				state = 6;
				phase = 3;
			} else {
				phase = 4;
			}

			repaintCanvas();
			return;
		case 3:
			// State 3 comes from confirming a hostile target in state 6, state 4 from cancelling;
			// only the first fights.
			if (state == 3) {
				resolveCombatAt(prevRow, prevCol, selRow, selCol, true);
			}

			phase = 4;
			return;
		case 4:
			phase = 1;
			return;
		case 5:
			currentPlayer = (currentPlayer + 1) % gold.length;
			if (currentPlayer == 0) {
				++turn;
			}
		default:

		}
	}

	/**
	 * Puts the game at phase 1 of turn 1 with player 0 to act.
	 */
	private void resetTurnState() {
		phase = 1;
		state = 3;
		currentPlayer = 0;
		turn = 1;
	}

	/**
	 * Range is tenths of a cell; range 25 gives 55 pixels, 2.5 cells; the shared +22 offset
	 * cancels out in the distance test.
	 */
	private boolean scanAttackRange(int[][] mask, int row, int col) {
		// Every mask cell is overwritten with 1 inside the circle or 0 outside, and found is set
		// only for hostile units whose type is not 28.
		boolean found = false;
		int centerX = 22 * col + 22;
		int centerY = 22 * row + 22;

		try {
			int owner = units[row][col].owner;
			int range = 22 * units[row][col].getAttackRange() / 10;

			for (int r = 0; r < mask.length; ++r) {
				for (int c = 0; c < mask[0].length; ++c) {
					if (inCircle(centerX, centerY, range, 22 * c + 22, 22 * r + 22, 0)) {
						mask[r][c] = 1;
						if (units[r][c] != null
								&& units[r][c].owner != owner
								&& relations[owner][units[r][c].owner] == 1
								&& units[r][c].type != 28) {
							found = true;
						}
					} else {
						mask[r][c] = 0;
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return found;
	}

	/**
	 * Writes the selected unit's move costs and paths into moveMask and prevCell by way of
	 * floodMoveRange; tick passes moveMask itself.
	 */
	private void markMoveRange(int[][] mask, int row, int col) {
		floodMoveRange(row, col);
	}

	/**
	 * Walks a unit cell by cell along the prevCell chain from the last search, which must have
	 * started at its start cell. The unit is lifted off its start cell first, so paintUnits does
	 * not also draw it there during the walk; it is placed only on the last cell reached.
	 */
	private void moveUnitAlongPath(int fromRow, int fromCol, int toRow, int toCol) {
		Sprite unit = units[fromRow][fromCol];
		int savedCursor = cursorImage;
		cursorImage = -1;
		units[fromRow][fromCol] = null;
		int width = units[0].length;
		int[] path = new int[units[0].length * units.length];
		int pathLen = 0;
		int r = toRow;
		int c = toCol;

		int cell = r * width + c;

		// Walk the predecessor chain back from the destination to the start
		while (r != fromRow || c != fromCol) {
			path[pathLen++] = cell;
			cell = prevCell[cell];
			r = cell / width;
			c = cell % width;
		}

		path[pathLen++] = cell;

		// State 7 makes paint draw the sliding sprite and hides nothing else; the state is set
		// back to 3 once the walk ends.
		state = 7;
		// path[0] is the destination and path[pathLen - 1] the start, so stepping down from
		// pathLen - 2 replays the walk forward.
		for (int step = pathLen - 2; step >= 0; --step) {
			int stepFromRow = path[step + 1] / width;
			int stepFromCol = path[step + 1] % width;
			toRow = path[step] / width;
			toCol = path[step] % width;

			// Only steps that start on a visible cell are animated; hidden moves happen instantly.
			if (visibleMask[stepFromRow][stepFromCol] == 1) {
				EffectManager.getInstance().slideSprite(stepFromRow, stepFromCol, toRow, toCol, unit, this);
			}

			// Player 0's units uncover the map on each cell they enter.
			if (unit.owner == 0) {
				revealAround(toRow, toCol, unit);
			}

			// Area triggers fire on each cell entered, not only on the destination.
			runAreaScript(toRow, toCol, 1);
			// A hostile unit of type 28 on a path cell fights the walker; if the walker dies it is
			// not placed anywhere.
			if (resolveCollision(unit, toRow, toCol)) {
				unit = null;
				break;
			}
		}

		// ready is cleared so the unit cannot be chosen again this turn.
		units[toRow][toCol] = unit;
		if (unit != null) {
			unit.ready = false;
		}

		state = 3;
		cursorImage = savedCursor;
	}

	/**
	 * Fights a hostile type 28 unit standing on the given path cell, with both sides using that
	 * cell's terrain. Each loser pays its stat 6 to the other side's gold and fires its death
	 * triggers; returns true only when the walker died.
	 */
	private boolean resolveCollision(Sprite unit, int row, int col) {
		Sprite other;
		if ((other = units[row][col]) != null && other.type == 28
				&& other.owner != unit.owner
				&& relations[unit.owner][other.owner] == 1) {
			boolean showScene;
			if (unit.owner == 0 || other.owner == 0) {
				showScene = true;
			} else {
				showScene = false;
			}

			resolveCombat(unit, other, showScene, terrain[row][col], terrain[row][col]);
			if (other.strength <= 0) {
				units[row][col] = null;
				gold[unit.owner] += other.getStat(6);
				runDeathScript(other.id);
			}

			if (unit.strength <= 0) {
				gold[other.owner] += unit.getStat(6);
				runDeathScript(unit.id);
				return true;
			}
		}

		return false;
	}

	/**
	 * Both rolls are computed before either is applied, so attacker and defender hit each other at
	 * once; strength is reduced as hit points and a unit at 0 or below is removed by the caller.
	 */
	private void resolveCombat(Sprite attacker, Sprite defender, boolean showScene, int attackerTerrain, int defenderTerrain) {
		int attackRoll = randomRange(attacker.getStat(0), attacker.getStat(1));
		int attackerOffset = 0;
		int defendRoll = randomRange(defender.getStat(0), defender.getStat(1));
		int defenderOffset = 0;
		// Terrain matching stat 3 adds half the roll, and terrain matching stat 9 takes half away:
		// a roll of 10 on matching stat 3 terrain gives an offset of 5 and a hit of 15.
		if (isBonusTerrain(attackerTerrain, attacker.getStat(3))) {
			attackerOffset = attackRoll / 2;
		} else if (isBonusTerrain(attackerTerrain, attacker.getStat(9))) {
			attackerOffset = -attackRoll / 2;
		}

		if (isBonusTerrain(defenderTerrain, defender.getStat(3))) {
			defenderOffset = defendRoll / 2;
		} else if (isBonusTerrain(defenderTerrain, defender.getStat(9))) {
			defenderOffset = -defendRoll / 2;
		}

		// A match on stat 10 raises the opponent's offset while a match on stat 11 raises the
		// unit's own, each by a full roll. Both hold unit numbers 1-21, which are type - 16 + 1.
		if (attacker.getStat(10) == defender.type - 16 + 1) {
			defenderOffset += defendRoll;
		}

		if (defender.getStat(10) == attacker.type - 16 + 1) {
			attackerOffset += attackRoll;
		}

		if (attacker.getStat(11) == defender.type - 16 + 1) {
			attackerOffset += attackRoll;
		}

		if (defender.getStat(11) == attacker.type - 16 + 1) {
			defenderOffset += defendRoll;
		}

		// A unit below half of stat 2 loses half its roll, so roll 8 at strength 40 of 100 adds -4.
		if (attacker.strength < attacker.getStat(2) / 2) {
			attackerOffset -= attackRoll / 2;
		}

		if (defender.strength < defender.getStat(2) / 2) {
			defenderOffset -= defendRoll / 2;
		}

		// A hit never goes below 0: a roll of 4 with offset -6 becomes a roll of 6, so roll plus
		// offset is 0.
		if (attackRoll + attackerOffset < 0) {
			attackRoll = -attackerOffset;
		}

		if (defendRoll + defenderOffset < 0) {
			defendRoll = -defenderOffset;
		}

		// playCombatScene runs before strength is reduced, so it subtracts the recorded damage itself
		// to work out the survivors.
		if (showScene) {
			topTile = attackerTerrain;
			bottomTile = defenderTerrain;
			leftDamage = attackRoll;
			leftBonus = attackerOffset;
			rightDamage = defendRoll;
			rightBonus = defenderOffset;
			leftTeam = attacker.owner;
			rightTeam = defender.owner;
			playCombatScene(attacker, defender);
		}

		defender.strength -= attackRoll + attackerOffset;
		attacker.strength -= defendRoll + defenderOffset;
	}

	/**
	 * Runs a combat between two grid cells and clears the loser's cell. The defender is checked
	 * first; each dead unit pays its stat 6 to the other side and fires its death triggers.
	 */
	private void resolveCombatAt(int fromRow, int fromCol, int toRow, int toCol, boolean showScene) {
		Sprite attacker = units[fromRow][fromCol];
		Sprite defender = units[toRow][toCol];
		resolveCombat(attacker, defender, showScene, terrain[fromRow][fromCol],
				terrain[toRow][toCol]);
		if (defender.strength <= 0) {
			units[toRow][toCol] = null;
			gold[attacker.owner] += defender.getStat(6);
			repaintCanvas();
			runDeathScript(defender.id);
		}

		if (attacker.strength <= 0) {
			units[fromRow][fromCol] = null;
			gold[defender.owner] += attacker.getStat(6);
			repaintCanvas();
			runDeathScript(attacker.id);
		}

	}

	private void playCombatScene(Sprite attacker, Sprite defender) {
		// Figures shown are tenths of full strength; strength 45 of stat 2 = 100 gives 4, and at most
		// 10 fit the 2 by 5 layout.
		int attackerCount = 10 * attacker.strength / attacker.getStat(2);
		System.out.println("1. " + attackerCount);
		int defenderCount = 10 * defender.strength / defender.getStat(2);
		System.out.println("2. " + defenderCount);

		leftSprites = new AnimatedSprite[attackerCount];
		rightSprites = new AnimatedSprite[defenderCount];

		// Attackers fill two rows of five above the centre line, and defenders fill two rows below
		// it.
		for (int row = 0; row < 2; ++row) {
			for (int col = 0; col < 5; ++col) {
				if (attackerCount > row * 5 + col) {
					leftSprites[row * 5 + col] = new AnimatedSprite(listX + col * listStep, canvas.getHeight() / 2 - listOffset - listStep * row, attacker.type, 0);
				}

				if (defenderCount > row * 5 + col) {
					rightSprites[row * 5 + col] = new AnimatedSprite(listX + col * listStep, canvas.getHeight() / 2 + listOffset + row * listStep, defender.type, 0);
				}
			}
		}

		// Each damage point becomes one flying particle: the attacker's hits land in the lower,
		// defending half and the defender's in the upper half.
		EffectManager.getInstance().startShake(2500L);
		int leftTotal = leftDamage + leftBonus;
		System.out.println("1.2. " + leftTotal);
		int rightTotal = rightDamage + rightBonus;
		System.out.println("2.2. " + rightTotal);
		flyingSprites = new AnimatedSprite[leftTotal + rightTotal];

		for (int i = 0; i < leftTotal; ++i) {
			flyingSprites[i] = new AnimatedSprite(randomRange(10, canvas.getWidth() - 10), randomRange(canvas.getHeight() / 2, canvas.getHeight() - 10), 50, randomRange(0, 2));
			EffectManager.getInstance().addParticle(flyingSprites[i], 180);
		}

		for (int i = leftTotal; i < leftTotal + rightTotal; ++i) {
			flyingSprites[i] = new AnimatedSprite(randomRange(10, canvas.getWidth() - 10), randomRange(0, canvas.getHeight() / 2 - 10), 50, randomRange(0, 2));
			EffectManager.getInstance().addParticle(flyingSprites[i], 180);
		}

		animating = true;
		long startTime = System.currentTimeMillis();

		// Blocks the game thread for 3 seconds while the effects play; tick is not called
		// meanwhile.
		while (System.currentTimeMillis() - startTime < 3000L) {
			EffectManager.getInstance().update();
			repaintCanvas();
			Thread.yield();
		}

		EffectManager.getInstance().clearParticles();
		flyingSprites = null;
		EffectManager.getInstance().stopShake();
		// The number of figures left after the hit; figures are retired from the front of the array
		// until that many remain.
		int leftRemaining = 10 * (attacker.strength - rightDamage - rightBonus) / attacker.getStat(2);
		int rightRemaining = 10 * (defender.strength - leftDamage - leftBonus) / defender.getStat(2);
		if (leftRemaining < 0) {
			leftRemaining = 0;
		}

		if (rightRemaining < 0) {
			rightRemaining = 0;
		}

		int i;
		// Figures are retired from the front of each array, so the ones at the end stay on screen.
		for (i = 0; i < leftSprites.length - leftRemaining; ++i) {
			leftSprites[i].setAnimation(50);
			EffectManager.getInstance().addParticle(leftSprites[i], 180);
		}

		for (i = 0; i < rightSprites.length - rightRemaining; ++i) {
			rightSprites[i].setAnimation(50);
			EffectManager.getInstance().addParticle(rightSprites[i], 180);
		}

		long settleStart = System.currentTimeMillis();

		while (System.currentTimeMillis() - settleStart < 3000L) {
			EffectManager.getInstance().update();
			repaintCanvas();
			Thread.yield();
		}

		for (i = 0; i < leftSprites.length - leftRemaining; ++i) {
			leftSprites[i] = null;
		}

		for (i = 0; i < rightSprites.length - rightRemaining; ++i) {
			rightSprites[i] = null;
		}

		repaintCanvas();

		// After the scene the game waits for any action and clears it before the map comes back.
		while (canvas.action == -1) {
			Thread.yield();
		}

		canvas.clearAction();
		animating = false;
		repaintCanvas();
	}

	/**
	 * kind 0 matches terrain 0-2, kind 5 matches 5-7, and kind 3 matches 3-4 or 80-81; any other
	 * kind never matches.
	 */
	private boolean isBonusTerrain(int value, int kind) {
		if (kind == 0 && value >= kind && value <= 2) {
			return true;
		} else if (kind == 5 && value >= kind && value <= 7) {
			return true;
		} else {
			return kind == 3 && (value >= kind && value <= 4 || value >= 80 && value <= 81);
		}
	}

	/**
	 * Returns a value in [low, high), or 0 when the bounds are equal: randomRange(0, 3) gives 0, 1
	 * or 2.
	 */
	private int randomRange(int low, int high) {
		if (low == high) {
			return 0;
		} else {
			return Math.abs(random.nextInt()) % (high - low) + low;
		}
	}

	/**
	 * Searches from the unit's own cell with no target, limited by stat 14, and writes the costs
	 * into moveMask.
	 */
	private void floodMoveRange(int row, int col) {
		int range = units[row][col].getStat(14);
		computeMoveCosts(row, col, -1, -1, moveMask, range, units[row][col].getMoveCosts());
	}

	// Shortest-path search over the grid; ties between equally cheap cells are broken randomly
	private void computeMoveCosts(int startRow, int startCol, int targetRow, int targetCol, int[][] reach, int maxCost, int[] costTable) {
		this.costTable = costTable;
		boolean[] visited = new boolean[prevCell.length];
		// Without a target the search is open-ended, and stepCost then treats other players' units
		// as walls.
		boolean openEnded = true;
		if (targetRow != -1) {
			openEnded = false;
		}

		int[] cost = new int[prevCell.length];
		int width = units[0].length;

		int k;
		for (k = 0; k < prevCell.length; ++k) {
			visited[k] = false;
			cost[k] = infiniteCost;
			prevCell[k] = -1;
		}

		// The start cell costs 0, so after the final copy it reads as 0 like an unreached cell,
		// and callers never pick it as a move.
		k = startRow * width + startCol;
		visited[k] = true;
		cost[k] = 0;

		int bestCost;
		do {
			// Relaxes every cell from the newly visited cell k; stepCost returns infiniteCost
			// except for the four neighbours, so only those change.
			for (int n = 0; n < prevCell.length; ++n) {
				int step = stepCost(k, n, openEnded);
				if (!visited[n] && cost[n] > cost[k] + step) {
					cost[n] = cost[k] + step;
					prevCell[n] = k;
				}
			}

			// Collects all unvisited cells of the lowest cost and picks one at random, which gives
			// the random tie break.
			bestCost = infiniteCost;
			int[] candidates = new int[prevCell.length];
			int candidateCount = 0;

			for (int m = 0; m < prevCell.length; ++m) {
				if (!visited[m]) {
					if (bestCost == cost[m]) {
						candidates[candidateCount++] = m;
					} else if (bestCost > cost[m]) {
						k = m;
						bestCost = cost[m];
						candidateCount = 0;
						candidates[candidateCount++] = m;
					}
				}
			}

			if (candidateCount != 0) {
				k = candidates[randomRange(0, candidateCount)];
			}

			visited[k] = true;
		} while ((targetRow == -1 || !visited[targetRow * width
				+ targetCol])
				&& bestCost != infiniteCost && cost[k] <= maxCost);

		// Cells outside the limit are zeroed and lose their predecessor, so prevCell chains only
		// lead through reported cells.
		for (int r = 0; r < reach.length; ++r) {
			for (int c = 0; c < reach[0].length; ++c) {
				if (visited[r * width + c]
						&& cost[r * width + c] <= maxCost) {
					reach[r][c] = cost[r * width + c];
				} else {
					reach[r][c] = 0;
					prevCell[r * width + c] = -1;
				}
			}
		}

	}

	/**
	 * Cost of one step from fromCell to toCell, read from costTable by the destination's terrain;
	 * cells that are not orthogonal neighbours cost infiniteCost.
	 */
	private int stepCost(int fromCell, int toCell, boolean openEnded) {
		int width = units[0].length;
		int fromRow = fromCell / width;
		int fromCol = fromCell % width;
		int toRow = toCell / width;
		int toCol = toCell % width;

		for (int dir = 0; dir < colDeltas.length; ++dir) {
			if (fromRow + rowDeltas[dir] == toRow
					&& fromCol + colDeltas[dir] == toCol) {
				int terrainType;
				// Terrain 80 and 81 use costTable slots 8 and 9.
				if ((terrainType = terrain[toRow][toCol]) == 80) {
					terrainType = 8;
				} else if (terrainType == 81) {
					terrainType = 9;
				}

				// On open-ended searches a unit blocks unless it has type 28 or belongs to
				// currentPlayer, even when the searching unit belongs to someone else.
				if (units[toRow][toCol] != null && openEnded
						&& units[toRow][toCol].type != 28
						&& units[toRow][toCol].owner != currentPlayer) {
					return infiniteCost;
				}

				return costTable[terrainType];
			}
		}

		return infiniteCost;
	}

	/**
	 * Rebuilds visibleMask for one player: a level flag of 1 shows the whole map, any other value
	 * hides every cell until the player's units reveal their surroundings.
	 */
	private void updateVision(int player) {
		for (int r = 0; r < units.length; ++r) {
			for (int c = 0; c < units[0].length; ++c) {
				visibleMask[r][c] = ResourceManager.flags[levelIndex];
			}
		}

		for (int r = 0; r < units.length; ++r) {
			for (int c = 0; c < units[0].length; ++c) {
				if (units[r][c] != null && units[r][c].owner == player) {
					revealAround(r, c, units[r][c]);
				}
			}
		}

	}

	/**
	 * Reveals a circle whose radius is stat 4 in tenths of a cell.
	 */
	private void revealAround(int row, int col, Sprite unit) {
		int range = unit.getStat(4);
		markVisibleCircle(visibleMask, row, col, range);
	}

	/**
	 * Sets cells to 1 when their centre lies within radiusCode tenths of a cell of the given
	 * cell's centre, and never clears any cell. With code 25 the pixel radius is 55: a cell 1
	 * column and 2 rows away lies 2420 squared pixels off and is set, while one 2 by 2 away lies
	 * 3872 off and is not.
	 */
	private void markVisibleCircle(int[][] mask, int row, int col, int radiusCode) {
		int radius = radiusCode / 10 + 1;
		int radiusPx = 22 * radiusCode / 10;
		int centerY = 22 * row + 11;
		int centerX = 22 * col + 11;

		for (int r = row - radius; r <= row + radius; ++r) {
			for (int c = col - radius; c <= col + radius; ++c) {
				if (!isOutOfBounds(r, c) && inCircle(centerX, centerY, radiusPx, 22 * c + 11, 22 * r + 11, 0)) {
					mask[r][c] = 1;
				}
			}
		}

	}

	// Starting after the last cell looks at cell 0 first; the second search covers the last cell.
	private boolean focusPlayerUnit(int player) {
		return searchUnitOfPlayer(player, units.length - 1, units[0].length - 1, true)
				|| searchUnitOfPlayer(player, 0, 0, true);
	}

	/**
	 * Walks flat cell indices from the cell after or before the start, wrapping around the map,
	 * and selects the first unit of the player. The start cell itself is never checked, so a lone
	 * unit under the cursor is not found by this call.
	 */
	private boolean searchUnitOfPlayer(int player, int startRow, int startCol, boolean forward) {
		int len = prevCell.length;
		int start = startRow * units[0].length + startCol;
		int idx;
		if (forward) {
			idx = (start + 1) % len;
		} else {
			idx = (len + start - 1) % len;
		}

		while (idx != start) {
			int r = idx / units[0].length;
			int c = idx % units[0].length;
			if (units[r][c] != null && units[r][c].owner == player) {
				setSelection(r, c);
				updatePanels();
				return true;
			}

			if (forward) {
				idx = (idx + 1) % len;
			} else {
				idx = (len + idx - 1) % len;
			}
		}

		return false;
	}

	/**
	 * Shows a two-option or four-option popup on the side of the screen away from the cursor and
	 * acts on the choice. It returns false only when option 0 of menu type 2 is chosen, which tick
	 * takes as leaving the unit where it stands.
	 */
	private boolean showActionMenu(int menuType) {
		Popup popup = new Popup();
		String[] items = null;
		String[] menuItems = new String[] { "Конец хода", "Миссия", "Меню",
				"Назад" };
		String[] walkItems = new String[] { "Походить юнитом", "Назад" };
		if (menuType == 1) {
			items = menuItems;
		} else if (menuType == 2) {
			items = walkItems;
		}

		int choice;
		// With the cursor in the right half the list anchors at the left edge, and the other way
		// round.
		if (selCol > terrain[0].length / 2) {
			choice = popup.showList(this, items, canvas, 4, 30,
					1);
		} else {
			choice = popup.showList(this, items, canvas, canvas
					.getWidth() - 4, 30, 2);
		}

		// Option 0 of menu 1 hands the turn to the other players, option 1 shows message 0 and
		// option 2 pauses the application.
		if (menuType == 1) {
			switch (choice) {
			case 0:
				runAiTurn();
				break;
			case 1:
				showMessage(0);
				break;
			case 2:
				midlet.pauseApp();
			}
		} else if (menuType == 2) {
			switch (choice) {
			case 0:
				repaintCanvas();
				return false;
			}
		}

		repaintCanvas();
		return true;
	}

	/**
	 * Places a new unit on the first free neighbour of the factory at row, col, tried right, up,
	 * left, down. Message 1001 appears when all neighbours are taken and message 1002 when nothing
	 * can be afforded.
	 */
	private void recruitUnit(int row, int col) {
		int d;
		for (d = 0; d < colDeltas.length; ++d) {
			int nextRow = row + rowDeltas[d];
			int nextCol = col + colDeltas[d];
			if (!isOutOfBounds(nextRow, nextCol)
					&& units[nextRow][nextCol] == null) {
				break;
			}
		}

		if (d == colDeltas.length) {
			showMessage(1001);
		} else {
			Popup cards = new Popup();
			Popup goldText = new Popup();
			Popup unitInfo = new Popup();
			Sprite[] options;
			if ((options = getRecruitableUnits()).length == 0) {
				showMessage(1002);
			} else {
				unitInfo.setUnitInfo(5, 28, options[0]);
				goldText.setMessage("Нефть: " + gold[currentPlayer], 98, 115, 34);
				int choice;
				if ((choice = cards.showCards(this, options, canvas, goldText, unitInfo, 5, 114)) == -1) {
					repaintCanvas();
				} else {
					// The price, stat 5, is paid on placing; getRecruitableUnits offered only
					// units the player could afford, so gold stays at 0 or above here.
					units[row + rowDeltas[d]][col + colDeltas[d]] = options[choice];
					subGold(currentPlayer, options[choice].getStat(5));
					setSelection(row + rowDeltas[d], col + colDeltas[d]);
					updatePanels();
					repaintCanvas();
				}
			}
		}
	}

	/**
	 * Offers unit types 16-25 whose attribute 7 does not exceed the level index and whose
	 * attribute 5 does not exceed currentPlayer's gold; the ten-slot buffer fits all ten types.
	 */
	private Sprite[] getRecruitableUnits() {
		Sprite[] available = new Sprite[10];
		int count = 0;

		int id;
		for (id = 16; id < 26; ++id) {
			int[] attributes;
			if ((attributes = ResourceManager.getInstance().getUnitAttributes(id))[7] <= levelIndex && attributes[5] <= gold[currentPlayer]) {
				// Every recruited unit gets id 100, so findUnitById returns the first of them in
				// row-major order.
				available[count] = new Sprite(id, 100, currentPlayer);
				++count;
			}
		}

		Sprite[] result = new Sprite[count];

		for (id = 0; id < count; ++id) {
			result[id] = available[id];
		}

		return result;
	}

	/**
	 * levelWon is acted on by run after the current updateState call returns.
	 */
	private void onLevelWon() {
		showMessage(-1);
		levelWon = true;
	}

	/**
	 * From level 9 the level ends without message 1000.
	 */
	private void onGameOver() {
		if (level < 9) {
			showMessage(1000);
		}

		gameOver = true;
	}

	/**
	 * Shows the text with that id in the shared message box and repaints afterwards.
	 */
	private void showMessage(int messageId) {
		String message = ResourceManager.getInstance().getText(messageId);
		messageBox.showMessage(message, 38, 104, 100, this, canvas);
		repaintCanvas();
	}

	/**
	 * An occupied cell sends the unit to the first empty neighbour on the map; returns -1 when
	 * none is free, else the unit's id.
	 */
	private int spawnUnit(int type, int row, int col, int owner, int spare, int id) {
		int dRow = 0;
		int dCol = 0;
		if (units[row][col] != null) {
			int d;
			for (d = 0; d < colDeltas.length; ++d) {
				dRow = rowDeltas[d];
				dCol = colDeltas[d];
				if (!isOutOfBounds(row + dRow, col + dCol)
						&& units[row + dRow][col + dCol] == null) {
					break;
				}
			}

			if (d == colDeltas.length) {
				return -1;
			}
		}

		// The new unit gets size 0 and is given its own cell through moveTo, the same call
		// setGuardPoint uses.
		units[row + dRow][col + dCol] = new Sprite(type, id, owner);
		units[row + dRow][col + dCol].size = 0;
		units[row + dRow][col + dCol].moveTo(row + dRow, col + dCol);
		setSelection(row + dRow, col + dCol);
		return id;
	}

	private void removeUnitById(int unitId) {
		Sprite unit;
		if ((unit = findUnitById(unitId)) == null) {
			return;
		} else {
			int index = indexOfUnit(unit);
			units[index / units[0].length][index % units[0].length] = null;
		}
	}

	/**
	 * Script variable helpers; index must be 0-3, the size of varRegs.
	 */
	private int addVar(int index, int amount) {
		varRegs[index] += amount;
		return varRegs[index];
	}

	private int subVar(int index, int amount) {
		varRegs[index] -= amount;
		System.out.println("Var" + index + " -= " + amount);
		return varRegs[index];
	}

	private int setVar(int index, int value) {
		varRegs[index] = value;
		System.out.println("Var" + index + " = " + value);
		return varRegs[index];
	}

	/**
	 * Gold helpers used by script commands and recruiting; gold may go below 0 through subGold.
	 */
	private int addGold(int player, int amount) {
		gold[player] += amount;
		return gold[player];
	}

	private int subGold(int player, int amount) {
		gold[player] -= amount;
		return gold[player];
	}

	private int setGold(int player, int amount) {
		gold[player] = amount;
		return gold[player];
	}

	/**
	 * One-directional: setRelation(1, 2, 0) stops player 1 treating player 2 as hostile, while
	 * relations[2][1] stays 1.
	 */
	private void setRelation(int from, int to, int value) {
		relations[from][to] = value;
	}

	/**
	 * Does nothing when no unit has this id; otherwise the cell is passed to the unit's moveTo.
	 */
	private void setGuardPoint(int unitId, int row, int col) {
		Sprite unit;
		if ((unit = findUnitById(unitId)) == null) {
			return;
		}

		unit.moveTo(row, col);
	}

	private void setGuardRadius(int unitId, int size) {
		Sprite unit;
		if ((unit = findUnitById(unitId)) == null) {
			return;
		}

		unit.size = size;
	}

	/**
	 * Passes targetId to follow only when both ids are found on the map.
	 */
	private void linkUnits(int unitId, int targetId) {
		Sprite unit;
		if ((unit = findUnitById(unitId)) == null) {
			return;
		} else {
			if (findUnitById(targetId) == null) {
				return;
			} else {
				unit.follow(targetId);
			}
		}
	}

	/**
	 * A nonzero overlay image is drawn over visible terrain by paintOverlay; 0 shows none.
	 */
	private void setOverlay(int value, int row, int col) {
		overlays[row][col] = value;
	}

	/**
	 * Handing a unit to player 0 reveals the area around it at once.
	 */
	private void setUnitTeam(int unitId, int team) {
		Sprite unit;
		if ((unit = findUnitById(unitId)) == null) {
			return;
		} else {
			unit.owner = team;
			if (team == 0) {
				int index = indexOfUnit(unit);
				revealAround(index / units[0].length,
						index % units[0].length, unit);
			}

		}
	}

	/**
	 * Returns the first unit in row-major order whose id matches, or null when none does.
	 */
	private Sprite findUnitById(int unitId) {
		for (int r = 0; r < units.length; ++r) {
			for (int c = 0; c < units[0].length; ++c) {
				if (units[r][c] != null && units[r][c].id == unitId) {
					return units[r][c];
				}
			}
		}

		return null;
	}

	/**
	 * Compares by reference and returns the flat index row * width + col, or -1 when the unit is
	 * not found.
	 */
	private int indexOfUnit(Sprite unit) {
		for (int r = 0; r < units.length; ++r) {
			for (int c = 0; c < units[0].length; ++c) {
				if (units[r][c] == unit) {
					return r * units[0].length + c;
				}
			}
		}

		return -1;
	}

	// Command codes above 100 spawn units; the others are script actions
	private void executeCommand(int command) {
		int code;
		// Opcodes above 200 and above 100 both spawn a unit, so 217 and 117 both spawn type 17; each
		// spawned unit takes nextUnitId as its id, which loadLevel resets to 1.
		if ((code = extractField(command, 1)) > 200) {
			spawnUnit(code - 200, extractField(command, 2), extractField(command, 3), extractField(command, 4), 2, nextUnitId);
			++nextUnitId;
		} else if (code > 100) {
			spawnUnit(code - 100, extractField(command, 2), extractField(command, 3), extractField(command, 4), 1, nextUnitId);
			++nextUnitId;
		} else {
			// Amounts come from field 5, the low 16 bits: command 0x02010064 sets player 1's gold
			// to 100, and 0x0C010200 calls setRelation(1, 2, 0).
			switch (code) {
			case 1:
				showMessage(extractField(command, 2));
				return;
			case 2:
				setGold(extractField(command, 2), extractField(command,
						5));
				return;
			case 3:
				subGold(extractField(command, 2), extractField(command,
						5));
				return;
			case 4:
				addGold(extractField(command, 2), extractField(command,
						5));
				return;
			case 5:
				onGameOver();
				System.out.println("GameOver!!!");
				return;
			case 6:
				onLevelWon();
				return;
			case 9:
				setVar(extractField(command, 2), extractField(command,
						5));
				return;
			case 10:
				addVar(extractField(command, 2), extractField(command,
						5));
				return;
			case 11:
				subVar(extractField(command, 2), extractField(command,
						5));
				return;
			case 12:
				setRelation(extractField(command, 2), extractField(command,
						3), extractField(command, 4));
				return;
			case 13:
				setGuardPoint(extractField(command, 2), extractField(command,
						3), extractField(command, 4));
				return;
			case 14:
				linkUnits(extractField(command, 2), extractField(command,
						3));
				return;
			case 15:
				setGuardRadius(extractField(command, 2), extractField(command,
						3));
				return;
			case 16:
				setOverlay(extractField(command, 2), extractField(command,
						3), extractField(command, 4));
				return;
			case 17:
				setUnitTeam(extractField(command, 2), extractField(command,
						3));
				return;
			case 18:
				removeUnitById(extractField(command, 2));
			default:

			}
		}
	}

	/**
	 * True only on the given player's part of the given turn number.
	 */
	private boolean isAtStep(int player, int turnNumber) {
		if (turn == turnNumber && player == currentPlayer) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * op 1 tests gold >= amount, op 2 tests gold < amount; any other op is false.
	 */
	private boolean compareGold(int player, int amount, int op) {
		switch (op) {
		case 1:
			if (gold[player] >= amount) {
				return true;
			} else {
				return false;
			}
		case 2:
			if (gold[player] < amount) {
				return true;
			} else {
				return false;
			}
		default:
			return false;
		}
	}

	/**
	 * Same tests as compareGold, applied to script variable index.
	 */
	private boolean compareVar(int index, int value, int op) {
		System.out.println("ifVar(" + index + ", " + value + ", " + op);
		switch (op) {
		case 1:
			if (varRegs[index] >= value) {
				return true;
			} else {
				return false;
			}
		case 2:
			if (varRegs[index] < value) {
				return true;
			} else {
				return false;
			}
		default:
			return false;
		}
	}

	/**
	 * Fires every command whose trigger has tag 3 and the dead unit's id, returning true when at
	 * least one fired. The key puts the tag byte in bits 24-31 and the id in bits 16-23, so a
	 * matching trigger must have 0 in its two low bytes.
	 */
	private boolean runDeathScript(int index) {
		int tag = 3 | playerBits();
		int key = (tag << 8 | index) << 16;
		int entry = findScriptFrom(key);

		while (entry > 0) {
			executeCommand(script[entry]);
			// Zeroing the trigger word means this death entry never fires again.
			script[entry - 1] = 0;
			// Searching again from the next trigger lets several entries answer the same event.
			if ((entry = findScriptEntry(key, entry + 1)) == 0) {
				return true;
			}
		}

		return false;
	}

	// Bit of the current player, placed above the low tag nibble of a script key
	private int playerBits() {
		// Player 1 gives 1 << 1 << 4 = 0x20, so its death tag byte is 0x23 and its area tag byte
		// 0x25.
		return 1 << currentPlayer << 4;
	}

	/**
	 * Fires area triggers covering row, col for the current player; size only fills the key's low
	 * byte, which the area match does not read.
	 */
	private boolean runAreaScript(int row, int col, int size) {
		int tag = 5 | playerBits();
		int key = ((tag << 8 | row) << 8 | col) << 8 | size;
		int entry = findScriptFrom(key);

		while (entry > 0) {
			executeCommand(script[entry]);
			script[entry - 1] = 0;
			if ((entry = findScriptEntry(key, entry + 1)) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The key carries tag 6 with no player bit and 0 in its low byte, so under findScriptEntry's
	 * mask a trigger with no player bits matches the cell for every player.
	 */
	private boolean runCellScript(int row, int col) {
		int key = ((0x600 | row) << 8 | col) << 8;
		int entry = findScriptFrom(key);

		while (entry > 0) {
			executeCommand(script[entry]);
			script[entry - 1] = 0;
			if ((entry = findScriptEntry(key, entry + 1)) == 0) {
				return true;
			}
		}

		return false;
	}

	// Returns the index of the command following a matching trigger, or 0 when none matches;
	// tag 5 triggers match when the position lies inside the trigger's square area
	private int findScriptEntry(int key, int start) {
		int tagCode = extractField(key, 1);
		// For player 1 the mask is 0x2FFFFFFF: trigger 0x63040000 masks to 0x23040000, so one
		// trigger can list several players, and it matches player 1's death key for id 4.
		int mask = (playerBits() | 0xf) << 24 | 0xffffff;
		if ((tagCode & 0xf) != 5) {
			for (int k = start; k < script.length; k += 2) {
				if ((script[k] & mask) == key) {
					return k + 1;
				}
			}
		} else {
			int row = extractField(key, 2);
			int col = extractField(key, 3);

			for (int k = start; k < script.length; k += 2) {
				int entryWord = script[k];
				if ((extractField(entryWord, 1) & (playerBits() | 0xf)) == (5 | playerBits())) {
					int entryRow = extractField(entryWord, 2);
					int entryCol = extractField(entryWord, 3);
					int size = extractField(entryWord, 4);
					// Trigger 0x15040603 covers rows 4-6 and columns 6-8, so player 0 entering
					// cell (5, 8) fires it.
					if (row >= entryRow && row < entryRow + size && col >= entryCol && col < entryCol + size) {
						return k + 1;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Searches from index 0, the first trigger word.
	 */
	private int findScriptFrom(int key) {
		return findScriptEntry(key, 0);
	}

	/**
	 * Decodes a condition word: field 1 selects the test, field 2 the player or variable, field 5
	 * the value. For example, 0x01000003 holds on player 0's turn 3.
	 */
	private boolean checkCondition(int word) {
		switch (extractField(word, 1)) {
		case 1:
			return isAtStep(extractField(word, 2), extractField(word, 5));
		case 2:
			return compareGold(extractField(word, 2), extractField(word, 5), 1);
		case 3:
		case 4:
		case 5:
		case 6:
		// A trigger already fired has been set to 0, which lands here, so it is never true again.
		default:
			return false;
		case 7:
			return compareVar(extractField(word, 2), extractField(word, 5), 1);
		case 8:
			return compareGold(extractField(word, 2), extractField(word, 5), 2);
		case 9:
			return compareVar(extractField(word, 2), extractField(word, 5), 2);
		}
	}

	// Fields 1-4 are the bytes from high to low; any other field is the low 16 bits
	private int extractField(int word, int field) {
		int result;
		if (field == 1) {
			result = (byte) (word >> 24 & 0xff);
		} else if (field == 2) {
			result = (byte) (word >> 16) & 0xff;
		} else if (field == 3) {
			result = (byte) (word >> 8 & 0xff);
		} else if (field == 4) {
			result = (byte) (word & 0xff);
		} else {
			result = word & 0xffff;
		}

		// The signed byte casts are brought back to 0-255, so word 0x0CFF0203 gives fields 12,
		// 255, 2 and 3.
		if (result < 0) {
			result = 256 + result;
		}

		return result;
	}

	/**
	 * Tests every condition once per call and runs each true entry's command; a later entry can
	 * see changes made by an earlier one in the same pass.
	 */
	private void processScript() {
		for (int index = 0; index < script.length; index += 2) {
			if (checkCondition(script[index])) {
				executeCommand(script[index + 1]);
				script[index] = 0;
			}
		}

	}

	/**
	 * True when (x, y) lies within radius of the centre; spread widens the test to radius squared
	 * plus spread squared, and every caller passes 0.
	 */
	private boolean inCircle(int centerX, int centerY, int radius, int x, int y, int spread) {
		int dx = centerX - x;
		int dy = centerY - y;
		if (dx * dx + dy * dy <= radius * radius + spread * spread) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when any part of the cell's 22-pixel square, 11 pixels each way from its centre,
	 * overlaps the view rectangle.
	 */
	public static final boolean isVisibleCell(int row, int col) {
		int yOnScreen = rowToScreenY(row) - viewY;
		int xOnScreen;
		if ((xOnScreen = colToScreenX(col) - viewX) + 11 > 0
				&& yOnScreen + 11 > 0 && xOnScreen - 11 < viewWidth
				&& yOnScreen - 11 < viewHeight) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bounds come from terrain, which has the same shape as every other grid.
	 */
	private static boolean isOutOfBounds(int row, int col) {
		if (row >= 0 && row <= terrain.length - 1 && col >= 0
				&& col <= terrain[0].length - 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Screen position of a cell's centre: 22 pixels per cell plus 11 for the middle.
	 */
	public static final int rowToScreenY(int row) {
		return toViewY(row * 22 + 11);
	}

	public static final int colToScreenX(int col) {
		return toViewX(col * 22 + 11);
	}

	/**
	 * A map narrower than the view is centred; otherwise the left edge follows the camera but is
	 * clamped to the map. With a view of 176 and a 440-pixel map, cameraX 55 gives left -33,
	 * clamped to 0, and cameraX 429 gives 341, clamped to 264.
	 */
	public static final int toViewX(int x) {
		int left = cameraX - viewWidth / 2;
		if (viewWidth > mapPixelWidth) {
			return viewWidth / 2 - mapPixelWidth / 2 + x + viewX;
		} else {
			if (left < 0) {
				left = 0;
			} else if (left > mapPixelWidth - viewWidth) {
				left = mapPixelWidth - viewWidth;
			}

			return x - left + viewX;
		}
	}

	/**
	 * Same clamping as toViewX, applied vertically.
	 */
	public static final int toViewY(int y) {
		int top = cameraY - viewHeight / 2;
		if (viewHeight > mapPixelHeight) {
			return viewHeight / 2 - mapPixelHeight / 2 + y + viewY;
		} else {
			if (top < 0) {
				top = 0;
			} else if (top > mapPixelHeight - viewHeight) {
				top = mapPixelHeight - viewHeight;
			}

			return y - top + viewY;
		}
	}

	/**
	 * Moves the cursor and centres the camera on the cell's middle pixel.
	 */
	public static final void setSelection(int row, int col) {
		cameraX = col * 22 + 11;
		cameraY = row * 22 + 11;
		selRow = row;
		selCol = col;
	}

	/**
	 * Draws either the combat scene or the map layers, clipped to the view: terrain with edges and
	 * overlays, units and highlights, then the cursor. The unit panels appear only with the free
	 * cursor in state 2, and walk effects only in state 7.
	 */
	public static final void paint(Graphics graphics) {
		try {
			if (animating) {
				paintAnimation(graphics);
				return;
			}

			canvas.fillBackground(graphics, 10987431);
			setViewClip(graphics);
			paintTerrain(graphics);
			paintUnits(graphics);
			paintCursor(graphics);
			restoreClip(graphics);
			if (state == 2) {
				infoPanel.paint(graphics);
				statusPanel.paint(graphics);
			}

			if (state == 7) {
				EffectManager.getInstance().paintEffects(graphics);
			}
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Fills the top half with the attacker's terrain tile and the bottom half with the defender's,
	 * draws both armies and the flying hits, and borders each half with image 42 in its team
	 * frame.
	 */
	private static void paintAnimation(Graphics graphics) {
		// Two extra rows and one extra column cover any remainder, and the offsets centre the tile
		// grid on the canvas.
		int rows = canvas.getHeight() / 22 + 2;
		int cols = canvas.getWidth() / 22 + 1;
		int offsetY = (canvas.getHeight()
				- 22 * rows) / 2;
		int offsetX = (canvas.getWidth()
				- 22 * cols) / 2;

		int i;
		for (int j = 0; j < rows / 2; ++j) {
			for (i = 0; i < cols; ++i) {
				graphics.drawImage(ResourceManager.getInstance().getResImage(topTile, 0), offsetX + i * 22, offsetY + j * 22, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(ResourceManager.getInstance().getResImage(bottomTile, 0), offsetX + i * 22, offsetY + (j + rows / 2) * 22, Graphics.TOP | Graphics.LEFT);
			}
		}

		for (i = 0; i < leftSprites.length; ++i) {
			if (leftSprites[i] != null) {
				leftSprites[i].draw(graphics);
			}
		}

		for (i = 0; i < rightSprites.length; ++i) {
			if (rightSprites[i] != null) {
				rightSprites[i].draw(graphics);
			}
		}

		for (i = 0; i < canvas.getHeight() / 2 / listRowGap; ++i) {
			graphics.drawImage(ResourceManager.getInstance().getResImage(42, leftTeam), 10, listRowGap + i * listRowGap, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage(ResourceManager.getInstance().getResImage(42, leftTeam), canvas.getWidth() - 10, listRowGap + i * listRowGap, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage(ResourceManager.getInstance().getResImage(42, rightTeam), 10, canvas.getHeight() / 2 + listRowGap + i * listRowGap, Graphics.HCENTER | Graphics.VCENTER);
			graphics.drawImage(ResourceManager.getInstance().getResImage(42, rightTeam), canvas.getWidth() - 10, canvas.getHeight() / 2 + listRowGap + i * listRowGap, Graphics.HCENTER | Graphics.VCENTER);
		}

		if (flyingSprites != null) {
			for (i = 0; i < flyingSprites.length; ++i) {
				flyingSprites[i].draw(graphics);
			}
		}

		EffectManager.getInstance().paintSprite(graphics);
	}

	private static void paintCursor(Graphics graphics) {
		if (cursorImage != -1) {
			graphics.drawImage(ResourceManager.getInstance().getResImage(cursorImage, 0), colToScreenX(selCol), rowToScreenY(selRow), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Hidden cells are painted as 22 by 22 black squares. Edges are drawn in a second pass so each
	 * lands on top of the neighbouring tiles already drawn, and overlays come last.
	 */
	private static void paintTerrain(Graphics graphics) {
		for (int r = 0; r < terrain.length; ++r) {
			int c;
			for (c = 0; c < terrain[0].length; ++c) {
				if (isVisibleCell(r, c)) {
					if (visibleMask[r][c] == 1) {
						graphics.drawImage(ResourceManager.getInstance().getResImage(terrain[r][c], 0), colToScreenX(c), rowToScreenY(r), Graphics.HCENTER | Graphics.VCENTER);
					} else {
						graphics.setColor(0);
						graphics.fillRect(colToScreenX(c) - 11, rowToScreenY(r) - 11, 22, 22);
					}
				}
			}
		}

		for (int r = 0; r < terrain.length; ++r) {
			for (int c = 0; c < terrain[0].length; ++c) {
				if (isVisibleCell(r, c)
						&& visibleMask[r][c] == 1) {
					paintEdges(graphics, r, c);
				}
			}
		}

		paintOverlay(graphics);
	}

	private static void paintOverlay(Graphics graphics) {
		for (int r = 0; r < overlays.length; ++r) {
			int c;
			for (c = 0; c < overlays[0].length; ++c) {
				if (isVisibleCell(r, c) && visibleMask[r][c] == 1 && overlays[r][c] != 0) {
					graphics.drawImage(ResourceManager.getInstance().getResImage(overlays[r][c], 0), colToScreenX(c), rowToScreenY(r), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}

	}

	/**
	 * Highlights attack-range cells with image 47 in state 6 and empty reachable cells with image
	 * 46 in state 1, then draws units; only visible, on-screen cells are touched.
	 */
	private static void paintUnits(Graphics graphics) {
		for (int r = 0; r < units.length; ++r) {
			for (int c = 0; c < units[0].length; ++c) {
				if (visibleMask[r][c] == 1 && isVisibleCell(r, c)) {
					if (state == 6 && moveMask[r][c] != 0) {
						graphics.drawImage(ResourceManager.getInstance().getResImage(47, 0), colToScreenX(c), rowToScreenY(r), Graphics.HCENTER | Graphics.VCENTER);
					}

					if (units[r][c] != null) {
						units[r][c].draw(graphics, colToScreenX(c), rowToScreenY(r));
					} else if (state == 1 && moveMask[r][c] != 0) {
						graphics.drawImage(ResourceManager.getInstance().getResImage(46, 0), colToScreenX(c), rowToScreenY(r), Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
		}

		if (state == 1) {
			paintPath(graphics);
		}

	}

	/**
	 * Draws image 57 on each cell from the cursor back towards the unit's start, leaving out the
	 * start itself. A cursor on an unreached cell, or on the start, has predecessor -1, so nothing
	 * is drawn.
	 */
	private static void paintPath(Graphics graphics) {
		int width = units[0].length;
		int cell;
		int row = (cell = selRow * width + selCol) / width;
		int col = cell % width;
		if (prevCell[cell] == -1) {
			return;
		}

		while (row != prevRow || col != prevCol) {
			if (isVisibleCell(row, col)) {
				graphics.drawImage(ResourceManager.getInstance().getResImage(57, 0), colToScreenX(col), rowToScreenY(row), Graphics.HCENTER | Graphics.VCENTER);
			}

			cell = prevCell[cell];
			row = cell / width;
			col = cell % width;
		}

	}

	/**
	 * Draws a border piece at the middle of each shared side where the terrain class changes: 0-2
	 * next to 3, 4, 80 or 81 uses images 8-11, and 3-4 next to 80 or 81 uses images 12-15, one per
	 * direction.
	 */
	private static void paintEdges(Graphics graphics, int row, int col) {
		int here = terrain[row][col];

		for (int dir = 0; dir < 4; ++dir) {
			if (!isOutOfBounds(row + rowDeltas[dir], col
					+ colDeltas[dir])
					&& visibleMask[row
							+ rowDeltas[dir]][col + colDeltas[dir]] == 1) {
				int neighbor = terrain[row
						+ rowDeltas[dir]][col + colDeltas[dir]];
				int px = colToScreenX(col) + colDeltas[dir] * 11;
				int py = rowToScreenY(row) + rowDeltas[dir] * 11;
				if ((here == 0 || here == 1 || here == 2)
						&& (neighbor == 3 || neighbor == 4
								|| neighbor == 80 || neighbor == 81)) {
					graphics.drawImage(ResourceManager.getInstance().getResImage(8 + dir, 0), px, py, Graphics.HCENTER | Graphics.VCENTER);
				} else if ((here == 3 || here == 4)
						&& (neighbor == 80 || neighbor == 81)) {
					graphics.drawImage(ResourceManager.getInstance().getResImage(12 + dir, 0), px, py, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}

	}

	/**
	 * Saves the current clip into static fields and clips to the view; restoreClip must follow
	 * before the next setViewClip, since only one clip can be saved.
	 */
	public static final void setViewClip(Graphics graphics) {
		savedClipHeight = graphics.getClipHeight();
		savedClipWidth = graphics.getClipWidth();
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	public static final void restoreClip(Graphics graphics) {
		graphics.setClip(savedClipX, savedClipY, savedClipWidth,
				savedClipHeight);
	}

	/**
	 * Allocates every grid for the level, reads terrain and runs the start commands. The script
	 * array must be in place before those commands run, since they may call script helpers.
	 */
	private void loadLevel(int levelIndex) {
		ResourceManager.getInstance().loadMap(levelIndex);
		// Tile data is read row by row with cols entries per row.
		int cols = ResourceManager.getInstance().getMapCols(levelIndex);
		int rows = ResourceManager.getInstance().getMapRows(levelIndex);
		nextUnitId = 1;
		this.levelIndex = levelIndex;
		overlays = new int[rows][];
		terrain = new int[rows][];
		units = new Sprite[rows][];
		moveMask = new int[rows][];
		visibleMask = new int[rows][];
		prevCell = new int[rows * cols];
		relations = new int[4][];

		// All players start hostile to each other and neutral to themselves; script command 12
		// changes this.
		int side;
		for (side = 0; side < 4; ++side) {
			relations[side] = new int[4];

			for (int other = 0; other < 4; ++other) {
				relations[side][other] = 1;
			}

			relations[side][side] = 0;
		}

		for (int r = 0; r < rows; ++r) {
			overlays[r] = new int[cols];
			terrain[r] = new int[cols];
			units[r] = new Sprite[cols];
			moveMask[r] = new int[cols];
			visibleMask[r] = new int[cols];
		}

		mapPixelHeight = rows * 22;
		mapPixelWidth = cols * 22;
		// The cursor starts at the map centre until focusPlayerUnit moves it onto a unit.
		selRow = rows / 2;
		selCol = cols / 2;
		setSelection(selRow, selCol);
		updatePanels();
		cursorImage = 48;
		byte[] tiles = ResourceManager.getInstance().getTileData(levelIndex);

		int i;
		// Tiles are row-major: with 10 columns, tile 23 lands at row 2, column 3.
		for (i = 0; i < cols * rows; ++i) {
			terrain[i / cols][i % cols] = tiles[i];
			overlays[i / cols][i % cols] = 0;
			units[i / cols][i % cols] = null;
		}

		int[] commands = ResourceManager.getInstance().getStartCommands(levelIndex);
		script = ResourceManager.getInstance().getScript(levelIndex);

		for (i = 0; i < commands.length; ++i) {
			executeCommand(commands[i]);
		}

		focusPlayerUnit(currentPlayer);
	}

	/**
	 * Reads the canvas's latest action code and applies it for the current state; updateState
	 * picks up states 3 and 4 afterwards. Action 8 pauses in every state.
	 */
	public final void tick() {
		if (canvas.action == 8) {
			pauseGame();
		}

		int action;
		// Choosing an attack target: the cursor image becomes 49 when the cell moved to holds a
		// hostile unit inside the attack mask, and confirming works only while it shows 49.
		if (state == 6) {
			switch (action = canvas.action) {
			case 0:
			case 1:
			case 2:
			case 3:
				int row = selRow + rowDeltas[action];
				int col = selCol + colDeltas[action];
				if (isOutOfBounds(row, col)) {
					break;
				}

				if (units[row][col] != null
						&& relations[currentPlayer][units[row][col].owner] == 1
						&& moveMask[row][col] != 0) {
					cursorImage = 49;
				} else {
					cursorImage = 48;
				}

				moveCursor(rowDeltas[action], colDeltas[action]);
				canvas.clearAction();
				break;
			case 4:
				if (cursorImage == 49) {
					state = 3;
				}
				break;
			case 7:
				state = 4;
			}
		} else {
			// Choosing a move destination within moveMask; the action is cleared after every case.
			if (state == 1) {
				switch (action = canvas.action) {
				case 0:
				case 1:
				case 2:
				case 3:
					moveCursor(rowDeltas[action], colDeltas[action]);
					canvas.clearAction();
					break;
				case 4:
					// Confirming on the unit's own cell opens menu 2, and option 0 there ends the
					// move in place.
					if (units[selRow][selCol] == units[prevRow][prevCol]
							&& !showActionMenu(2)) {
						state = 3;
					}

					// Any empty cell with a nonzero move cost is accepted as the destination; the
					// start cell has cost 0 and is excluded.
					if (moveMask[selRow][selCol] != 0
							&& units[selRow][selCol] == null) {
						state = 3;
					}
					break;
				case 7:
					state = 4;
					break;
				default:
					break;
				}

				canvas.clearAction();
			} else {
				// Free cursor: confirm acts on the selected cell, action 9 shows unit details, and
				// actions 10 and 11 jump to the previous or next unit of the current player.
				if (state == 2) {
					switch (action = canvas.action) {
					case 0:
					case 1:
					case 2:
					case 3:
						moveCursor(rowDeltas[action], colDeltas[action]);
						canvas.clearAction();
						break;
					case 4:
						// Cell triggers fire on every confirm, before the unit checks.
						runCellScript(selRow, selCol);
						if (units[selRow][selCol] != null
								&& units[selRow][selCol].owner == currentPlayer
								&& units[selRow][selCol].isActive()) {
							if (units[selRow][selCol].isMobile()) {
								markMoveRange(moveMask, selRow, selCol);
								state = 1;
								prevRow = selRow;
								prevCol = selCol;
								canvas.clearAction();
								repaintCanvas();
								break;
							}

							if (units[selRow][selCol].isFactory()) {
								recruitUnit(selRow, selCol);
								repaintCanvas();
								break;
							}

							// A unit that is neither mobile nor a factory but has stat 15 goes
							// straight to the attack check without moving.
							if (units[selRow][selCol].getStat(15) > 0) {
								state = 3;
								prevRow = selRow;
								prevCol = selCol;
								canvas.clearAction();
							}
							break;
						}

						// Confirming with no active own unit under the cursor opens the main menu.
						showActionMenu(1);
						break;
					case 9:
						if (units[selRow][selCol] != null) {
							actionPanel.visible = true;
							actionPanel.showUnitInfo(30, 30, units[selRow][selCol], this, canvas);
							repaintCanvas();
						}
						break;
					case 10:
						searchUnitOfPlayer(currentPlayer, selRow, selCol, false);
						repaintCanvas();
						canvas.clearAction();
						break;
					case 11:
						searchUnitOfPlayer(currentPlayer, selRow, selCol, true);
						repaintCanvas();
						canvas.clearAction();
						break;
					default:
						break;
					}
				} else if (state == 5 && canvas.action != -1) {
					state = 3;
				}

			}
		}
	}

	/**
	 * Refuses moves whose new centre would lie on or past the map edge: from column 0, centre 11,
	 * a step left gives -11 and is refused.
	 */
	private void moveCursor(int dRow, int dCol) {
		int pixelX = dCol * 22;
		int pixelY = dRow * 22;
		if (cameraX + pixelX >= mapPixelWidth
				|| cameraY + pixelY >= mapPixelHeight
				|| cameraX + pixelX <= 0 || cameraY + pixelY <= 0) {
			return;
		} else {
			cameraX += pixelX;
			cameraY += pixelY;
			selRow += dRow;
			selCol += dCol;
			updatePanels();
			repaintCanvas();
		}
	}

	/**
	 * Hidden cells show no terrain or unit in the panel, and the panels move to the side away from
	 * the cursor.
	 */
	private void updatePanels() {
		Sprite unit = units[selRow][selCol];
		int image = terrain[selRow][selCol];
		if (visibleMask[selRow][selCol] != 1) {
			image = -1;
			unit = null;
		}

		if (selCol > terrain[0].length / 2) {
			infoPanel.setItem(4, canvas.getHeight() - 4, image, unit, 1);
			statusPanel.setResource(4, 4, currentPlayer, gold[currentPlayer], 1);
		} else {
			infoPanel.setItem(canvas.getWidth() - 4, canvas.getHeight() - 4, image, unit, 2);
			statusPanel.setResource(canvas.getWidth() - 4, 4,
					currentPlayer, gold[currentPlayer], 2);
		}

	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so the frame is drawn before
	 * the game thread goes on.
	 */
	public static final void repaintCanvas() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Centres the lines around (88, 104), the middle of a 176 by 208 screen: with line height 10,
	 * three lines land at y 99, 110 and 121.
	 */
	public static final void drawTextLines(Graphics graphics, String[] lines) {
		int lineHeight = BitmapFont.getMetric(101);

		for (int i = 0; i < lines.length; ++i) {
			BitmapFont.drawText(graphics, lines[i], 88, 104 - lines.length / 2
					* lineHeight + i * (lineHeight + 1) + lineHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	/**
	 * Stops the game loop, frees images and opens the pause menu; the thread stays alive and
	 * resumeGame continues it.
	 */
	public final void pauseGame() {
		running = false;
		canvas.showLoading = true;
		repaintCanvas();
		// Music is only stopped when soundOn is set.
		if (soundOn) {
			ResourceManager.getInstance().stopMusic();
		}

		ResourceManager.getInstance().releaseResImages();
		System.gc();
		ResourceManager.getInstance().releaseSplash();
		canvas.showLoading = false;
		notifyExit();
	}

	/**
	 * Winning the highest unlocked level below 8 unlocks the next one. After level 8 the final
	 * message shows and control returns to the menu.
	 */
	private void nextLevel() {
		if (level == callback.getLevel() && level < 8) {
			callback.setLevel(level + 1);
		}

		++level;
		if (level <= 8) {
			startLevel(level);
		} else {
			showMessage(1005);
			ResourceManager.getInstance().releaseResImages();
			System.gc();
			ResourceManager.getInstance().releaseSplash();
			canvas.showLoading = false;
			running = false;
			callback.init();
		}

		levelWon = false;
	}

	/**
	 * Levels up to 8 restart; from level 9 a loss returns to the menu.
	 */
	private void retryLevel() {
		if (level <= 8) {
			startLevel(level);
		} else {
			ResourceManager.getInstance().releaseResImages();
			System.gc();
			ResourceManager.getInstance().releaseSplash();
			canvas.showLoading = false;
			running = false;
			callback.init();
		}

		gameOver = false;
	}

	private void notifyExit() {
		callback.showPauseMenu();
	}

	public static final void paintLoading(Graphics graphics) {
		canvas.clearBackground(graphics);
		graphics.setColor(5316354);
		BitmapFont.drawText(graphics, "ЗАГРУЗКА...", canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Reloads images and restarts the loop; the thread is started only on its first use.
	 */
	public final void resumeGame() {
		canvas.setScene(null);
		canvas.showLoading = true;
		repaintCanvas();
		ResourceManager.getInstance().loadResImages();
		canvas.showLoading = false;
		running = true;
		canvas.clearAction();
		if (!isAlive()) {
			start();
		} else {
			repaintCanvas();
		}

	}
}
