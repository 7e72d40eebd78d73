/*
 * Starts one embedded TomEE for the whole class, deploys the built war, then calls the servlet
 * over HTTP and checks the page text it returns. All tests share the container's broker and
 * demoQueue, so each expected drain count depends on what earlier runs left queued.
 */
import java.io.File;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/*
 * Deploys the packaged war in embedded TomEE and reads the servlet's pages.
 */
public class mdbdemoIT {
    private static Container container;

    @BeforeClass
    public static void start() throws Exception {
	// The port is random, so url() reads it back from the configuration.
	container = new Container(new Configuration().randomHttpPort());
	container.deploy("mdbdemo", new File("target/mdbdemo.war"));
    }

    @AfterClass
    public static void stop() {
	container.close();
    }

    private static URL url(String query) throws Exception {
	return new URL("http://localhost:" +
		       container.getConfiguration().getHttpPort() +
		       "/mdbdemo/mdbdemoTest" + query);
    }

    private static String get(String query) throws Exception {
	try (Scanner in = new Scanner(url(query).openStream(), "UTF-8")) {
	    // \A matches only at the start of input, so next() returns the whole body as one token.
	    return in.useDelimiter("\\A").next();
	}
    }

    private static void sendStray() throws Exception {
	// create=false joins the broker already running in this VM instead of starting an empty one.
	Connection conn = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
	Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
	Message msg = sess.createTextMessage("TestMessage:0");
	// Marked CLIENT so the servlet's receiver takes it, not the bean, whose selector takes only
	// 'MDB'.
	msg.setStringProperty("RECIPIENT", "CLIENT");
	sess.createProducer(sess.createQueue("demoQueue")).send(msg);
	conn.close();
    }

    private static void assertPassed(String page, String drained) {
	// Passing page as the message prints the whole output when an assertion fails.
	assertTrue(page, page.contains(drained + " msgs drained"));
	assertTrue(page, page.contains("3 Messages Received"));
	// (?s) lets .* cross line breaks, because matches() must cover the entire page.
	assertTrue(page, page.matches("(?s).*Queue send/receive Test\\.\\.\\. +Passed.*"));
	assertTrue(page, !page.contains("FAILED"));
    }

    @Test
    public void clientModePassesTwiceInARow() throws Exception {
	get("");
	// Every message of the first run was acknowledged, so nothing is left to drain.
	assertPassed(get(""), "0");
    }

    @Test
    public void leftoverMessageIsDrained() throws Exception {
	sendStray();
	assertPassed(get(""), "1");
    }

    @Test
    public void concurrentRequestsBothPass() throws Exception {
	// Runs a second request on the common pool while the main thread makes its own, so the two
	// runs can overlap.
	CompletableFuture<String> other = CompletableFuture.supplyAsync(() -> {
	    try {
		return get("");
	    } catch (Exception e) {
		// The Supplier cannot throw checked exceptions. other.get() rethrows this wrapped in
		// ExecutionException.
		throw new RuntimeException(e);
	    }
	});
	assertPassed(get(""), "0");
	assertPassed(other.get(), "0");
    }

    @Test
    public void runAfterFailedRunPasses() throws Exception {
	try (Scanner in = new Scanner(url("?testmdb").openStream(), "UTF-8")) {
	    // A horizon of 0 means no limit. The call blocks until the servlet has written this line.
	    in.findWithinHorizon("3 Messages Sent", 0);
	    // A message that is no reply arrives while the run waits for replies.
	    sendStray();
	    assertTrue(in.useDelimiter("\\A").next().contains("TEST FAILED"));
	}
	// The failed run's unread replies are drained; none are held back.
	assertPassed(get(""), "");
    }

    @Test
    public void mdbAnswersEachMessage() throws Exception {
	assertPassed(get("?testmdb"), "0");
	assertPassed(get(""), "0");
    }
}
