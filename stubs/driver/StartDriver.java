/*
 * The start driver: boots the app under Robolectric from its own manifest (application class and
 * launcher from src/main/AndroidManifest.xml through test_config.properties) and plays the script
 * given by -Dstart.script=path (steps: see startdriver.Player). Not named *Test, so it runs only
 * when asked for:
 *   mvn -q test -Dtest=StartDriver -Dstart.script=stubs/driver/sample.script -Dsurefire.failIfNoSpecifiedTests=false
 */

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import startdriver.Player;

@RunWith(RobolectricTestRunner.class)
public class StartDriver {
    @Test
    public void play() throws Exception {
        String script = System.getProperty("start.script");
        if (script == null) {
            System.out.println("StartDriver: give a script with -Dstart.script=path");
            return;
        }
        new Player(System.out).play(Files.readAllLines(Paths.get(script)));
    }
}
