/*
 * Stand-in for the weather service's FTP server: an Apache FtpServer on 127.0.0.1 with one user whose home
 * is the given folder, so the observation tables lie in <home>/gds/gds/specials/observations/tables/germany/.
 */
package stubs.weathersources;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class DwdSource {

	/** Port 0 takes a free port; getPort(server) tells which. */
	public static FtpServer start(int port, File home, String user, String password) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.getAbsolutePath());
		factory.getUserManager().save(account);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static int getPort(FtpServer server) {
		return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
	}

	/** Arguments: [port (2121)] [home folder (data/dwd)] [user (dwd)] [password (dwd)] */
	public static void main(String[] args) throws FtpException {
		start(Integer.parseInt(Pages.arg(args, 0, "2121")), new File(Pages.arg(args, 1, "data/dwd")),
				Pages.arg(args, 2, "dwd"), Pages.arg(args, 3, "dwd"));
	}
}
