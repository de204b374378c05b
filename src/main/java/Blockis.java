/*
 * Runs the game as a MIDlet that shows one board canvas and drives it through three states: 0 for
 * not started, 1 for running and 2 for paused. Menu commands and the MIDlet lifecycle callbacks
 * all go through commandAction, which starts, pauses or resumes the board and swaps the menu
 * commands to match. The canvas shows START in state 0, PAUSE while running and RESUME while
 * paused. At game over the board's game thread calls resetGame, which returns to state 0.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * <b>Blockis</b>, a Tetris-type game for MIDP 2.0 devices.
 */
public class Blockis extends MIDlet implements CommandListener {

    /**
     * Shown by the HELP command in an alert that stays until the user dismisses it.
     */
    private String helpText =
        "A tetris-type game. Left & right moves the block sideways, " +
        "down moves downwards faster, game A & game B rotates the block. " +
        "Fire & up works as game B. Note that game A, game B, & fire can be on " +
        "different positions than you are used to because GameCanvas is used. " +
        "In order to move the block sideways one step, you must press the key " +
        "briefly.\n\nHomepage: <http://www.blockis.example/>.";


    // The field that contains the board.
    private final BoardCanvas board = new BoardCanvas(this);

    // Menu commands.
    private Command exitCommand = new Command("EXIT", Command.EXIT, 0);
    /**
     * PAUSE and RESUME are added and removed by commandAction, so only one of them shows while a
     * game is on.
     */
    private Command startCommand = new Command("START", Command.SCREEN, 1);
    private Command pauseCommand = new Command("PAUSE", Command.STOP, 1);
    private Command resumeCommand = new Command("RESUME", Command.SCREEN, 1);
    private Command helpCommand = new Command("HELP", Command.HELP, 2);
    private Command aboutCommand = new Command("ABOUT", Command.SCREEN, 3);

    // The state of the game, 0 => start, 1 => started, 2 => paused.
    private int state;

    /**
     * Only START is offered at first; PAUSE appears once a game starts.
     */
    public Blockis() {
	board.addCommand(exitCommand);
	board.addCommand(startCommand);
 	board.addCommand(helpCommand);
	board.addCommand(aboutCommand);

	state = 0;

	board.setCommandListener(this);
    }

    /**
     * State 1 here means the system paused the game through pauseApp without changing state, so
     * the game is resumed. State 2 means the user paused it, so it waits for RESUME.
     */
    public void startApp() {
	Display.getDisplay(this).setCurrent(board);
	if (state == 0)
	    commandAction(startCommand, board);
	else if (state == 1)
	    commandAction(resumeCommand, board);
	// state == 2 => paused => do nothing
    }

    /**
     * Leaves state at 1 so a later startApp can tell a system pause from a user pause.
     */
    public void pauseApp() {
	if (state == 1)
	    board.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
	board.pauseGame();
    }

    /**
     * Synchronized with resetGame because the game thread changes state and the commands at game
     * over while the UI thread handles commands.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
	if (command == exitCommand) {
	    board.pauseGame();
	    notifyDestroyed();
	} else if (command == startCommand) {
	    board.removeCommand(startCommand);
	    board.addCommand(pauseCommand);
	    state = 1;
	    board.startGame();
	} else if (command == pauseCommand && state == 1) {
	    board.pauseGame();
	    board.removeCommand(pauseCommand);
	    board.addCommand(resumeCommand);
	    state = 2;
	} else if (command == resumeCommand) {
	    board.removeCommand(resumeCommand);
	    board.addCommand(pauseCommand);
	    state = 1;
	    board.resumeGame();
	} else if (command == helpCommand) {
	    Alert help = new Alert("Blockis by J.D./Help", helpText, null,
				   AlertType.INFO);
	    help.setTimeout(Alert.FOREVER);
	    // The board becomes current again once the alert is dismissed.
	    Display.getDisplay(this).setCurrent(help, board);
	} else if (command == aboutCommand) {
	    // Reports free and total memory, platform properties and display abilities read when the
	    // command is chosen.
	    Runtime runtime = Runtime.getRuntime();
	    Display display = Display.getDisplay(this);
	    String abouttext =
		"This program \"Blockis by J.D.\" is Copyright \u00a9 2007 " +
		"by John Doe, Sometown, Somecountry <author@blockis.example>. " +
		"All rights reserved.\n" +
		"Free mem: " + runtime.freeMemory() + " B\n" +
		"Total mem: " + runtime.totalMemory() + " B\n" +
		"Profiles: " + System.getProperty("microedition.profiles") + '\n' +
		"Config: " + System.getProperty("microedition.configuration") + '\n' +
		"Encoding: " + System.getProperty("microedition.encoding") +
		'\n' + "Locale: " +
		System.getProperty("microedition.locale") +
		'\n' + "Canvas width: " + board.getWidth() + '\n' +
		"Canvas height: " + board.getHeight() + '\n' +
		"Double buffer: " + board.isDoubleBuffered() + '\n' +
		"Color display: " + display.isColor() + '\n' +
		"Alpha levels: " + display.numAlphaLevels() + '\n' +
		"Colors: " + display.numColors();
	    Alert about = new Alert("Blockis by J.D. v."
				    + getAppProperty("MIDlet-Version"),
				    abouttext, null, AlertType.INFO);
	    about.setTimeout(Alert.FOREVER);
	    Display.getDisplay(this).setCurrent(about, board);
	}
    }

    // Resets the game state.
    final synchronized void resetGame() {
	// Runs on the game thread at game over. State 0 lets a later startApp begin a new game, and
	// START replaces PAUSE, or RESUME where PAUSE came as the game ended.
	board.removeCommand(pauseCommand);
	board.removeCommand(resumeCommand);
	board.addCommand(startCommand);
	state = 0;
    }
}
