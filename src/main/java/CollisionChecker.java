/**
 * Detects whether the current piece collides with the cells already
 * occupied on the board or lies outside the board.
 */
final class CollisionChecker extends PieceOperation {
    CollisionChecker(BoardCanvas board) {
	super(board);
    }

    /**
     * Checks the given cell.
     *
     * @throws ArrayIndexOutOfBoundsException if the cell is occupied.
     */
    protected final void visitCell(int r, int c)
	throws ArrayIndexOutOfBoundsException {
	// Indexing outside cells throws this same exception, so collides() treats an occupied cell and
	// an off-board cell alike.
	if (board.cells[r][c] != 0)
	    throw new ArrayIndexOutOfBoundsException();
    }
}
