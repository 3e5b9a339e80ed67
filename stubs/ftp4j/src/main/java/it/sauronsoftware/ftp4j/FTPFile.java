/*
 * Stand-in replacement for the ftp4j FTP client (not served by any registry): one entry of a
 * directory listing, as the app reads it.
 */
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile {

	private final String _name;
	private final Date _modifiedDate;

	FTPFile(String name, Date modifiedDate) {
		_name = name;
		_modifiedDate = modifiedDate;
	}

	public String getName() {
		return _name;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}
}
