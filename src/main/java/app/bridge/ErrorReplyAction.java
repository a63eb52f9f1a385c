/*
 * Answers a libbox exchange with error code 2 when invoked. Every branch of invoke calls
 * replyError and every branch of replyError sends errorCode(2), so kind only chooses among
 * identical branches. invoke always returns kotlin.Unit.INSTANCE.
 */
package app.bridge;

import io.nekohasekai.libbox.ExchangeContext;

public final class ErrorReplyAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ExchangeContext context;

    public ErrorReplyAction(ExchangeContext context, int kind) {
        super(0);
        this.kind = kind;
        this.context = context;
    }

    /**
     * invoke and replyError each switch on kind separately, so changing the reply for one kind
     * means editing replyError and keeping invoke's cases in line.
     */
    public final void replyError() {
        switch (this.kind) {
            case 5:
                this.context.errorCode(2);
                return;
            case 4:
                this.context.errorCode(2);
                return;
            case 3:
                this.context.errorCode(2);
                return;
            case 2:
                this.context.errorCode(2);
                return;
            case 1:
                this.context.errorCode(2);
                return;
            default:
                this.context.errorCode(2);
                return;
        }
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                replyError();
                return kotlin.Unit.INSTANCE;
            case 1:
                replyError();
                return kotlin.Unit.INSTANCE;
            case 2:
                replyError();
                return kotlin.Unit.INSTANCE;
            case 3:
                replyError();
                return kotlin.Unit.INSTANCE;
            case 4:
                replyError();
                return kotlin.Unit.INSTANCE;
            default:
                replyError();
                return kotlin.Unit.INSTANCE;
        }
    }
}
