/*
 * Stand-in for the mail server (SMTP) a user script sends its mails through: GreenMail on
 * 127.0.0.1, accepting any login, printing each mail it receives.
 */
package stubs.smtpserver;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

public class SmtpServer {

	/** Starts the server on 127.0.0.1:port; any user name and password are accepted. */
	public static GreenMail start(int port) {
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		return mail;
	}

	/** Arguments: [port] (default 3025). Runs until killed. */
	public static void main(String[] args) throws Exception {
		GreenMail mail = start(args.length > 0 ? Integer.parseInt(args[0]) : 3025);
		System.out.println("SMTP stand-in on 127.0.0.1:" + mail.getSmtp().getPort());
		for (int seen = 0;; ) {
			mail.waitForIncomingEmail(Long.MAX_VALUE, seen + 1);
			MimeMessage[] messages = mail.getReceivedMessages();
			for (; seen < messages.length; seen++) {
				MimeMessage m = messages[seen];
				System.out.println("Mail from " + m.getFrom()[0] + " to " + m.getAllRecipients()[0] + ": "
						+ m.getSubject() + "\n" + GreenMailUtil.getBody(m) + "\n");
			}
		}
	}
}
