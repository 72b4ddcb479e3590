/*
 * Binds a socket descriptor to a network type, or protects it; each answers whether it succeeded.
 */
package BrileRa;

public interface AndroidNetworkService {
    public boolean bindNetwork(long fd, long netType);
    public boolean protect(long fd);
}
