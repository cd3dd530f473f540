// Stand-in for the Android device: the start command runs this with -Dsteps=FILE. It starts the
// stand-in backend, launches the app from its manifest's launcher activity under Robolectric and
// carries out the step file, one step a line (see README). What the app itself prints goes to
// target/app.log (with the backend's request log); the steps and what the screen shows go to the console.
package standin.host;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Device {
    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps");
        if (steps == null) throw new IllegalArgumentException("Give a step file: -Dsteps=FILE");
        PrintStream console = System.out;
        PrintStream log = new PrintStream(new FileOutputStream("target/app.log"), true);
        System.setOut(log);
        System.setErr(log);
        Backend backend = Backend.start(Paths.get("stubs/run/data/backend.json"), Paths.get("target/tls/server.p12"));
        try {
            Host.prepareDevice();
            Host host = new Host(console);
            host.launch();
            host.settle();
            for (String line : Files.readAllLines(Paths.get(steps))) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                console.println("> " + line);
                try {
                    host.step(line);
                } catch (RuntimeException e) {
                    console.println("   ! " + e.getMessage());
                }
            }
        } finally {
            backend.stop();
        }
    }
}
