package org.teltezo.maxbuddy.agents;

import com.csvreader.CsvReader;

import de.eq3.max.al.core.cubestate.IMaxCubeState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

public class FileExport extends AbstractAgent
{
  public static final Log					log	= LogFactory.getLog(FileExport.class);
	

	@Override
	public String getAgentName()
	{
		return "Dateiexport";
	}
	@Override
	public IConfigurationPanel getConfigurationPanel( IConfigParent configParent )
	{
		return new FileExportConfigPanel( configParent );
	}
	@Override
	protected long getInterval( TimeUnit unit )
	{
		// The setting is in minutes and defaults to 5. Example: 5 minutes requested in SECONDS
		// gives 300.
		return unit.convert(Settings.getInt("export.interval", 5),TimeUnit.MINUTES); 
	}
	@Override
	public boolean isEnabled()
	{
		return Settings.getBoolean("export.enable", false);
	}
	@Override
	public void setEnabled( boolean enabled )
	{
		Settings.putBoolean("export.enable", enabled);
	}
	@Override
	public void runAgent(BuddyConnection connection) throws Exception
	{
		FileOutputStream fos = null;
		try
		{
			IMaxCubeState state = connection.getLastState();
			
			File target = new File( Settings.get("export.file",null) );
			log.debug( "Exporting to "+target );
			// Read before opening, because opening creates the file. The header row is written when
			// the file has none yet or when the columns differ from its last header row, e.g. after
			// a room or device was added or removed.
			String[] header = target.isFile() ? lastHeader( target ) : null;
			// Opened in append mode, so each run adds one data row below the existing ones.
			fos = FileUtils.openOutputStream( target, true );
			ExportUtils.writeCSV( state, fos, header, false );		
		}
		finally
		{
			IOUtils.closeQuietly(fos);
		}
		
		// optionally launch an external program
		if ( Settings.getBoolean("export.launch.enable", false) )
		{
			// Runs after the stream is closed, so the program sees the complete file. The export
			// file path is passed as its only argument.
			String[] exec = new String[]{Settings.get("export.launch.file", "ERROR"), Settings.get("export.file","ERROR")};
			log.debug("Executing: "+Arrays.toString(exec));
			ProcessBuilder pb = new ProcessBuilder(exec);
			// The program shares this process's streams, so no pipe is left to fill up or leak.
			pb.inheritIO();
			pb.start();
		}
		
	}

	/**
	 * The last header row of an export file, a row whose first column is "Date", or null.
	 */
	private static String[] lastHeader( File file ) throws IOException
	{
		String[] header = null;
		CsvReader reader = new CsvReader( file.getPath(), ';', Charset.forName("ISO-8859-1") );
		try
		{
			while ( reader.readRecord() ) if ( "Date".equals( reader.get(0) ) ) header = reader.getValues();
		}
		finally
		{
			reader.close();
		}
		return header;
	}
	
}
