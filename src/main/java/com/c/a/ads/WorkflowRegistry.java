package com.c.a.ads;

import java.util.concurrent.ConcurrentHashMap;

public class WorkflowRegistry
{
  private static final WorkflowRegistry instance = new WorkflowRegistry();
  ConcurrentHashMap<String, Workflow> steps = new ConcurrentHashMap();

  private WorkflowRegistry() {
    register(new VastUrlBuilder());
    register(new VastWorkflow());
  }

  public static WorkflowRegistry getInstance() {
    return instance;
  }

  public Workflow getStep(String name) {
    return name == null ? null : (Workflow)this.steps.get(name);
  }

  public void register(Workflow step)
  {
    this.steps.put(step.getName(), step);
  }
}
