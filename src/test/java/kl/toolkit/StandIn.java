package kl.toolkit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import standin.StandInServer;

/**
 * Runs the stand-in servers of stubs/ around each test, and waits on the main looper.
 */
public abstract class StandIn {
	protected HttpServer server;
	/** The config server's data file, a copy of stubs/data/appconfig.json that a test may change. */
	protected File data;

	@Before
	public void startServer() throws Exception {
		data = File.createTempFile("appconfig", ".json");
		data.deleteOnExit();
		Files.copy(new File("stubs/data/appconfig.json").toPath(), data.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		server = StandInServer.start(data, new File("stubs/www"));
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
