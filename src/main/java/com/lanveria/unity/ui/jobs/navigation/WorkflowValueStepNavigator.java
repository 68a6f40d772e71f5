/*
 * Makes the job step navigator walk the steps of a single workflow value row, such as one row of a
 * table, instead of the job's own steps. The row id passed in is put into a field and into the
 * shared JobStatus. isWorkflowValueMode then picks, for each lookup and launch, between the row
 * and the job-level behaviour of the parent. Launches in row mode pass the row id to the step
 * activity and keep the history unchanged.
 */
package com.lanveria.unity.ui.jobs.navigation;

import android.content.Context;

import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.JobStep;
import com.lanveria.unity.orm.WorkflowValue;
import com.lanveria.unity.ui.jobs.JobStepActivity_;

import java.util.List;

public class WorkflowValueStepNavigator extends JobStepNavigator{

	/**
	 * Fixed at construction; value lookups use it, while launches use the status copy, which
	 * loadJobStep may reset to 0.
	 */
	private int workflowValueRowId = 0;
	/**
	 * Set after the row turned out to have no step at the requested position; it keeps row mode on
	 * after the row id in the status has been cleared.
	 */
	private boolean forcedWorkflowMode = false;
	
	public WorkflowValueStepNavigator( Context c, Job j, String jobStepHistory, int workflowValueRowId,int stepPosition) {
		super(c, j, jobStepHistory, stepPosition);

		this.workflowValueRowId = workflowValueRowId;
		// The status is changed but not saved here; loadJobStep saves it.
		jobStatus.currentWorkflowValueRowId = workflowValueRowId;
	}
	
	@Override
	public JobStep loadJobStep(){
		
		// A row id of 0 or less means job-level mode, so the parent lookup is used.
		if(jobStatus.currentWorkflowValueRowId > 0){
			
			JobStep js = JobStep.getByWorkflowValueRowAndPosition(context, jobStatus.currentWorkflowValueRowId, stepPosition);
			
			if(js == null){
				// No step at this position in the row: clear the row and stay in workflow value mode
				jobStatus.currentWorkflowValueRowId = 0;
				// Falls back to the last job-level position recorded in the status.
				stepPosition = jobStatus.currentJobStepPosition;
				forcedWorkflowMode = true;
			}
			// Saved on both a hit and a miss, so the row id set by the constructor, or its
			// clearing, is stored.
			jobStatus.save(context);
			return js;
		} else{
			return super.loadJobStep();
		}
	}
	
	@Override
	public WorkflowValue getWorkflowValue(String nameOrRelatedTag) {
		if(isWorkflowValueMode()){
			// Get workflow value from a workflow values table row
			WorkflowValue wv = WorkflowValue.getByWorkflowValueRowIdAndName(context,workflowValueRowId, nameOrRelatedTag);
			if (wv == null) {
				wv = WorkflowValue.getByWorkflowValueRowIdAndTag(context,workflowValueRowId, nameOrRelatedTag);
			}
			return wv;
		}else{
			return super.getWorkflowValue(nameOrRelatedTag);
		}
	}
	
	@Override
	public List<WorkflowValue> getWorkflowValues(String parentId) {
		if(isWorkflowValueMode()){
			return WorkflowValue.getByWorkflowValuesRowIdAndParentTag(context, workflowValueRowId, parentId);
		}else{
			return super.getWorkflowValues(parentId);
		}
	}
	

	@Override
	public void showCurrentStep(){
		if(isWorkflowValueMode()){
			JobStepActivity_.JobStepActivityBuilder builder = JobStepActivity_.createIntentBuilder(context);
			// In forced mode the status row id has already been reset, so 0 is passed as the row.
			builder.setJobId(job.id).setPosition(jobStatus.currentJobStepPosition).setJobStepHistory(jobStatus.jobStepHistory).setWorkflowValueRow(jobStatus.currentWorkflowValueRowId);
			builder.start();
		}else{
			super.showCurrentStep();
		}
	}
	
	@Override
	public void goToStep(int newPos){
		if(isWorkflowValueMode()){
			JobStepActivity_.JobStepActivityBuilder builder = JobStepActivity_.createIntentBuilder(context);
			builder.setJobId(job.id).setPosition(newPos).setJobStepHistory(jobStatus.jobStepHistory).setWorkflowValueRow(jobStatus.currentWorkflowValueRowId);
			builder.start();
		}else{
			super.goToStep(newPos);
		}
	}
	
	@Override
	public void goToPreviousStep() {
		if(isWorkflowValueMode()){
			JobStepActivity_.JobStepActivityBuilder builder = JobStepActivity_.createIntentBuilder(context);
			// Steps back by number only and ignores the history; for example, from position 3 it
			// opens 2.
			builder.setJobId(job.id).setPosition(stepPosition - 1).setJobStepHistory(jobStatus.jobStepHistory).setWorkflowValueRow(jobStatus.currentWorkflowValueRowId);
			builder.start();
		}else{
			super.goToPreviousStep();
		}
	}
	
	public boolean isWorkflowValueMode(){
		// True for a positive row id, or after a miss has forced row mode.
		return jobStatus.currentWorkflowValueRowId > 0 || forcedWorkflowMode;
	}

}
