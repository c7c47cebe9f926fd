/*
 * Declares one hook that fills content from a SubmissionWrapper and reports the outcome as a
 * boolean.
 */
package com.calberel.content;

import com.calberel.content.util.SubmissionWrapper;

public interface ContentScript {
	boolean populateContent(SubmissionWrapper wrapper);
}
