import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The phone in the tests: MicroEmulator's headless runner started in this JVM, worked through
 * the screen's menu and keys as a user works it.
 */
final class Phone {
    static {
	System.setProperty("java.awt.headless", "true");
    }

    final MIDlet midlet;
    final DisplayAccess display;

    /**
     * Starts the emulator with the given arguments and waits for the MIDlet's first screen.
     */
    Phone(String... args) {
	Headless.main(args);
	midlet = MIDletBridge.getCurrentMIDlet();
	display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	await("a screen shows", () -> display.getCurrent() != null);
    }

    // The command with the given label in the current screen's menu, or null.
    Command command(String label) {
	for (Object ui : display.getCurrentUI().getCommandsUI()) {
	    Command command = ((CommandUI) ui).getCommand();
	    if (command.getLabel().equals(label))
		return command;
	}
	return null;
    }

    // Chooses the command from the current screen's menu.
    void choose(String label) {
	Command command = command(label);
	Assert.assertNotNull(label + " is in the menu", command);
	choose(command);
    }

    void choose(Command command) {
	Displayable current = display.getCurrent();
	display.commandAction(command, current);
    }

    // Presses and releases the key of a game action; the game reads it once.
    void press(int gameAction) {
	hold(gameAction);
	release(gameAction);
    }

    void hold(int gameAction) {
	display.keyPressed(((Canvas) display.getCurrent()).getKeyCode(gameAction));
    }

    void release(int gameAction) {
	display.keyReleased(((Canvas) display.getCurrent()).getKeyCode(gameAction));
    }

    /**
     * Polls the condition until it holds; fails when it has not within 20 seconds.
     */
    static void await(String what, BooleanSupplier condition) {
	long end = System.currentTimeMillis() + 20000;
	while (!condition.getAsBoolean()) {
	    if (System.currentTimeMillis() > end)
		Assert.fail("timed out waiting until " + what);
	    try {
		Thread.sleep(10);
	    } catch (InterruptedException e) {
		throw new AssertionError(e);
	    }
	}
    }
}
