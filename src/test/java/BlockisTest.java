import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The game's jobs, each driven through the Blockis MIDlet as MicroEmulator runs it, then the rules
 * of collision, turning and row collapse that they rest on. Shapes and colours are random, so the
 * tests find the piece on the board.
 */
public class BlockisTest {
    private Phone phone;
    private Blockis game;
    private BoardCanvas board;
    // Cells that the test set, or that hold landed pieces; the piece is what is set beside them.
    private boolean[][] known = new boolean[20][10];
    // Game threads that an earlier test left behind.
    private Set<Thread> stale;

    @Before
    public void launch() {
	stale = gameThreads();
	phone = new Phone("--appclassloader", "system", "Blockis");
	game = (Blockis) phone.midlet;
	board = (BoardCanvas) phone.display.getCurrent();
    }

    @After
    public void stopGame() {
	board.pauseGame();
	Phone.await("the game thread ends", () -> !gameThreadRuns());
    }

    @Test
    public void launchRunsANewGame() {
	Piece first = awaitPiece("a piece appears in the top rows", p -> p.bottom <= 1);
	awaitPiece("the piece falls", p -> p.top > first.top);
	assertNotNull(phone.command("PAUSE"));
	assertNull(phone.command("START"));
    }

    @Test
    public void keysMoveDropAndTurnThePiece() {
	Piece start = turnablePiece();
	String straight = start.shape();
	String once = turn(Canvas.UP, straight);
	String twice = turn(Canvas.FIRE, once);
	assertNotEquals("FIRE turns as UP", straight, twice);
	String thrice = turn(Canvas.GAME_B, twice);
	assertNotEquals("GAME_B turns as UP", once, thrice);
	assertEquals("GAME_A turns the other way", twice, turn(Canvas.GAME_A, thrice));

	Piece turned = awaitPiece("the piece shows", p -> true);
	phone.press(Canvas.LEFT);
	awaitPiece("LEFT moves the piece a column left", p -> p.left == turned.left - 1);
	phone.press(Canvas.RIGHT);
	Piece high = awaitPiece("RIGHT moves it back", p -> p.left == turned.left);

	long time = System.currentTimeMillis();
	phone.hold(Canvas.DOWN);
	awaitPiece("DOWN drops the piece", p -> p.top >= high.top + 3);
	phone.release(Canvas.DOWN);
	// Timed drops come every 800 ms, so three of them take longer than this.
	assertTrue("DOWN drops faster", System.currentTimeMillis() - time < 1500);
    }

    @Test
    public void aLandedPieceStaysAndAFullRowIsCleared() {
	awaitPiece("a piece falls", p -> true);
	Piece piece = pause();
	fill(19, 19, 0, 9, 1);
	fill(18, 18, 0, 0, 1);
	drop(40);
	awaitBottom(piece, 19);
	for (int r = 10; r < 20; r++)
	    for (int c = 0; c < 10; c++)
		known[r][c] = board.cells[r][c] != 0;
	awaitPiece("a new piece falls", p -> p.top >= 1);
	awaitBottom(piece, 19);
    }

    @Test
    public void gameOverKeepsTheHighScoreAndStartBeginsANewGame() {
	awaitPiece("a piece falls", p -> true);
	pause();
	// The full row scores 40; then no new piece has room.
	fill(19, 19, 0, 9, 1);
	fill(0, 18, 0, 8, 1);
	phone.choose("RESUME");
	awaitGameOver();
	assertNull(phone.command("PAUSE"));
	assertEquals(40, field("highScore"));

	phone.choose("START");
	assertEquals(0, field("score"));
	known = new boolean[20][10];
	awaitPiece("a new game's piece falls on an empty board", p -> p.bottom <= 1);
	pause();
	fill(0, 19, 0, 8, 1);
	phone.choose("RESUME");
	awaitGameOver();
	assertEquals("the high score is the larger", 40, field("highScore"));
    }

    @Test
    public void pauseStopsTheFallAndResumeGoesOn() throws InterruptedException {
	awaitPiece("the piece falls a row", p -> p.top >= 1);
	Piece paused = pause();
	assertNull(phone.command("PAUSE"));
	fill(19, 19, 9, 9, 1);
	phone.choose("RESUME");
	awaitPiece("the piece falls on from where it stood",
		    p -> p.top == paused.top + 1 && p.shape().equals(paused.shape()));
	assertNotEquals("the board stays", 0, board.cells[19][9]);
	assertNotNull(phone.command("PAUSE"));

	// RESUME within a tick of PAUSE, before the game thread's next check.
	phone.choose("PAUSE");
	phone.choose("RESUME");
	Thread.sleep(300);
	assertEquals("one game thread runs", 1, gameThreadCount());
    }

    @Test
    public void thePhonePausingResumesOnlyARunningGame() throws Exception {
	MIDletAccess access = MIDletBridge.getMIDletAccess(game);
	awaitPiece("a piece falls", p -> true);
	access.pauseApp();
	Phone.await("the game thread ends", () -> !gameThreadRuns());
	fill(19, 19, 9, 9, 1);
	startApp(access);
	Phone.await("the game goes on", () -> gameThreadRuns());
	assertNotEquals("the board stays", 0, board.cells[19][9]);

	pause();
	access.pauseApp();
	startApp(access);
	assertFalse("a game the user paused stays paused", gameThreadRuns());
	assertNotNull(phone.command("RESUME"));
    }

    /**
     * Runs startApp on the phone's event thread and waits for it: MicroEmulator's menu breaks when
     * startApp's commands change it beside the event thread's showing of the screen again.
     */
    private void startApp(MIDletAccess access) throws InterruptedException {
	CountDownLatch started = new CountDownLatch(1);
	Display.getDisplay(game).callSerially(() -> {
	    try {
		access.startApp();
	    } catch (MIDletStateChangeException e) {
		throw new AssertionError(e);
	    }
	    started.countDown();
	});
	assertTrue("startApp ran", started.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void helpShowsTheHelpUntilDismissed() {
	phone.choose("HELP");
	Alert help = (Alert) phone.display.getCurrent();
	assertEquals("Blockis by J.D./Help", help.getTitle());
	assertTrue(help.getString().startsWith("A tetris-type game. Left & right moves"));
	assertEquals(Alert.FOREVER, help.getTimeout());
	dismiss();
    }

    @Test
    public void aboutShowsTheCopyrightAndFigures() {
	phone.choose("ABOUT");
	Alert about = (Alert) phone.display.getCurrent();
	String text = about.getString();
	assertTrue(text, text.startsWith("This program \"Blockis by J.D.\" is Copyright \u00a9 2007"));
	assertTrue(text, text.matches("(?s).*\nFree mem: \\d+ B\nTotal mem: \\d+ B\n.*"));
	assertTrue(text, text.contains("\nCanvas width: " + board.getWidth() + "\nCanvas height: "
				       + board.getHeight() + "\n"));
	assertEquals(Alert.FOREVER, about.getTimeout());
	dismiss();
    }

    private void dismiss() {
	phone.choose(Alert.DISMISS_COMMAND);
	Phone.await("the board shows again", () -> phone.display.getCurrent() == board);
    }

    @Test
    public void exitStopsTheGameAndDestroysTheMidlet() throws InterruptedException {
	Piece piece = awaitPiece("a piece falls", p -> true);
	// MicroEmulator stops the event thread at EXIT, and a game thread then waiting on it to repaint
	// waits for ever; so EXIT comes while the game thread sleeps after a drop.
	awaitPiece("the piece drops a row", p -> p.top > piece.top);
	Thread.sleep(30);
	phone.choose("EXIT");
	Phone.await("the game thread ends", () -> !gameThreadRuns());
	assertNull(MIDletBridge.getMIDletContext(game));
    }

    @Test
    public void wallsCellsAndTheFloorStopThePiece() {
	awaitPiece("a piece falls", p -> true);
	phone.hold(Canvas.LEFT);
	Piece atWall = awaitPiece("LEFT takes the piece to the wall", p -> p.left == 0);
	awaitPiece("the piece falls on along the wall", p -> p.top > atWall.top && p.top >= 2 && p.left == 0);
	phone.release(Canvas.LEFT);
	fill(2, 19, 6, 6, 1);
	phone.hold(Canvas.RIGHT);
	Piece beside = awaitPiece("RIGHT takes the piece up to the cells", p -> p.right == 5);
	// With RIGHT held, each drop comes with a blocked step to the right.
	phone.hold(Canvas.DOWN);
	Phone.await("the piece lands on the floor beside the cells", () -> {
	    Piece landed = scan(10);
	    return scan(0).size == 8 && landed.size == 4 && landed.bottom == 19 && landed.right == 5
		&& landed.shape().equals(beside.shape());
	});
    }

    @Test
    public void aBlockedTurnIsTakenBack() {
	turnablePiece();
	awaitPiece("the piece falls below the spawn rows", p -> p.top >= 2);
	Piece boxed = pause();
	// Every turn of the piece would cover some of these cells, set in a colour not the piece's.
	fill(boxed.top, 19, 1, 9, board.currentColor % 6 + 1);
	byte[][] filled = new byte[20][];
	for (int r = boxed.top; r < 20; r++)
	    filled[r] = board.cells[r].clone();
	phone.press(Canvas.UP);
	phone.choose("RESUME");
	Phone.await("the piece lands and a new one appears", () -> scan(0).size == 4 + 4);
	for (int r = boxed.top; r < 20; r++)
	    assertArrayEquals("row " + r, filled[r], board.cells[r]);
    }

    @Test
    public void clearedRowsCollapseOverTheRowsBetween() {
	awaitPiece("a piece falls", p -> true);
	Piece piece = pause();
	fill(19, 19, 0, 9, 1);
	fill(18, 18, 0, 0, 1);
	fill(16, 17, 0, 9, 1);
	drop(300);
	awaitBottom(piece, 18);
    }

    /**
     * Waits for a drop, so that the game has read the turning keys up since the last turn, presses
     * the key and returns the piece's shape once it has turned.
     */
    private String turn(int gameAction, String from) {
	Piece before = awaitPiece("the piece shows", p -> true);
	awaitPiece("the piece drops a row", p -> p.top > before.top);
	phone.press(gameAction);
	return awaitPiece("the piece turns", p -> !p.shape().equals(from)).shape();
    }

    // The falling piece once its four turns all look different, as a T, L or J; others are dropped.
    private Piece turnablePiece() {
	Piece piece = awaitPiece("a piece falls", p -> true);
	while (piece.symmetric()) {
	    phone.hold(Canvas.DOWN);
	    Phone.await("the piece lands and a new piece appears", () -> scan(0).size == 8);
	    phone.release(Canvas.DOWN);
	    // The landed piece lies on the floor, far below the new one: it is cleared away.
	    for (int r = 10; r < 20; r++)
		Arrays.fill(board.cells[r], (byte) 0);
	    piece = awaitPiece("a new piece falls", p -> true);
	}
	return piece;
    }

    // Chooses PAUSE, waits for the game thread to end and returns the piece, which now stays.
    private Piece pause() {
	phone.choose("PAUSE");
	assertNotNull(phone.command("RESUME"));
	Phone.await("the game thread ends", () -> !gameThreadRuns());
	return piece();
    }

    // Resumes with DOWN held until the landed piece's full rows give the score.
    private void drop(int score) {
	phone.choose("RESUME");
	phone.hold(Canvas.DOWN);
	Phone.await("the score reaches " + score, () -> field("score") == score);
	phone.release(Canvas.DOWN);
    }

    private void awaitGameOver() {
	Phone.await("the game is over", () -> !gameThreadRuns() && phone.command("START") != null);
    }

    // Waits until rows 10 to 19 hold just the mark at 18,0 moved to 19,0 and the piece moved down to
    // the given bottom row.
    private void awaitBottom(Piece piece, int bottom) {
	Phone.await("the rows above fall, the piece to row " + bottom, () -> {
	    for (int r = 10; r < 20; r++)
		for (int c = 0; c < 10; c++)
		    if ((board.cells[r][c] != 0)
			!= (r == 19 && c == 0 || piece.has(r - bottom + piece.bottom, c)))
			return false;
	    return true;
	});
    }

    // Sets the empty cells in the given rows and columns.
    private void fill(int top, int bottom, int left, int right, int colour) {
	for (int r = top; r <= bottom; r++)
	    for (int c = left; c <= right; c++)
		if (board.cells[r][c] == 0) {
		    board.cells[r][c] = (byte) colour;
		    known[r][c] = true;
		}
    }

    private Piece piece() {
	Piece piece = scan(0);
	return piece.size == 4 ? piece : null;
    }

    private Piece awaitPiece(String what, Predicate<Piece> test) {
	Piece[] found = new Piece[1];
	Phone.await(what, () -> (found[0] = piece()) != null && test.test(found[0]));
	return found[0];
    }

    // The set cells from the given row down that are not known.
    private Piece scan(int fromRow) {
	Piece piece = new Piece();
	for (int r = fromRow; r < 20; r++)
	    for (int c = 0; c < 10; c++)
		if (board.cells[r][c] != 0 && !known[r][c])
		    piece.add(r, c);
	return piece;
    }

    private int field(String name) {
	try {
	    Field field = BoardCanvas.class.getDeclaredField(name);
	    field.setAccessible(true);
	    return field.getInt(board);
	} catch (ReflectiveOperationException e) {
	    throw new AssertionError(e);
	}
    }

    private boolean gameThreadRuns() {
	return gameThreadCount() > 0;
    }

    // The game threads that this test's game started and that are still in run.
    private int gameThreadCount() {
	Set<Thread> threads = gameThreads();
	threads.removeAll(stale);
	return threads.size();
    }

    private static Set<Thread> gameThreads() {
	Set<Thread> threads = new HashSet<>();
	for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
	    for (StackTraceElement frame : thread.getValue())
		if (frame.getClassName().equals("BoardCanvas") && frame.getMethodName().equals("run"))
		    threads.add(thread.getKey());
	return threads;
    }

    /**
     * Cells read off the board, in rows from the top.
     */
    private static final class Piece {
	int size, top = 20, bottom = -1, left = 10, right = -1;
	// A bit a column for each row.
	final int[] columns = new int[20];

	void add(int r, int c) {
	    size++;
	    columns[r] |= 1 << c;
	    top = Math.min(top, r);
	    bottom = Math.max(bottom, r);
	    left = Math.min(left, c);
	    right = Math.max(right, c);
	}

	boolean has(int r, int c) {
	    return r >= 0 && r < 20 && (columns[r] & 1 << c) != 0;
	}

	// Whether the cells look the same turned half round, as an O, I, S or Z does.
	boolean symmetric() {
	    for (int r = top; r <= bottom; r++)
		for (int c = left; c <= right; c++)
		    if (has(r, c) && !has(top + bottom - r, left + right - c))
			return false;
	    return true;
	}

	// The cells from the top left corner, then the left column.
	String shape() {
	    StringBuilder shape = new StringBuilder();
	    for (int r = top; r <= bottom; r++)
		for (int c = left; c <= right; c++)
		    if (has(r, c))
			shape.append(r - top).append(',').append(c - left).append(' ');
	    return shape.append('@').append(left).toString();
	}
    }
}
