package hubx.modules.lipsyncher;

public final class R {
    private R() {}
}
