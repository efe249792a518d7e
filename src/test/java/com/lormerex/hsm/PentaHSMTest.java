/*
 * Exercises PentaHSM configured as "LunaHSM" from end to end. The static setup sets luna.pin,
 * builds an RSA pair, a self-signed certificate and a password-encrypted PKCS#8 key file, then
 * logs in once and keeps the loaded keystore. All tests share that one hsm and store, so each test
 * writes under its own alias. Happy paths compare results with the original keys; failure paths
 * expect null or false, not exceptions.
 */
package com.lormerex.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PentaHSM("LunaHSM") on the Luna stand-in, with a certificate and an encrypted PKCS#8 key made
 * here.
 */
class PentaHSMTest {

	/**
	 * Must equal the luna.pin property set in setUp, or LunaSlotManager.login throws;
	 * wrongPinLeavesNoUsableKeyStore uses "0000" to force that.
	 */
	private static final String PIN = "1234";
	/**
	 * Nine UTF-8 bytes, so AES/CBC with PKCS5 padding pads them to one 16-byte block.
	 */
	private static final byte[] TEXT = "Hello HSM".getBytes(StandardCharsets.UTF_8);
	private static final String IV = "0123456789abcdef";

	@TempDir
	static Path dir;
	private static KeyPair pair;
	private static X509Certificate cert;
	private static String certPath;
	private static String keyPath;
	/**
	 * LunaKeyStore keeps every entry in one static map, so store sees whatever this hsm or another
	 * PentaHSM instance imports.
	 */
	private static PentaHSM hsm;
	private static KeyStore store;

	@BeforeAll
	static void setUp() throws Exception {
		// Has to run before any login, since LunaSlotManager compares each PIN with this property.
		System.setProperty("luna.pin", PIN);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit modulus makes each RSA PKCS#1 ciphertext 256 bytes long, as asserted later.
		generator.initialize(2048);
		pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=PentaHSM test");
		Date now = new Date();
		// Issuer and subject are the same name, so the certificate is self-signed with serial 1
		// and is valid for one day (86400000 ms).
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				now, new Date(now.getTime() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		certPath = Files.write(dir.resolve("cert.der"), cert.getEncoded()).toString();
		// The key is encrypted under "keypass" with AES-256-CBC through BouncyCastle, so only that
		// password lets ReadPrivKey and ImportCertandKey decrypt it.
		keyPath = Files.write(dir.resolve("key.der"), new JcaPKCS8EncryptedPrivateKeyInfoBuilder(pair.getPrivate())
				.build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(new BouncyCastleProvider()).build("keypass".toCharArray()))
				.getEncoded()).toString();
		hsm = new PentaHSM("LunaHSM");
		hsm.login(PIN);
		store = hsm.LoadKeyStore();
	}

	@Test
	void loginOpensTokenKeyStore() {
		// Logs in apart from the shared hsm; with the right PIN the returned keystore has type
		// "Luna".
		PentaHSM other = new PentaHSM("LunaHSM");
		other.login(PIN);
		assertEquals("Luna", other.LoadKeyStore().getType());
	}

	@Test
	void importsCertificateAndKeyFromFilesAndObjects() throws Exception {
		assertTrue(hsm.ImportCertandKey("from-files", certPath, keyPath, "keypass", "RSA"));
		assertEquals(cert, store.getCertificate("from-files"));
		assertTrue(hsm.ImportCertandKey("from-objects", cert, pair.getPrivate()));
		// A null entry password works here because LunaKeyStore.engineGetKey ignores the password.
		assertEquals(pair.getPrivate(), store.getKey("from-objects", null));
	}

	@Test
	void importsJksFileAndKeyStoreObject() throws Exception {
		// Built in memory, with "storepass" protecting both the store file and the key entry.
		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setKeyEntry("jks-file", pair.getPrivate(), "storepass".toCharArray(), new Certificate[] { cert });
		String jksPath = dir.resolve("test.jks").toString();
		try (FileOutputStream out = new FileOutputStream(jksPath)) {
			jks.store(out, "storepass".toCharArray());
		}
		assertTrue(hsm.ImportKeyStore(jksPath, "storepass"));
		assertTrue(store.isKeyEntry("jks-file"));
		// Removing the entry leaves only jks-object, so the next assertion checks the in-memory
		// import alone.
		jks.deleteEntry("jks-file");
		jks.setKeyEntry("jks-object", pair.getPrivate(), "storepass".toCharArray(), new Certificate[] { cert });
		assertTrue(hsm.ImportKeyStore(jks, "storepass"));
		assertTrue(store.isKeyEntry("jks-object"));
		// The rewritten file now holds a certificate-only entry, which LunaKeyStore refuses; the
		// import is expected to report false and leave no cert-only alias.
		jks.setCertificateEntry("cert-only", cert);
		try (FileOutputStream out = new FileOutputStream(jksPath)) {
			jks.store(out, "storepass".toCharArray());
		}
		assertFalse(hsm.ImportKeyStore(jksPath, "storepass"));
		assertFalse(store.containsAlias("cert-only"));
	}

	@Test
	void importsSecretKey() throws Exception {
		// Only equality with what the store returns is checked.
		SecretKey key = new SecretKeySpec(new byte[16], "AES");
		assertTrue(hsm.ImportSecretKey("secret", key));
		assertEquals(key, store.getKey("secret", null));
	}

	@Test
	void deletesEntry() throws Exception {
		// Imported first so the alias exists; true plus the alias being gone shows the delete
		// reached the token.
		hsm.ImportSecretKey("to-delete", new SecretKeySpec(new byte[16], "AES"));
		assertTrue(hsm.DeleteEntry("to-delete"));
		assertFalse(store.containsAlias("to-delete"));
	}

	@Test
	void looksKeysUpByAliasIgnoringCase() {
		SecretKey key = new SecretKeySpec(new byte[24], "AES");
		// The token map compares aliases exactly, so the upper- and lower-case lookups below pass
		// only if PentaHSM's getters match aliases ignoring case.
		hsm.ImportCertandKey("Lookup", cert, pair.getPrivate());
		hsm.ImportSecretKey("LookupSecret", key);
		assertEquals(pair.getPublic(), hsm.getPublicKey("LOOKUP"));
		assertEquals(pair.getPrivate(), hsm.getPrivateKey("lookup"));
		assertEquals(key, hsm.getSecretKey("lookupsecret"));
	}

	@Test
	void listsObjects() {
		hsm.ImportSecretKey("listed", new SecretKeySpec(new byte[16], "AES"));
		// DisplayObjectList prints to System.out, so the output is captured and the original
		// stream is restored in finally, even if the assertion fails.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed));
		try {
			assertEquals(0, hsm.DisplayObjectList());
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(".alias : listed"));
	}

	@Test
	void signsVerifiedWithPublicKey() throws Exception {
		// The key is passed in directly, and the signature is checked with the JDK's own
		// Signature, apart from PentaHSM.
		byte[] signature = hsm.sign(TEXT, pair.getPrivate(), "SHA256withRSA");
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(TEXT);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void encryptsAndDecryptsWithAesKeyAndRsaPair() {
		SecretKey key = hsm.genAESKey(128);
		byte[] encrypted = hsm.Encrypt(TEXT, key, "AES/CBC/PKCS5Padding", IV);
		// Nine bytes padded to one AES block give 16 bytes.
		assertEquals(16, encrypted.length);
		assertArrayEquals(TEXT, hsm.Decrypt(encrypted, key, "AES/CBC/PKCS5Padding", IV));
		// ECB takes no IV, so null is passed.
		encrypted = hsm.Encrypt(TEXT, pair.getPublic(), "RSA/ECB/PKCS1Padding", null);
		assertEquals(256, encrypted.length);
		assertArrayEquals(TEXT, hsm.Decrypt(encrypted, pair.getPrivate(), "RSA/ECB/PKCS1Padding", null));
	}

	@Test
	void generatesRsaKeyPair() {
		// The modulus bit length equals the requested 2048.
		assertEquals(2048, ((RSAPublicKey) hsm.genRSAKeyPair(2048).getPublic()).getModulus().bitLength());
	}

	@Test
	void generatesAesKey() {
		SecretKey key = hsm.genAESKey(256);
		assertEquals("AES", key.getAlgorithm());
		// A 256-bit key encodes to 32 bytes.
		assertEquals(32, key.getEncoded().length);
	}

	@Test
	void readsCertificateFile() {
		assertEquals(cert, hsm.ReadCert(certPath));
	}

	@Test
	void readsEncryptedPkcs8KeyFile() {
		// Comparing encodings avoids depending on which key class ReadPrivKey returns.
		assertArrayEquals(pair.getPrivate().getEncoded(), hsm.ReadPrivKey(keyPath, "keypass", "RSA").getEncoded());
	}

	@Test
	void wrongPinLeavesNoUsableKeyStore() {
		PentaHSM other = new PentaHSM("LunaHSM");
		// LunaSlotManager refuses this PIN, and the tests expect null and false results, not
		// thrown exceptions.
		other.login("0000");
		assertNull(other.LoadKeyStore());
		assertFalse(other.ImportCertandKey("wrong-pin", cert, pair.getPrivate()));
		assertFalse(other.ImportSecretKey("wrong-pin", new SecretKeySpec(new byte[16], "AES")));
	}

	@Test
	void wrongKeyPasswordGivesNoKey() throws Exception {
		assertNull(hsm.ReadPrivKey(keyPath, "wrongpass", "RSA"));
		// A failed decryption must not leave a partial entry under the alias.
		assertFalse(hsm.ImportCertandKey("wrong-password", certPath, keyPath, "wrongpass", "RSA"));
		assertFalse(store.containsAlias("wrong-password"));
	}

	@Test
	void badAesSizeOrMissingIvGivesNull() {
		// 100 is not an AES key size (128, 192 or 256), so null is expected.
		assertNull(hsm.genAESKey(100));
		// CBC needs an IV; a null IV is expected to give null instead of an exception.
		assertNull(hsm.Encrypt(TEXT, hsm.genAESKey(128), "AES/CBC/PKCS5Padding", null));
	}

	@Test
	void unknownAliasGivesNullKeysAndFalseDelete() {
		assertNull(hsm.getPublicKey("absent"));
		assertNull(hsm.getPrivateKey("absent"));
		assertNull(hsm.getSecretKey("absent"));
		assertFalse(hsm.DeleteEntry("absent"));
	}
}
