/*
 * Shows the QAItem list in a ListView with one inflated layout per row. Rows are recycled through
 * a tag-held holder, and the position serves as the id.
 */
package cc.ralnero.smarthome.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.ralnero.smarthome.R;
import cc.ralnero.smarthome.bean.QAItem;

import java.util.List;

/**
 * Help entries, each row showing a question with its answer below it.
 */
public class AnotherQAListAdapter extends BaseAdapter {

	private Context context;
	private List<QAItem> items;

	/**
	 * Caches the question and answer views on the row so that rebinding a recycled row needs no
	 * lookups.
	 */
	private static class ViewHolder {
		TextView question;
		TextView answer;
	}

	public AnotherQAListAdapter(Context context, List<QAItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public QAItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder in its tag, so only a new row is inflated and
		// looked up. Both texts are then overwritten on every call, which clears the previous
		// item's content.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.qa_list_item, parent, false);
			holder = new ViewHolder();
			holder.question = (TextView) convertView.findViewById(R.id.question);
			holder.answer = (TextView) convertView.findViewById(R.id.answer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		QAItem item = getItem(position);
		holder.question.setText(item.getQuestion());
		holder.answer.setText(item.getAnswer());
		return convertView;
	}
}
