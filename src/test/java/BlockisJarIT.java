import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * The built MIDlet suite as a phone takes it: the emulator launches the MIDlet that the jar's
 * manifest names, and ABOUT gives the suite's version.
 */
public class BlockisJarIT {
    @Test
    public void theEmulatorLaunchesTheJarAndAboutGivesItsVersion() {
	Phone phone = new Phone(System.getProperty("blockis.jar"));
	assertEquals("Blockis", phone.midlet.getClass().getName());
	assertEquals("1.0", phone.midlet.getAppProperty("MIDlet-Version"));
	phone.choose("ABOUT");
	assertEquals("Blockis by J.D. v.1.0", ((Alert) phone.display.getCurrent()).getTitle());
    }
}
