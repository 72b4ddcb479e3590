/*
 * Declares one callback taking a log message; implementations may throw any exception.
 */
package BrileRa;

public interface LogService {
    public void writeLog(String message) throws Exception;
}
