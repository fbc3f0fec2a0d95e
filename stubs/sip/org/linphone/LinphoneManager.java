/* Stand-in for the SIP engine (not the real library): a plain in-process engine with only the members the app calls. */
package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one core and hands call states and received messages to the registered listeners.
 */
public class LinphoneManager {
	private static LinphoneManager instance;
	private static final List<LinphoneSimpleListener> listeners = new ArrayList<LinphoneSimpleListener>();
	private final LinphoneCore core = new LinphoneCore();

	public static synchronized LinphoneManager getInstance() {
		if (instance == null)
			instance = new LinphoneManager();
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	/** Ends the engine; the next getInstance starts a new one with no accounts. */
	public static synchronized void destroy() {
		instance = null;
		listeners.clear();
	}

	public static LinphoneCore getLc() {
		return getInstance().core;
	}

	public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return getLc();
	}

	public static void addListener(LinphoneSimpleListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		listeners.remove(listener);
	}

	public void changeStatusToOnline() {
	}

	/** Places a call to a SIP URI or a user name; the listeners see it start as OutgoingInit. */
	public void newOutgoingCall(String to, String displayName) {
		LinphoneAddress address;
		try {
			address = LinphoneCoreFactory.instance().createLinphoneAddress(to);
		} catch (LinphoneCoreException e) {
			address = new LinphoneAddress("", "");
		}
		LinphoneCall call = new LinphoneCall(address);
		core.setCurrentCall(call);
		changeCallState(call, LinphoneCall.State.OutgoingInit);
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		if (call == null)
			return false;
		changeCallState(call, LinphoneCall.State.Connected);
		return true;
	}

	/** Sets the call's state and tells the listeners; an ended call is no longer current. */
	public void changeCallState(LinphoneCall call, LinphoneCall.State state) {
		call.setState(state);
		if (state == LinphoneCall.State.CallEnd && core.getCurrentCall() == call)
			core.setCurrentCall(null);
		for (LinphoneSimpleListener listener : new ArrayList<LinphoneSimpleListener>(listeners)) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener)
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, null);
		}
	}

	/** A message that arrives from another SIP account. */
	public void messageReceived(LinphoneAddress from, LinphoneChatMessage message) {
		for (LinphoneSimpleListener listener : new ArrayList<LinphoneSimpleListener>(listeners)) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnMessageReceivedListener)
				((LinphoneSimpleListener.LinphoneOnMessageReceivedListener) listener).onMessageReceived(from, message, 0);
		}
	}
}
