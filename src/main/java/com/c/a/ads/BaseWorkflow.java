package com.c.a.ads;

import com.sdk.core.engine.AdSettings;

public abstract class BaseWorkflow
  implements Workflow
{
  private Workflow next;
  private final String name;

  public BaseWorkflow(String name)
  {
    this.name = name;
  }

  @Override
  public final void setNext(Workflow delegate) {
    this.next = delegate;
  }

  public final void finish(BaseAd ad, HttpFetcher f)
  {
    ad.markReady();
    Dispatcher.getInstance().dispatch(ad, true);
  }

  public BaseAd delegate(BaseAd in, HttpFetcher f)
  {
    if (this.next == null) {
      in.notifyFailed(AdSettings.context, in);
    }
    else {
      try {
        in = this.next.execute(in, f);
      } catch (Exception e) {
        in.notifyFailed(AdSettings.context, in);
      }
    }
    return in;
  }

  @Override
  public final String getName() {
    return this.name;
  }

  public final void fail(BaseAd ad, HttpFetcher f, int errorCode, String message) {
    ad.notifyFailed(AdSettings.context, ad);
  }
}
