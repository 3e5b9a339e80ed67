/*
 * Shows a console window for one JavaScript: the frame registers itself through the script's
 * setListener and receives reset, debug and exception callbacks as an IScriptObserver. Each
 * callback is wrapped in EventQueue.invokeLater, so the text pane is only changed on the event
 * dispatch thread, whatever thread the script reports from. Text is appended through insertText,
 * with a light red style for errors. Closing the window disposes it and clears the script's
 * listener.
 */
package org.teltezo.maxbuddy.ui.settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;
import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Icons;
import org.teltezo.maxbuddy.scripts.IScriptObserver;
import org.teltezo.maxbuddy.scripts.JavaScript;

public class ScriptDebuggerFrame extends JFrame implements IScriptObserver
{
	private static final Log log = LogFactory.getLog(ScriptDebuggerFrame.class);

	private JScrollPane jScrollPane1;
	private JTextPane txtConsole;
	private final JavaScript _script;

	/**
	 * Creates the debugger frame for the given script.
	 *
	 * @param script
	 */
	public ScriptDebuggerFrame(final JavaScript script)
	{
		// The title carries the script's file name, so consoles opened for different scripts can
		// be told apart.
		super("MAX!Buddy :: Debugger [" + script.getScriptFile().getName() + "]");
		_script = script;
		setIconImages(Icons.APP_LOGO);
		// Components are built before the frame registers as listener, so a callback that arrives
		// at once already finds txtConsole set.
		initComponents();
		_script.setListener(this);
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(final WindowEvent e)
			{
				// Fires because the close operation is DISPOSE_ON_CLOSE; the adapter removes
				// itself and clears the script's listener, so no more output is pushed to the
				// disposed frame.
				e.getWindow().removeWindowListener(this);
				_script.setListener(null);
			}
		});

		// Queued like the other callbacks, so the clear runs in order with any output the script
		// has already posted.
		reset();
	}

	@Override
	public void reset()
	{
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				txtConsole.setText("");
			}
		});
	}

	@Override
	public void pushDebug(final String text)
	{
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				insertText(text, false);
			}
		});
	}

	@Override
	public void pushException(final ScriptException ex)
	{
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				String message = ex.getMessage();
				// Strips fixed fragments that the script engine puts into its messages; a message
				// without them passes through unchanged.
				message = message.replace("sun.org.mozilla.javascript.internal.EvaluatorException: ", "");
				message = message.replace(") in ", "");
				message = message.replace("<Unknown source>", "");
				insertText("Skript-Fehler: " + message, true);
			}
		});
	}

	protected void insertText(final String text, final boolean error)
	{
		// Styles are rebuilt on every call: white, bold, 12 point monospaced text, with the error
		// set copying these and changing only the colour.
		final SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, Color.WHITE);
		StyleConstants.setFontFamily(attributes, "Monospaced");
		StyleConstants.setFontSize(attributes, 12);
		StyleConstants.setBold(attributes, true);

		final SimpleAttributeSet errorAttributes = new SimpleAttributeSet(attributes);
		StyleConstants.setForeground(errorAttributes, new Color(0xFF7F7F));

		final Document doc = txtConsole.getDocument();
		try
		{
			// Inserting at getLength() appends at the end, and the added newline gives each call
			// its own line.
			doc.insertString(doc.getLength(), text + "\n", error ? errorAttributes : attributes);
		}
		catch (final BadLocationException e)
		{
			// Only logged, since the offset always comes from the document's own length.
			log.error(e);
		}

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		this.jScrollPane1 = new JScrollPane();
		this.txtConsole = new JTextPane();

		// Disposing on close is what triggers the windowClosed handler registered in the
		// constructor.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setPreferredSize(new Dimension(640, 480));

		this.txtConsole.setEditable(false);
		this.jScrollPane1.setViewportView(this.txtConsole);

		final GroupLayout layout = new GroupLayout(this.getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE)
								.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
								.addContainerGap())
		);

		// pack sizes the frame from the 640 by 480 preferred size; EventsConfigPanel sets the same
		// size again after construction.
		this.pack();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(final String args[])
	{
		/* Set the Nimbus look and feel */
		/*
		 * If Nimbus is not available, stay with the default look and feel.
		 */
		try
		{
			for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
			{
				if ("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		}
		catch (final ClassNotFoundException ex)
		{
			Logger.getLogger(ScriptDebuggerFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (final InstantiationException ex)
		{
			Logger.getLogger(ScriptDebuggerFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (final IllegalAccessException ex)
		{
			Logger.getLogger(ScriptDebuggerFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (final UnsupportedLookAndFeelException ex)
		{
			Logger.getLogger(ScriptDebuggerFrame.class.getName()).log(Level.SEVERE, null, ex);
		}

	}


}
