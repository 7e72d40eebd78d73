import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

public final class mdbdemoTest extends HttpServlet {
    /**
     * Maps each sent message ID to its send timestamp. Entries are removed as matching messages
     * come back, and each run starts with an empty map.
     */
    private HashMap msgMap = new HashMap();
    private boolean testMDB = false;

    private static PrintWriter out = null;
    private static final int MAXMSGS = 3;
    
     public void doGet(HttpServletRequest req,
			HttpServletResponse res)
	throws ServletException, IOException {
	doPost(req, res);
    }
    
    // One run at a time: runs share the queue, the writer and the fields above.
    public synchronized void doPost(HttpServletRequest req,
			HttpServletResponse res)
	throws ServletException, IOException {
	
	res.setContentType("text/html");
	out = res.getWriter();

        String testmdb = req.getParameter("testmdb");
        // Only the parameter's presence matters. Any value, even an empty one, selects MDB mode.
        testMDB = (testmdb != null);

	QueueConnection qconn = null;

	try {
	    out.print("<center><h2>TEST RESULTS</h2></center>");

	    // Lookup our queue connection factory
	    lineBegin("Looking up Queue connection factory...");

	    QueueConnectionFactory qcf = 
                (QueueConnectionFactory) jndiLookup(
                    "java:comp/env/jms/QueueConnectionFactory");

	    lineEnd("Passed");

	    // Look up the UserTransaction
	    lineBegin("Looking up User Transaction...");

	    UserTransaction ut = (UserTransaction)jndiLookup(
                "java:comp/UserTransaction");

	    lineEnd("Passed");
 
	    // Create the connection
	    lineBegin("Creating Queue connection...");

	    qconn = qcf.createQueueConnection();

	    lineEnd("Passed");

	    // Get it's metadata
	    lineBegin("Getting connection metadata...");

	    qconn.getMetaData();

	    lineEnd("Passed");

	    // Look up our queue...
	    lineBegin("Looking up Queue 'demoQueue'...");

	    Queue ourQ = (Queue)jndiLookup("java:comp/env/jms/demoQueue");

	    lineEnd("Passed");

	    // Create a session...
	    QueueSession qsess = qconn.createQueueSession (false,
                    			    		  Session.AUTO_ACKNOWLEDGE);

	    // A new connection does not deliver messages until started; without this, every receive
	    // would wait out its full timeout.
	    qconn.start();
	    doTest(qsess, ourQ, ut);

	    qconn.close();
	    out.print("</table>");
	}
	catch (Exception e) {
	    out.print("<tr><td>** TEST FAILED **</td></table>");
	    e.printStackTrace();
	    // Closing the connection also closes its session and receivers, so
	    // they hold no messages of later runs.
	    try {
		if (qconn != null)
		    qconn.close();
	    }
	    catch (Exception ce) {
		ce.printStackTrace();
	    }
	}
	finally {
	    out.print("</table>");
	}

	return;
    }
    
    private Object jndiLookup(String name) throws Exception {
	Object ret = null;
	Context ctx = new InitialContext();

	try {
	    ret = ctx.lookup(name);
	}
	finally {
	    ctx.close();
	}

	// A null result becomes an exception, so callers can cast without checking.
	if (ret == null)
	    throw new Exception("JNDI lookup failed for " + name);

	return ret;
    }

    /*
     * We're ready to kick off the test.  Create a QSender and
     * do the work
     */
    private void doTest(QueueSession sess, Queue q,
			UserTransaction ut) throws Exception {

	QueueSender snd = sess.createSender(q);
	TextMessage msg = null;

	// Make sure the queue is empty
	drainQueue(sess, q);
	msgMap.clear();

	// Send 3 messages
	lineBegin("Sending Messages...");

	for (int i = 0; i < MAXMSGS; i++) {

	    msg = sess.createTextMessage();

	    msg.setText("TestMessage:" + i );
            // The receivers only take messages whose RECIPIENT is CLIENT.
            if(testMDB)
	        msg.setStringProperty("RECIPIENT", "MDB");
            else
	        msg.setStringProperty("RECIPIENT", "CLIENT");
          
            // replies are sent back to this same queue
            msg.setJMSReplyTo(q);

	    // send assigns the JMS message ID and timestamp, so msgMap can only be filled after this
	    // call.
	    snd.send(msg);

	    //
	    // Remember the outgoing message by its message ID so
	    // replies can be matched back to it
	    //
	    msgMap.put(msg.getJMSMessageID(), new Long(msg.getJMSTimestamp()));
	}

	snd.close();

	lineEnd("3 Messages Sent");

        if (testMDB)
            receiveFromMDB(sess, q);
        else
	    receiveFromClient(sess, q);
    }

    /*
     * Receive messages from the queue and 
     * verify that they're the ones we sent.
     */
    private void receiveFromClient(QueueSession sess, Queue q)
	throws Exception {

	QueueReceiver rcv = sess.createReceiver(q, "RECIPIENT = 'CLIENT'");
	int nrcvd = 0;
	String mtext = null;

	// Read our messages
	lineBegin("Receiving Messages...");

	// The first receive allows 10 s for delivery. Later ones wait 100 ms, so the loop ends at the
	// first 100 ms gap.
	TextMessage msg = (TextMessage) rcv.receive(10000);

	while (msg != null) {

	    nrcvd++;

	    // Messages must arrive in send order. For example, the second one (nrcvd 2) must read
	    // "TestMessage:1".
	    mtext = msg.getText();

	    //
	    // See if we got what we expected
	    // 
	    if (! mtext.equalsIgnoreCase("TestMessage:" + (nrcvd-1))) {
		reportFailure("Message Out of Order, expect TestMessage:" +
			      (nrcvd-1) + ", Got " + mtext);
	    }

            String rcp = msg.getStringProperty("RECIPIENT");
            if (! rcp.equalsIgnoreCase("CLIENT"))
		reportFailure("Received msg with Wrong Recipient " + rcp);

	    //
	    // Forget the message now that it has come back
	    // 
	    msgMap.remove(msg.getJMSMessageID());

	    // get the next message
	    msg = (TextMessage) rcv.receive(100);
	}

	if (nrcvd != MAXMSGS)
	    reportFailure("Received wrong number of msgs, Expect: " + 
			  MAXMSGS + ", Got: " + nrcvd);

	lineEnd("" + nrcvd + " Messages Received");
	
	reportSuccess();
	rcv.close();
    }

    /*
     * Receive messages from the queue and 
     * verify that they're the ones we sent.
     */
    private void receiveFromMDB(QueueSession sess, Queue q)
	throws Exception {

	// Sent messages are marked MDB here, so this selector skips them and only sees messages marked
	// CLIENT. A reply counts only if its correlation ID equals the message ID of one we sent.
	QueueReceiver rcv = sess.createReceiver(q, "RECIPIENT = 'CLIENT'");
	int nrcvd = 0;

	// Read our messages
	lineBegin("Receiving Messages...");

	Message msg = null;

	// Every wait is 30 s, so this loop ends only after 30 s with no reply.
	msg = rcv.receive(30000);

	while (msg != null) {

	    nrcvd++;

            String rcp = msg.getStringProperty("RECIPIENT");
            if (! rcp.equalsIgnoreCase("CLIENT"))
		reportFailure("Received msg with Wrong Recipient " + rcp);

	    String corrid = msg.getJMSCorrelationID();
	    //
	    // See if the correlation id was in our hash map...
	    // 
	    if (msgMap.containsKey(corrid)) {
		msgMap.remove(corrid);
	    }
	    else {
		reportFailure("** received unexpected message [" + corrid + "] **");
	    }
	    // get the next message
	    msg = rcv.receive(30000);
	}

	if (nrcvd != MAXMSGS)
	    reportFailure("Received wrong number of msgs, Expect: " + 
			  MAXMSGS + ", Got: " + nrcvd);

	lineEnd("" + nrcvd + " Messages Received");

        reportSuccess();
	rcv.close();
    }

    /*
     * Creates a new Receiver and drains the queue of
     * messages.
     */
    private int drainQueue(QueueSession sess, Queue q)
	throws Exception {

	// No selector, so leftovers from earlier runs are removed whatever their RECIPIENT. Otherwise
	// they would skew the counts and order checks. Each wait is 1 s.
	QueueReceiver rcv = sess.createReceiver(q);
	Message msg;
	int nrcvd = 0;

	// Read our messages
	lineBegin("Drain Old Messsages...");

	msg = rcv.receive(1000);

	while (msg != null) {
	    nrcvd++;
	    msg = rcv.receive(1000);
	}

	lineEnd(nrcvd + " msgs drained");

        out.flush();

	rcv.close();
	return nrcvd;
    }

    /*
     * Reports a failure and throws an exception.
     */
    private void reportFailure(String fail) throws Exception {

	lineEnd("** FAILED **");

	lineBegin("Queue send/receive Test Failed with...");

	lineEnd(fail);

	// The exception skips the remaining checks and reportSuccess. doPost's catch then prints the
	// failure row.
	throw new Exception("send/receive Test failed");
    }

    /*
     * Reports success
     */
    private void reportSuccess() throws Exception {

	lineBegin("Queue send/receive Test...");
	lineEnd("Passed");
    }

    /*
     * Begin a line so it looks like a table.  Takes a 
     * string for the left column and spaces out appropriately
     */
    private void lineBegin(String str) {
	// Pads the label to 50 columns. "Creating Queue connection..." has 28 characters and gets 22
	// spaces. Labels of 50 or more characters get no padding.
	int spaces = 50 - str.length();

	out.print("<p><pre>" + str);
	
	// Space out so the right column looks right...
	for (int i = 0; i < spaces; i++)
	    out.print(" ");
    }

    /*
     * Ends a line so it looks like a table.  Takes a
     * string for the right column
     */
    private void lineEnd(String str) {
	out.print(str + "</pre></p>");
	// Flushing shows each step before the next one, which may block for seconds.
	out.flush();
    }
}
