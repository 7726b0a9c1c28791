/** Fixed-point helpers: angles in 1/64 degree, results and positions with 6 fraction bits. */
public final class FixedMath {
    /** Sine of an angle in 1/64 degree, times 64. */
    public static int sin(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle / 64.0)) * 64 + 0.5);
    }

    public static int cos(int angle) {
        return sin(angle + (90 << 6));
    }

    /** Drops the 6 fraction bits of a fixed-point value. */
    public static int fromFixed(int value) {
        return value >> 6;
    }
}
