package com.rallelin.luna;

import com.rallelin.luna.provider.LunaProvider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This provides the user the ability to login and obtain information on Luna
 * slots in which Tokens exist and belong to the user.
 * <P>
 * Logging out will be done automatically as the application closes. The
 * active slots are logged out at JVM termination time via a JVM shutdown hook.
 */
public final class LunaSlotManager {
	/**
	 * Created lazily by getInstance and cleared by the shutdown hook. Construction initializes the
	 * native API, scans the slots and registers that hook, so it happens once per instance.
	 */
	private static LunaSlotManager instance;
	private static final int NO_SLOT = -1;
	private final LunaAPI mLunaAPI = new LunaAPI();
	private boolean fipsModeEnabled = false;
	private boolean createExtractableKeys = false;
	private boolean enableAttributeCaching = true;
	/**
	 * Single calls on this synchronized wrapper are atomic, but every iteration must hold the
	 * list's own lock, as getSlot and the other loops do.
	 */
	private final List<LunaSlot> activeSlots = Collections.synchronizedList(new ArrayList<LunaSlot>());
	/**
	 * When true, getDefaultSlot reads the calling thread's value. A thread that never called
	 * setDefaultSlot then sees no default (-1), even if a global one exists.
	 */
	private boolean threadLocalDefaultSlot = false;
	private boolean shuttingDown = false;
	
	//defaultSlot is the global default slot
	private LunaSlot defaultSlot = null;
	//defaultSlotTL is the thread-local default slot
	private final ThreadLocal<LunaSlot> defaultSlotTL = new ThreadLocal<LunaSlot>();

	/**
	 * Static, so it outlives any manager instance and can be read without one.
	 */
	private static boolean sessionCachingEnabled = true;

	public static synchronized LunaSlotManager getInstance() {
		if (instance == null) {
			instance = new LunaSlotManager();
		}
		return instance;
	}

	/**
	 * The API must be initialized before findLoggedInSlots opens sessions on it, and the shutdown
	 * hook is registered last.
	 */
	private LunaSlotManager() {
		createExtractableKeys = false;

		mLunaAPI.Initialize();

		findLoggedInSlots();

		// start audit thread
		SessionObjectAuditor.getInstance().start();

		// add shutdown hook
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Runs at JVM exit and logs out every slot still in activeSlots.
				freeAllResources();
			}
		});
	}

	private void freeAllResources() {
		// terminate audit thread
		shuttingDown = true;
		SessionObjectAuditor.getInstance().shutdown();

		synchronized (activeSlots) {
			for (LunaSlot slot : activeSlots) {
				slot.logout();
			}
		}

		mLunaAPI.Finalize();

		// A later getInstance builds a fresh manager.
		instance = null;
	}

	public LunaAPI getLunaAPI() {
		return mLunaAPI;
	}

	/**
	 * Find out which slots have a session that we can use. The first such slot
	 * will be set as the default.
	 *
	 */
	private void findLoggedInSlots() {
		// Slots are numbered from 1 up to and including this count.
		int slotCount = mLunaAPI.GetNumberOfSlots();

		// iterate through the slots to find those with a usable session
		for (int i = 1; i <= slotCount; i++) {
			// we create a session first
			try {
				// If a session cannot be opened or checked, the exception skips this slot and the
				// scan continues.
				LunaSession session = new LunaSession(i);

				// now we have a session, see if it is usable; if that can't be told, it is shut down
				int state;
				try {
					state = mLunaAPI.CheckSessionState(session.GetSessionHandle());
				} catch (RuntimeException e) {
					session.shutdown();
					throw e;
				}
				// Only sessions in these states become LunaSlots and are kept by them. Any other
				// session is shut down here, since nothing else holds it.
				if (state == 1 || state == 3 || state == 4) {
					LunaSlot slot = new LunaSlot(i, session, state);
					activeSlots.add(slot);

					// set cached default slot number
					if (getDefaultSlot() == NO_SLOT) {
						// The slot was just added, so this succeeds only if it reports a login.
						// Otherwise the next usable slot gets the chance.
						setDefaultSlot(i);
					}
				} else {
					session.shutdown();
				}
			} catch (LunaException e) {
				// token could be invalid or may not be present
			} catch (LunaCryptokiException e) {
				// token could be invalid or may not be present
			}
		}
	}

	/**
	 * This returns the current default slot.
	 *
	 * @return An integer representing the default slot number. If no default
	 *         slot exists, -1 is returned.
	 */
	public int getDefaultSlot() {
		LunaSlot defaultLunaSlot = getDefaultLunaSlot();
		// -1 means no default. In thread-local mode that includes threads that never set one.
		return defaultLunaSlot == null ? NO_SLOT : defaultLunaSlot.getSlotNumber();
	}

	private LunaSlot getDefaultLunaSlot() {
		return threadLocalDefaultSlot ? defaultSlotTL.get() : defaultSlot;
	}

	LunaSlot getSlot(int slotNumberToFind) {
		LunaSlot result = null;
		// Returns the first slot with this number, or null if that slot is not active.
		synchronized (activeSlots) {
			for (LunaSlot slot : activeSlots) {
				if (slot.getSlotNumber() == slotNumberToFind) {
					result = slot;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * This is the live list, not a copy, so callers iterating it must synchronize on it.
	 */
	Collection<LunaSlot> getSlots() {
		return activeSlots;
	}

	/**
	 * Set a specific slot as the default slot. The user must have already
	 * logged in this slot to change it.
	 *
	 * @param slotNumber
	 *            An integer representing a slot number.
	 * @return Returns whether the default slot was successfully set
	 */
	public boolean setDefaultSlot(int slotNumber) {
		LunaSlot slot = getSlot(slotNumber);
		// With no active slots, any number is accepted and the default becomes the lookup result,
		// which may be null. Example: after the last logout, setDefaultSlot(-1) stores null and
		// getDefaultSlot returns -1. Otherwise the slot must be active and logged in.
		if (!activeSlots.isEmpty() && (slot == null || !slot.isLoggedIn())) {
			return false;
		}
		this.defaultSlot = slot;
		// Both the global and the calling thread's value are written, so switching thread-local
		// mode keeps this thread's default.
		this.defaultSlotTL.set(slot);
		return true;
	}

	/**
	 * Check the current FIPS setting in the LunaProvider.
	 *
	 * @return 1 if FIPS is allowed, 0 if not allowed, and -1 if it could not be
	 *         determined
	 */
	long getFIPSSetting() {
		// -1 until some slot is active; otherwise the result follows the mode last stored by
		// reloadProvider.
		if (activeSlots.isEmpty()) {
			return -1L;
		}
		// false means FIPS is allowed so return 1
		return fipsModeEnabled ? 0L : 1L;
	}

	public boolean areSecretKeysExtractable() {
		return createExtractableKeys;
	}

	/**
	 * This sets whether the objects that the provider generates are extractable
	 * by default.
	 *
	 * @param extractable
	 *            Set <B>true</B> if you would like these objects to be
	 *            extractable.
	 */
	public void setSecretKeysExtractable(boolean extractable) {
		createExtractableKeys = extractable;
	}

	public boolean isAttributeCachingEnabled() {
		return enableAttributeCaching;
	}

	public void setAttributeCaching(boolean caching) {
		this.enableAttributeCaching = caching;
	}

	public void setThreadLocalDefaultSlot(boolean tlds) {
		this.threadLocalDefaultSlot = tlds;
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	public int getWrappingKeyHandle(int slotNumber) {
		LunaSlot slot = getSlot(slotNumber);
		return slot == null ? NO_SLOT : slot.getWrappingKeyHandle();
	}

	public int getCurrentObjectCount(int slotNumber) throws LunaException {
		LunaSlot slot = getSlot(slotNumber);
		if (slot == null) {
			throw new LunaException("Slot uninitialized");
		}
		return slot.getCurrentObjectCount();
	}

	public int getCurrentObjectCount() throws LunaException {
		LunaSlot slot = getDefaultLunaSlot();
		if (slot == null) {
			throw new LunaException("Default slot uninitialized");
		}
		return slot.getCurrentObjectCount();
	}
	
	public int getCurrentTotalObjectCount() {
		int ret = 0;
		synchronized (activeSlots) {
			for (LunaSlot slot : activeSlots) {
				// Sums over active slots only, so the total is 0 when none are active.
				ret += slot.getCurrentObjectCount();
			}
		}
		return ret;
	}

	/**
	 * Storage space available to the Application Partition on a specific slot.
	 * Free storage space is not reported; this always returns 0.
	 *
	 * @param slot
	 *            The slot the caller would like the storage space size for.
	 *
	 * @return always 0.
	 */
	long getFreeStorageSpace(int slot) {
		return 0L;
	}

	/**
	 * Storage space available to the Application Partition on the default
	 * slot. Free storage space is not reported; this always returns 0.
	 * 
	 * @return always 0.
	 */
	long getFreeStorageSpace() {
		return getFreeStorageSpace(getDefaultSlot());
	}

	/**
	 * This tells the caller how many slots can have the LunaProvider log into
	 * them.
	 *
	 * @return the number of slots available on the attached HSM
	 */
	public int getNumberOfSlots() {
		return mLunaAPI.GetNumberOfSlots();
	}

	/**
	 * This tells the caller if a token is present in the given slot.
	 *
	 * @param slot
	 *            The slot number.
	 * 
	 * @return true if the token is present
	 */
	public boolean isTokenPresent(int slot) {
		// Any LunaCryptokiException from the API propagates; isTokenPresentClean is the variant
		// that turns it into false.
		return mLunaAPI.IsTokenPresent(slot) == 1;
	}

	boolean isTokenPresentClean(int slot) {
		boolean result = false;
		try {
			// Swallowing the exception lets scans such as findSlotFromLabel skip an unusable slot
			// instead of aborting.
			result = mLunaAPI.IsTokenPresent(slot) == 1;
		} catch (LunaCryptokiException e) {
			// token does not exist or may not belong to user
		}
		return result;
	}

	/**
	 * Get the Token Label of the initialized token.
	 * 
	 * @param slot
	 *            The slot number.
	 * @return The token label on the token, with surrounding whitespace removed
	 */
	public String getTokenLabel(int slot) throws LunaCryptokiException {
		return mLunaAPI.GetTokenLabel(slot).trim();
	}

	/**
	 * Get the Token serial number of the initialized token.
	 * 
	 * @param slot
	 *            The slot number.
	 * @return The token serial number on the token, with surrounding whitespace
	 *         removed
	 */
	public String getTokenSerialNumber(int slot) throws LunaCryptokiException {
		return mLunaAPI.GetTokenSerialNumber(slot).trim();
	}

	/**
	 * Sets the application ID for the Luna Provider.
	 *
	 * @param app_id_1
	 *            the first part of the application ID
	 * @param app_id_2
	 *            the second part of the application ID
	 */
	public void setApplicationId(int app_id_1, int app_id_2) {
		mLunaAPI.SetAppIDs(app_id_1, app_id_2);
	}

	public LunaHAStatus getHAStatus(int slotNumber) {
		return new LunaHAStatus(slotNumber);
	}

	/**
	 * Get the HA status of the Luna HSM for the default slot.
	 *
	 * @return A LunaHAStatus object to access the HA attributes of the HSM.
	 */
	public LunaHAStatus getHAStatus() {
		return new LunaHAStatus(getDefaultSlot());
	}
	
	public boolean isLoggedIn() {
		synchronized (activeSlots) {
			for (LunaSlot slot : activeSlots) {
				if (slot.isLoggedIn()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This is a support call that will be useful if using any other
	 * API that uses HSM sessions.
	 * 
	 * @param token
	 *            the token object to release
	 */
	public void releaseKey(LunaTokenObject token) {
		SessionObjectAuditor.getInstance().release(token);
	}

	/**
	 * Login to slot <CODE>slotNumber</CODE> as <CODE>role</CODE> with the
	 * specified <CODE>pin</CODE>. If no default slot exists, this slot becomes
	 * the default.
	 *
	 * @param slotNumber
	 *            The slot to be logged into.
	 * @param role
	 *            The role to log in as.
	 * @param pin
	 *            The password that corresponds to the role.
	 * @return whether the login was successful
	 */
	public synchronized boolean login(final int slotNumber, final UserRole role, final String pin) {
		boolean success = false;
		// A new slot object joins activeSlots only after a successful login. An existing one stays
		// in the list even if its re-login fails.
		LunaSlot existingSlot = getSlot(slotNumber);
		if (existingSlot == null) {
			LunaSlot slot = new LunaSlot(slotNumber);
			if (slot.login(role, pin)) {
				activeSlots.add(slot);
				success = true;
			}
		} else {
			success = existingSlot.login(role, pin);
		}
		if (success) {
			// Runs after the slot is in activeSlots, so the FIPS check includes it.
			reloadProvider();
			// set cached default slot number
			if (getDefaultSlot() == NO_SLOT) {
				setDefaultSlot(slotNumber);
			}
		}
		return success;
	}

	/**
	 * Log into the provided slot as USER. If no default slot exists, this slot
	 * becomes the default.
	 * 
	 * @param slotNumber
	 *            the slot to log in to
	 * @param password
	 *            the password for that slot
	 * @return whether the user logged in to the slot successfully
	 */
	public synchronized boolean login(final int slotNumber, final String password) {
		return login(slotNumber, UserRole.USER, password);
	}

	/**
	 * Log into the default slot as a user. This attempts to login to the
	 * default slot if one exists. Otherwise it tries the first slot with a
	 * token present.
	 * 
	 * @param pin
	 *            the password for the slot
	 * @return the number of the slot that the login was successful in
	 */
	public synchronized int login(final String pin) {
		// Tries the default slot first; if that login fails, falls through to the scan.
		LunaSlot existingDefaultSlot = getDefaultLunaSlot();
		if (existingDefaultSlot != null) {
			if (existingDefaultSlot.login(UserRole.USER, pin)) {
				return existingDefaultSlot.getSlotNumber();
			}
		}

		int numberOfSlots = mLunaAPI.GetNumberOfSlots();
		for (int i = 1; i <= numberOfSlots; ++i) {
			if (!isTokenPresent(i)) {
				continue;
			}
			if (login(i, UserRole.USER, pin)) {
				return i;
			}
			// Only the first slot holding a token is tried. A failed login there ends the scan
			// rather than moving on.
			break;
		}
		// Reached when no slot has a token or that single attempt failed.
		throw new LunaException("Unable to login to any token");
	}

	/**
	 * Login to slot with label <CODE>label</CODE> as USER with the specified
	 * <CODE>password</CODE>.
	 * 
	 * @param label
	 *            - Label of the slot to be logged into.
	 * @param password
	 *            - The password that corresponds to the slot.
	 * @return whether the login was successful
	 */
	public synchronized boolean login(final String label, final String password) {
		return login(findSlotFromLabel(label), UserRole.USER, password);
	}

	public int findSlotFromLabel(final String label) {
		int slot = NO_SLOT;
		int numberOfSlots = mLunaAPI.GetNumberOfSlots();
		for (int i = 1; i <= numberOfSlots; ++i) {
			if (!isTokenPresentClean(i)) {
				continue;
			}
			String readLabel = mLunaAPI.GetTokenLabel(i).trim();
			// The trimmed label matches as is, or with its spaces turned into underscores.
			// Example: a token labelled "hsm one " matches both "hsm one" and "hsm_one". The first
			// matching slot wins, and -1 is returned if none matches.
			if (readLabel.equals(label) || readLabel.replace(' ', '_').equals(label)) {
				slot = i;
				break;
			}
		}
		return slot;
	}

	/**
	 * Logout from the default slot.
	 */
	public synchronized void logout() {
		// With no default this passes -1, finds no slot and does nothing.
		logout(getDefaultSlot());
	}

	/**
	 * Logout from the selected slot.
	 *
	 * @param slotNumber
	 *            the slot to log out of
	 */
	public synchronized void logout(int slotNumber) {
		LunaSlot existingSlot = getSlot(slotNumber);
		if (existingSlot == null) {
			return;
		}
		//clear references to all session objects
		SessionObjectAuditor.getInstance().clearReferences(slotNumber);
		//logout, freeing up session memory
		existingSlot.logout();
		// Removed before reloadProvider, so the FIPS check no longer counts this slot.
		activeSlots.remove(existingSlot);

		reloadProvider();

		//if that slot was the default slot, reset it
		if (existingSlot.equals(getDefaultLunaSlot())) {
			if (activeSlots.isEmpty()) {
				setDefaultSlot(NO_SLOT);
			} else {
				setDefaultSlot(activeSlots.get(0).getSlotNumber());
			}
		}
	}

	private void reloadProvider() {
		// check for FIPS mode
		boolean fipsEnabled = false;
		// FIPS mode is on if any active slot reports it.
		synchronized (activeSlots) {
			for (LunaSlot slot : activeSlots) {
				if (slot.isFipsMode()) {
					fipsEnabled = true;
					break;
				}
			}
		}

		// reload provider if FIPS mode changes
		if (fipsEnabled != fipsModeEnabled) {
			// Provider entries are rebuilt only when the overall mode changes. The provider must
			// be registered under this name, or a LunaException is thrown.
			Provider provider = Security.getProvider("LunaProvider");
			if (provider == null) {
				throw new LunaException("Luna provider not configured");
			}

			// Cleared first so that no entries from the previous mode survive the putAll.
			provider.clear();
			if (fipsEnabled) {
				provider.putAll(LunaProvider.HASHTABLE_NON_FIPS_DISALLOWED);
			} else {
				provider.putAll(LunaProvider.HASHTABLE_NON_FIPS_ALLOWED);
			}
		}
		// Remembers the mode for the next comparison and for getFIPSSetting.
		fipsModeEnabled = fipsEnabled;
	}

	static boolean isSessionCachingEnabled() {
		return sessionCachingEnabled;
	}

	/**
	 * This sets whether session caching is to be performed.
	 * 
	 * @param caching
	 *            Set to <CODE>true</CODE> if session caching is to be done.
	 */
	static void enableSessionCaching(boolean caching) {
		sessionCachingEnabled = caching;
	}
}
