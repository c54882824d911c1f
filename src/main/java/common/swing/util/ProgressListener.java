/*
 * Receives the progress of a task, from 0 to 100.
 */
package common.swing.util;

public interface ProgressListener {
	void updateProgress(int value);
}
