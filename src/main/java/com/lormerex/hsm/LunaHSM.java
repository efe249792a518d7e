package com.lormerex.hsm;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.LunaCertificateX509;
import com.safenetinc.luna.provider.LunaProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * Wraps the Luna JCA provider. Each method catches exceptions inside its body and turns them into
 * a false, null or -1 result.
 */
class LunaHSM implements HSMInterface {

	/**
	 * Null until LoadKeyStore succeeds. Methods that use it before then hit NullPointerException
	 * in their own catch block and return false, null or -1.
	 */
	private KeyStore myStore;
	/**
	 * Set by login and reused as the key store password and as the entry password in getPrivateKey
	 * and getSecretKey. Stays empty if login is never called.
	 */
	private String Pin="";

	/**
	 * LunaSA login : Login to LunaSA module
	 * 
	 */
	public void login(String Pin) {
		/* add Luna provider */
		Security.addProvider(new LunaProvider());
		/* get instance */
		LunaSlotManager slotManager = LunaSlotManager.getInstance();
		// The provider is added on every call, and Security.addProvider ignores a provider name
		// that is already installed.
		try {
			// Stored before the slot login, so later calls still use it even when that login
			// throws.
			this.Pin=Pin;
			int ret = slotManager.login(Pin);
			System.out.println("login ret:"+ret);
		} catch (Exception e) {
			System.out.println("Exception during login: " + e.getMessage());
		}
	}


	/**
	 * Create Keystore Object on LunaSA
	 * 
	 * return: KeyStore
	 */
	
	public KeyStore LoadKeyStore() {
		try {
			// assume slot 1, user password
			ByteArrayInputStream is1 = new ByteArrayInputStream("slot:1".getBytes());
			// Needs the Luna provider registered by login. Without it getInstance throws
			// KeyStoreException and this method returns null.
			myStore = KeyStore.getInstance("Luna");
			myStore.load(is1, Pin.toCharArray());
		} catch (KeyStoreException kse) {
			System.out.println("Unable to create keystore object");
			System.out.println(kse.getMessage().toString());
			return null;
		} catch (NoSuchAlgorithmException nsae) {
			System.out.println("Unexpected NoSuchAlgorithmException while loading keystore");
			return null;
		} catch (CertificateException e) {
			System.out.println("Unexpected CertificateException while loading keystore");
			return null;
		} catch (IOException e) {
			System.out.println("Unexpected IOException while loading keystore.");
			return null;
		}
		return myStore;
	}

	/**
	 * Create Object on LunaSA with pkcs8 PrivateKey class
	 * 
	 * return: boolean
	 */
	
	public boolean ImportCertandKey(String alias, String CertPath, String KeyPath, String passwd,String Alg) {
		X509Certificate mycert = null;
		PrivateKey privKey = null;
		try {
			mycert = ReadCert(CertPath);
			privKey = ReadPrivKey(KeyPath, passwd,Alg);
			// ReadCert and ReadPrivKey return null instead of throwing; the import below then
			// fails and gives false.
			return ImportCertandKey(alias,mycert,privKey);
		} catch (Exception e) {
			System.out.println("Exception during Certification Creation - " + e.getMessage());
			return false;
		}
	}
	

	
	/**
	 * Create Object on LunaSA with java Object
	 * 
	 * return: boolean
	 */

	public boolean ImportCertandKey(String alias,X509Certificate mycert, PrivateKey privKey) {
		LunaCertificateX509[] certChain = null;
		try {
			// create a certificate chain
			certChain = new LunaCertificateX509[1];

			// wrap the x509 cert for Luna
			certChain[0] = new LunaCertificateX509(mycert);

			// setKeyEntry replaces any entry already under this alias, and store then writes the
			// change out.
			myStore.setKeyEntry(alias,privKey, null, certChain);
			myStore.store(null, null);

		} catch (Exception e) {
			System.out.println("Exception during Certification Creation - " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Create Objects on LunaSA with jks file
	 * 
	 * return: boolean
	 */

	public boolean ImportKeyStore(String KeyStorePath, String passwd) {
		try (FileInputStream fIn = new FileInputStream(KeyStorePath)) {
			// Only JKS files are read. passwd opens the file and is reused for every key inside
			// it.
			KeyStore keystore = KeyStore.getInstance("JKS");
			keystore.load(fIn, passwd.toCharArray());
			return ImportKeyStore(keystore,passwd);

		} catch (Exception e) {
			System.out.println("Exception during ImportKeyStore- " + e.getMessage());
			return false;
		}
	}

	/**
	 * Create Objects on LunaSA from keystore java object
	 * 
	 * return: boolean
	 */
	
	public boolean ImportKeyStore(KeyStore keystore,String passwd) {
		Enumeration aliases;
		boolean ret = true;
		try {
			aliases = keystore.aliases();
			while (aliases.hasMoreElements()) {
				// The same password unlocks every entry. A secret-key entry fails the PrivateKey
				// cast and ends the loop with false, while entries imported before it stay in the
				// HSM. A certificate-only entry gives a null key: it is not imported, the loop goes
				// on and the result is false.
				Object ksalias = aliases.nextElement();
				X509Certificate mycert = (X509Certificate)keystore.getCertificate(ksalias.toString());
				PrivateKey privKey = (PrivateKey) keystore.getKey(ksalias.toString(), passwd.toCharArray());
				ret &= ImportCertandKey(ksalias.toString(),mycert,privKey);
			}
		} catch (Exception e) {
			System.out.println("Exception during ImportKeyStore- " + e.getMessage());
			return false;
		}
		return ret;
	}

	
	/**
	 * Import Secret Key to LunaSA
	 * 
	 * return: boolean
	 */
	public boolean ImportSecretKey(String alias, SecretKey mykey) {
		try {

			// Unlike the certificate import, no store call follows this entry.
			myStore.setKeyEntry(alias, mykey , null,  null);

		} catch (Exception e) {
			System.out.println("Exception during ImportSecretKey - " + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Delete Key or Certification from LunaSA
	 * 
	 * return: boolean
	 */

	public boolean DeleteEntry(String alias) {
		try {
			myStore.deleteEntry(alias);
		} catch (Exception e) {
			System.out.println("Exception removing Key - " + e.getMessage());
			return false;
		}
		return true;

	}

	/**
	 * Sign data on LunaSA
	 * 
	 * return: byte[] signature data
	 */

	public byte[] sign(byte[] toSignText, PrivateKey PrivKey, String algo) {
		
		//== Create a Signature object for signing
		byte[] signatureValue = null;
		try {
			Signature signature;
			// LunaProvider must already be registered by login, or getInstance throws and sign
			// returns null.
			signature = java.security.Signature.getInstance(algo,"LunaProvider");
			signature.initSign(PrivKey);
			signature.update(toSignText);
			signatureValue = signature.sign();
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return signatureValue;
	}

	/**
	 * Encryption on LunaSA
	 * 
	 * param: key Key Object on LunaSA
	 * param: plainbytes  : byte[] plain data
	 * param: algo : algorithm
	 * param: initVector : initialization vector (using only secret keys)
	 * 
	 * return: byte[] encrypted data
	 */

	public byte[] Encrypt(byte[] plainbytes, Key key, String algo, String initVector) {
		Cipher cipher = null;
		try {
			 cipher = Cipher.getInstance(algo, "LunaProvider");
			 // Only secret keys take the IV, built from the string's bytes in the platform
			 // charset. AES needs 16 bytes, e.g. a 16-character ASCII string. A null initVector
			 // with a secret key makes this method return null, while public and private keys
			 // ignore initVector.
			 if(key instanceof SecretKey) {						//using secret key encryption
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initVector.getBytes()));
				} else {											//using public/private key encryption
					cipher.init(Cipher.ENCRYPT_MODE, key);
				}
		} catch (Exception e) {
			System.out.println("Exception in Cipher Initialization - " + e.getMessage());
			return null;
		}
		byte[] encryptedbytes = null;
		try {
			//== Encrypt the plain bytes with the LunaKey
			encryptedbytes = cipher.doFinal(plainbytes);

		} catch (Exception e) {
			System.out.println("Exception during Encryption - " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		return encryptedbytes;

	}

	/**
	 * Decryption on LunaSA
	 * 
	 * param: key Key Object on LunaSA
	 * param: encryptedbytes  : byte[] encrypted data
	 * param: algo : algorithm
	 * param: initVector : initialization vector (using only secret keys)
	 * 
	 * return: byte[] decrypted data
	 */
	public byte[] Decrypt(byte[] encryptedbytes, Key key, String algo, String initVector) {
		Cipher cipher = null;
		byte[] decryptedbytes = null;
		try {
			cipher = Cipher.getInstance(algo, "LunaProvider");
			if(key instanceof SecretKey) {						//using secret key encryption
				// The IV is encoded as UTF-8 here; an ASCII IV gives the same bytes as in Encrypt.
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initVector.getBytes("UTF-8")));
			} else {											//using public/private key encryption
				cipher.init(Cipher.DECRYPT_MODE, key);
			}		
			//== Decrypt the encryptedbytes with the decryptor Cipher
			decryptedbytes = cipher.doFinal(encryptedbytes);				

		} catch (Exception e) {
			System.out.println("Exception during Decryption - " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		return decryptedbytes;

	}

	/**
	 * Generate RSA keypair on LunaSA
	 * 
	 * param: size Key Size
	 * 
	 * return: KeyPair
	 */

	public KeyPair genRSAKeyPair(int size) {
		KeyPairGenerator keyGen = null;
		KeyPair RSAkeypair = null;
		try {
			// The pair is made by the Luna provider. size is the modulus length in bits, e.g.
			// 2048.
			keyGen = KeyPairGenerator.getInstance("RSA", "LunaProvider");
			keyGen.initialize(size);
			RSAkeypair = keyGen.generateKeyPair();

		} catch (Exception e) {
			System.out.println("Exception during Key Generation - " + e.getMessage());
			return null;
		}

		return RSAkeypair;
	}

	/**
	 * Generate AES Key with the default provider
	 * 
	 * param: size Key Size
	 * 
	 * return: SecretKey
	 */	
	public SecretKey genAESKey(int size) {
		SecretKey key = null;
		try
		{
			// Uses the default provider, not Luna, so the key is made in software. size must be
			// 128, 192 or 256 bits (16, 24 or 32 bytes), else this returns null.
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			java.security.SecureRandom random = new java.security.SecureRandom();
			keyGen.init(size, random);
			key = keyGen.generateKey();		
		}
		catch (Exception e)
		{
			System.out.println("Could not generate an AES key");
			e.printStackTrace();
			return null;
		}

		return key;
	}

	/**
	 * Get PublicKey from LunaSA
	 * 
	 * param: myalias Object Alias
	 * 
	 * return: PublicKey
	 */	

	public PublicKey getPublicKey(String myalias) {

		X509Certificate cert0;
		PublicKey myPubKey = null;
		try {
			// The alias match ignores case, and the first match returns. The key comes from the
			// entry's certificate, so an entry with no certificate throws NullPointerException and
			// gives null.
			for (Enumeration<String> it = myStore.aliases(); it.hasMoreElements();) {
				Object alias = it.nextElement();
				if (myalias.equalsIgnoreCase(alias.toString())) {
					cert0 = (X509Certificate) myStore.getCertificate(alias
							.toString());
					myPubKey = cert0.getPublicKey();
					return myPubKey;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return myPubKey;

	}

	/**
	 * Get PrivatekKey from LunaSA
	 * 
	 * param: myalias Object Alias
	 * 
	 * return: PrivateKey
	 */	

	public PrivateKey getPrivateKey(String myalias) {

		PrivateKey privateKey = null;
		try {
			// Scanning continues after a match, so when aliases differ only in case the last one
			// enumerated wins. An entry that is not a private key fails the cast and gives null.
			for (Enumeration<String> it = myStore.aliases(); it.hasMoreElements();) {
				Object alias = it.nextElement();
				if (myalias.equalsIgnoreCase(alias.toString())) {
					KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(Pin.toCharArray());
					KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) myStore.getEntry(alias.toString(), pp);
					privateKey = privateKeyEntry.getPrivateKey();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return privateKey;
	}

	/**
	 * Get SecretKey from LunaSA
	 * 
	 * param: myalias Object Alias
	 * 
	 * return: SecretKey
	 */	

	public SecretKey getSecretKey(String myalias) {

		SecretKey secretKey = null;
		try {
			// Same last-match rule as getPrivateKey, with the PIN passed as the entry password.
			for (Enumeration<String> it = myStore.aliases(); it.hasMoreElements();) {
				Object alias = it.nextElement();
				if (myalias.equalsIgnoreCase(alias.toString())) {
					secretKey = (SecretKey)myStore.getKey(alias.toString(), Pin.toCharArray());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return secretKey;
	}

	
	/**
	 * Display Object list from LunaSA
	 * 
	 * param: None
	 * 
	 * return: int 0 - success, -1 - failure
	 */	

	public int DisplayObjectList() {

		try {
			// cnt starts at 1 and grows after each alias, so it stays 1 only for an empty store.
			// With three aliases it prints 1 to 3 and ends at 4.
			int cnt = 1;
			for (Enumeration<String> it = myStore.aliases(); it.hasMoreElements(); cnt++) {
				Object alias = it.nextElement();
				System.out.println(cnt + ".alias : " + alias.toString());
			}
			if (cnt == 1)
				System.out.println("No Cert");
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Translate X509 Certificate from file to JAVA Certificate object
	 * 
	 * param: certPath : certification file path
	 * 
	 * return: X509Certificate java object
	 */	

	public X509Certificate ReadCert(String certPath) {
		X509Certificate certificate = null;
		try (FileInputStream ksfis = new FileInputStream(certPath)) {
			BufferedInputStream ksbufin = new BufferedInputStream(ksfis);

			// The X.509 factory accepts DER or PEM input and reads the first certificate in the
			// stream.
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance("X.509");
			certificate = (X509Certificate) certificateFactory
					.generateCertificate(ksbufin);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return certificate;

	}


	/**
	 * Translate encrypted PKCS8 PrivateKey from file to JAVA PrivateKey object
	 * 
	 * param: KeyPath : PrivateKey file path
	 * param: passwd  : Private Key password
	 * param: Alg	  : Algorithm
	 * 
	 * return: PrivateKey java object
	 */	

	public PrivateKey ReadPrivKey(String KeyPath, String passwd, String Alg) {
		// Adding BouncyCastle again on later calls has no effect, since addProvider skips a name
		// already installed. The "BC" lookups below depend on it.
		Security.addProvider(new BouncyCastleProvider());
		PrivateKey pk = null;
		try (DataInputStream dis = new DataInputStream(new FileInputStream(KeyPath))) {

				File f = new File(KeyPath);
				
				// The whole file is read at once. It must hold a DER-encoded encrypted PKCS#8
				// structure, not PEM text.
				byte byteData[] = new byte[(int) f.length()];
				dis.readFully(byteData);
				
				final PKCS8EncryptedPrivateKeyInfo priv = new PKCS8EncryptedPrivateKeyInfo(byteData);
				// A wrong password or an unsupported PBE scheme throws here, and the method
				// returns null.
				final PrivateKeyInfo priKeyInfo = priv.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider("BC").build(passwd.toCharArray()));
				
				byte[] keyBytes = priKeyInfo.getEncoded();
				java.security.spec.PKCS8EncodedKeySpec spec = new java.security.spec.PKCS8EncodedKeySpec(keyBytes);
				
				// Alg must name the key's own algorithm, such as RSA or EC. The result is a
				// software key object; it reaches the HSM only through a later import.
				KeyFactory kf = KeyFactory.getInstance(Alg, "BC");
				pk = kf.generatePrivate(spec);		
				
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		
		return pk;

	}


}
