package go;

/**
 * Stand-in for the gomobile runtime (go.Seq) that the BrileRa binding is generated against. The
 * native Go library cannot be had, so there is no Go side holding references: touch, incGoRef and
 * trackGoRef have nothing to do.
 */
public class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy obj) {
    }

    public static void trackGoRef(int refnum, Proxy obj) {
    }
}
