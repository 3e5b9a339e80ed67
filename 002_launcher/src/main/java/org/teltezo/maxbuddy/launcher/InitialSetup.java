/*
 * Prepares the external libraries the launcher needs before the main application can be loaded.
 * doSetup first gets a local XML configuration: it downloads it and waits if it is absent, and
 * otherwise refreshes it on a background thread. It parses the XML into sets of library URLs, each
 * set paired with a checksum list, and returns the local files of the first set whose files all
 * exist. If no set is complete, the sets are tried in shuffled order, and each file is downloaded
 * and its MD5 looked up in that set's checksum list. Local paths come from toExtFile, and the
 * Callback is told before every download.
 */
package org.teltezo.maxbuddy.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class InitialSetup {

	private static final Log log = LogFactory.getLog(InitialSetup.class);
	/**
	 * Receives a status message before every download; downloadFile calls it without a null check.
	 */
	private final Callback _callback;

	public InitialSetup(Callback callback) {
		_callback = callback;
	}

	/**
	 * Returns one file per URL of the chosen set, in list order; parse errors, download errors and
	 * the all-sets-failed exception all reach the caller.
	 */
	public List<File> doSetup() throws Exception {
		log.debug("doSetup()");

		File xmlFile = updateXML();
		ConfigurationSet cs = loadXML(xmlFile);

		FileSet fs = verifyCS(cs);
		// A set counts as present when each of its files exists locally; existing files are not
		// hashed again here, only fresh downloads are.
		if (fs == null) {
			fs = downloadCS(cs);
		}

		List<File> extList = new LinkedList<File>();

		for (URL url : fs.fileList) {
			extList.add(toExtFile(url));
		}

		return extList;
	}

	private FileSet downloadCS(ConfigurationSet cs) {
		log.debug("downloadCS()");

		// randomize order for multiple sources
		Collections.shuffle(cs.fileSets);

		// now download and verify
		for (FileSet fs : cs.fileSets) {
			// An IOException from the checksum list, a download or a hash mismatch abandons only
			// this set, and the loop moves on; files this set already verified stay on disk.
			try {
				log.debug("downloading digest list " + fs.digestSource);
				List<String> lines;
				// The whole checksum list is read before any library is fetched, so an unreachable
				// list skips the set without downloading anything.
				try (InputStream in = fs.digestSource.openStream()) {
					lines = IOUtils.readLines(in);
				}

				for (URL url : fs.fileList) {
					File f = toExtFile(url);

					try {
						downloadFile(url, f);
					} catch (IOException ex) {
						f.delete(); // drop on fail
						throw ex;
					}

					if (!verifyHash(lines, f)) {
						f.delete(); // a refused jar must not count as a complete set later
						throw new IOException("Hash mismatch");
					}
				}

				return fs;
			} catch (IOException e) {
				log.error("Download error", e);
			}
		}

		// Reached when every set failed, and also when the configuration listed no sets at all.
		throw new RuntimeException("Failed to download required libraries");
	}

	/**
	 * Matches when the file's lowercase hex MD5 appears anywhere inside any line, so lines may
	 * carry a filename beside the hash; an empty list gives false.
	 */
	private boolean verifyHash(List<String> lines, File f) throws IOException {
		log.debug("verifyHash(" + f + ")");
		String hash;
		try (InputStream in = FileUtils.openInputStream(f)) {
			hash = DigestUtils.md5Hex(in);
		}
		log.debug("md5 = " + hash);

		for (String line : lines) {
			if (line.contains(hash)) {
				return true;
			}
		}

		return false;
	}

	private FileSet verifyCS(ConfigurationSet cs) {
		log.debug("verifyCS()");
		for (FileSet fs : cs.fileSets) {
			if (verifyFS(fs)) {
				return fs;
			}
		}

		return null;
	}

	private boolean verifyFS(FileSet fs) {
		log.debug("verifyFS()");
		for (URL url : fs.fileList) {
			File local = toExtFile(url);
			log.debug("Test " + local);
			if (!local.isFile()) {
				return false;
			}
		}

		return true;
	}

	private File toExtFile(URL url) {
		return new File(Launcher.EXT_DIR, url.getFile());
	}

	private static SAXBuilder createParser() {
		SAXBuilder parser = new SAXBuilder();
		// the configuration comes from the network, so external entities and DTDs are not resolved
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parser;
	}

	private ConfigurationSet loadXML(File xmlFile) throws Exception {
		Document doc;

		// On a parse failure the cached copy is deleted, so updateXML finds no file and downloads
		// again, waiting for it; a second parse failure propagates.
		try {
			doc = createParser().build(xmlFile);
		} catch (Exception e) {
			log.error("Error parsing xml, redownloading...");
			xmlFile.delete();
			doc = createParser().build(updateXML());
		}

		Element root = doc.getRootElement();

		ConfigurationSet cs = new ConfigurationSet();

		// parse configuration
		for (Element set : root.getChildren("set")) {
			FileSet fs = new FileSet();
			fs.digestSource = new URL(set.getAttributeValue("checksums"));
			for (Element ext : set.getChildren("ext")) {
				fs.fileList.add(new URL(ext.getText()));
			}

			cs.fileSets.add(fs);
		}

		return cs;
	}

	private File updateXML() throws Exception {
		log.debug("updateXML()");

		URL url = new URL(Launcher.PARAMETERS.getProperty("link.url"));
		log.debug("URL: " + url);
		// The cached configuration is named by the URL's path under EXT_DIR, like the libraries.
		File f = new File(Launcher.EXT_DIR, url.getFile());

		if (!f.isFile()) // blocking download if not there
		{
			return downloadFile(url, f);
		}

		// non-blocking update
		backgroundDownloadFile(url, f);

		return f;
	}

	private void backgroundDownloadFile(final URL url, final File f) {
		log.debug("backgroundDownloadFile(" + url + ", " + f.getAbsolutePath()
				+ ")");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Requests the same resource with a ?bg query appended; a failure is only
					// logged and the existing file stays in use.
					downloadFile(new URL(url.toExternalForm() + "?bg"), f);
				} catch (IOException e) {
					log.error("Background download failed", e);
				}
			}
		}, "DownloadThread:" + url.toExternalForm()).start();
	}

	private File downloadFile(URL url, File f) throws IOException {
		log.debug("downloadFile(" + url + ", " + f.getAbsolutePath() + ")");

		_callback.callback("Download...");

		// The download lands in a temp file first and is copied to the target only after the whole
		// stream arrived, so a failed transfer leaves an existing target as it was.
		File temp = File.createTempFile("~maxbuddy", ".download");
		temp.deleteOnExit();

		FileUtils.copyInputStreamToFile(url.openStream(), temp);
		// FileUtils.copyFile creates missing parent directories, which nested paths from toExtFile
		// need.
		FileUtils.copyFile(temp, f);

		return f;
	}

	private static class ConfigurationSet {
		int firmwareMin;
		int firmwareMax;

		/**
		 * Filled in document order by loadXML and shuffled in place by downloadCS.
		 */
		List<FileSet> fileSets = new LinkedList<FileSet>();
	}

	private static class FileSet {
		URL digestSource;
		List<URL> fileList = new LinkedList<URL>();
	}

	public interface Callback {
		public void callback(String message);
	}
}
