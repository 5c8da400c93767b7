package quarivia;

public class Mediaench {
    static int status = 0;
    volatile int state = 0;

    public Mediaench(Settings engine, int mode, boolean start) {
    }
}
