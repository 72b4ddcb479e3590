/*
 * Reads one cached text and writes it back; setCache answers whether the write succeeded.
 */
package BrileRa;

public interface AndroidCacheService {
    public String getCache();
    public boolean setCache(String text);
}
