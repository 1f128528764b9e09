/*
 * Wraps a Paho asynchronous MQTT client so that callers can connect, subscribe, publish and
 * disconnect as blocking calls, each waiting up to TIMEOUT. If any PEM text is given, the
 * constructor builds a TLS socket factory from it; otherwise the connection uses Paho's default
 * socket. The callback installed in the constructor forwards incoming payloads as UTF-8 strings to
 * the listener currently set. After an automatic reconnect, the callback replays every topic that
 * subscribe recorded in the shared map. Calls go in this order: construct, optionally setCallback,
 * connect, then subscribe or publish, and finally disconnect, which closes the client for good.
 */
package jp.co.eldalio.pi.device.mqtt;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Paho MQTTクライアントのラッパー。
 * 文字列のペイロードを送受信し、証明書（PEM）が指定された場合はTLSのクライアント認証で接続する。
 * 自動再接続後は購読済みのトピックを購読し直す。
 */
public class MqttClientWrapper {

    private static final Log LOGGER = LogFactory.getLog(MqttClientWrapper.class);

    /**
     * Wait limit in milliseconds (30 seconds) for connect, subscribe, publish and disconnect; if
     * the broker does not confirm in time, the wait ends with an MqttException.
     */
    private static final long TIMEOUT = 30_000L;
    /**
     * The same empty password both stores the device key in the in-memory key store and unlocks it
     * again in kmf.init, so the two uses must stay identical.
     */
    private static final char[] KEY_PASSWORD = new char[0];

    private final MqttAsyncClient client;
    private final SSLSocketFactory socketFactory;
    /**
     * Topics confirmed by subscribe, with their last QoS; a repeated topic overwrites its earlier
     * QoS. The map is written on the caller's thread and read on Paho's callback thread, hence a
     * concurrent map.
     */
    private final Map<String, Integer> subscriptions = new ConcurrentHashMap<>();
    /**
     * Volatile so that a listener set on one thread is seen by the Paho callback thread; it stays
     * null until setCallback is called.
     */
    private volatile StringMessageListener listener;

    /**
     * コンストラクタ。
     *
     * @param brokerUrl ブローカーURL
     * @param clientId クライアントID
     * @param rootCACrt ルートCA証明書（PEM、未使用なら空文字）
     * @param deviceCrt デバイス証明書（PEM、未使用なら空文字）
     * @param privateKey 秘密鍵（PEM、未使用なら空文字）
     * @throws Exception クライアントの生成または証明書の読み込みに失敗した場合
     */
    public MqttClientWrapper(String brokerUrl, String clientId, String rootCACrt,
      String deviceCrt, String privateKey) throws Exception {
        // In-flight QoS state is kept only in memory, so it does not survive a restart of the
        // process.
        client = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
        // All three arguments must be non-null, because isEmpty is called on each. Only when all
        // three are empty is no socket factory made; a single non-empty value switches the
        // connection to TLS.
        if (rootCACrt.isEmpty() && deviceCrt.isEmpty() && privateKey.isEmpty()) {
            socketFactory = null;
        } else {
            socketFactory = createSocketFactory(rootCACrt, deviceCrt, privateKey);
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // On the first connect nothing needs replaying, since subscribe records a topic
                // only after a live connection has confirmed it.
                if (!reconnect) {
                    return;
                }
                // Clean session: subscriptions are lost on reconnect. This runs on Paho's callback
                // thread, so the subscribe is not waited for.
                for (Map.Entry<String, Integer> e : subscriptions.entrySet()) {
                    try {
                        client.subscribe(e.getKey(), e.getValue());
                    } catch (MqttException ex) {
                        LOGGER.error("Resubscribe error. topic: " + e.getKey(), ex);
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                LOGGER.warn("MQTT connection lost.", cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Reads the volatile field once, so the null check and the call use the same
                // listener. A message that arrives while no listener is set is dropped.
                StringMessageListener lsn = listener;
                if (lsn == null) {
                    return;
                }
                // An exception thrown to Paho would close the connection, so it is only logged.
                try {
                    lsn.messageArrived(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    LOGGER.error("Message handling error. topic: " + topic, e);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    /**
     * ブローカーに接続します。
     *
     * @param user ユーザー名（未使用なら空文字）
     * @param pass パスワード（未使用なら空文字）
     * @throws MqttException 接続に失敗した場合
     */
    public void connect(String user, String pass) throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions across connections, which is why
        // connectComplete replays the map after an automatic reconnect.
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        // An empty user or password leaves that option unset, so the broker receives no
        // credentials at all, not empty ones.
        if (!user.isEmpty()) {
            options.setUserName(user);
        }
        if (!pass.isEmpty()) {
            options.setPassword(pass.toCharArray());
        }
        // A null factory means a plain connection, or Paho's default socket for the URL scheme.
        if (socketFactory != null) {
            options.setSocketFactory(socketFactory);
        }
        // Blocks until the broker acknowledges the connection or TIMEOUT passes.
        client.connect(options).waitForCompletion(TIMEOUT);
    }

    /**
     * 受信メッセージのリスナーを設定します。
     *
     * @param listener リスナー
     */
    public void setCallback(StringMessageListener listener) {
        this.listener = listener;
    }

    /**
     * トピックを購読します。
     *
     * @param topic トピック
     * @param qos QoS
     * @throws MqttException 購読に失敗した場合
     */
    public void subscribe(String topic, int qos) throws MqttException {
        client.subscribe(topic, qos).waitForCompletion(TIMEOUT);
        // The topic is recorded only after the broker has confirmed it. A subscribe that fails or
        // times out throws before this line, so that topic is never replayed on reconnect.
        subscriptions.put(topic, qos);
    }

    /**
     * メッセージを送信します。
     *
     * @param topic トピック
     * @param qos QoS
     * @param payload ペイロード
     * @throws MqttException 送信に失敗した場合
     */
    public void publish(String topic, int qos, String payload) throws MqttException {
        // Publishes without the retained flag and blocks until the delivery token completes for
        // the given QoS.
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), qos, false)
          .waitForCompletion(TIMEOUT);
    }

    /**
     * ブローカーから切断し、クライアントを閉じます。
     *
     * @throws MqttException 切断に失敗した場合
     */
    public void disconnect() throws MqttException {
        try {
            // Skips the disconnect handshake when there is no connection, for example after a lost
            // link.
            if (client.isConnected()) {
                client.disconnect().waitForCompletion(TIMEOUT);
            }
        } finally {
            // Close runs even if disconnect fails or times out. A closed client cannot be reused,
            // so a new wrapper is needed to connect again.
            client.close();
        }
    }

    /**
     * PEMの証明書と秘密鍵からSSLSocketFactoryを作成します。
     * ルートCAが空ならJava標準の信頼ストアを、証明書か秘密鍵が空ならクライアント認証なしを使います。
     */
    private static SSLSocketFactory createSocketFactory(String rootCACrt, String deviceCrt,
      String privateKey) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        TrustManagerFactory tmf = null;
        // With an empty root CA, tmf stays null, and SSLContext.init then falls back to the JVM's
        // default trust store.
        if (!rootCACrt.isEmpty()) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            int i = 0;
            // Every certificate in the PEM bundle is trusted, under the aliases ca-0, ca-1 and so
            // on in file order.
            for (Certificate ca : cf.generateCertificates(toStream(rootCACrt))) {
                trustStore.setCertificateEntry("ca-" + (i++), ca);
            }
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
        }

        KeyManagerFactory kmf = null;
        // A client certificate is offered only when both the certificate and the key are given; if
        // only one is present, TLS runs without client authentication.
        if (!deviceCrt.isEmpty() && !privateKey.isEmpty()) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // The PEM may hold a chain, so all of its certificates are read in file order and
            // stored together with the key as a single entry.
            Certificate[] chain = cf.generateCertificates(toStream(deviceCrt)).toArray(new Certificate[0]);
            keyStore.setKeyEntry("device", readPrivateKey(privateKey), KEY_PASSWORD, chain);
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEY_PASSWORD);
        }

        SSLContext context = SSLContext.getInstance("TLS");
        // A null argument here selects the JSSE default key managers or trust managers; the null
        // SecureRandom selects the default randomness source.
        context.init(kmf != null ? kmf.getKeyManagers() : null,
          tmf != null ? tmf.getTrustManagers() : null, null);
        return context.getSocketFactory();
    }

    /**
     * PEMの秘密鍵を読み込みます。PKCS#8、PKCS#1（RSA）、SEC1（EC）の形式に対応します。
     */
    private static PrivateKey readPrivateKey(String pem) throws Exception {
        PemObject pemObject;
        // Only the first PEM block in the text is read.
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            pemObject = reader.readPemObject();
        }
        byte[] der = pemObject.getContent();
        PrivateKeyInfo keyInfo;
        // A PKCS#1 RSA key is wrapped into PKCS#8 form, with the rsaEncryption identifier and NULL
        // parameters.
        if ("RSA PRIVATE KEY".equals(pemObject.getType())) {
            keyInfo = new PrivateKeyInfo(
              new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), der);
        } else if ("EC PRIVATE KEY".equals(pemObject.getType())) {
            // A SEC1 EC key carries its curve in its own optional parameters field. That field is
            // copied into the algorithm identifier so that the resulting PKCS#8 structure names
            // the curve.
            keyInfo = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
              ECPrivateKey.getInstance(der).getParametersObject()), der);
        } else {
            // Any other block type, such as an unencrypted "PRIVATE KEY" block, is taken to be
            // PKCS#8 already.
            keyInfo = PrivateKeyInfo.getInstance(der);
        }
        // Any algorithm other than the EC public-key identifier is treated as RSA by KeyFactory.
        String algorithm = X9ObjectIdentifiers.id_ecPublicKey
          .equals(keyInfo.getPrivateKeyAlgorithm().getAlgorithm()) ? "EC" : "RSA";
        return KeyFactory.getInstance(algorithm)
          .generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
    }

    private static ByteArrayInputStream toStream(String pem) {
        // PEM text is plain ASCII, so US-ASCII encoding gives the exact bytes that
        // CertificateFactory parses.
        return new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII));
    }
}
