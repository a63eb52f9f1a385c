/*
 * Delivers a raw DNS reply to libbox. Result code 0 passes the answer bytes to rawSuccess, and any
 * other code is sent as errorCode. Either way invoke returns U1.h_2.a.
 */
package app.bridge;

import io.nekohasekai.libbox.ExchangeContext;

public final class RawAnswerCallback extends e2.h_2 implements d2.a_2 {
    public final int resultCode;
    public final ExchangeContext context;
    public final byte[] answer;

    public RawAnswerCallback(int i, ExchangeContext exchangeContext, byte[] bArr) {
        super(0);
        this.resultCode = i;
        this.context = exchangeContext;
        this.answer = bArr;
    }

    @Override
    public final Object invoke() {
        if (this.resultCode == 0) {
            this.context.rawSuccess(this.answer);
        } else {
            this.context.errorCode(this.resultCode);
        }
        return U1.h_2.a;
    }
}
