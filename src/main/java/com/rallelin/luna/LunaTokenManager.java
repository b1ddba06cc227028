package com.rallelin.luna;

import java.security.ProviderException;

/**
 * This provides the user the ability to login and obtain information on Luna
 * slots in which Tokens exist and belong to the user.
 *
 * @deprecated replaced by {@link LunaSlotManager}
 */
@Deprecated
public class LunaTokenManager {
	/**
	 * Built when the class loads, but the slot manager is fetched only in getInstance. Loading
	 * this class therefore does not initialize the native API.
	 */
	private static LunaTokenManager mClassInstance = new LunaTokenManager();
	private static LunaSlotManager slotManager = null;
	
	/**
	 * Private constructor; use {@link #getInstance()}.
	 */
	private LunaTokenManager() { }

	/**
	 * The constructor is private and this is the only way to reach the instance, so instance
	 * methods can rely on slotManager being set.
	 */
	public static synchronized LunaTokenManager getInstance() {
		if (slotManager == null) {
			// Fetched once; later calls reuse this reference.
			slotManager = LunaSlotManager.getInstance();
		}
		return mClassInstance;
	}

	/**
	 * This function is used to get the LunaAPI.
	 * 
	 * @return LunaAPI the LunaAPI used by the slot manager
	 * @deprecated replaced by {@link LunaSlotManager#getLunaAPI}
	 */
	@Deprecated
	public LunaAPI GetLunaAPI() {
		// Returns the same LunaAPI instance that the slot manager initialized.
		return slotManager.getLunaAPI();
	}

	/**
	 * This returns the current default slot.
	 *
	 * @return int If not -1, An integer representing the default slot number.
	 * @deprecated replaced by {@link LunaSlotManager#getDefaultSlot}
	 */
	@Deprecated
	public int GetLoginSlot() {
		// -1 when there is no default slot.
		return slotManager.getDefaultSlot();
	}

	/**
	 * Check the current FIPS setting in the LunaProvider.
	 *
	 * @return long 1L if FIPS is allowed, 0L if not allowed, and -1L if that it
	 *         could not be determined.
	 * @deprecated replaced by {@link LunaSlotManager#getFIPSSetting}
	 */
	@Deprecated
	public long GetCurrentFIPSSetting() {
		// -1 when no slot is active; otherwise 0 or 1, from the FIPS mode stored at the last
		// provider reload.
		return slotManager.getFIPSSetting();
	}

	/**
	 * Whether session caching is to be performed or not.
	 * 
	 * @return <I>true</I> if session caching is to be performed.
	 * @deprecated replaced by {@link LunaSlotManager#isSessionCachingEnabled}
	 */
	@Deprecated
	public static boolean DoSessionCaching() {
		return LunaSlotManager.isSessionCachingEnabled();
	}

	/**
	 * This sets whether session caching is to be performed.
	 * 
	 * @param caching
	 *            Set <I>true</I> if session caching is to be done.
	 * @deprecated replaced by {@link LunaSlotManager#enableSessionCaching}
	 */
	@Deprecated
	public static void SetDoSessionCaching(boolean caching) {
		LunaSlotManager.enableSessionCaching(caching);
	}

	/**
	 * Calling this function has no effect.
	 * 
	 * @param on
	 *            ignored.
	 * @deprecated has no effect
	 */
	@Deprecated
	public static void SetDebugMode(boolean on) {
	}

	/**
	 * This <I>static</I> call determines the state of debugging. It always
	 * returns <B>false</B>.
	 * 
	 * @return boolean always <I>false</I>.
	 * @deprecated has no effect
	 */
	@Deprecated
	public static boolean DebugMode() {
		return false;
	}

	/**
	 * This returns whether the caller has indicated that keys that he creates
	 * are extractable(if supported) or not.
	 *
	 * @return boolean The flag that indicates <B>true</B> if keys are
	 *         extractable
	 * @deprecated replaced by {@link LunaSlotManager#areSecretKeysExtractable}
	 */
	@Deprecated
	public boolean SecretKeysAreExtractable() {
		return slotManager.areSecretKeysExtractable();
	}

	/**
	 * Always returns zero (0).
	 *
	 * @deprecated removed from {@link LunaSlotManager}
	 */
	@Deprecated
	public int getMaxObjectCount() throws ProviderException {
		// No count is queried; the value is fixed.
		return 0;
	}

	/**
	 * This returns the current object count on the default slot.
	 *
	 * @return An integer representing the current number of objects on the
	 *         default slot.
	 * @deprecated replaced by {@link LunaSlotManager#getCurrentObjectCount()}
	 */
	@Deprecated
	public int getCurrentObjectCount() throws ProviderException {
		// Throws LunaException when there is no default slot for the current thread-local mode.
		return slotManager.getCurrentObjectCount();
	}

	/**
	 * Tells the user whether or not a login has been performed previously
	 * into any slot.
	 * 
	 * @return boolean <B>true</B> if a login has been performed into any slot;
	 *         <B>false</B> otherwise.
	 * @deprecated replaced by {@link LunaSlotManager#isLoggedIn}
	 */
	@Deprecated
	public boolean isLoggedIn() {
		return slotManager.isLoggedIn();
	}

	/**
	 * Log into the provided slot as the role that the user is. Please see the
	 * class com.rallelin.luna.UserRole for authorized values for the user
	 * role.
	 * 
	 * @param slot
	 *            the slot to log in to
	 * @param role
	 *            the numeric user role
	 * @param password
	 *            the password for that role
	 * @deprecated replaced by
	 *             {@link LunaSlotManager#login(int, UserRole, String)}
	 */
	@Deprecated
	public void Login(final int slot, final int role, final String password) throws ProviderException {
		// Nothing happens if this role is already logged in on the slot. Otherwise the current
		// default slot, which need not be the target, is logged out first, and the login result is
		// discarded.
		UserRole userRole = UserRole.getRole(Integer.toUnsignedLong(role));
		if (!alreadyLoggedIn(slot, userRole)) {
			slotManager.logout();
			slotManager.login(slot, userRole, password);
		}
	}

	/**
	 * Log into the provided slot as the role that the user is. Please see the
	 * class com.rallelin.luna.UserRole for authorized values for the user
	 * role.
	 * 
	 * @param slot
	 *            the slot to log in to
	 * @param role
	 *            the numeric user role
	 * @param password
	 *            the password for that role
	 * @deprecated replaced by
	 *             {@link LunaSlotManager#login(int, UserRole, String)}
	 */
	@Deprecated
	public void Login(final int slot, final long role, final String password) throws ProviderException {
		// Same steps as the int variant, with the role given as a long.
		UserRole userRole = UserRole.getRole(role);
		if (!alreadyLoggedIn(slot, userRole)) {
			slotManager.logout();
			slotManager.login(slot, userRole, password);
		}
	}

	/**
	 * Log into the provided slot.
	 * 
	 * @param label
	 *            label of the slot to log into
	 * @param password
	 *            the password for that slot
	 * @deprecated replaced by {@link LunaSlotManager#login(String, String)}
	 */
	@Deprecated
	public void Login(final String label, final String password) throws ProviderException {
		// -1 when no present token carries the label.
		int slot = slotManager.findSlotFromLabel(label);
		if (!alreadyLoggedIn(slot, UserRole.CRYPTO_OFFICER)) {
			slotManager.logout();
			slotManager.login(slot, password);
		}
	}

	/**
	 * Log into the provided slot.
	 * 
	 * @param slot
	 *            the slot to log in to
	 * @param password
	 *            the password for that slot
	 * @deprecated replaced by
	 *             {@link LunaSlotManager#login(int, String)}
	 */
	@Deprecated
	public void Login(final int slot, final String password) throws ProviderException {
		// Skipped when the slot already has a crypto-officer login. Otherwise the default slot is
		// logged out first and the login result is discarded.
		if (!alreadyLoggedIn(slot, UserRole.CRYPTO_OFFICER)) {
			slotManager.logout();
			slotManager.login(slot, password);
		}
	}

	/**
	 * Log into the default slot as a user. This attempts to login to the
	 * default slot if one exists. Otherwise it tries the first slot with a
	 * token present.
	 * 
	 * @param password
	 *            the password for the slot
	 * @deprecated replaced by {@link LunaSlotManager#login(String)}
	 */
	@Deprecated
	public void Login(final String password) throws ProviderException {
		// With no default, the check uses -1. The scanning login(String) then runs and throws
		// LunaException if no slot accepts the password.
		if (!alreadyLoggedIn(slotManager.getDefaultSlot(), UserRole.CRYPTO_OFFICER)) {
			slotManager.logout();
			slotManager.login(password);
		}
	}

	private boolean alreadyLoggedIn(int slot, UserRole role) {
		LunaSlot luSlot = slotManager.getSlot(slot);
		// A slot that is not active counts as not logged in.
		return luSlot == null ? false : luSlot.isLoggedIn(role);
	}

	/**
	 * Log out from the default slot.
	 * 
	 * @deprecated replaced by {@link LunaSlotManager#logout}
	 */
	@Deprecated
	public void Logout() throws ProviderException {
		slotManager.logout();
	}

	/**
	 * This tells the caller how many slots can have the LunaProvider log into
	 * them.
	 *
	 * @return int the number of slots available on the attached HSM
	 * @deprecated replaced by {@link LunaSlotManager#getNumberOfSlots}
	 */
	@Deprecated
	public int GetNumberOfSlots() throws ProviderException {
		return slotManager.getNumberOfSlots();
	}

	/**
	 * This tells the caller if a token is present in the given slot.
	 *
	 * @param slot
	 *            The slot number.
	 * @return boolean <B>true</B> if the token is present; false otherwise.
	 * @deprecated replaced by {@link LunaSlotManager#isTokenPresent}
	 */
	@Deprecated
	public boolean IsTokenPresent(int slot) throws ProviderException {
		return slotManager.isTokenPresent(slot);
	}

	/**
	 * This tells the caller if a token is present in the given slot. A
	 * LunaCryptokiException raised while checking is caught and reported as
	 * the token not being present.
	 *
	 * @param slot
	 *            The slot number.
	 * @return boolean <B>true</B> if the token is present; false otherwise.
	 * @deprecated replaced by
	 *             {@link LunaSlotManager#isTokenPresentClean(int)}
	 */
	@Deprecated
	public boolean IsTokenPresentCatchesLunaException(int slot) throws ProviderException {
		// Delegates to the variant that reports false instead of throwing LunaCryptokiException.
		return slotManager.isTokenPresentClean(slot);
	}

	/**
	 * Get the Token Label of the initialized token.
	 * 
	 * @param slot
	 *            The slot number.
	 * @return String The token label on the token.
	 * @deprecated replaced by {@link LunaSlotManager#getTokenLabel}
	 */
	@Deprecated
	public String GetTokenLabel(int slot) throws ProviderException {
		return slotManager.getTokenLabel(slot);
	}

	/**
	 * Get the Token serial number of the initialized token.
	 * 
	 * @param slot
	 *            The slot number.
	 * @return String The token serial number on the token.
	 * @deprecated replaced by
	 *             {@link LunaSlotManager#getTokenSerialNumber}
	 */
	@Deprecated
	public String GetTokenSerialNumber(int slot) throws ProviderException {
		return slotManager.getTokenSerialNumber(slot);
	}

	/**
	 * This sets whether the objects that the provider generates are extractable
	 * by default wherever supported.
	 *
	 * @param enable
	 *            Set <B>true</B> if you would like these objects to be
	 *            extractable.
	 * @deprecated replaced by
	 *             {@link LunaSlotManager#setSecretKeysExtractable}
	 */
	@Deprecated
	public void SetSecretKeysExtractable(boolean enable) {
		slotManager.setSecretKeysExtractable(enable);
	}

	/**
	 * Sets the given slot as the default slot, then sets the application ID
	 * for the Luna Provider.
	 *
	 * @param slot
	 *            the slot to set as default
	 * @param app_id_1
	 *            the first part of the application ID
	 * @param app_id_2
	 *            the second part of the application ID
	 * @deprecated replaced by {@link LunaSlotManager#setApplicationId}
	 */
	@Deprecated
	public void SetApplicationID(int slot, int app_id_1, int app_id_2) throws ProviderException {
		// The return value is ignored: a rejected slot leaves the default unchanged, and the
		// application ID is set anyway.
		slotManager.setDefaultSlot(slot);
		slotManager.setApplicationId(app_id_1, app_id_2);
	}

	/**
	 * Get the HA status of the Luna HSM for the default slot.
	 *
	 * @return A LunaHAStatus object to access the HA attributes of the HSM.
	 *
	 * @deprecated replaced by {@link LunaSlotManager#getHAStatus}
	 */
	@Deprecated
	public LunaHAStatus GetHAStatus() {
		// Uses the default slot, which is -1 when none is set.
		return slotManager.getHAStatus();
	}
	
	/**
	 * Get the HA status of the Luna HSM for the given slot.
	 *
	 * @param slot
	 *            the slot to query
	 * @return A LunaHAStatus object to access the HA attributes of the HSM.
	 *
	 * @deprecated replaced by {@link LunaSlotManager#getHAStatus(int)}
	 */
	@Deprecated
	public LunaHAStatus GetHAStatus(int slot) {
		return slotManager.getHAStatus(slot);
	}
}
