/**
 * A utility for drawing the current board piece onto the board.
 *
 */
final class PiecePlacer extends PieceOperation {
    PiecePlacer(BoardCanvas board) {
	super(board);
    }

    /**
     * Paints the given cell with the current color.
     */
    protected final void visitCell(int r, int c)
	throws ArrayIndexOutOfBoundsException {
	// This stores the color index, and render maps it through COLORS.
	board.cells[r][c] = board.currentColor;
    }
}
