package com.lanveria.unity.xmlimport;

import java.io.File;
import java.util.Date;

/**
 * One workflow split out by SubworkflowImporter; next is null at the end of the chain.
 */
class SubworkflowNode {

	public String workflowId = null; // the referenced workflow id, as parsed
										// from our XML
	public File file = null; // the file the workflow blob should be saved to
	public Date updatedAt = null;
	public SubworkflowNode next = null;
}
