/*
 * Delivers a raw DNS reply to libbox. Result code 0 passes the answer bytes to rawSuccess, and any
 * other code is sent as errorCode. Either way invoke returns kotlin.Unit.INSTANCE.
 */
package app.bridge;

import io.nekohasekai.libbox.ExchangeContext;

public final class RawAnswerCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int resultCode;
    public final ExchangeContext context;
    public final byte[] answer;

    public RawAnswerCallback(int resultCode, ExchangeContext context, byte[] answer) {
        super(0);
        this.resultCode = resultCode;
        this.context = context;
        this.answer = answer;
    }

    @Override
    public final Object invoke() {
        if (this.resultCode == 0) {
            this.context.rawSuccess(this.answer);
        } else {
            this.context.errorCode(this.resultCode);
        }
        return kotlin.Unit.INSTANCE;
    }
}
