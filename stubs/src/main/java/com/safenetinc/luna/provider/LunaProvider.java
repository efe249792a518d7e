/*
 * Stand-in for the SafeNet Luna HSM client's JCA provider, which needs the device. Its Signature,
 * Cipher and KeyPairGenerator services are BouncyCastle's own classes; its KeyStore type "Luna"
 * is the in-memory token of LunaKeyStore.
 */
package com.safenetinc.luna.provider;

import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class LunaProvider extends Provider {

	private static final List<String> HANDED_ON = Arrays.asList("Signature", "Cipher", "KeyPairGenerator");

	public LunaProvider() {
		super("LunaProvider", "1.0", "Software stand-in for the Luna HSM provider");
		for (Service s : new BouncyCastleProvider().getServices()) {
			if (HANDED_ON.contains(s.getType())) {
				putService(new Service(this, s.getType(), s.getAlgorithm(), s.getClassName(), null, null));
			}
		}
		putService(new Service(this, "KeyStore", "Luna", LunaKeyStore.class.getName(), null, null));
	}
}
