/*
 * An X509TrustManager whose client check runs the server check. A null or empty chain throws a
 * CertificateException. Otherwise checkValidity throws for the first certificate that is outside
 * its dates, and the chain passes only if none throws. getAcceptedIssuers names no issuers.
 */
package com.quavador.dca.mqtt;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The hub's trust: it accepts the certificate chain that the hub presents while each certificate
 * in it is within its validity dates.
 */
public class CustomTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkServerTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException("no certificate chain");
        for (X509Certificate certificate : chain) certificate.checkValidity();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
