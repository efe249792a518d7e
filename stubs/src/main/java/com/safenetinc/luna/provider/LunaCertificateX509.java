/*
 * Stand-in for the SafeNet Luna HSM client's certificate class: an X509Certificate that wraps the
 * one it is given and answers from it.
 */
package com.safenetinc.luna.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * Answers every X509Certificate query and verify call by handing it straight to the certificate
 * given at construction, which may not be null; getEncoded also comes from that certificate, so
 * equality inherited from the Certificate base class compares the wrapped encoding.
 */
public class LunaCertificateX509 extends X509Certificate {

	private final X509Certificate cert;

	public LunaCertificateX509(X509Certificate cert) {
		this.cert = Objects.requireNonNull(cert, "No certificate to wrap");
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public String toString() {
		return cert.toString();
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}
