package com.pl.kstelm.gramwlotka;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.rules.ExternalResource;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Debian's mosquitto (apt package "mosquitto") as the app's MQTT broker: TLS on port 8883 of the address the hosts
 * file gives push.server.example, with stubs/tls/server.pem and server.key (signed by the CA the app ships as
 * res/raw/new_ca); clients log in with a user name and password from a password file (mosquitto_passwd). Each test
 * starts its own broker (start) and the rule stops it after the test.
 */
public class MosquittoRule extends ExternalResource {
    private Path dir;
    private Process process;

    /** Starts the broker; only {@code user} with {@code password} may connect. */
    public MosquittoRule start(String user, String password) throws Exception {
        String address = InetAddress.getByName("push.server.example").getHostAddress();
        if (listening(address)) throw new IllegalStateException("port 8883 of " + address + " is taken");
        dir = Files.createTempDirectory("mosquitto");
        Path passwords = dir.resolve("passwords");
        Files.createFile(passwords);
        run("mosquitto_passwd", "-b", passwords.toString(), user, password);
        // The server's own publishing client (publish).
        run("mosquitto_passwd", "-b", passwords.toString(), "server", "server-password");
        Path conf = dir.resolve("mosquitto.conf");
        Files.write(conf, String.join("\n",
                "user " + System.getProperty("user.name"),
                "listener 8883 " + address,
                "certfile " + Paths.get("stubs/tls/server.pem").toAbsolutePath(),
                "keyfile " + Paths.get("stubs/tls/server.key").toAbsolutePath(),
                "allow_anonymous false",
                "password_file " + passwords,
                "persistence false",
                "log_dest file " + dir.resolve("broker.log"),
                "log_type all", "").getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("mosquitto", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("stdout").toFile()).start();
        long end = System.currentTimeMillis() + 10000;
        while (!listening(address)) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new IllegalStateException("mosquitto did not start: " + log()
                        + new String(Files.readAllBytes(dir.resolve("stdout")), StandardCharsets.UTF_8));
            }
            Thread.sleep(50);
        }
        return this;
    }

    private static boolean listening(String address) {
        try (Socket ignored = new Socket(address, 8883)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The broker's log so far. */
    public String log() throws Exception {
        Path log = dir.resolve("broker.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    /** Waits until the log holds the text (e.g. "Received SUBSCRIBE from <client id>"). */
    public boolean awaitLog(String text) throws Exception {
        return TestSupport.waitFor(() -> {
            try {
                return log().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Publishes as the server would: its own client over TLS, trusting only the CA the app ships (QoS 1). */
    public void publish(String topic, String payload) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null);
        try (InputStream in = new FileInputStream("src/main/res/raw/new_ca.pem")) {
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setSocketFactory(ssl.getSocketFactory());
        options.setUserName("server");
        options.setPassword("server-password".toCharArray());
        MqttClient client = new MqttClient("ssl://push.server.example:8883", "server-test", new MemoryPersistence());
        client.connect(options);
        MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        message.setQos(1);
        client.publish(topic, message);
        client.disconnect();
        client.close();
    }

    @Override
    protected void after() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (dir != null) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (java.io.IOException ignored) {
            }
        }
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + out);
    }
}
