/*
 * Process-wide singleton that maps step names to workflow instances. Its constructor registers the
 * URL builder and VAST steps and chains the step named RendererTypes.VAST_WORKFLOW to the one
 * named "vast".
 */
package com.c.a.ads;

import com.sdk.android.core.render.RendererTypes;

import java.util.concurrent.ConcurrentHashMap;

public class WorkflowRegistry
{
  private static final WorkflowRegistry instance = new WorkflowRegistry();
  ConcurrentHashMap<String, Workflow> steps = new ConcurrentHashMap<String, Workflow>();

  private WorkflowRegistry() {
    register(new VastUrlBuilder());
    register(new VastWorkflow());
    getStep(RendererTypes.VAST_WORKFLOW).setNext(getStep("vast"));
  }

  public static WorkflowRegistry getInstance() {
    return instance;
  }

  public Workflow getStep(String name) {
    return name == null ? null : this.steps.get(name);
  }

  public void register(Workflow step)
  {
    // Registering a step under a name that is already present replaces the earlier step.
    this.steps.put(step.getName(), step);
  }
}
