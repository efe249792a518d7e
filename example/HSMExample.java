/*
 * Runs PentaHSM once against a Luna HSM, in this order: log in with the PIN from args[3], load the
 * keystore, import a certificate and encrypted key under alias "example", and list the objects. It
 * then signs the text with the stored private key and checks the signature with the JDK's own
 * verifier and the stored public key. Last, it encrypts and decrypts with a fresh AES-256 key.
 */
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.SecretKey;

import com.lormerex.hsm.PentaHSM;

/**
 * Example caller of PentaHSM
 * 
 * args: certificate file, encrypted PKCS#8 DER key file, key password, HSM PIN
 */
public class HSMExample {

	public static void main(String[] args) throws Exception {
		byte[] text = "Hello HSM".getBytes(StandardCharsets.UTF_8);
		PentaHSM hsm = new PentaHSM("LunaHSM");
		hsm.login(args[3]);
		System.out.println("LoadKeyStore : " + (hsm.LoadKeyStore() != null));
		System.out.println("ImportCertandKey : " + hsm.ImportCertandKey("example", args[0], args[1], args[2], "RSA"));
		hsm.DisplayObjectList();

		byte[] signature = hsm.sign(text, hsm.getPrivateKey("example"), "SHA256withRSA");
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(hsm.getPublicKey("example"));
		verifier.update(text);
		System.out.println("signature verifies : " + verifier.verify(signature));

		SecretKey aesKey = hsm.genAESKey(256);
		// Sixteen characters, one AES block if taken one byte per character; Decrypt must get the
		// same IV as Encrypt.
		String iv = "0123456789abcdef";
		byte[] encrypted = hsm.Encrypt(text, aesKey, "AES/CBC/PKCS5Padding", iv);
		System.out.println("encrypted : " + encrypted.length + " bytes");
		byte[] decrypted = hsm.Decrypt(encrypted, aesKey, "AES/CBC/PKCS5Padding", iv);
		System.out.println("decrypted : " + new String(decrypted, StandardCharsets.UTF_8)
				+ " (" + (Arrays.equals(text, decrypted) ? "matches" : "differs") + ")");
	}
}
