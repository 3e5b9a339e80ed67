/*
 * Keeps an in-memory, newest-first history of log4j events once init() attaches an appender to the
 * root logger. getLogging() hands out that same list.
 */
package org.teltezo.maxbuddy;

import java.awt.EventQueue;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LogCapture {
    
    private static final LogCapture instance = new LogCapture();
    
    private final LinkedList<LoggingEvent> _logging = new LinkedList<LoggingEvent>();
    
    public static final LogCapture getInstance() {
	return instance;
    }
    
    public void init() { 
	Logger.getRootLogger().addAppender(new AppenderSkeleton() {
	    @Override
	    public boolean requiresLayout() { return false; }
	    @Override
	    public void close() { }
	    @Override
	    protected void append(final LoggingEvent e) {
		// Each event is queued to the Swing event thread, so the list is only changed there. New
		// events go to the head, and the tail is trimmed to keep at most 10000 entries, dropping
		// the oldest.
		EventQueue.invokeLater(new Runnable() {
		    @Override
		    public void run() {
			_logging.addFirst(e);
			while (_logging.size() > 10000) _logging.removeLast();
		    }});
	    }
	});
    }
    
    public List<LoggingEvent> getLogging() {
	return _logging;
    }

}
