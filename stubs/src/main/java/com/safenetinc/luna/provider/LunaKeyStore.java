/*
 * Stand-in for the SafeNet Luna HSM token, served as KeyStore type "Luna" by the LunaProvider
 * stand-in. The JVM has one token, held in memory and shared by every KeyStore loaded on it.
 * Loading checks the PIN through LunaSlotManager; entry passwords are not checked.
 */
package com.safenetinc.luna.provider;

import com.safenetinc.luna.LunaSlotManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Entries sit in a static ConcurrentSkipListMap keyed by alias, so aliases enumerate in sorted
 * order; only key entries with a non-null key are taken, every stored entry reports as a key
 * entry, chains and creation dates are copied in and out, and the stream given to load is ignored.
 */
public class LunaKeyStore extends KeyStoreSpi {

	private static final class Entry {
		final Key key;
		final Certificate[] chain;
		final Date created = new Date();

		Entry(Key key, Certificate[] chain) {
			this.key = key;
			this.chain = chain;
		}
	}

	private static final Map<String, Entry> TOKEN = new ConcurrentSkipListMap<>();

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		try {
			LunaSlotManager.getInstance().login(new String(password));
		} catch (RuntimeException e) {
			throw new IOException("Token refused the PIN", e);
		}
	}

	public void engineStore(OutputStream stream, char[] password) {
		// the token writes as it goes
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {
		if (key == null) {
			throw new KeyStoreException("No key to store under " + alias);
		}
		TOKEN.put(alias, new Entry(key, chain == null ? null : chain.clone()));
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Encoded keys are not taken by the token");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Certificate-only entries are not taken by the token");
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (TOKEN.remove(alias) == null) {
			throw new KeyStoreException("No entry " + alias + " on the token");
		}
	}

	public Key engineGetKey(String alias, char[] password) {
		Entry entry = TOKEN.get(alias);
		return entry == null ? null : entry.key;
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		Entry entry = TOKEN.get(alias);
		return entry == null || entry.chain == null ? null : entry.chain.clone();
	}

	public Certificate engineGetCertificate(String alias) {
		Certificate[] chain = engineGetCertificateChain(alias);
		return chain == null ? null : chain[0];
	}

	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, Entry> entry : TOKEN.entrySet()) {
			if (entry.getValue().chain != null && entry.getValue().chain[0].equals(cert)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public Date engineGetCreationDate(String alias) {
		Entry entry = TOKEN.get(alias);
		return entry == null ? null : new Date(entry.created.getTime());
	}

	public Enumeration<String> engineAliases() {
		return Collections.enumeration(TOKEN.keySet());
	}

	public boolean engineContainsAlias(String alias) {
		return TOKEN.containsKey(alias);
	}

	public int engineSize() {
		return TOKEN.size();
	}

	public boolean engineIsKeyEntry(String alias) {
		return TOKEN.containsKey(alias);
	}

	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}
}
