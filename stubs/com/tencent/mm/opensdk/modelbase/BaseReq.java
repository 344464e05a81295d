// Stand-in for the WeChat open SDK (a payment service, not to be had): a request to the WeChat app.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
