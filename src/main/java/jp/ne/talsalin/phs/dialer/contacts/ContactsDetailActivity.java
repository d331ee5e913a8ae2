/*
 * Shows one contact and lets the user change it: starred, primary phone and email, which phone
 * dials over 3G, groups, ringtone and deletion. onResume reloads everything through refresh, so
 * edits made elsewhere appear on return. Checkbox changes are written straight to ContactManager,
 * and primary changes then reload the screen. When OPERATION is false the operations area is
 * hidden and every checkbox is disabled, but the group, ringtone and delete listeners are still
 * attached.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;
import jp.ne.talsalin.phs.dialer.util.IntentFactory;

/**
 * 連絡先の詳細画面.
 * <p>
 * データは content://com.android.contacts/contacts/&lt;ID&gt;。extra OPERATION が false のときは参照のみ。
 * 削除したときは RESULT_OK を返す。
 * </p>
 */
public class ContactsDetailActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /** 連絡先ID */
    String contactId;

    /** 全グループ (グループ選択ダイアログの並び) */
    List allGroups;

    /** 表示中の連絡先 */
    DetailContactData detail;

    /** 編集可能か */
    boolean operation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logDebugWithArgs("intent :", getIntent().getAction(), getIntent().getData());
        setContentView(R.layout.contacts_detail);
        DialogUtil.applyTypeface(findViewById(R.id.detail_root));

        // The intent data must be a contacts URI; its last segment is the id, so .../contacts/42
        // gives 42.
        contactId = getIntent().getData().getLastPathSegment();
        // Defaults to editable when the extra is absent.
        operation = getIntent().getBooleanExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", true);

        findViewById(R.id.detail_operations).setVisibility(operation ? View.VISIBLE : View.GONE);
        findViewById(R.id.detail_groups).setOnClickListener(this);
        findViewById(R.id.detail_ringtone).setOnClickListener(this);
        findViewById(R.id.detail_delete).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * 連絡先を読み込んで表示する.
     */
    void refresh() {
        // Reloaded on every refresh; the views below are rebuilt from this object, and onClick and
        // updateGroups read the latest one.
        detail = ContactManager.getInstance().loadContact(contactId);
        ((TextView) findViewById(R.id.detail_name)).setText(detail.getDisplayName());
        ((TextView) findViewById(R.id.detail_phonetic)).setText(detail.getPhoneticName());

        // The photo is fetched only when a photo URI exists; a null bitmap falls back to the
        // default icon.
        Bitmap photo = detail.getPhotoUri() != null ? ContactManager.getInstance().getContactPhoto(contactId) : null;
        ImageView photoView = (ImageView) findViewById(R.id.detail_photo);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(R.drawable.icon_user_default_small);
        }
        // Starred carries no tag, since its handler needs only contactId.
        bindCheck(findViewById(R.id.detail_root), R.id.detail_starred, detail.isStarred(), null);

        LinearLayout phones = (LinearLayout) findViewById(R.id.detail_phones);
        // Rows are cleared first, so repeated refreshes do not stack duplicates.
        phones.removeAllViews();
        for (PhoneEntry phone : detail.getPhoneNumbers()) {
            View row = getLayoutInflater().inflate(R.layout.contacts_detail_phone, phones, false);
            // Uses the custom label when the type is the custom one.
            String type = Phone.getTypeLabel(getResources(), phone.type, phone.label).toString();
            ((TextView) row.findViewById(R.id.detail_phone_number)).setText(
                    PhoneCallHelper.formatNumberForDisplay(phone.number) + " "
                    + getString(R.string.phone_type_dormat, type));
            // Both checkboxes carry the PhoneEntry as tag, so the handler edits that same object.
            bindCheck(row, R.id.detail_phone_primary, phone.primary, phone);
            bindCheck(row, R.id.detail_phone_3g, phone.callKbn, phone);
            DialogUtil.applyTypeface(row);
            phones.addView(row);
        }

        LinearLayout emails = (LinearLayout) findViewById(R.id.detail_emails);
        emails.removeAllViews();
        for (EmailEntry email : detail.getEmails()) {
            View row = getLayoutInflater().inflate(R.layout.contacts_detail_email, emails, false);
            String type = Email.getTypeLabel(getResources(), email.type, email.label).toString();
            ((TextView) row.findViewById(R.id.detail_email_address)).setText(
                    email.address + " " + getString(R.string.phone_type_dormat, type));
            bindCheck(row, R.id.detail_email_primary, email.primary, email);
            DialogUtil.applyTypeface(row);
            emails.addView(row);
        }
    }

    /**
     * チェックボックスに値と対象を設定する (参照のみのときは操作不可).
     */
    void bindCheck(View parent, int id, boolean checked, Object entry) {
        CheckBox check = (CheckBox) parent.findViewById(id);
        // The listener is removed before setChecked, so filling the view does not fire
        // onCheckedChanged and write the value back.
        check.setOnCheckedChangeListener(null);
        check.setChecked(checked);
        check.setTag(entry);
        // In read-only mode the box is disabled, so no change reaches the handler.
        check.setEnabled(operation);
        check.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        AppLog.logDebugWithArgs("called.", button.getTag(), checked);
        ContactManager manager = ContactManager.getInstance();
        switch (button.getId()) {
            case R.id.detail_starred:
                manager.setStarred(contactId, checked);
                break;
            case R.id.detail_phone_primary: // 他の番号の一次設定はプロバイダーが外す
                PhoneEntry phone = (PhoneEntry) button.getTag();
                // The entry is changed in place before saving; the refresh then replaces it with
                // fresh data, which also shows the other numbers' new state.
                phone.primary = checked;
                manager.setPrimaryPhone(phone);
                refresh();
                break;
            case R.id.detail_phone_3g: // 3Gで発信する番号
                phone = (PhoneEntry) button.getTag();
                phone.callKbn = checked;
                // Saved without a refresh, since the checkbox already shows the new value.
                manager.savePhoneExtra(contactId, phone);
                break;
            case R.id.detail_email_primary:
                EmailEntry email = (EmailEntry) button.getTag();
                email.primary = checked;
                manager.setPrimaryEmail(email);
                refresh();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_groups:
                showGroupDialog();
                break;
            case R.id.detail_ringtone:
                // Request code 1 ties the picker's result to onActivityResult; the current
                // ringtone is passed to the picker.
                startActivityForResult(IntentFactory.ringtonePickerIntent(detail.getRingtone()), 1);
                break;
            case R.id.detail_delete:
                // Yes runs ReturnResultCallback; no falls to the shared default callback.
                DialogUtil.showYesNoDialog(this, getString(R.string.contacts_delete_check_title),
                        getString(R.string.contacts_delete_check_message), new ReturnResultCallback(this),
                        DialogUtil.defaultCallback);
                break;
        }
    }

    /**
     * 所属グループの選択ダイアログを表示する.
     */
    void showGroupDialog() {
        // Reloaded each time so the dialog matches the provider; index i here matches index i of
        // names and checked.
        allGroups = ContactManager.getInstance().loadAllGroups();
        List memberOf = ContactManager.getInstance().getContactGroupIds(contactId);
        String[] names = new String[allGroups.size()];
        boolean[] checked = new boolean[allGroups.size()];
        for (int i = 0; i < names.length; i++) {
            GroupData group = (GroupData) allGroups.get(i);
            names[i] = group.getName();
            // Pre-ticks the groups the contact already belongs to, comparing each group id with
            // the member list's entries through equals.
            checked[i] = memberOf.contains(group.getId());
        }
        // Both listeners share the one checked array, so the OK handler sees the ticks as the user
        // left them.
        new AlertDialog.Builder(this).setTitle(R.string.contacts_detail_groups)
                .setMultiChoiceItems(names, checked, new MultiChoiceListener(this, checked))
                .setPositiveButton(android.R.string.ok, new ConfirmClickListener(this, checked))
                .setNegativeButton(android.R.string.cancel, new GroupChoiceCancelListener(this)).show();
    }

    /**
     * 所属グループを設定する.
     * 
     * @param groupIds 所属させる全グループのID
     */
    void updateGroups(List groupIds) {
        ContactManager.getInstance().setGroupMemberships(detail, groupIds);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick from request 1 is saved; a cancel leaves the ringtone unchanged,
        // and onResume refreshes the screen afterwards.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ContactManager.getInstance().setRingtone(contactId, IntentFactory.ringtoneUriFrom(data));
        }
    }
}
