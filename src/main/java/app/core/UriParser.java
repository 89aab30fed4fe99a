package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a URI string into its scheme, host, and port components using regex. Used for
 * the SSH proxy and cluster host addresses.
 */
public final class UriParser {

    private String host;
    private String scheme;
    private int port;
    private final String errorMessage;
    private static final Pattern pattern = Pattern.compile("(\\w+)://([^:^/]+)(:(\\d+))?(.*)?");

    /**
     * Parses a URI and stores scheme, host, and port.
     *
     * @param uri a URI string (e.g., "http://host:port")
     */
    public UriParser(String uri) {
        // Built first, so every getter can report the input, even a null or unparseable one.
        errorMessage = "Incorrect URI " + uri;
        if (null != uri) {
            try {
                Matcher matcher = pattern.matcher(uri);
                // find() also accepts a match inside a longer string. No match leaves scheme and
                // host null and port 0.
                if (matcher.find()) {
                    scheme = matcher.group(1);
                    host = matcher.group(2);
                    port = Integer.parseInt(matcher.group(4));
                }
            } catch (IllegalStateException | NumberFormatException ignore) {
            }
        }
    }

    /**
     * Sets the host component.
     *
     * @param host the host address
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns the parsed host in lowercase.
     *
     * @return lowercase host
     *
     * @throws IllegalArgumentException if host is empty or was not parsed
     */
    public String getHost() throws IllegalArgumentException {
        if (null == host || host.isEmpty()) {
            throw new IllegalArgumentException(errorMessage);
        }
        return host.toLowerCase();
    }

    /**
     * Returns the parsed scheme in lowercase.
     *
     * @return lowercase scheme (e.g., "http")
     *
     * @throws IllegalArgumentException if scheme is empty or was not parsed
     */
    public String getScheme() throws IllegalArgumentException {
        if (null == scheme || scheme.isEmpty()) {
            throw new IllegalArgumentException(errorMessage);
        }
        return scheme.toLowerCase();
    }

    /**
     * Sets the port component.
     *
     * @param port the port number
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the parsed port.
     *
     * @return the port number
     *
     * @throws IllegalArgumentException if port is 0 (not parsed)
     */
    public int getPort() throws IllegalArgumentException {
        // 0 marks an unset port, so an explicit port 0 is rejected too.
        if (0 == port) {
            throw new IllegalArgumentException(errorMessage);
        }
        return port;
    }

    /**
     * Returns the URI as "{scheme}://{host}:{port}" in lowercase.
     *
     * @return the reconstructed URI
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return (scheme + "://" + host + ":" + port).toLowerCase();
    }
}
