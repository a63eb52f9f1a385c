/*
 * A function object that does nothing and returns U1.h_2.a. The constructor ignores its argument,
 * so the three shared instances behave the same.
 */
package app.bridge;

public final class NoOpAction extends e2.h_2 implements d2.a_2 {
    public static final NoOpAction FIRST = new NoOpAction(0);
    public static final NoOpAction SECOND = new NoOpAction(1);
    public static final NoOpAction THIRD = new NoOpAction(2);

    public NoOpAction(int i) {
        super(0);
    }

    @Override
    public final Object invoke() {
        return U1.h_2.a;
    }
}
