/*
 * Takes a numeric status with a reason and answers it with a boolean.
 */
package BrileRa;

public interface MultipathService {
    public boolean status(long status, String reason);
}
