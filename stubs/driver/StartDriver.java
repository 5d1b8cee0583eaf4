/*
 * The start driver: boots the app under Robolectric from its own manifest (application class and
 * launcher from src/main/AndroidManifest.xml through test_config.properties) and plays the script
 * given by -Dstart.script=path (steps: see startdriver.Player) on a phone's host: external storage
 * (startdriver.HostSteps.phone), the camera hardware (camerahal) and the window's visible frame
 * (startdriver.ShadowDecorView). Not named *Test, so it runs only
 * when asked for:
 *   mvn -q test -Dtest=StartDriver -Dstart.script=stubs/driver/sample.script -Dsurefire.failIfNoSpecifiedTests=false
 */

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import camerahal.CameraHal;

import startdriver.HostSteps;
import startdriver.ShadowDecorView;
import startdriver.Player;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraHal.Session.class, CameraHal.Planes.class, ShadowDecorView.class})
public class StartDriver {
    @Test
    public void play() throws Exception {
        String script = System.getProperty("start.script");
        if (script == null) {
            System.out.println("StartDriver: give a script with -Dstart.script=path");
            return;
        }
        HostSteps.phone();
        new Player(System.out).play(Files.readAllLines(Paths.get(script)));
    }
}
