package com.lormerex.hsm;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

/**
 * HSM Wrapper Class
 * 
 */

public class PentaHSM implements HSMInterface {
	/**
	 * Stays null unless the HSM type is LunaHSM. In that case every delegating method below throws
	 * NullPointerException, since none of them check it.
	 */
	private HSMInterface hsmapi;

	/**
	 * Constructor
	 * 
	 *@param hsmType
	 *          Penta HSM type
	 */
	public PentaHSM(String hsmType) {
		System.out.println("HSMName : " + hsmType);
		// The match ignores case, so "lunahsm" also selects LunaHSM. A null hsmType throws
		// NullPointerException.
		if (hsmType.equalsIgnoreCase("LunaHSM")) {
			System.out.println("LunaHSM");
			hsmapi = new LunaHSM();
		}
	}
	
	public PentaHSM() {
		HSMProperty prop = new HSMProperty();
		// The HSM type comes from a fixed configuration file path. If HSMProperty returns null
		// here, the next check throws NullPointerException.
		String hsmName = prop.getHSMName("/opt/penta/webca/conf/HSMType.prop");
		System.out.println("HSMName : " + hsmName);
		if (hsmName.equalsIgnoreCase("LunaHSM")) {
			System.out.println("LunaHSM");
			hsmapi = new LunaHSM();
		}		
	}
	
	/**
	 * Login to HSM
	 */

	public void login(String Pin){
		// Every method in this class only forwards to hsmapi, so ordering rules and failure
		// results are those of the chosen implementation. login must run before LoadKeyStore, and
		// both before the import, lookup, delete and listing calls.
		this.hsmapi.login(Pin);
	}

	
	/**
	 * Load KeyStore on HSM
	 * 
	 ** @return KeyStore
	 */
	public KeyStore LoadKeyStore() {
		return this.hsmapi.LoadKeyStore();
	}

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

	public boolean ImportCertandKey(String alias, String CertPath, String PrivKeyPath,
			String passwd, String Alg) {
		return this.hsmapi.ImportCertandKey( alias, CertPath, PrivKeyPath, passwd, Alg);
	}

	/**
	 * Create Object on HSM using Certification and key object
	 * 
	 * @param    alias Alias of target certification object
	 * @param    mycert X509 Certificate object
	 * @param    privKey Private key
	 * @return   false - failure, true - success

	 */
	
	public boolean ImportCertandKey(String alias, X509Certificate mycert, PrivateKey privKey) {
		return this.hsmapi.ImportCertandKey(alias, mycert, privKey);
	}

	/**
	 * ImportKeyStore : Create Objects on HSM using KeyStore
	 * 
	 * @param
	 *          KeyStorePath Keystore file path
	 * @param
	 *          passwd Keystore password
	 * @return boolean
	 */
	public boolean ImportKeyStore(String KeyStorePath, String passwd) {
		return this.hsmapi.ImportKeyStore(KeyStorePath, passwd);
	}

	/**
	 * ImportKeyStore : Create Objects on HSM using KeyStore Object
	 * 
	 * @param
	 *          keystore KeyStore object
	 * @return boolean
	 */
	public boolean ImportKeyStore(KeyStore keystore, String passwd) {
		return this.hsmapi.ImportKeyStore(keystore, passwd);
	}

	/**
	 * Create Secret Key on HSM using Secret Key Object
	 * 
	 * @param alias Alias of secret key
	 * @param mykey Secret key
	 * @return
	 *          true - success, false - failure
	 */
	public boolean ImportSecretKey(String alias, SecretKey mykey) {
		return this.hsmapi.ImportSecretKey(alias, mykey);
	}
	
	/**
	 * deleteEntry : Delete one Key Object
	 * 
	 * @param alias object name
	 * @return boolean
	 */

	public boolean DeleteEntry(String alias) {
		return this.hsmapi.DeleteEntry(alias);
	}

	/**
	 * sign : sign data on HSM
	 */

	public byte[] sign(byte[] toSignText, PrivateKey PrivKey, String algo) {
		return this.hsmapi.sign(toSignText, PrivKey, algo);
	}

	/**
	 * Encrypt data on HSM using the given key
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

	public byte[] Encrypt(byte[] plainbytes, Key key, String algo, String initVector) {
		return this.hsmapi.Encrypt(plainbytes, key, algo, initVector);
	}

	/**
	 * Decrypt data on HSM using the given key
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

	public byte[] Decrypt(byte[] encryptedbytes, Key key, String algo, String initVector) {
		return this.hsmapi.Decrypt(encryptedbytes, key, algo, initVector);
	}

	/**
	 * genRSAKeyPair: RSA keypair generator
	 * 
	 */

	public KeyPair genRSAKeyPair(int size) {
		return this.hsmapi.genRSAKeyPair(size);
	}

	/**
	 * genAESKey: AES Key generator for 128, 192, 256
	 * 
	 */

	public SecretKey genAESKey(int size) {
		// size is forwarded unchanged. LunaHSM accepts only 128, 192 or 256 and returns null
		// otherwise.
		return this.hsmapi.genAESKey(size);
	}

	/**
	 * getPublicKey : Search object and get Public key
	 * 
	 */

	public PublicKey getPublicKey(String myalias) {
		return this.hsmapi.getPublicKey(myalias);
	}

	/**
	 * getPrivateKey() : Search object and get Private key
	 *
	 */

	public PrivateKey getPrivateKey(String myalias) {
		return this.hsmapi.getPrivateKey(myalias);
	}

	/**
	 * getSecretKey() : Search object and get Secret key
	 * 
	 */

	public SecretKey getSecretKey(String myalias) {
		return this.hsmapi.getSecretKey(myalias);
	}

	/**
	 * DisplayObjectList() : Search and print all the object list
	 * 
	 */

	public int DisplayObjectList() {
		return this.hsmapi.DisplayObjectList();
	}

	/**
	 * ReadCert : Read given path cert and translate to Java Cert Object
	 * 
	 */

	public X509Certificate ReadCert(String certPath) {
		return this.hsmapi.ReadCert(certPath);
	}

	/**
	 * ReadPrivKey : Read given path private key and translate to Java Private Key Object
	 * 
	 */

	public PrivateKey ReadPrivKey(String KeyPath, String passwd, String Alg) {
		return this.hsmapi.ReadPrivKey(KeyPath, passwd,Alg);
	}
}
