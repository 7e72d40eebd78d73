/*
 * Replies to queue messages chosen for the MDB. For each one it opens a connection from the
 * injected factory, sends an empty message back, and then closes the connection.
 */
import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

/*
 * Answers each message that mdbdemoTest sends in MDB mode: the reply goes to
 * the message's JMSReplyTo, marked for the CLIENT, and carries the message's
 * ID as its correlation ID.
 */
@MessageDriven(activationConfig = {
    @ActivationConfigProperty(propertyName = "destinationType",
			      propertyValue = "javax.jms.Queue"),
    @ActivationConfigProperty(propertyName = "destination",
			      propertyValue = "demoQueue"),
    @ActivationConfigProperty(propertyName = "messageSelector",
			      propertyValue = "RECIPIENT = 'MDB'") })
public class mdbdemoBean implements MessageListener {

    // Injected by the container from the resource named here. Each onMessage call opens its own
    // connection from it.
    @Resource(name = "jms/QueueConnectionFactory")
    private QueueConnectionFactory qcf;

    public void onMessage(Message msg) {
	try {
	    QueueConnection qconn = qcf.createQueueConnection();
	    QueueSession qsess = qconn.createQueueSession(false,
						  Session.AUTO_ACKNOWLEDGE);
	    // If the reply destination is not a Queue, the cast throws ClassCastException, which is
	    // wrapped below.
	    QueueSender snd = qsess.createSender((Queue) msg.getJMSReplyTo());

	    Message reply = qsess.createMessage();
	    reply.setStringProperty("RECIPIENT", "CLIENT");
	    // The request's message ID lets the receiver match this reply to the message it sent.
	    reply.setJMSCorrelationID(msg.getJMSMessageID());
	    snd.send(reply);

	    // Closing the connection also closes the session and sender made from it. A connection
	    // need not be started just to send.
	    qconn.close();
	}
	catch (Exception e) {
	    // onMessage declares no checked exceptions, so failures leave as the unchecked
	    // EJBException.
	    throw new EJBException(e);
	}
    }
}
