/*
 * Shows recorded items as rows with a date, a name, a state icon and an optional delete checkbox,
 * and keeps each item's checked flag matched to its checkbox. getView reuses rows through
 * RecordViewHolder and gives each checkbox a RecordCheckListener. That listener updates the item
 * and calls onItemChanged, an empty hook that subclasses override to react to selection changes.
 * Tapping a row toggles its checkbox, except for locked items, whose checkbox is disabled.
 */
package jp.ne.talsalin.phs.dialer.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

public class RecordListAdapter
	extends ArrayAdapter
	implements AdapterView.OnItemClickListener{
    private LayoutInflater inflater;
    boolean deletable = false;
	/**
	 * deletable decides whether the delete checkboxes are shown on every row.
	 */
	public RecordListAdapter(Context context, List records, boolean deletable) {
		super(context, 0, records);
		inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.deletable = deletable;
	}
	/**
	 * Called after a checkbox has changed an item's checked flag; the base class does nothing
	 * here.
	 */
	protected void onItemChanged(RecordItem record){}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(
            		R.layout.list_raw_with_icon, parent, false);
            holder = new RecordViewHolder();
            holder.dateView = (TextView)convertView.findViewById(R.id.tvDate);
            holder.screenNameView = (TextView)convertView.findViewById(R.id.tvScreenName);
            holder.iconView = (ImageView)convertView.findViewById(R.id.ivIcon);
            holder.deleteCheck = (CheckBox)convertView.findViewById(R.id.cbDelete);
            DialogUtil.applyTypeface(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder)convertView.getTag();
        }
        holder.deleteCheck.setVisibility(this.deletable ? View.VISIBLE : View.GONE);
        RecordItem record = (RecordItem)getItem(position);
        // Keeps the checkbox from taking focus, so taps on the rest of the row still reach
        // onItemClick.
        holder.deleteCheck.setFocusable(false);
        holder.deleteCheck.setTag(record);
        // The tag and listener are set before setChecked so that, on a recycled row, a state
        // change updates this row's record and not the record the row showed before.
        holder.deleteCheck.setOnCheckedChangeListener(new RecordCheckListener(this));
        holder.deleteCheck.setChecked(record.checked);
        holder.dateView.setText(record.date);
        holder.screenNameView.setText(record.screenName);
        // Locked records cannot be selected for deletion
        if(record.lockFlag == 1 && record.playedFlag == 0){
        	holder.iconView.setImageResource(R.drawable.icon_rocorded_noplay_lock);
        	holder.deleteCheck.setEnabled(false);
        }
        else if(record.lockFlag == 1 && record.playedFlag != 0){
        	holder.iconView.setImageResource(R.drawable.icon_rocorded_played_lock);
        	holder.deleteCheck.setEnabled(false);
        }
        else if(record.lockFlag != 1 && record.playedFlag == 0){
        	holder.iconView.setImageResource(R.drawable.icon_rocorded_noplay);
        	holder.deleteCheck.setEnabled(true);
        }
        else {
        	holder.iconView.setImageResource(R.drawable.icon_rocorded_played);
        	holder.deleteCheck.setEnabled(true);
        }
        return convertView;
	}
	@Override
	public void onItemClick(AdapterView parent, View view, int index, long id) {
		AppLog.logDebugWithArgs("called.", index, id);
		RecordViewHolder holder = (RecordViewHolder)view.getTag();
		// performClick toggles the checkbox, which fires RecordCheckListener; the disabled
		// checkboxes of locked rows are skipped.
		if(holder.deleteCheck.isEnabled()){
			holder.deleteCheck.performClick();
		}
	}
}
