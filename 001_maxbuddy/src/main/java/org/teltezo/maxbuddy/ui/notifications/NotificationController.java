package org.teltezo.maxbuddy.ui.notifications;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.connection.DummyConnection;
import org.teltezo.maxbuddy.launcher.Prerequisites;
import org.teltezo.maxbuddy.ui.MainWindowBuilder;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;

/**
 * Rotates queued badges in one panel. Each badge stays for its timeout in one-second ticks, then
 * the next one slides up over 300 ms.
 */
public class NotificationController {
	public static final Log log = LogFactory.getLog(NotificationController.class);
	
	/**
	 * Listeners on this controller.
	 */
	private final EventListenerList _listeners = new EventListenerList();
	
	/**
	 * Timer driving the content rotation.
	 */
	private Timer _timer;
	
	/**
	 * The currently visible content.
	 */
	private NotificationBadge _currentContent;

	/**
	 * The next content to be shown. This is only not null during the animation.
	 */
	private NotificationBadge _nextContent;
	
	/**
	 * The default content, put back into the queue when it is cleared.
	 */
	private NotificationBadge _defaultContent;

	/**
	 * The current animation fraction.
	 */
	private volatile float _currentFraction = 0f;
	
	/**
	 * The current animation.
	 */
	private Animator _currentAnimation;
	
	private JPanel _panel;
	
	private long _currentBadgeTick = 0; 
	
	/**
	 * Notification queue, stores notification badges.
	 */
	private final Queue<NotificationBadge> _queue = new ConcurrentLinkedQueue<>();
	
	public JPanel buildPanel(NotificationBadge defaultContent) {
		_defaultContent = defaultContent;
		
		_panel = new JPanel() {

			@Override
			public void doLayout() {
				// The current badge moves up and the next one enters from below by the same
				// fraction. With height 40 and fraction 0.5, current is at y=-20 and next at y=20.
				if(_currentContent != null) {
					_currentContent.setLocation(0, 0 - (int)(getHeight() * _currentFraction));
					_currentContent.setSize(getWidth(), getHeight());
				}

				if(_nextContent != null) {
					_nextContent.setLocation(0, (int)(getHeight() - getHeight() * _currentFraction));
					_nextContent.setSize(getWidth(), getHeight());
				}
			}
		};
		
		// Null layout, so only doLayout() positions the badges.
		_panel.setLayout(null);
		_panel.setPreferredSize(defaultContent.getPreferredSize());

		// The default badge is the first queue entry. With DEFAULT_REPEAT it never leaves the
		// rotation.
		addBadge(defaultContent);
		
		return _panel;
	}
	
	/**
	 * Is this controller running, that means the timer
	 * is running?
	 * @return true if the timer is running
	 */
	public synchronized boolean isRunning() {
		return _timer != null && _timer.isRunning();
	}
	
	/**
	 * Start the timer.
	 */
	public synchronized void start() {
		// Once a timer exists it is never replaced, so a start() after stop() does not restart it.
		if(_timer != null) {
			return;
		}
		
		_timer = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		
		_timer.start();
	}
	
	/**
	 * Stop the timer.
	 */
	public synchronized void stop() {
		if(_timer != null) {
			_timer.stop();
		}
	}
	
	/**
	 * Register a listener on this notification controller.
	 * @param l the listener
	 */
	public void addNotificationListener(NotificationListener l) {
		_listeners.add(NotificationListener.class, l);
	}
	
	/**
	 * Remove a notification controller listener.
	 * @param l the listener
	 */
	public void removeNotificationListener(NotificationListener l) {
		_listeners.remove(NotificationListener.class, l);
	}
	
	/**
	 * The timer listener routine that handles the content shown.
	 */
	private void tick() {
		if(_currentAnimation != null) {
			return;
		}
		
		_currentBadgeTick++;
		
		// The tick counter resets after every toggle attempt, even when the queue was empty.
		if(_currentContent == null || _currentBadgeTick >= _currentContent.getTimeoutValue()) {
			toggleContent();
			_currentBadgeTick = 0;
		}
	}
	
	private void toggleContent() {
		// any new content to show?
		if(_queue.peek() == null) {
			return;
		}
		
		// Polls the head and requeues it at the tail if repeat() allows, so badges rotate
		// round-robin. A repeat is used up even when the badge turns out to be the one already
		// shown.
		_nextContent = _queue.poll();
		
		if(_nextContent.repeat()) {
			_queue.offer(_nextContent);
		}
		
		// A lone badge that is already visible needs no animation.
		if(_nextContent == _currentContent) {
			_nextContent = null;
			return;
		}
		
		_panel.add(_nextContent);
		
		_nextContent.setSize(_panel.getWidth(), _panel.getHeight());
		// Starts just below the panel, the position doLayout gives at fraction 0.
		_nextContent.setLocation(0, _panel.getHeight());
		_panel.revalidate();

		Animator animator = new Animator(300, new TimingTargetAdapter() {
			@Override
			public void timingEvent(float fraction) {
				_currentFraction = fraction;
				_panel.revalidate();
			}
			
			@Override
			public void end() {
				// Resets the fraction before the swap so the new current badge is laid out at y=0.
				_currentFraction = 0;
				
				if(_currentContent != null) {
					_panel.remove(_currentContent);
				}
				
				_currentContent = _nextContent;
				_nextContent = null;
				_currentAnimation = null;
				_panel.revalidate();
			}
		});
		
		animator.start();
	}
	
	/**
	 * Add a new notification badge to the job queue.
	 * @param badge notification badge to show
	 */
	public void addBadge(final NotificationBadge badge) {
		// Calls from other threads are logged with a stack trace and re-posted to the EDT.
		if(!EventQueue.isDispatchThread()) {
			log.error("Call addBadge() on EDT please!", new Throwable());
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					NotificationController.this.addBadge(badge); 
				}
			});
			
			return;
		}
		
		// A badge already queued is ignored, and listeners are not notified again.
		if(!_queue.contains(badge)) {
			_queue.offer(badge);

			for(NotificationListener l : _listeners.getListeners(NotificationListener.class)) {
				l.badgeAdded(badge);
			}
			
			// Turns [default, new] into [new, default] so the new badge is shown next rather than
			// the default again.
			if(_queue.size() == 2) {
				// default badge followed by other badge
				_queue.offer(_queue.poll());
			}
		}
	}
	
	/**
	 * Remove a notification badge from the job queue.
	 * @param badge the badge to be removed.
	 */
	public void removeBadge(final NotificationBadge badge) {
		// Always deferred to the EDT. A removed badge that is on screen stays until the next
		// toggle. Listeners are told even if the badge was not queued.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				_queue.remove(badge);
				
				for(NotificationListener l : _listeners.getListeners(NotificationListener.class)) {
					l.badgeRemoved(badge);
				}
			}
		});
	}
	
	/**
	 * Delete all notification badges from the current job queue.
	 */
	public void clear() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only the default badge remains. The shown badge leaves the panel, and a null
				// current badge makes the next tick toggle at once.
				_queue.clear();
				_queue.offer(_defaultContent);

				if(_currentContent != null) {
					_panel.remove(_currentContent);
				}
				_currentContent = null;
			}
		});
	}
	
	/**
	 * Get a list of the notification badges currently in the job queue.
	 * @return all notification badges
	 */
	public List<NotificationBadge> getBadges() {
		// Returns a copy, so callers cannot change the queue through it.
		return new LinkedList<>(_queue);
	}

	/**
	 * Opens the main window against a DummyConnection.
	 */
	public static void main(String[] args) {
		Prerequisites.config();
		
		final DummyConnection dummy = new DummyConnection();
		
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				MainWindowBuilder mwb = new MainWindowBuilder(dummy);
				JFrame frame = mwb.buildFrame();
				
				frame.setVisible(true);
			}
		});
	}
}
