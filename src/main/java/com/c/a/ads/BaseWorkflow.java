/*
 * Shared base for named workflow steps chained through setNext: finish marks an ad ready and
 * dispatches it with success, delegate passes it to the next step, and fail reports failure.
 */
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
  public final void setNext(Workflow next) {
    this.next = next;
  }

  public final void finish(BaseAd ad, HttpFetcher fetcher)
  {
    ad.markReady();
    Dispatcher.getInstance().dispatch(ad, true);
  }

  /**
   * With no next step, or one that throws, failure is reported and the ad passed in is returned
   * instead of a new one.
   */
  public BaseAd delegate(BaseAd ad, HttpFetcher fetcher)
  {
    if (this.next == null) {
      ad.notifyFailed(AdSettings.context, ad);
    }
    else {
      try {
        ad = this.next.execute(ad, fetcher);
      } catch (Exception e) {
        ad.notifyFailed(AdSettings.context, ad);
      }
    }
    return ad;
  }

  @Override
  public final String getName() {
    return this.name;
  }

  public final void fail(BaseAd ad, HttpFetcher fetcher, int errorCode, String message) {
    ad.notifyFailed(AdSettings.context, ad);
  }
}
