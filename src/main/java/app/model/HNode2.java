package app.model;

public final class HNode2 extends AbstractSpec {
    public final SelfRefJsonEncoder encoder;

    /**
     * Holds a fieldless SelfRefJsonEncoder; null is not rejected.
     */
    public HNode2(SelfRefJsonEncoder encoder) {
        this.encoder = encoder;
    }
}
