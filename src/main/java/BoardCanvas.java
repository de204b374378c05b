import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas on which the actual game happens.
 *
 */
final class BoardCanvas extends GameCanvas implements Runnable {

    // Available colors. The first color is used as the background color.
    private static final int[] COLORS = { 0, 0xFF0000, 0xFF00, 0xFF,
					  0xFFFF, 0xFF00FF, 0xFFFF00 };
    // The height of the board in number of rows.
    private static final int BOARD_ROWS = 20;
    // The width of the board in number of columns.
    private static final int BOARD_COLS = 10;


    // State of the board.
    byte[][] cells = new byte[BOARD_ROWS][BOARD_COLS];
    // State of what is currently drawn.
    byte[][] drawnCells = new byte[BOARD_ROWS][BOARD_COLS];

    // Statically defined piece shapes:

    // Shape I.
    private final byte[][] shapeI = { { 0, 0, 0, 0 },
				      { 1, 1, 1, 1 } };
    // Shape T.
    private final byte[][] shapeT = { { 1, 1, 1},
				      { 0, 1, 0} };
    // Shape O.
    private final byte[][] shapeO = { { 1, 1 },
				      { 1, 1 } };
    // Shape L.
    private final byte[][] shapeL = { { 1, 1, 1 },
				      { 1, 0, 0 } };
    // Shape J.
    private final byte[][] shapeJ = { { 1, 1, 1 },
				      { 0, 0, 1 } };
    // Shape S.
    private final byte[][] shapeS = { { 0, 1, 1 },
				      { 1, 1, 0 } };
    // Shape Z.
    private final byte[][] shapeZ = { { 1, 1, 0 },
				      { 0, 1, 1 } };
    // Map over all shapes.
    final byte[][][] SHAPES = { shapeI, shapeT, shapeO, shapeL, shapeJ, shapeS,
				shapeZ };

    // Collision checker.
    final CollisionChecker checker = new CollisionChecker(this);

    // Piece eraser.
    final PieceEraser eraser = new PieceEraser(this);
  
    /* Piece painter.
     * The piece painter paints the current piece according to the parameter
     * variables piece-row, piece-col, current-color, and rotation.
     */
    final PiecePlacer placer = new PiecePlacer(this);

    // The game thread keeps running while this is true.
    private boolean running;
    // True from the start of a game thread until it leaves its loop.
    private boolean looping;

    // Needed in order to reset game state at game over.
    private final Blockis game;

    // The number generator used for generating the next shape.
    private static final Random RANDOM = new Random();
    // State of the game.
    // The next shape to drop onto the field.
    private int nextShape;

    // The current piece's shape.
    private int pieceShape;
    // The shape that was last painted.
    private int lastShape;
    // The current piece's rotation.
    private int rotation;
    // The rotation of the piece that was last painted.
    private int lastRotation;
    // The current piece's position on the board.
    private int row;
    private int col;
    // The position of the piece that was last painted.
    private int lastRow;
    /**
     * The last* fields say where the piece sits in cells now. step erases it there before it tests
     * the new position.
     */
    private int lastCol;
    // The color of the next shape.
    private byte nextColor;
    // The color of the current shape.
    byte currentColor;
  
    // Indicates if a new piece has to be spawned.
    private boolean spawnPending;

    // The visible width of each cell.
    private final int cellWidth;
    // The visible height of each cell.
    private final int cellHeight;

    // The score.
    private int score;
    // The highscore.
    private int highScore = 0;

    BoardCanvas(Blockis game) {
	// With key events suppressed, input is read only by polling getKeyStates in run().
	super(true); // Suppress key events

	this.game = game;
	// Cells are square and sized from the height alone. For example, a 320 pixel high canvas gives
	// 16 pixel cells and a 160 by 320 pixel board.
	this.cellWidth = this.cellHeight = getHeight() / BOARD_ROWS;

	// Paint the HUD.
	drawHud();
    }

    // Paints the head-up display.
    private void drawHud() {
	Graphics g = getGraphics();

	// Paint black background.
	g.setColor(COLORS[0]);
	// render paints a cell only where it differs from drawnCells, so empty cells rely on this
	// fill.
	g.fillRect(0, 0, getWidth(), getHeight());

	// Paint the boundaries.
	g.setColor(COLORS[2]);
	g.drawRect(0, 0, cellWidth * BOARD_COLS + 1, cellHeight * BOARD_ROWS + 1);

	// Paint the score.
	g.setGrayScale(255);
	// The score sits on the board's bottom baseline and the high score on row 12's baseline, both
	// right-aligned. Later updates redraw at these same spots.
	g.drawString(String.valueOf(score), getWidth(), cellHeight * BOARD_ROWS,
		     Graphics.RIGHT | Graphics.BASELINE);

	// Paint the highscore.
	g.drawString(String.valueOf(highScore), getWidth(), cellHeight * 12,
		     Graphics.RIGHT | Graphics.BASELINE);
    }

    /**
     * Starts a new game and its game thread.
     */
    final void startGame() {
	// Reset the score.
	score = 0;

	// Paint the HUD.
	drawHud();

	// Clear the playing field.
	for (int r = 0; r < BOARD_ROWS; r++)
	    for (int c = 0; c < BOARD_COLS; c++)
		cells[r][c] = 0;

	// The first loop tick spawns from nextShape and nextColor. drawnCells is not cleared, so
	// cells still colored on screen now differ from the emptied cells and get repainted.
	spawnPending = true;

	// Choose the first shape.
	nextShape = (RANDOM.nextInt() & Integer.MAX_VALUE) % SHAPES.length;
	// Choose its color.
	nextColor = (byte)((RANDOM.nextInt() & Integer.MAX_VALUE) % (COLORS.length - 1) + 1);

	// Start the flow.
	resumeGame();
    }

    // Continues the current game.
    final synchronized void resumeGame() {
	running = true;
	// pauseGame only clears running, so an old thread ends at its next loop check. One that has not
	// reached it yet carries on, and no second thread starts.
	if (!looping) {
	    looping = true;
	    new Thread(this).start();
	}
    }

    // Stops the game thread.
    final synchronized void pauseGame() {
	running = false;
    }

    // The game thread's loop check; a thread that stops here clears looping.
    private synchronized boolean stillRunning() {
	looping = running;
	return running;
    }

    /*
     * The game loop: reads the keys, moves or rotates the piece, redraws the
     * board and waits one tick. The piece drops one row every eighth tick, or
     * every tick while down is held.
     */
    public final void run() {

	/** Counts loop ticks; the piece drops one row every eighth tick. */
	int tick = 1;
	/**
	 * True when the rotation keys have been released since the last
	 * rotation.
	 */
	boolean isFireReleased = true;

	while (stillRunning()) {
	    // Get GameCanvas key states.
	    final int keyStates = Math.abs(getKeyStates());

	    // Read rotation input.
	    if (isFireReleased &&
		((keyStates & GameCanvas.GAME_B_PRESSED) != 0 ||
		 (keyStates & GameCanvas.FIRE_PRESSED) != 0 ||
		 (keyStates & GameCanvas.UP_PRESSED) != 0)) {
		// Rotation cycles through 0 to 3. B, FIRE and UP turn one way, and A turns the other.
		rotation = rotation >= 3 ? 0 : rotation + 1;
		// Only one rotation happens per press. All four rotation keys must be up before the next
		// rotation.
		isFireReleased = false;
	    } else if (isFireReleased &&
		       (keyStates & GameCanvas.GAME_A_PRESSED) != 0) {
		rotation = rotation <= 0 ? 3 : rotation - 1;
		isFireReleased = false;
	    }

	    // Prepare for next rotation input.
	    if (!isFireReleased &&
		(keyStates & GameCanvas.GAME_B_PRESSED) == 0 &&
		(keyStates & GameCanvas.FIRE_PRESSED) == 0 &&
		(keyStates & GameCanvas.UP_PRESSED) == 0 &&
		(keyStates & GameCanvas.GAME_A_PRESSED) == 0)
		isFireReleased = true;

	    // Read sideways input.
	    if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
		// A sideways move repeats every tick while the key is held, so a single step needs a brief
		// press.
		col++;
	    } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
		col--;
	    }

	    // Spawning comes after input, so this tick's sideways move is overwritten. lastRow and
	    // lastCol equal row and col, so step sees no move.
	    if (spawnPending) { // New piece entering game
		lastRow = 0;
		row = 0;
		lastCol = BOARD_COLS / 2 - 2;
		// 10 / 2 - 2 = 3, so a four-wide shape covers columns 3 to 6.
		col = BOARD_COLS / 2 - 2;
		pieceShape = nextShape;
		if (pieceShape == 0) { // "I" piece
		    lastRow--;
		    row--;
		}
		// & Integer.MAX_VALUE clears the sign bit so the remainder is 0 to 6, never negative. The
		// preview shows this next shape.
		nextShape = (RANDOM.nextInt() & Integer.MAX_VALUE) % SHAPES.length;
		currentColor = nextColor;
		// The color index is 1 to 6. Index 0 is the background and is never given to a piece.
		nextColor = (byte) ((RANDOM.nextInt() & Integer.MAX_VALUE) % (COLORS.length - 1) + 1);
		rotation = 0; // "straight"
	    }

	    // step combines the previous tick's drop with this tick's rotation and sideways input.
	    step();

	    // Update graphics.

	    render();
	    // GameCanvas draws to an offscreen buffer, and nothing appears until it is flushed.
	    flushGraphics();

	    // Sleep until next screen update.
	    delay(100);

	    // Move the piece down when down is held or on every eighth tick.
	    if ((keyStates & GameCanvas.DOWN_PRESSED) != 0 ||
		tick % 8 == 0) {
		// tick starts at 1, so the first timed drop comes on the eighth tick and then every
		// eighth tick after that.
		row++;
	    }

	    tick++;
	}
    }

    /**
     * Applies the current move to the board. If the piece collides, the move
     * is undone or the piece is landed; a collision of a newly spawned piece
     * ends the game.
     */
    private void step() {

	// This removes the piece from cells so it cannot collide with itself. Right after a spawn the
	// previous piece has landed and must stay.
	if (!spawnPending) eraseLastPiece();

	// Check if the move is blocked.
	if (collides()) {

	    // Check for game-over.
	    if (spawnPending) {

		// There is no background fill, so the old value is overwritten in black before the new one
		// is drawn in white.
		Graphics g = getGraphics();

		// Erase old highscore.
		g.setGrayScale(0);
		g.drawString(String.valueOf(highScore), getWidth(),
			     cellHeight * 12,
			     Graphics.RIGHT | Graphics.BASELINE);

		// Update highscore.
		highScore = Math.max(highScore, score);

		// Paint new highscore.
		g.setGrayScale(255);
		g.drawString(String.valueOf(highScore), getWidth(),
			     cellHeight * 12,
			     Graphics.RIGHT | Graphics.BASELINE);
		// Paint game over.
		g.drawString("GAME OVER", 11 * cellWidth, 0, Graphics.LEFT | Graphics.TOP);
 
		// The loop still finishes this tick before it stops. The resetGame call below runs on this
		// thread.
		pauseGame();

		// Reset game state.
		game.resetGame();

		return;
		
	    } // Else not game over.

	    // Return to last rotation; keep the piece if that resolves it.
	    if (rotation != lastRotation) {
		// When a rotation comes with a move, the move is kept if the old rotation fits at the new
		// position.
		rotation = lastRotation;
		if (!collides()) {
		    commitPiece();
		    return;
		}
	    }

	    // The piece moved down into something: land it.
	    if (row != lastRow && col == lastCol) {
		clearLines();
		return;
	    }
	    // Moved sideways and down: return to last column, or land here.
	    else if (col != lastCol && row != lastRow) {
		// For a blocked diagonal move, try the drop without the sideways step. If that still
		// collides, the piece lands.
		col = lastCol;
		if (collides()) {
		    // Cannot move down, land the piece.
		    clearLines();
		    return;
		} else {
		    // Return succeeded.
		    commitPiece();
		    return;
		}
	    }
	    // Only the sideways move was blocked; undo it.
	    col = lastCol;
	} // Propagate new state setting.
	// Reached either with no collision or with the position and rotation last committed, which fit
	// once the piece is erased.
	commitPiece();
    }

    // Draws the piece and records its state as the last painted one.
    private void commitPiece() { 
	// Clearing the flag makes the next step erase this piece before moving it.
	spawnPending = false;
	drawPiece();
	lastShape = pieceShape;

	lastRotation = rotation;
	lastRow = row;
	lastCol = col;
    }

    // Lands the piece at its last position and removes any complete rows.
    private void clearLines() {
	// Put the piece back at its last position and draw it there.
	spawnPending = true;
	// The blocked move is discarded. The piece is painted where it last fit and stays there,
	// because spawnPending skips the next erase.
	row = lastRow;
	col = lastCol;
	drawPiece();
	// emptyRow[r] is true for a row that was full and has been cleared. The collapse below uses
	// these flags.
	boolean[] emptyRow = new boolean[BOARD_ROWS];
	// Clear the row iff complete.
	boolean shouldClear = false;
	int nRows = 0; // The number of cleared rows.
	for (int r = BOARD_ROWS - 1; r >= 0; r--) {
	    emptyRow[r] = true; // assume complete
	    for (int c = 0; c < BOARD_COLS; c++) {
		if (cells[r][c] == 0) {
		    emptyRow[r] = false; // row not complete
		    break;
		}
	    }
	    if (emptyRow[r]) { // complete row
		shouldClear = true;
		// Only rows under the landed piece can be full, so nRows is at most 4.
		nRows++;
		// Clear the row.
		for (int i = 0; i < BOARD_COLS; i++)
		    cells[r][i] = 0;
	    }
	}

	// Points by rows cleared are 1 → 40, 2 → 100, 3 → 300 and 4 → 1200, indexed with nRows - 1.
	int[] scores = new int[] {40, 100, 300, 1200};

	// Render the cleared rows if any.
	if (shouldClear) { // At least one row completed:	    
	    // Print score.
	    Graphics g = getGraphics();
	    g.setGrayScale(0);
	    g.drawString(String.valueOf(score), getWidth(), cellHeight * BOARD_ROWS,
			 Graphics.RIGHT | Graphics.BASELINE);
	    score += scores[nRows - 1];
	    g.setGrayScale(255);
	    g.drawString(String.valueOf(score), getWidth(), cellHeight * BOARD_ROWS,
			 Graphics.RIGHT | Graphics.BASELINE);
	    // The cleared rows show blank for 100 ms before the rows above fall.
	    render();
	    flushGraphics();

	    delay(100);

	    // From bottom to top, drop the rows above each cleared row.
	    for (int r = BOARD_ROWS - 1; r >= 0; r--) {
		// This is a loop because the row moved into r may itself be cleared. For example, with
		// rows 18 and 19 cleared, row 19 shifts twice.
		while (emptyRow[r]) {
		    // Move rows down.
		    for (int i = r; i >= 1; i--) {
			// The flags move with their rows so later checks still find the cleared rows.
			emptyRow[i] = emptyRow[i - 1];
			for (int c = 0; c < BOARD_COLS; c++) {
			    cells[i][c] = cells[i - 1][c];
			}
		    }
		    // Create empty row at 0.
		    emptyRow[0] = false;
		    for (int c = 0; c < BOARD_COLS; c++)
			cells[0][c] = 0;
		    
		    render();
		    flushGraphics();
		    
		    // Each collapse step shows for 800 ms. The game loop waits meanwhile, since this runs
		    // on its thread.
		    delay(800);
		}
	    }
	}
    }

    /**
     * Indicates whether the current piece overlaps an occupied cell or lies
     * outside the board.
     */
    private boolean collides() {
	// The checker signals a collision by throwing.
	try {
	    // An index outside cells throws the same exception, so the walls, the floor and the top
	    // edge all count as collisions.
	    checker.forEachCell(pieceShape, rotation, row, col);
	    return false;
	} catch (ArrayIndexOutOfBoundsException e) {
	    return true;
	}
    }
  
    // Erases the last painted piece from the board.
    private void eraseLastPiece() {
	eraser.forEachCell(lastShape, lastRotation, lastRow, lastCol);
    }

    // Paints the current piece onto the board with respect to the private piece
    // state variables.
    private void drawPiece() {
	placer.forEachCell(pieceShape, rotation, row, col);
    }

    // Draws the whole board  to the canvas.
    private void render() {
	Graphics g = getGraphics();

	// Check what needs drawing in the game grid and draw this.
	g.translate(2, 2); // Paint to inner borders.
	// Only cells that changed since the last render are repainted.
	for (int r = 0; r < BOARD_ROWS; r++)
	    for (int c = 0; c < BOARD_COLS; c++) {
		if (cells[r][c] != drawnCells[r][c]) {
		    // cells holds indices into COLORS. Filling cellWidth - 1 leaves a one pixel gap
		    // between cells.
		    g.setColor(COLORS[cells[r][c]]);
		    // Fill against right and down borders.
		    g.fillRect(c * cellWidth,
			       r * cellHeight,
			       cellWidth - 1,
			       cellHeight - 1);
		    drawnCells[r][c] = cells[r][c];
		}
	    }
	g.translate(-2, -2);

	// Paint the next shape.
	g.translate(11 * cellWidth + 2, 4 * cellHeight + 2);
	// The preview sits at column 11, one column right of the board, on row 4.
	g.setColor(COLORS[0]);
	// Preview cells are three quarters size, so 16 pixel cells give 12 pixel mini cells.
	int miniCellWidth = 3 * cellWidth / 4;
	int miniCellHeight = 3 * cellHeight / 4;
	// This clears a 4 by 2 mini-cell area, which holds every unrotated shape in SHAPES.
	g.fillRect(0, 0, 4 * miniCellWidth, 2 * miniCellHeight);
	g.setColor(COLORS[nextColor]);
	int shapeRows = SHAPES[nextShape].length;
	int shapeCols = SHAPES[nextShape][0].length;
	for (int r = 0; r < shapeRows; r++)
	    for (int c = 0; c < shapeCols; c++) {
		if (SHAPES[nextShape][r][c] != 0) {
		    g.fillRect(c * miniCellWidth,
			       r * miniCellHeight,
			       miniCellWidth - 1,
			       miniCellHeight - 1);
		}
	    }
	g.translate(-(11 * cellWidth + 2), -(4 * cellHeight + 2));
    }

    private static void delay(int milis) {
	try {
	    // An interrupt only ends the wait early.
	    Thread.sleep(milis);
	} catch (InterruptedException e) {}
    }
}
