/*
 * Immutable result from a background task. The shorter constructors leave detail and content null,
 * and the receiver must cast content itself.
 */
package cc.ralnero.smarthome.task;

/**
 * 后台任务的结果: 结果码, 说明文字和附带的内容
 */
public class AsyncTaskResult {
	public final int code;
	public final String detail;
	public final Object content;

	public AsyncTaskResult(int code) {
		this(code, null, null);
	}

	public AsyncTaskResult(int code, String detail) {
		this(code, detail, null);
	}

	public AsyncTaskResult(int code, String detail, Object content) {
		this.code = code;
		this.detail = detail;
		this.content = content;
	}
}
