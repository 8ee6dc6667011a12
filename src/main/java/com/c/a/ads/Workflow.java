package com.c.a.ads;

public abstract interface Workflow
{
  public abstract void setNext(Workflow next);

  public abstract BaseAd execute(BaseAd ad, HttpFetcher fetcher)
    throws Exception;

  public abstract String getName();
}
