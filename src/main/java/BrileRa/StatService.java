/*
 * Takes one report as a raw byte array.
 */
package BrileRa;

public interface StatService {
    public void report(byte[] data);
}
