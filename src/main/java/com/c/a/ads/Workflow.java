/*
 * Contract for a named step that processes an ad and can be chained.
 */
package com.c.a.ads;

public interface Workflow
{
  void setNext(Workflow next);

  BaseAd execute(BaseAd ad, HttpFetcher fetcher)
    throws Exception;

  String getName();
}
