/*
 * Unchecked exception for aborting monitored work: raiseIfRequested checks a TaskMonitor's cancel
 * flag and throws when it is set, so long-running code can stop between steps without declaring a
 * checked exception.
 */
package jp.ac.renlanor.k.cis.welderix.submit.client;

/**
 * モニタに停止指示が出されたためにタスクが中断された場合に生じます．
 */
public class TaskCanceledException extends RuntimeException {
	private static final long serialVersionUID = 4629142001264826037L;
	
	public TaskCanceledException() {
		super();
	}
	public TaskCanceledException(String message) {
		super(message);
	}
	
	/**
	 * 指定されたモニタに対し，停止指示がある場合は例外を発生させます．
	 * このメソッドはすべてのモニタを使うメソッドが定期的に呼ぶべきものです．
	 */
	public static void raiseIfRequested(TaskMonitor monitor) {
		if(monitor == null) {
			throw new IllegalArgumentException("monitor is null");
		}
		if(monitor.isCancelRequested()) {
			throw new TaskCanceledException();
		}
	}
}
