/*
 * Immutable question and answer pair that forms one entry of the help list.
 */
package cc.ralnero.smarthome.bean;

/**
 * 帮助页面的一条问答
 */
public class QAItem {
	private final String question;
	private final String answer;

	public QAItem(String question, String answer) {
		this.question = question;
		this.answer = answer;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
