package com.lormerex.hsm;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * Contract shared by the HSM wrappers. Call order matters: login stores the PIN and registers the
 * provider, and LoadKeyStore then opens the token key store. The import, delete, lookup and
 * listing methods all work on that store. LunaHSM reports failure through return values rather
 * than exceptions: false from the import and delete methods, null for keys, bytes and
 * certificates, and -1 from DisplayObjectList. Callers must check every result. Algorithm names
 * are passed straight to the JCA factories.
 */
interface HSMInterface {
	
	/**
	 * Login to HSM
	 */
	
	void login(String Pin);
	/**
	 * Load KeyStore on HSM
	 * @return KeyStore
	 */
	KeyStore LoadKeyStore();


	/**
	 * Create Object on HSM using Certification and key file
	 * 
	 * @param
	 *          CertPath Certificate file path
	 * @param
	 *          PrivKeyPath Private Key file path
	 * @param
	 *          passwd Private Password
	 * @return boolean
	 */
	
	boolean ImportCertandKey(String alias, String CertPath, String PrivKeyPath,
			String passwd, String Alg);

	/**
	 * Create Object on HSM using Certification and key object
	 * 
	 * @param    alias Alias of target certification object
	 * @param    mycert X509 Certificate object
	 * @param    privKey Private key
	 * @return   false - failure, true - success

	 */
	
	boolean ImportCertandKey(String alias, X509Certificate mycert, PrivateKey privKey);

	/**
	 * Create Objects on HSM using KeyStore
	 * 
	 * @param
	 *          KeyStorePath Keystore file path
	 * @param
	 *          passwd Keystore password
	 * @return boolean
	 */
	
	boolean ImportKeyStore(String KeyStorePath, String passwd);

	/**
	 * Create Objects on HSM using KeyStore Object
	 * 
	 * @param
	 *          keystore KeyStore object
	 * @return boolean
	 */
	
	boolean ImportKeyStore(KeyStore keystore, String passwd);

	/**
	 * Create Secret Key on HSM using Secret Key Object
	 * 
	 * @param alias Alias of secret key
	 * @param mykey Secret key
	 * @return
	 *          true - success, false - failure
	 */
	
	boolean ImportSecretKey(String alias, SecretKey mykey);

	/**
	 * deleteEntry : Delete one Key Object
	 * 
	 * @param alias object name
	 * @return boolean
	 */
	
	boolean DeleteEntry(String alias);

	/**
	 * sign data on HSM
	 */
	
	byte[] sign(byte[] toSignText, PrivateKey PrivKey, String algo);
	

	/**
	 * Encrypt data with the given key
	 * 
	 * @param: plainbytes
	 *             plain data
	 * @param: key
	 *             secret, public or private key
	 * @param: algo
	 *             Algorithm
	 * @param: initVector
	 *             initiation vector(using only secret keys)
	 * 
	 *         return: byte[] encrypted data
	 */
	
	byte[] Encrypt(byte[] plainbytes, Key key, String algo, String initVector);

	/**
	 * Decrypt data with the given key
	 * 
	 * @param: encryptedbytes
	 *             encrypted data
	 * @param: key
	 *             secret, public or private key
	 * @param: algo
	 *             Algorithm
	 * @param: initVector
	 *             initiation vector(using only secret keys)
	 * 
	 *         return: byte[] decrypted data
	 */
	
	byte[] Decrypt(byte[] encryptedbytes, Key key, String algo, String initVector);

	/**
	 * RSA keypair generator
	 */
	
	KeyPair genRSAKeyPair(int size);

	/**
	 * AES Key generator for 128, 192, 256
	 */
	
	SecretKey genAESKey(int size);

	/**
	 * Search object and get Public key
	 */
	
	PublicKey getPublicKey(String myalias);

	/**
	 * Search object and get Private key
	 */
	
	PrivateKey getPrivateKey(String myalias);

	/**
	 * Search object and get Secret key
	 */
	
	SecretKey getSecretKey(String myalias);

	/**
	 * Search and print all the object list
	 */
	
	int DisplayObjectList();

	/**
	 * Read given path cert and translate to Java Cert Object
	 */
	
	X509Certificate ReadCert(String certPath);

	/**
	 * Read given path private key and translate to Java Private Key Object
	 */
	
	PrivateKey ReadPrivKey(String KeyPath, String passwd, String Alg);
}
