/**
 * A utility for erasing a board piece from the board.
 *
 */
final class PieceEraser extends PieceOperation {
    PieceEraser(BoardCanvas board) {
	super(board);
    }

    /**
     * Paints the given cell with the null color.
     */
    protected final void visitCell(int r, int c)
	throws ArrayIndexOutOfBoundsException {
	// 0 is the background index. render repaints the cell because it now differs from drawnCells.
	board.cells[r][c] = 0;
    }
}
