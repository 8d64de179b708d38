/*
 * Apache SSLSocketFactory subclass that creates sockets from its own TLS SSLContext, initialised
 * with the platform's default trust managers and no key managers. If building that context fails,
 * it logs the error and falls back to HttpsURLConnection's default factory. Layered sockets are
 * checked with the inherited hostname verifier before being returned.
 */
package com.zaltafen.server.communication.tools;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class NonValidatingSSLSocketFactory extends SSLSocketFactory
{
    private static final String LOG_TAG = NonValidatingSSLSocketFactory.class.getSimpleName();
    private javax.net.ssl.SSLSocketFactory mSocketFactory;

    public NonValidatingSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
        // The parent is built with a null KeyStore. The overrides below create sockets from
        // mSocketFactory rather than from the parent's context.
        super((KeyStore) null);
        tryInitSocketFactory();
    }

    private void tryInitSocketFactory()
    {
        try
        {
            initSocketFactory();
        } catch (Exception ex)
        {
            Log.e(LOG_TAG, ":: NonValidatingSSLSocketFactory :: ", ex);
            mSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
    }

    private void initSocketFactory() throws NoSuchAlgorithmException, KeyManagementException
    {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers means no client certificate is offered. The trust managers come from
        // the default algorithm initialised with a null KeyStore, which selects the system default
        // trust store.
        sslContext.init(null, createDefaultTrustManagers(), new SecureRandom());
        mSocketFactory = sslContext.getSocketFactory();
    }

    @NonNull
    private TrustManager[] createDefaultTrustManagers()
    {
        try
        {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException ex)
        {
            // Wraps the checked exceptions so that the catch in tryInitSocketFactory takes the
            // fallback path.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        SSLSocket sslSocket = (SSLSocket) mSocketFactory.createSocket(socket, host, port, autoClose);
        // verify throws an IOException when the certificate does not match host, so the socket is
        // returned only after a successful match.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }


    @Override
    public Socket createSocket() throws IOException
    {
        // Unconnected socket taken directly from mSocketFactory.
        return mSocketFactory.createSocket();
    }
}
