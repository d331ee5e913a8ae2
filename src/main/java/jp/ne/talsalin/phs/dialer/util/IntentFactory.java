/*
 * Builds the Intents and PendingIntents used to open the dialer's own screens, contacts, call log,
 * ringtone picker, SMS and e-mail. Several intents are limited with setPackage to
 * jp.ne.talsalin.phs.dialer, so only that package resolves them. Every PendingIntent uses request
 * code 0, so they differ only by their intents. The PhoneCallHelper conversion applied to a number
 * varies by method.
 */
package jp.ne.talsalin.phs.dialer.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;

import jp.ne.talsalin.phs.dialer.BTPhsActivity;
import jp.ne.talsalin.phs.dialer.phone.PhoneActivity;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.setting.FotaActivity;
import jp.ne.talsalin.phs.dialer.setting.VoiceMailListActivity;

public class IntentFactory {

    /**
     * Flags 0 means an existing PendingIntent for an equal intent is returned unchanged rather
     * than updated.
     */
    public static PendingIntent phonePendingIntent(Context context) {
        return PendingIntent
                .getActivity(context, 0, new Intent(context, PhoneActivity.class), 0);
    }

    public static Intent contactsViewIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // callLogIntent sets this same custom extra to false as well.
        intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", false);
        intent.setPackage("jp.ne.talsalin.phs.dialer");
        return intent;
    }

    /**
     * Opens the dial screen in the caller's own package, in a new task, with the number passed
     * through toStoredList and then turned into a URI by toTelUri.
     */
    public static Intent dialIntent(Context context, String aPhoneNumber) {
        Intent result = new Intent(Intent.ACTION_DIAL,
                PhoneCallHelper.toTelUri(PhoneCallHelper.toStoredList(aPhoneNumber)));
        result.setPackage(context.getPackageName());
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return result;
    }

    public static Intent viewContactIntent(String aContactId) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        long id = Long.parseLong(aContactId);
        viewIntent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
        viewIntent.setPackage("jp.ne.talsalin.phs.dialer");
        return viewIntent;
    }

    public static String ringtoneUriFrom(Intent ringtoneIntent) {
        Uri uri = ringtoneIntent
                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        if (uri != null && uri.getAuthority().equals("settings")) {
            uri = null;
        }
        return uri != null ? uri.toString() : null;
    }

    /**
     * Targets the component <package>.PhoneAlias in the caller's own package; FLAG_UPDATE_CURRENT
     * keeps an existing PendingIntent but replaces its extras.
     */
    public static PendingIntent phoneAliasPendingIntent(Context context) {
        Intent in = new Intent(
                Intent.ACTION_MAIN,
                null).setComponent(new ComponentName(context.getPackageName(), context
                .getPackageName() + ".PhoneAlias"));
        return PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Unlike callIntent, the number goes to toTelUri unconverted, and the ACTION_CALL is sent
     * explicitly to PhoneActivity.
     */
    public static PendingIntent callPendingIntent(Context context, String aPhoneNumber) {
        Intent callIntent = new Intent(context, PhoneActivity.class)
                .setAction(Intent.ACTION_CALL)
                .setData(PhoneCallHelper.toTelUri(aPhoneNumber));
        return PendingIntent.getActivity(context, 0, callIntent, 0);
    }

    public static Intent pickContactIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // The title is a fixed escaped string literal; pickCallIntent uses the same one.
        intent.putExtra(Intent.EXTRA_TITLE,
                "\u9023\u7d61\u5148\u3092\u9078\u629e\u3057\u3066\u4e0b\u3055\u3044\u3002");
        intent.setPackage("jp.ne.talsalin.phs.dialer");
        return intent;
    }

    /**
     * Asks the picker to hide the silent entry and show the default entry; when aCurrent is given,
     * it is parsed into the preselected URI.
     */
    public static Intent ringtonePickerIntent(String aCurrent) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        if (aCurrent != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    Uri.parse(aCurrent));
        }
        return intent;
    }

    /**
     * Same as phoneAliasPendingIntent but for the <package>.ContactsAlias component; the action
     * string equals Intent.ACTION_MAIN.
     */
    public static PendingIntent contactsAliasPendingIntent(Context context) {
        Intent in = new Intent(
                "android.intent.action.MAIN",
                null).setComponent(new ComponentName(
                context.getPackageName(),
                context.getPackageName()
                        + ".ContactsAlias"));
        return PendingIntent.getActivity(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent callLogIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
        intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", false);
        intent.setPackage("jp.ne.talsalin.phs.dialer");
        return intent;
    }

    /**
     * Converts the number with fromStoredList, while dialIntent and callPhoneIntent use
     * toStoredList. No package or component is set, so any app handling ACTION_CALL can resolve
     * it.
     */
    public static Intent callIntent(String aPhoneNumber) {
        Intent result = new Intent(Intent.ACTION_CALL,
                PhoneCallHelper.toTelUri(PhoneCallHelper.fromStoredList(aPhoneNumber)));
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return result;
    }

    /**
     * An explicit intent to BTPhsActivity that also carries ACTION_VIEW and the call-log type.
     */
    public static PendingIntent btPhsPendingIntent(Context context) {
        Intent in = new Intent(context, BTPhsActivity.class);
        in.setAction(Intent.ACTION_VIEW);
        in.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
        return PendingIntent.getActivity(context, 0, in, 0);
    }

    public static Intent pickCallIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
        intent.putExtra(Intent.EXTRA_TITLE,
                "\u9023\u7d61\u5148\u3092\u9078\u629e\u3057\u3066\u4e0b\u3055\u3044\u3002");
        intent.setPackage("jp.ne.talsalin.phs.dialer");
        return intent;
    }

    public static Intent callPhoneIntent(String aPhoneNumber) {
        Intent result = new Intent(Intent.ACTION_CALL,
                PhoneCallHelper.toTelUri(PhoneCallHelper.toStoredList(aPhoneNumber)));
        // setClassName makes the intent explicit, so PhoneActivity handles the call rather than
        // another dialer.
        result.setClassName("jp.ne.talsalin.phs.dialer", "jp.ne.talsalin.phs.dialer.phone.PhoneActivity");
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return result;
    }

    public static PendingIntent voiceMailPendingIntent(Context context) {
        return PendingIntent.getActivity(context,
                0,
                new Intent(context, VoiceMailListActivity.class),
                0);
    }

    /**
     * The number goes through fromStoredList into an smsto: URI, and the empty sms_body extra
     * starts the message blank. NEW_TASK allows starting from a non-Activity context.
     */
    public static Intent smsIntent(String aPhoneNumber) {
        Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.parse("smsto:"
                        + PhoneCallHelper.fromStoredList(aPhoneNumber)));
        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        smsIntent.putExtra("sms_body", "");
        return smsIntent;
    }

    public static PendingIntent fotaPendingIntent(Context context) {
        return PendingIntent.getActivity(context,
                0,
                new Intent(context, FotaActivity.class),
                0);
    }

    public static Intent emailIntent(String aMailAdress) {

        final Intent emailIntent = new Intent();
        emailIntent.setAction(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        // EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
        final String mailAddress[] = {
            aMailAdress
        };

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailAddress);
        return emailIntent;
    }

    /**
     * 電話番号保存
     */
    public static Intent insertContactIntent(String aPhoneNumber) {
        // Opens the insert-or-edit contact screen with the number, converted by fromStoredList,
        // prefilled as the phone field.
        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT,
                ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, PhoneCallHelper.fromStoredList(aPhoneNumber));
        return intent;
    }

    public static Intent editContactIntent(String aContactId) {
        // Throws NumberFormatException when aContactId is not a decimal long.
        long id = Long.parseLong(aContactId);
        Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        return new Intent(Intent.ACTION_EDIT, personUri);
    }
}
