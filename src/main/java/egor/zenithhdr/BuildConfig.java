package egor.zenithhdr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
