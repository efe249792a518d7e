/*
 * Stand-in for the SafeNet Luna HSM client's slot manager, which needs the device. The token's
 * PIN is the system property luna.pin; login refuses any other PIN, as the device does.
 */
package com.safenetinc.luna;

public class LunaSlotManager {

	private static final LunaSlotManager INSTANCE = new LunaSlotManager();

	public static LunaSlotManager getInstance() {
		return INSTANCE;
	}

	/**
	 * return: 0 - logged in; any other PIN throws
	 */
	public int login(String pin) {
		if (pin == null || !pin.equals(System.getProperty("luna.pin"))) {
			throw new SecurityException("PIN refused by the token");
		}
		return 0;
	}
}
