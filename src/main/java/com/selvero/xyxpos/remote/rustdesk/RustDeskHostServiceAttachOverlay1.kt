package com.selvero.xyxpos.remote.rustdesk

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to RustDeskHostService.answerRequest that fits the overlay's answer callback;
 * the receiver must be a RustDeskHostService.
 */
internal class RustDeskHostServiceAttachOverlay1(service: Any?) : FunctionReferenceImpl(/* arity = */ 2, /* receiver = */ service, /* owner = */ RustDeskHostService::class.java, /* name = */ "answerRequest", /* signature = */ "answerRequest(Lcom/selvero/xyxpos/remote/rustdesk/RustDeskControlRequest;Z)V", /* flags = */ 0), Function2<RustDeskControlRequest, Boolean, Unit> {
    override fun invoke(
        p0: RustDeskControlRequest,
        p1: Boolean
    ) {
        (this.receiver as RustDeskHostService).answerRequest(p0, p1)
    }
}
