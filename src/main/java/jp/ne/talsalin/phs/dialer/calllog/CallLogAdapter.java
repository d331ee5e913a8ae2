/*
 * Feeds an expandable call history list in which each group is a List of CallLogEntry objects, and
 * the group row shows its first entry. Groups with one entry report no children and use the
 * single-row layout. Larger groups use the header layout and list every entry, the first one
 * included, as children. Both view methods inflate a layout once and keep its subviews in a
 * ViewHolder stored as the view tag. On every bind they fill in the name, number, date, icons and
 * call button. The call button's listener calls back into launchAction with the call kind that
 * PhoneExtraDao gave for the row's number.
 */
package jp.ne.talsalin.phs.dialer.calllog;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.contacts.ContactInfo;
import jp.ne.talsalin.phs.dialer.contacts.ContactManager;
import jp.ne.talsalin.phs.dialer.db.CallType;
import jp.ne.talsalin.phs.dialer.db.PhoneExtraDao;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

//
// 通話履歴リストのアダプタ
//
public class CallLogAdapter extends BaseExpandableListAdapter {

    /**
     * Used to resolve the text shown for an unnotified caller and to start the call activity.
     */
    private Context context = null;

    // 発信ボタンを表示するか
    private boolean showCallButton = false;

    /**
     * Raw list whose elements are Lists of CallLogEntry; the outer index is the group position.
     * The caller's reference is stored as given, not copied.
     */
    private List groups = null;
    /**
     * Created once in the constructor and reused for every row inflation.
     */
    private LayoutInflater inflater = null;

    /**
     * showCallButton decides whether call buttons are shown (VISIBLE) or removed (GONE) in rows
     * that have a number.
     */
    public CallLogAdapter(Context context, List groups, boolean showCallButton) {
        this.context = context;
        this.groups = groups;
        this.inflater = LayoutInflater.from(context);

        this.showCallButton = showCallButton;
    }


    // ////////////////////////////////////////////////////
    // implements ExpandableListAdapterメソッド
    // ////////////////////////////////////////////////////
    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        // There is no bounds check here, so an out-of-range position throws
        // IndexOutOfBoundsException from List.get. Child 0 is the same entry as the group row.
        return ((List) this.groups.get(groupPosition)).get(childPosition);
    }

    /**
     * Ids are child positions, so they are unique only within one group.
     */
    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             final boolean isLastChild, View convertView,
                             final ViewGroup parent) {
        AppLog
                .logVerboseWithArgs("called.", new Object[]{groupPosition,
                        childPosition, isLastChild});
        // A group position past the end of the list gets a recycled or freshly inflated subitem
        // view back without any binding.
        if (this.groups.size() <= groupPosition) {
            return (convertView != null) ? convertView : inflater.inflate(
                    R.layout.calllog_list_subitem, null);
        }

        ViewHolder viewHolder = null;
        ContactInfo contactInfo = null;
        String dateString = "";
        String name = "";
        String phoneNumber = "";
        int callType = 0;
        // Inflate and look up subviews only on first use; recycled views take the holder from
        // their tag instead.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.calllog_list_subitem,
                    null);

            // バインディング対象要素取得
            viewHolder.date = (TextView) convertView
                    .findViewById(R.id.calllog_list_item_date);
            viewHolder.name = (TextView) convertView
                    .findViewById(R.id.calllog_list_item_name);
            viewHolder.number = (TextView) convertView
                    .findViewById(R.id.calllog_list_item_number);
            viewHolder.typeIcon = (ImageView) convertView
                    .findViewById(R.id.calllog_list_item_type);
            viewHolder.callButton = (ImageView) convertView
                    .findViewById(R.id.calllog_list_item_call);

            // ボタンのフォーカスを無効化する。
            viewHolder.callButton.setFocusable(false);
            // The typeface is applied only when the view is inflated, so recycled views keep it.
            DialogUtil.applyTypeface(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        List child = (List) this.groups.get(groupPosition);
        // childPosition indexes the whole group list, so child 0 repeats the group's head entry.
        CallLogEntry entry = (CallLogEntry) child.get(childPosition);

        // The converted number is used for the contact lookup and the call-kind lookup. The raw
        // cgNumber is used for display and dialing.
        phoneNumber = PhoneCallHelper.fromStoredList(entry.getCgNumber());
        // An empty cgNumber marks a caller whose number was not notified.
        if (!entry.getCgNumber().equals("")) {
            contactInfo = ContactManager.getInstance().findContactByNumber(phoneNumber);
            // If there is no contact, or the contact has no display name, the formatted number
            // stands in as the name.
            if (contactInfo == null || contactInfo.getDisplayName() == null) {
                name = PhoneCallHelper.formatNumberForDisplay(entry.getCgNumber());
            } else {
                name = contactInfo.getDisplayName();
            }

            viewHolder.number.setText(PhoneCallHelper.formatNumberForDisplay(entry.getCgNumber()));

            // デバッグ用ログ
            AppLog.logDebugWithArgs("", this.showCallButton);

            if (this.showCallButton) {
                viewHolder.callButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.callButton.setVisibility(View.GONE);
            }
        } else {
            // ここへきたということは相手番号が未通知
            name = PhoneCallHelper.getUnnotifyReason(context, (byte) entry.getUnNotifyReason());
            // Setting the empty number clears any text left over from a recycled row.
            viewHolder.number.setText(entry.getCgNumber());
            // When buttons are enabled, INVISIBLE keeps the button's space so this row lines up
            // with rows that do show the button.
            viewHolder.callButton
                    .setVisibility((this.showCallButton) ? View.INVISIBLE
                            : View.GONE);
        }
        // The call kind picks both the button image and, on click, which intent launchAction
        // builds.
        callType = PhoneExtraDao.getInstance()
                .getCallKind(phoneNumber);
        dateString = PhoneCallHelper.formatDate(entry.getCallDate());

        viewHolder.date.setText(dateString);
        viewHolder.name.setText(name);
        // Child rows always show the type icon for their own history classification.
        viewHolder.typeIcon.setImageResource(CallLogResources.getIconRes(entry
                .getHistoryClassification()));
        viewHolder.callButton.setImageResource(CallLogResources.getButtonRes(callType));

        // A new listener is set on each bind, capturing this row's entry and call kind, so a
        // recycled view dials the current row.
        viewHolder.callButton.setOnClickListener(new ChildClickListener(this, callType, entry));

        return convertView;
    }

    /**
     * A group with one entry reports 0 children, so it cannot expand. A group of 3 entries reports
     * 3 children and shows "(3)".
     */
    @Override
    public int getChildrenCount(final int groupPosition) {
        // An out-of-range group reports no children.
        if (this.groups.size() <= groupPosition) {
            return 0;
        }

        if (((List) this.groups.get(groupPosition)).size() == 1) {
            return 0;
        }

        return ((List) this.groups.get(groupPosition)).size();
    }

    /**
     * The group object is the first entry; an empty inner list would throw here.
     */
    @Override
    public Object getGroup(final int groupPosition) {
        return ((List) this.groups.get(groupPosition)).get(0);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    /**
     * The two group view types. They must stay 0 and 1 because getGroupTypeCount returns
     * TYPE_HEADER + 1.
     */
    static final int TYPE_SINGLE = 0;
    static final int TYPE_HEADER = 1;

    /**
     * The type follows getChildrenCount: a single-entry group gives TYPE_SINGLE, and a group of 2
     * or more gives TYPE_HEADER.
     */
    @Override
    public int getGroupType(final int groupPosition) {
        boolean exists = false;

        if (this.getChildrenCount(groupPosition) > 0) {
            exists = true;
        }
        return exists ? TYPE_HEADER : TYPE_SINGLE;
    }

    /**
     * Declaring 2 types makes the list recycle header views and single views separately, so
     * convertView always matches groupType.
     */
    @Override
    public int getGroupTypeCount() {
        return TYPE_HEADER + 1;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, final ViewGroup parent) {
        AppLog.logVerboseWithArgs("called.", new Object[]{groupPosition,
                isExpanded});
        // An out-of-range group gets a recycled or blank single-row view back without binding.
        if (this.groups.size() <= groupPosition) {
            return (convertView != null) ? convertView : inflater.inflate(
                    R.layout.calllog_list_item_single, null);
        }

        // The type is needed before inflation. The header layout has an indicator and a count but
        // no type icon, and the single layout has the reverse. The holder fields for the absent
        // views stay null, so the branch at the end must test the same type.
        int groupType = this.getGroupType(groupPosition);
        String name = "";
        String phoneNumber = "";
        CallLogEntry firstEntry = null;
        ContactInfo contactInfo = null;
        String dateString = "";
        int callType = 0;
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (groupType == TYPE_HEADER) {
                convertView = inflater.inflate(R.layout.calllog_list_item,
                        null);
                viewHolder.indicator = (ImageView) convertView
                        .findViewById(R.id.calllog_list_item_indicator);
                viewHolder.date = (TextView) convertView
                        .findViewById(R.id.calllog_list_item_date);
                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.calllog_list_item_name);
                viewHolder.number = (TextView) convertView
                        .findViewById(R.id.calllog_list_item_number);
                viewHolder.count = (TextView) convertView
                        .findViewById(R.id.calllog_list_item_count);
                viewHolder.callButton = (ImageView) convertView
                        .findViewById(R.id.calllog_list_item_call);
            } else {
                convertView = inflater.inflate(
                        R.layout.calllog_list_item_single, null);
                viewHolder.date = (TextView) convertView
                        .findViewById(R.id.calllog_list_item_date);
                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.calllog_list_item_name);
                viewHolder.number = (TextView) convertView
                        .findViewById(R.id.calllog_list_item_number);
                viewHolder.typeIcon = (ImageView) convertView
                        .findViewById(R.id.calllog_list_item_type);
                viewHolder.callButton = (ImageView) convertView
                        .findViewById(R.id.calllog_list_item_call);
            }

            // ボタンのフォーカスを無効化する。
            viewHolder.callButton.setFocusable(false);
            DialogUtil.applyTypeface(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The head entry supplies the name, number, date and call target for the whole group row.
        firstEntry = (CallLogEntry) ((List) this.groups
                .get(groupPosition)).get(0);

        phoneNumber = PhoneCallHelper.fromStoredList(firstEntry.getCgNumber());

        if (!firstEntry.getCgNumber().equals("")) {
            contactInfo = ContactManager.getInstance().findContactByNumber(phoneNumber);
            if (contactInfo == null || contactInfo.getDisplayName() == null) {
                name = PhoneCallHelper.formatNumberForDisplay(firstEntry.getCgNumber());
            } else {
                name = contactInfo.getDisplayName();
            }
            viewHolder.number.setText(PhoneCallHelper.formatNumberForDisplay(firstEntry.getCgNumber()));

            if (this.showCallButton) {
                viewHolder.callButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.callButton.setVisibility(View.GONE);
            }
        } else {
            // ここへきたということは相手番号が未通知
            name = PhoneCallHelper.getUnnotifyReason(this.context,
                    (byte) firstEntry.getUnNotifyReason());

            viewHolder.number.setText(firstEntry.getCgNumber());
            viewHolder.callButton
                    .setVisibility((this.showCallButton) ? View.INVISIBLE
                            : View.GONE);
        }

        callType = PhoneExtraDao.getInstance()
                .getCallKind(phoneNumber);
        dateString = PhoneCallHelper.formatDate(firstEntry.getCallDate());

        viewHolder.date.setText(dateString);
        viewHolder.name.setText(name);
        viewHolder.callButton.setImageResource(CallLogResources.getButtonRes(callType));

        if (groupType == TYPE_HEADER) {
            // The indicator switches between the open and close icons as the group expands and
            // collapses.
            viewHolder.indicator.setImageResource(isExpanded ? R.drawable.icon_listclose : R.drawable.icon_listopen);
            // The count shows the number of children, which for a header is the full group size,
            // e.g. "(3)".
            viewHolder.count.setText("(" + this.getChildrenCount(groupPosition)
                    + ")");
        } else {
            // Only single rows show the type icon, because header rows have no such view.
            viewHolder.typeIcon.setImageResource(CallLogResources.getIconRes(firstEntry
                    .getHistoryClassification()));
        }

        // The group button dials the head entry's number with the call kind looked up above.
        viewHolder.callButton.setOnClickListener(new GroupClickListener(this, callType, firstEntry));

        return convertView;
    }

    /**
     * The claim of stable ids rests on ids being group and child positions.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition,
                                     final int childPosition) {
        return true;
    }

    // ////////////////////////////////////////////////////
    // method
    // ////////////////////////////////////////////////////
    void launchAction(final int callType, final String toNumber) {
        Intent callIntent = null;
        // The PHS call-kind code gets the PHS call intent; any other code gets the regular call
        // intent.
        if (callType == CallType.PHS.getCode()) {
            callIntent = IntentFactory.callPhoneIntent(toNumber);
        } else {
            callIntent = IntentFactory.callIntent(toNumber);
        }

        context.startActivity(callIntent);
    }
}
