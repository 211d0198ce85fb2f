/*
 * Immutable value holding one host with its plain and TLS port numbers; all three are set once in
 * the constructor, only read afterwards, and printed together by toString.
 */
package net.belmetro.app.test;

/**
 * One speed-test host: plain port and TLS port.
 */
public class MeterTestServer {
    private final String host;
    private final int port;
    private final int sslPort;

    public MeterTestServer(String host, int port, int sslPort) {
        this.host = host;
        this.port = port;
        this.sslPort = sslPort;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getSslPort() {
        return sslPort;
    }

    @Override
    public String toString() {
        return "MeterTestServer{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", sslPort=" + sslPort +
                '}';
    }
}
