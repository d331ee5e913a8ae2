/*
 * Builds the rows of the group edit list: the group name, the account label and icon, and delete,
 * edit and ringtone buttons. The accounts from ContactUtils.getAccounts are fetched once, in the
 * constructor, and every row checks its group's account type against that array. Each button
 * carries its row position as its tag. onClick passes a press on to the ListView as an item click
 * whose id is the button's view id, so a single item-click listener on the list can tell which
 * button on which row was pressed.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * 電話帳グループのリストのアダプター
 */
public class GroupEditAdapter extends ArrayAdapter implements View.OnClickListener
{
    private LayoutInflater inflater;
    /**
     * Account array fetched at construction; an account added later is not seen until a new
     * adapter is built.
     */
    Account[] accounts;

    /**
     * List that button presses are forwarded to through performItemClick.
     */
    ListView listView;

    public GroupEditAdapter(final Context context, final List groups,
                            final ListView listView)
    {
        super(context, 0, groups);
        this.listView = listView;

        this.inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        accounts = ContactUtils.getAccounts(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // Entries are GroupData from the list given to the constructor.
        GroupData data = (GroupData) getItem(position);

        GroupEditViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.group_edit_list_item, null);

            holder = new GroupEditViewHolder();
            holder.deleteButton = v.findViewById(R.id.b_groupedit_delete);
            holder.groupNameView =
                    (TextView) v.findViewById(R.id.groupedit_group_name);
            holder.accountNameView =
                    (TextView) v.findViewById(R.id.groupedit_acoount_name);
            holder.accountIconView =
                    (ImageView) v.findViewById(R.id.groupedit_acoount_icon);
            holder.editButton = (Button) v.findViewById(R.id.b_groupedit_edit);
            holder.ringtoneButton = (Button) v.findViewById(R.id.b_groupedit_ringtone);

            // ボタンにフォーカスがいかないようにフォーカスなしに設定。
            holder.deleteButton.setFocusable(false);
            holder.editButton.setFocusable(false);
            holder.ringtoneButton.setFocusable(false);

            // The adapter itself is the listener, and the row is read from the button's tag at
            // click time, not captured here, so recycled rows report their current position.
            holder.deleteButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);
            holder.ringtoneButton.setOnClickListener(this);

            DialogUtil.applyTypeface(v);

            v.setTag(holder);

        } else {
            holder = (GroupEditViewHolder) v.getTag();
        }

        holder.groupNameView.setText(data.getName());
        // アカウント情報は対応するアカウントの情報で設定する。
        // 対応するアカウントが見つからない場合はアカウントなしの表示とする。
        if (ContactUtils.hasAccountType(accounts, data.getAccountType())) {
            holder.accountNameView.setText(data.getAccountLabel());

            // アカウントアイコンを設定する。該当するアカウントが見つかった場合のみ設定する。
            Drawable d =
                    ContactUtils.getAccountIconForType(accounts,
                            data.getAccountType(), getContext());
            // Without an icon, the image is cleared, as a recycled row may still show another one.
            if (d != null) {
                holder.accountIconView.setImageDrawable(d);
            } else {
                holder.accountIconView.setImageDrawable(null);
            }
        } else {
            // Groups whose account type matches no account show the no-account text, and a fixed
            // icon overwrites any icon left in a recycled row.
            holder.accountNameView.setText(R.string.contacts_no_account);
            holder.accountIconView.setImageResource(R.drawable.icon_address);
        }

        // Tags are set on every bind because a recycled row's buttons still carry the position of
        // the row they showed last.
        holder.deleteButton.setTag(position);
        holder.editButton.setTag(position);
        holder.ringtoneButton.setTag(position);

        return v;
    }

    @Override
    public void onClick(View v)
    {
        // Example: tapping the edit button on row 2 calls performItemClick(button, 2,
        // R.id.b_groupedit_edit), so the id tells the list which button was pressed.
        int pos = (Integer) v.getTag();
        AppLog.logDebugWithArgs("pos :", pos);

        listView.performItemClick(v, pos, v.getId());
    }

}
