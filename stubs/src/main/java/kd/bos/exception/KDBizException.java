// Stand-in for the platform, written from the project's calls.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) { super(message); }
}
