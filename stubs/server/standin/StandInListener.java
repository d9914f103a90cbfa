package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in backend once, before the first test, on the port that the tests' setting
 * (system property dermlitex.backend, set in the pom) names.
 */
public class StandInListener extends RunListener {
    private static StandInServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (server == null) {
            String address = System.getProperty("dermlitex.backend");
            server = StandInServer.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        }
    }
}
