/*
 * A function object that does nothing and returns kotlin.Unit.INSTANCE. The constructor ignores its argument,
 * so the three shared instances behave the same.
 */
package app.bridge;

public final class NoOpAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final NoOpAction FIRST = new NoOpAction(0);
    public static final NoOpAction SECOND = new NoOpAction(1);
    public static final NoOpAction THIRD = new NoOpAction(2);

    public NoOpAction(int i) {
        super(0);
    }

    @Override
    public final Object invoke() {
        return kotlin.Unit.INSTANCE;
    }
}
