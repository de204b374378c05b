/**
 * An operation performed on each board cell covered by a piece, e.g.
 * painting the piece onto the board.
 *
 */
abstract class PieceOperation {
    protected final BoardCanvas board;

    PieceOperation(BoardCanvas board) {
	this.board = board;
    }

    /**
     * Performs the operation on each board cell covered by the given shape
     * in the given rotation at the given position.
     *
     * <p>An exception thrown by the operation, or by a cell outside the
     * board, ends the iteration. This lets a collision checker be written as
     * an operation.
     */
    final void forEachCell(int shape, int rot, int pieceRow, int pieceCol)
	throws ArrayIndexOutOfBoundsException {

	// Define strict reference to shape size.
	int height = board.SHAPES[shape].length;
	// Shapes are rectangular, so row 0 gives the width of every row.
	int width = board.SHAPES[shape][0].length;

	// Each rotation maps into a width by width box at pieceRow, pieceCol. For I (2 by 4, bar in
	// row 1), 0 gives row 1, cols 0-3; 1 gives col 2, rows 0-3; 2 gives row 2; 3 gives col 1. Any
	// other rot visits nothing.
	switch (rot) {
	case 0:
	    for (int i = 0; i < height; i++) {
	    	for (int j = 0; j < width; j++) {
		    if (board.SHAPES[shape][i][j] != 0) {
			// If visitCell throws, cells visited before the throw stay changed.
			visitCell(pieceRow + i, pieceCol + j);
		    }
		}
	    }
	    break;
	case 1:
	    for (int i = 0; i < height; i++) {
		for (int j = 0; j < width; j++) {
		    if (board.SHAPES[shape][i][j] != 0) {
			visitCell(pieceRow + j, pieceCol + (width - 1 - i));
		    }
		}
	    }
	    break;
	case 2:
	    for (int i = 0; i < height; i++) {
		for (int j = 0; j < width; j++) {
		    if (board.SHAPES[shape][i][j] != 0) {
			visitCell(pieceRow + (width - 1 - i), pieceCol + (width - 1 - j));
		    }
		}
	    }
	    break;
	case 3:
	    for (int i = 0; i < height; i++) {
	    	for (int j = 0; j < width; j++) {
		    if (board.SHAPES[shape][i][j] != 0) {
			visitCell(pieceRow + (width - 1 - j), pieceCol + i);
		    }
		}
	    }
	    break;
	}
    }

    /**
     * Performs the operation on the given board cell.
     *
     * @throws ArrayIndexOutOfBoundsException if a cell could not be visited.
     */
    protected abstract void visitCell(int row, int col)
	throws ArrayIndexOutOfBoundsException;
}
