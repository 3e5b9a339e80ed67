/*
 * Stand-in replacement for the ftp4j FTP client (not served by any registry), written from the
 * app's calls in DWDMeasurementProvider. The work is done by commons-net's FTPClient.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient _ftp = new org.apache.commons.net.ftp.FTPClient();

	public void connect(String host, int port) throws IOException {
		_ftp.connect(host, port);
		check("connect");
	}

	public void login(String username, String password) throws IOException {
		if (!_ftp.login(username, password)) {
			throw new IOException("login failed: " + _ftp.getReplyString());
		}
		// Forces binary type for every transfer; ftp4j's own client defaults to automatic type and
		// sends files with textual extensions in ASCII.
		_ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void changeDirectory(String path) throws IOException {
		if (!_ftp.changeWorkingDirectory(path)) {
			throw new IOException("changeDirectory failed: " + _ftp.getReplyString());
		}
	}

	public String currentDirectory() throws IOException {
		return _ftp.printWorkingDirectory();
	}

	public void setPassive(boolean passive) {
		if (passive) {
			_ftp.enterLocalPassiveMode();
		} else {
			_ftp.enterLocalActiveMode();
		}
	}

	public FTPFile[] list() throws IOException {
		// Lists by MLSD only, while ftp4j falls back to LIST when the server lacks MLSD.
		org.apache.commons.net.ftp.FTPFile[] files = _ftp.mlistDir();
		check("list");
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new FTPFile(files[i].getName(), files[i].getTimestamp().getTime());
		}
		return result;
	}

	public void download(String remoteFileName, File localFile) throws IOException {
		try (OutputStream out = new FileOutputStream(localFile)) {
			if (!_ftp.retrieveFile(remoteFileName, out)) {
				throw new IOException("download failed: " + _ftp.getReplyString());
			}
		}
	}

	/** Says goodbye to the server first when sendQuitCommand is set. */
	public void disconnect(boolean sendQuitCommand) throws IOException {
		if (sendQuitCommand) {
			_ftp.logout();
		}
		_ftp.disconnect();
	}

	private void check(String what) throws IOException {
		if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(_ftp.getReplyCode())) {
			throw new IOException(what + " failed: " + _ftp.getReplyString());
		}
	}
}
